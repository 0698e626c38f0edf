package com.app.combine;

import com.zz.combine.c.FileMediaSource;
import com.zz.combine.c.MediaSource;

public class SourceFactory {
    /**
     * Every call returns a new FileMediaSource; no instance is shared.
     */
    public static MediaSource create() {
        return new FileMediaSource();
    }
}
