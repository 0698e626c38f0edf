/*
 * Describes a part of a video file by path, start offset and duration in milliseconds. The path is
 * fixed at construction, while start and duration have setters.
 */
package com.galriro.hover.newui.model;

public class VideoClipInfo {
    private String videoPath;
    private long startMs;
    private long durationMs;

    public VideoClipInfo(String videoPath, long startMs, long durationMs) {
        this.videoPath = videoPath;
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public long getStartMs() {
        return startMs;
    }

    public void setStartMs(long startMs) {
        this.startMs = startMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    /**
     * Keys are printed as startMS and durationMS, not as the field names.
     */
    @Override
    public String toString() {
        return "VideoClipInfo{" +
                "videoPath='" + videoPath + '\'' +
                ", startMS=" + startMs +
                ", durationMS=" + durationMs +
                '}';
    }
}
