package com.galriro.hover.newui.session.sc.clip;

/**
 * The part of a source video to cut out as one clip, from startMs to endMs.
 */
public class ClipRange {
    private final long startMs;
    private final long endMs;

    public ClipRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    @Override
    public String toString() {
        return "[" + startMs + ", " + endMs + "] ms";
    }
}
