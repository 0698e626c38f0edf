package com.galriro.core;

import android.content.Context;

import com.galriro.core.component.AppComponent;
import com.galriro.core.component.DaggerAppComponent;
import com.galriro.core.module.AppModule;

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
    private static AppComponent appComponent;

    @Override
    public void onCreate() {
        instance = this;
        appComponent = DaggerAppComponent.builder().setAppModule(new AppModule(this)).build();
        super.onCreate();
    }

    /** The app's component: its web and drone APIs and its database. */
    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static Context getAppContext() {
        return instance;
    }
}
