package com.galriro.hover;

/**
 * What the Android build generates for the app: the build type the code reads.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
