/*
 * Reads the installed version name of com.galriro.hover from the package manager, returning an
 * empty string after logging when the lookup throws.
 */
package com.galriro.hover.update;

import android.content.Context;
import android.util.Log;

/**
 * The utility class that gets the app's version name.
 */
public class AppVersion {

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo("com.galriro.hover", 0).versionName;
        } catch (Exception e) {
            Log.e("Config", e.getMessage());
        }
        return versionName;
    }
}
