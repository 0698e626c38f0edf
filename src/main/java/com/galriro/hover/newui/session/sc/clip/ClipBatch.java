/*
 * Holds one source video path together with the time ranges to be cut from it, in clip order.
 */
package com.galriro.hover.newui.session.sc.clip;

import java.util.List;

public class ClipBatch {
    private String path;
    private List<ClipRange> clips;

    public ClipBatch(String path, List<ClipRange> clips) {
        this.path = path;
        this.clips = clips;
    }

    public String getPath() {
        return path;
    }

    public List<ClipRange> getClips() {
        return clips;
    }
}
