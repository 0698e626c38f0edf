/*
 * Holds one record of a named video and its audio file: start and end times for the audio and for
 * the video, an audio-to-video offset, a serial number, and two flags for completion and for audio
 * saving. Each value is read and written through its own accessor or the eleven-argument
 * constructor. No method derives one value from another, so avTimeOffset is not computed from the
 * four timestamps, and whoever sets them must keep them consistent.
 */
package com.galriro.core.db.entity;

/**
 * Plain data holder. Values are stored as given: nothing checks that a start time precedes its end
 * time or that audioStartTime is non-negative.
 */
public class MediaRecord {

    /**
     * Boxed so it can be null, which it is after the no-argument constructor; only setId or the
     * full constructor assign it.
     */
    private Long id;

    /**
     * 视频文件名
     */
    private String videoName;
    /**
     * 音频开始时间戳
     */
    private long audioStartTime;
    /**
     * 音频文件路径
     */
    private String audioPath;
    /**
     * 记录的状态，是否已完成
     */
    private boolean finished;
    /**
     * 音频文件是否已保存
     */
    private boolean audioSaved;
    /**
     * 飞机序列号
     */
    private String serialNumber;

    /**
     * 音频结束时间戳
     */
    private long audioEndTime;
    /**
     * 视频开始时间戳
     */
    private long videoStartTime;
    /**
     * 视频结束时间戳
     */
    private long videoEndTime;
    /**
     * 音频相对视频的时间偏移
     */
    private long avTimeOffset;

    /**
     * The parameters are not grouped by meaning: audioEndTime comes after serialNumber, and the
     * last four are adjacent longs. Swapping audioEndTime, videoStartTime, videoEndTime or
     * avTimeOffset at a call site still compiles and silently stores wrong values.
     */
    public MediaRecord(Long id, String videoName, long audioStartTime, String audioPath,
            boolean finished, boolean audioSaved, String serialNumber, long audioEndTime,
            long videoStartTime, long videoEndTime, long avTimeOffset) {
        this.id = id;
        this.videoName = videoName;
        this.audioStartTime = audioStartTime;
        this.audioPath = audioPath;
        this.finished = finished;
        this.audioSaved = audioSaved;
        this.serialNumber = serialNumber;
        this.audioEndTime = audioEndTime;
        this.videoStartTime = videoStartTime;
        this.videoEndTime = videoEndTime;
        this.avTimeOffset = avTimeOffset;
    }

    /**
     * Leaves id, videoName, audioPath and serialNumber null, every number 0 and both flags false.
     */
    public MediaRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVideoName() {
        return this.videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public long getAudioStartTime() {
        return this.audioStartTime;
    }

    public void setAudioStartTime(long audioStartTime) {
        this.audioStartTime = audioStartTime;
    }

    public String getAudioPath() {
        return this.audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * finished and audioSaved are independent flags, so setting one leaves the other as it was.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isAudioSaved() {
        return this.audioSaved;
    }

    public void setAudioSaved(boolean audioSaved) {
        this.audioSaved = audioSaved;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getAudioEndTime() {
        return this.audioEndTime;
    }

    public void setAudioEndTime(long audioEndTime) {
        this.audioEndTime = audioEndTime;
    }

    public long getVideoStartTime() {
        return this.videoStartTime;
    }

    public void setVideoStartTime(long videoStartTime) {
        this.videoStartTime = videoStartTime;
    }

    public long getVideoEndTime() {
        return this.videoEndTime;
    }

    public void setVideoEndTime(long videoEndTime) {
        this.videoEndTime = videoEndTime;
    }

    public long getAvTimeOffset() {
        return this.avTimeOffset;
    }

    /**
     * Stores the offset as given. Later changes to any start or end time do not update it.
     */
    public void setAvTimeOffset(long avTimeOffset) {
        this.avTimeOffset = avTimeOffset;
    }
}
