package com.galriro.core.util;

import android.util.Log;

/**
 * Debug log lines of the app, written to logcat under the caller's tag or under "Hover".
 */
public class Logger {
    private static final String TAG = "Hover";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }
}
