/*
 * Holds a titled entry with a cover and a parent id, and loads its segments on demand through an
 * attached DbSession. The first call to getSegments queries by this id and caches the list. If no
 * session was set through setSession before that call, it throws a DaoException. Later calls
 * return the cached list without querying again.
 */
package com.galriro.core.db.entity;

import java.util.List;

import org.greenrobot.greendao.DaoException;

public class VideoInfo2 {

    protected Long id;
    protected Long parentId;
    /**
     * 标题
     */
    protected String title;
    /**
     * 缩略图
     */
    protected String cover;

    private List<VideoSegment> segments;

    /** Used to resolve relations */
    private transient DbSession session;

    private transient DbVideoInfoDao videoInfoDao;

    public VideoInfo2(Long id, Long parentId, String title, String cover) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.cover = cover;
    }

    public VideoInfo2() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return this.parentId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCover() {
        return this.cover;
    }

    public List<VideoSegment> getSegments() {
        if (segments == null) {
            final DbSession session = this.session;
            if (session == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock. If two threads race, the re-check inside the
            // synchronized block keeps the first list stored and discards the second.
            List<VideoSegment> segmentList = session.getVideoClipDao()
                    ._queryVideoInfo2_Segments(id);
            synchronized (this) {
                if (segments == null) {
                    segments = segmentList;
                }
            }
        }
        return segments;
    }

    public void setSession(DbSession session) {
        // Caches the entity's DAO alongside the session; passing null clears both.
        this.session = session;
        videoInfoDao = session != null ? session.getVideoInfoDao() : null;
    }
}
