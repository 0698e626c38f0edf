/*
 * Pairs one OriVideo with a list of clips. The list reference is stored as given, so changes made
 * through either holder are visible to both.
 */
package com.galriro.hover.domain;

import java.util.List;

public class VideoWithClips {

    private OriVideo video;
    private List<VideoClip> clips;

    public VideoWithClips(OriVideo video, List<VideoClip> clips) {
        this.video = video;
        this.clips = clips;
    }

    public OriVideo getVideo() {
        return video;
    }

    public List<VideoClip> getClips() {
        return clips;
    }
}
