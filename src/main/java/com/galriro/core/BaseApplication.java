package com.galriro.core;

import android.content.Context;

import cn.zz.rnlib.MainApplication;

/**
 * The app's application base: the React Native application, reachable from anywhere through its
 * statics.
 */
public class BaseApplication extends MainApplication {
    /** Set when the connected drone's serial number is on the problematic list. */
    public static boolean loggingEnabled;
    /** Shows the calibration badge in settings. */
    public static boolean featureEnabled;

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    public static Context getAppContext() {
        return instance;
    }
}
