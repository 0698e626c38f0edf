// Stand-in for React Native's JavaOnlyMap: a WritableMap kept in a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Keeps values in a HashMap; toHashMap returns that live map, where React Native's returns a copy.
 */
public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
