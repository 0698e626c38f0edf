// Stand-in for React Native's NativeModule: a native object the JavaScript app calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
