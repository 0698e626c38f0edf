/*
 * Reports whether the device can play AVC video at a given width, height and frame rate. On
 * Lollipop and later it asks the platform codec list for a decoder whose video capabilities accept
 * the size and rate together. Older releases lack that query, so fixed limits are used instead.
 */
package com.galriro.core.util;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

public class CodecSupport {

    public static boolean isAvcSupported(int width, int height, float framerate) {
        Log.d("DeviceUtil", "supportVideoAVC() called with: mime = [video/avc], width = [" + width +
                "], height = [" + height + "], framerate = [" + framerate + "]");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                queryCodecSupport("video/avc", width, height, framerate) :
                checkLegacyLimits("video/avc", width, height, framerate);
    }

    /**
     * The mime type is not read here. Only widths below 3840, heights up to 2160 and frame rates
     * of 30 or less pass, so 1920x1080 at 30 is accepted while 3840x2160 fails on width.
     */
    private static boolean checkLegacyLimits(String mime, int width, int height, float framerate) {
        return width < 3840 && height <= 2160 && !(framerate > 30);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean queryCodecSupport(String mime, int width, int height, float framerate) {
        // ALL_CODECS lists encoders and decoders alike. Any one decoder supporting the format is
        // enough to return true.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecs = mediaCodecList.getCodecInfos();

        for (MediaCodecInfo codecInfo : codecs) {
            if (codecInfo.isEncoder()) {
                continue;
            }
            MediaCodecInfo.CodecCapabilities cap;
            try {
                cap = codecInfo.getCapabilitiesForType(mime);
                if (cap == null) {
                    continue;
                }
            } catch (Exception e) {
                // codec does not handle this mime type
                continue;
            }
            // A codec that has capabilities for the type but no video capabilities is skipped
            // rather than counted as a match.
            MediaCodecInfo.VideoCapabilities videoCaps = cap.getVideoCapabilities();
            if (videoCaps != null && videoCaps.areSizeAndRateSupported(width, height, framerate)) {
                return true;
            }
        }
        return false;
    }
}
