package com.app.combine;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.zz.combine.music.MediaTrackUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One video file for the combiner: its path, the time in ms it can fill in a theme's slot, and,
 * once opened, an extractor on its video track.
 */
public class Media2 {

    protected String path;
    /**
     * The time this media can fill, in ms. Set by subclasses that know a clip's length before its
     * file exists; otherwise open() takes the file's duration.
     */
    protected long timeMillis;

    private MediaExtractor extractor;
    private MediaFormat format;

    /**
     * A null path is allowed for subclasses that set it later; a path that is no file is refused.
     */
    public Media2(String path) throws IOException {
        if (path != null && !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        this.path = path;
    }

    /**
     * Opens the video track once; later calls keep the open extractor.
     */
    public void open() throws IOException {
        if (extractor != null) {
            return;
        }
        MediaExtractor opened = new MediaExtractor();
        MediaFormat videoFormat;
        try {
            opened.setDataSource(path);
            videoFormat = MediaTrackUtil.selectVideoFormat(opened);
        } catch (IOException | RuntimeException e) {
            opened.release();
            throw e;
        }
        if (videoFormat == null) {
            opened.release();
            throw new IOException("no video track in " + path);
        }
        extractor = opened;
        format = videoFormat;
        if (timeMillis <= 0) {
            timeMillis = getDurationMs();
        }
    }

    public String getPath() {
        return path;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /** The opened file's duration, or the time it fills when it is not open. */
    public long getDurationMs() {
        if (format != null && format.containsKey(MediaFormat.KEY_DURATION)) {
            return format.getLong(MediaFormat.KEY_DURATION) / 1000;
        }
        return timeMillis;
    }
}
