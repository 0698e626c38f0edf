/*
 * Extends the segment scheduler to open its media source, prepare each segment's video file, and
 * then build a frame stream over those segments; finish also pauses that stream when one exists.
 */
package com.app.combine;

import android.content.Context;
import android.util.Log;

import com.zz.combine.media.MediaSource;
import com.zz.combine.video.FrameStream;

import java.io.IOException;
import java.util.ArrayList;

public class VideoConverter extends SegmentScheduler {

    protected FrameStream outputVideo;

    public VideoConverter(MediaSource mediaSource) {
        super(mediaSource);
    }

    public FrameStream getOutputVideo() {
        return outputVideo;
    }

    @Override
    public void finish() {
        super.finish();
        if (outputVideo != null) {
            outputVideo.pause();
        }
    }

    /**
     * Returns null as soon as opening the source or preparing any segment throws, leaving
     * outputVideo as it was; every segment's media must be a VideoFile or the cast throws.
     */
    public SegmentScheduler convertToVfm(Context context) {
        MediaSource source = getSource();
        try {
            source.open(context);
        } catch (IOException e) {
            Log.e("TestVFM", "toVFM: ", e);
            return null;
        }
        ArrayList<TimedMedia> segments = getSegments();

        for (int i = 0; i< segments.size(); i++) {
            VideoFile videoFile = (VideoFile) segments.get(i).media;
            try {
                videoFile.prepare();
            } catch (IOException e) {
                Log.e("TestVFM", "toVFM: ", e);
                return null;
            }
        }
        // Built only after every segment prepared without error.
        outputVideo = new FrameStream(segments);
        return this;
    }
}
