/*
 * Returns a fresh FileMediaSource instance on every call to create.
 */
package com.app.combine;

import com.zz.combine.media.FileMediaSource;
import com.zz.combine.media.MediaSource;

public class SourceFactory {
    public static MediaSource create() {
        return new FileMediaSource();
    }
}
