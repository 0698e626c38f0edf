// Stand-in for React Native's Arguments: makes the maps passed to the JavaScript app.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
