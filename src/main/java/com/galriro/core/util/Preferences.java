/*
 * Static helpers that read and write single values in the app's default SharedPreferences,
 * fetching the preferences from the given context on each call. Setters use apply, so later reads
 * see the value at once while the disk write happens in the background.
 */
package com.galriro.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences read/write
 */

public class Preferences {

    /**
     * Every helper goes through here, so all keys share one default preferences file.
     */
    private static SharedPreferences getPrefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static void setString(Context c, String key, String value) {
        getPrefs(c).edit().putString(key, value).apply();
    }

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

    /**
     * Getters return defaultValue only when the key is absent; a key stored under a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context c, String key, int defaultValue) {
        return getPrefs(c).getInt(key, defaultValue);
    }

    public static void setLong(Context c, String key, long value) {
        getPrefs(c).edit().putLong(key, value).apply();
    }

    public static long getLong(Context c, String key, long defaultValue) {
        return getPrefs(c).getLong(key, defaultValue);
    }
}
