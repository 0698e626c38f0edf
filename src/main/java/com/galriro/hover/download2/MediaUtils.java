package com.galriro.hover.download2;

import com.galriro.core.util.CodecSupport;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.filter.PathUtils;

import java.io.File;

public class MediaUtils {

    /**
     * A video by its name: an .mp4, or a drone preview (.pre). Combined videos carry no extension.
     */
    public static boolean isVideoFile(String path) {
        String name = path.toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".pre");
    }

    /**
     * Media made on the phone rather than on the drone, which can't be fetched again: an edited
     * copy, whose name ends in its filter's suffix (e.g. IMG_0001_X1.jpg), or an exported video,
     * named VID_&lt;yyyyMMdd_HHmmss&gt;.mp4 or VID_&lt;yyyyMMdd_HHmmss&gt;_&lt;source&gt;.mp4.
     */
    public static boolean isLocalMedia(String path) {
        String name = new File(path).getName();
        return PathUtils.isKnownFilterName(name) || name.matches("VID_\\d{8}_\\d{6}(_.+)?\\.mp4");
    }

    /**
     * "HxW" as the drone writes a resolution, e.g. "2160x3840" gives {2160, 3840}.
     */
    public static int[] parseResolution(String resolution) {
        String[] parts = resolution.split("x");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    /**
     * Whether the phone can decode the video at its resolution and 30 frames a second.
     */
    public static boolean isMediaSupported(MediaAlbumInterface media) {
        int[] resolution = parseResolution(media.getResolution());
        return CodecSupport.isAvcSupported(resolution[0], resolution[1], 30F);
    }
}
