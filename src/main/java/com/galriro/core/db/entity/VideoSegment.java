/*
 * Holds one segment's offsets, duration, position, path, quality and two state flags, all as boxed
 * types. Any of them can be null, which they all are after the no-argument constructor. Only id,
 * quality, downloaded and cached have setters, so the other fields are fixed once the full
 * constructor has run.
 */
package com.galriro.core.db.entity;

/**
 * 视频切片
 */
public class VideoSegment {

    protected Long id;
    protected Long startOffset;
    protected Long endOffset;
    /**
     * 时长
     */
    protected Long duration;
    /**
     * 片段是第几个
     */
    protected Integer index;
    /**
     * 文件名
     */
    protected String path;

    /**
     * 质量
     */
    protected Integer quality;
    /**
     * 是否已经下载到本地
     */
    protected Boolean downloaded;
    /**
     * 是否正在缓存
     */
    protected Boolean cached;

    public VideoSegment(Long id, Long startOffset, Long endOffset, Long duration,
            Integer index, String path, Integer quality, Boolean downloaded, Boolean cached) {
        // Values are stored as given. Nothing checks that endOffset minus startOffset equals
        // duration, or that index is non-negative.
        this.id = id;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.duration = duration;
        this.index = index;
        this.path = path;
        this.quality = quality;
        this.downloaded = downloaded;
        this.cached = cached;
    }

    public VideoSegment() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStartOffset() {
        return this.startOffset;
    }

    public Long getEndOffset() {
        return this.endOffset;
    }

    public Long getDuration() {
        return this.duration;
    }

    public Integer getIndex() {
        return this.index;
    }

    public String getPath() {
        return this.path;
    }

    public Integer getQuality() {
        return this.quality;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    /**
     * Returns a Boolean that is null when never set. Using it directly in a condition would unbox
     * it and throw NullPointerException.
     */
    public Boolean isDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Like isDownloaded, this can return null, so compare it with Boolean.TRUE rather than
     * unboxing it.
     */
    public Boolean isCached() {
        return this.cached;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }
}
