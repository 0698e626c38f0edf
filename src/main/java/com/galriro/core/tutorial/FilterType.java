/*
 * Lists the image filter types as enum constants; only Normal overrides toString.
 */
package com.galriro.core.tutorial;

/**
 * Image filter type enumeration.
 */
public enum FilterType {
    Transform,

    /**
     * String Output: "None" instead of "Normal"
     */
    Normal {
        // Prints "None", which is also the default toString of the None constant, so the two print
        // alike; use name() to tell them apart.
        @Override
        public String toString() {
            return "None";
        }
    },

    Blend,
    SoftLight,
    ToneCurve,
    Lookup,

    X1,
    B1,
    N1,
    N2,
    R1,
    R2,
    F1,

    None,
    W1,
    M1,
    Nymph,
    WaInut,
    Crema,
    Film,
    Limelight,
    Neo,
    Mochi,
    Blossom,

    Teal,
    Pine,
    Sprout,
    Mars,
    Mono,

    Kraft,
    Rinse,
    Instant,
    Xpro,
    Jade,

    BlackWhite,
    Serenity,
    NordicForest,
    Fresh,
    Retro,
    Action,

    Cinematic
}
