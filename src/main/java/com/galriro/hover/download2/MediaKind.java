package com.galriro.hover.download2;

import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.SCVideo;

/**
 * The kind of a media item as the analytics events count it: 1 a photo, 2 a video, 3 a combined
 * video, 4 a video of which only the preview is on the phone.
 */
public class MediaKind {

    public static int getMediaType(Media media) {
        if (media instanceof SCVideo) {
            return 3;
        }
        if (!media.isVideo()) {
            return 1;
        }
        return media.hasFullFile() ? 2 : 4;
    }

    /**
     * The same kinds read from a file name: photos end in .jpg, combined videos start with C_,
     * previews end in .pre or _pre.mp4.
     */
    public static int getSessionState(String fileName) {
        if (fileName.endsWith(".jpg")) {
            return 1;
        }
        if (fileName.startsWith("C_")) {
            return 3;
        }
        if (fileName.endsWith(".pre") || fileName.endsWith("_pre.mp4")) {
            return 4;
        }
        return 2;
    }
}
