/*
 * Classifies the device by upper-casing Build.MANUFACTURER and Build.MODEL and testing them for
 * vendor names or model codes, to flag devices that need workarounds for audio formats, encoding
 * and video editing. All tests but one are substring matches, so any name containing the text
 * counts, in either field where both are checked.
 */
package rqg.fantasy.muses;

import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;

public class OSUtil {

    public static final String MI_UI = "XIAOMI";
    public static final String HUAWEI = "HUAWEI";
    /**
     * Upper-cased at class init so it matches the upper-cased fields the same way as the other
     * constants.
     */
    public static final String HAMMER = "smartisan".toUpperCase();
    public static final String OPPO = "OPPO";
    public static final String VIVO = "VIVO";

    /**
     * @return 判断是不是华为
     */
    public static boolean isFuckingHuaWei() {
        return Build.MANUFACTURER.toUpperCase().contains(HUAWEI)
                || Build.MODEL.toUpperCase().contains(HUAWEI);
    }

    /**
     * @return 判断是不是华为 Mate9
     */
    public static boolean isHuaWeiMate9() {
        // The first clause alone is true for every device whose manufacturer contains the vendor
        // name, so the two model codes only add devices reporting another manufacturer.
        return Build.MANUFACTURER.toUpperCase().contains(HUAWEI) ||
                Build.MODEL.toUpperCase().contains("MHA-AL00") ||
                Build.MODEL.toUpperCase().contains("MHA-TL00");
    }

    /**
     * @return 判断是不是小米
     */
    public static boolean isFuckingMiUI() {
        return Build.MANUFACTURER.toUpperCase().contains(MI_UI)
                || Build.MODEL.toUpperCase().contains(MI_UI);
    }

    /**
     * @return 判断是不是VIVO
     */
    public static boolean isFuckingVIVO() {
        return Build.MANUFACTURER.toUpperCase().contains(VIVO)
                || Build.MODEL.toUpperCase().contains(VIVO);
    }

    /**
     * @return 判断是不是锤子
     */
    public static boolean isFuckingHammer() {
        return Build.MANUFACTURER.toUpperCase().contains(HAMMER)
                || Build.MODEL.toUpperCase().contains(HAMMER);
    }

    /**
     * @return 判断是不是OPPO
     */
    public static boolean isFuckingOPPO() {
        return Build.MANUFACTURER.toUpperCase().contains(OPPO)
                || Build.MODEL.toUpperCase().contains(OPPO);
    }


    /**
     * On devices of this vendor, a non-null sample format is returned in place of the input;
     * otherwise the input's MIME is overwritten with AAC, changing the caller's object. Other
     * devices get the input back untouched.
     */
    public static MediaFormat fixHuaWeiAudioMediaFormat(@NonNull MediaFormat
                                                         from_media_format, MediaFormat sample_audio_format) {
        if (isFuckingHuaWei()) {
            if (sample_audio_format != null) {
                return sample_audio_format;
            }

            from_media_format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        }

        return from_media_format;
    }

    /**
     * Devices with known encoder problems.
     * @return bool.
     */
    public static boolean hasEncoderError() {
        // Through the first clause of the check above, this is true for every device of that
        // manufacturer, plus one listed model.
        return isHuaWeiMate9() ||
                Build.MODEL.toUpperCase().contains("SM-G9006W");
    }

    /**
     * Devices that don't support the new video edit.
     * @return result.
     */
    public static boolean noSupportNewVideoEdit() {
        // Both sides are upper-cased, so matching ignores case; the last test needs the exact
        // model, so a longer name starting with it is not caught there.
        return Build.MODEL.toUpperCase().contains("OPPO R9m".toUpperCase())
                || Build.MODEL.toUpperCase().contains("OPPO A37m".toUpperCase())
                || Build.MODEL.toUpperCase().contains("OPPO A59s".toUpperCase())
                || Build.MODEL.toUpperCase().contains("m1 metal".toUpperCase())
                || Build.MODEL.toUpperCase().contains("Redmi Note 2".toUpperCase())
                || Build.MODEL.toUpperCase().contains("HUAWEI TAG-AL00".toUpperCase())
                || Build.MODEL.toUpperCase().contains("HUAWEI RIO-AL00".toUpperCase())
                || Build.MODEL.toUpperCase().contains("OPPO A53".toUpperCase())
                || Build.MODEL.toUpperCase().contains("OPPO R7sm".toUpperCase())
                || Build.MODEL.toUpperCase().contains("Redmi Note 4".toUpperCase())
                || Build.MODEL.toUpperCase().contentEquals("Redmi 3".toUpperCase());
    }

    public static boolean isRedMi() {
        // A substring test, so every model containing this text, including the Note models listed
        // above, returns true.
        return Build.MODEL.toUpperCase().contains("Redmi".toUpperCase());
    }
}
