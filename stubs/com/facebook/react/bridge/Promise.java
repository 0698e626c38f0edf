// Stand-in for React Native's Promise: how a native method answers the JavaScript app later.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
