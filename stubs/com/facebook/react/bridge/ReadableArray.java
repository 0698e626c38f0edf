// Stand-in for React Native's ReadableArray: an array that came from the JavaScript app.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    int getInt(int index);

    double getDouble(int index);

    String getString(int index);
}
