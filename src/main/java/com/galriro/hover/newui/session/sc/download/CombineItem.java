/*
 * Wraps a VideoClip as a combiner VideoFile built from the clip's path and length, keeping the
 * clip for later lookups along with an isFinal flag; setVideoPath points the file at a new path
 * and logs the change.
 */
package com.galriro.hover.newui.session.sc.download;

import android.util.Log;

import com.app.combine.VideoFile;
import com.galriro.hover.domain.VideoClip;

import java.io.IOException;

public class CombineItem extends VideoFile {

    private boolean isFinal = false;
    private VideoClip videoClip;

    /**
     * The IOException comes from the VideoFile constructor.
     */
    public CombineItem(VideoClip videoClip) throws IOException {
        super(videoClip.getPath(), videoClip.getLength());
        this.videoClip = videoClip;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public void setVideoPath(String path) {
            Log.w("CombineItem", "setVideoPath() called with: p = [" + path + "]");
            Log.v("CombineItem", "scaleVideo: " + videoClip + " , isFinal = " + isFinal());
        setVideoFile(path);

    }

    public VideoClip getVideoClip() {
        return videoClip;
    }
}
