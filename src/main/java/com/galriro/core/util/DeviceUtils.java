package com.galriro.core.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    /**
     * The phone's Android id, which names this device to the video upload service.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
