/*
 * Builds a firmware update check request from the app and firmware versions plus the device's
 * configured locale, with fixed roadmap and platform values; getters expose every field.
 */
package com.galriro.core.network.request;

import android.content.Context;

public class CheckUpdateFirmRequest {

    private String app_version;
    private String firmware_version;
    private String locale;
    /**
     * Set the same for every instance; no constructor parameter or setter changes it.
     */
    private String roadmap = "HCP_STABLE";
    private String app_platform = "android";

    /**
     * Stores both versions exactly as passed, null included, and reads the locale through the
     * given context.
     */
    public CheckUpdateFirmRequest(Context context, String appVersion, String hcVersion) {
        app_version = appVersion;
        firmware_version = hcVersion;
        String country = context.getResources().getConfiguration().locale.getCountry();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Joins language and country with an underscore: "en" and "US" give "en_US". An empty
        // country leaves "en_".
        locale = language + "_" + country;
    }

    public String getApp_platform() {
        return app_platform;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public String getLocale() {
        return locale;
    }

    public String getRoadmap() {
        return roadmap;
    }
}
