/*
 * Stores a named entry with a status and a timestamp, and loads two related lists on demand
 * through an attached DbSession. Each list getter queries by this id the first time it is called
 * and then caches the result. setSession must therefore run before the first list access, or a
 * DaoException is thrown. After the first load, a list is served from its field and is not
 * refreshed from the database.
 */
package com.galriro.core.db.entity;

import android.text.TextUtils;

import java.util.List;

import org.greenrobot.greendao.DaoException;

public class SessionStorage {

    private Long id;
    private Integer status;
    private Long timestamp;
    private String name;

    /**
     * Null until getVideoInfos first loads it; from then on it holds the first list that was
     * stored.
     */
    private List<VideoInfo2> videoInfos;

    private List<DbJoinSessionSCVideo> items;

    /**
     * Used to resolve relations
     */
    private transient DbSession session;

    private transient DbSessionStorageDao storageDao;

    public SessionStorage(Long id, Integer status, Long timestamp, String name) {
        this.id = id;
        this.status = status;
        this.timestamp = timestamp;
        this.name = name;
    }

    public SessionStorage() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public List<VideoInfo2> getVideoInfos() {
        if (videoInfos == null) {
            final DbSession session = this.session;
            if (session == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads can both query at once. The re-check
            // inside the synchronized block keeps the first list assigned and drops the other.
            List<VideoInfo2> videoInfoList = session.getVideoInfoDao()
                    ._querySessionStorage_VideoInfos(id);
            synchronized (this) {
                if (videoInfos == null) {
                    videoInfos = videoInfoList;
                }
            }
        }
        return videoInfos;
    }

    public List<DbJoinSessionSCVideo> getItems() {
        if (items == null) {
            final DbSession session = this.session;
            if (session == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loads the join rows whose session-storage id equals this id. If id is still null,
            // the result depends on how the DAO handles a null key.
            List<DbJoinSessionSCVideo> itemList = session.getJoinSessionSCVideoDao()
                    .findBySessionStorageId(id);
            synchronized (this) {
                if (items == null) {
                    items = itemList;
                }
            }
        }
        return items;
    }

    public String getName() {
        // Both null and "" come back as "", so callers never receive null from this getter.
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSession(DbSession session) {
        // Keeps the session for the lazy list getters and caches its storage DAO. Passing null
        // clears both.
        this.session = session;
        storageDao = session != null ? session.getSessionStorageDao() : null;
    }

}
