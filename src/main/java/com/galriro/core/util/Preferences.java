package com.galriro.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences read/write
 */

public class Preferences {

    /**
     * All accessors share the default preferences file.
     */
    private static SharedPreferences getPrefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * apply() writes to disk asynchronously, but later reads in this process see the new value
     * immediately.
     */
    public static void setString(Context c, String key, String value) {
        getPrefs(c).edit().putString(key, value).apply();
    }

    /**
     * Reading a key stored with another type throws ClassCastException.
     */
    public static String getString(Context c, String key, String defaultValue) {
        return getPrefs(c).getString(key, defaultValue);
    }

    public static void setBoolean(Context c, String key, boolean value) {
        getPrefs(c).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context c, String key, boolean defaultValue) {
        return getPrefs(c).getBoolean(key, defaultValue);
    }

    public static void setInt(Context c, String key, int value) {
        getPrefs(c).edit().putInt(key, value).apply();
    }

    public static int getInt(Context c, String key, int defaultValue) {
        return getPrefs(c).getInt(key, defaultValue);
    }

    public static void setLong(Context c, String key, long value) {
        getPrefs(c).edit().putLong(key, value).apply();
    }

    public static long getLong(Context c, String key, long defaultValue) {
        return getPrefs(c).getLong(key, defaultValue);
    }

    /** The same values as getString, getBoolean, getInt and getLong, read under the names most callers use. */
    public static String getString2(Context c, String key, String defaultValue) {
        return getString(c, key, defaultValue);
    }

    public static boolean getBoolean2(Context c, String key, boolean defaultValue) {
        return getBoolean(c, key, defaultValue);
    }

    public static int getInt2(Context c, String key, int defaultValue) {
        return getInt(c, key, defaultValue);
    }

    public static long getLong2(Context c, String key, long defaultValue) {
        return getLong(c, key, defaultValue);
    }
}
