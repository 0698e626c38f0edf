/*
 * Fills, in its constructor, the values the home dialog request carries, with field names that
 * match HoverApi's query parameter names. The platform is fixed and the locale is built from the
 * context's current configuration.
 */
package com.galriro.core.network.request;

import android.content.Context;

/**
 * What the home dialog request says about this app: platform, app and firmware versions, locale.
 */
public class HoverDialogRequest {

    private String app_platform = "android";
    private String app_version;
    private String firmware_version;
    private String locale;

    public HoverDialogRequest(Context context, String appVersion, String hcVersion) {
        app_version = appVersion;
        firmware_version = hcVersion;
        String country = context.getResources().getConfiguration().locale.getCountry();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Language first, then country, as in "en_US"; a locale with no country gives a trailing
        // underscore, as in "en_".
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
}
