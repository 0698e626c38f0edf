/*
 * Detects the device maker by looking for a name in the upper-cased build manufacturer or model
 * string, and derives audio quirk flags and audio format choices from those checks.
 */
package com.zz.combine.util;

import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;

public class DeviceUtils {

    public static boolean isHuawei() {
        return Build.MANUFACTURER.toUpperCase().contains("HUAWEI") ||
                Build.MODEL.toUpperCase().contains("HUAWEI");
    }

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.toUpperCase().contains("XIAOMI") ||
                Build.MODEL.toUpperCase().contains("XIAOMI");
    }

    /**
     * Upper-cased once at class load so it compares in the same case as the upper-cased build
     * strings.
     */
    public static final String smartisanTag = "smartisan".toUpperCase();
    public static boolean isSmartisan() {
        return Build.MANUFACTURER.toUpperCase().contains(smartisanTag) ||
                Build.MODEL.toUpperCase().contains(smartisanTag);
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.toUpperCase().contains("OPPO") ||
                Build.MODEL.toUpperCase().contains("OPPO");
    }

    /** Devices whose AAC encoder output is written with ADTS headers. */
    public static boolean hasAudioEncoderQuirk() {
        return isXiaomi() || isSmartisan();
    }

    /** Devices whose audio decoder gives no usable sample times. */
    public static boolean hasAudioTimestampQuirk() {
        return isOppo();
    }

    /**
     * On Huawei devices only, returns aacFormat when one is given, otherwise sets the MIME of the
     * passed format in place to AAC and returns it; on any other device the passed format comes
     * back unchanged.
     */
    public static MediaFormat applyAudioFormat(@NonNull MediaFormat audioFormat, MediaFormat aacFormat) {
        if (isHuawei()) {
            if (aacFormat != null) audioFormat = aacFormat;
            else audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        }
        return audioFormat;
    }
}
