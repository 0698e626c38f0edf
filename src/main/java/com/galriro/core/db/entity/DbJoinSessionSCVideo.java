package com.galriro.core.db.entity;

import org.greenrobot.greendao.DaoException;

/**
 * One row of "join_session_sc": links a stored session (its sc_storage id, here the id) to one of
 * its combined videos.
 */
public class DbJoinSessionSCVideo {

    private long id;
    private long sessionCombineId;

    /** Used to resolve relations */
    private transient DbSession daoSession;

    public DbJoinSessionSCVideo(long id, long sessionCombineId) {
        this.id = id;
        this.sessionCombineId = sessionCombineId;
    }

    public DbJoinSessionSCVideo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSessionCombineId() {
        return sessionCombineId;
    }

    public void setSessionCombineId(long sessionCombineId) {
        this.sessionCombineId = sessionCombineId;
    }

    /**
     * The combined video this row links to, loaded through the attached session; throws
     * DaoException when the row was never read or stored through a DAO.
     */
    public DbSessionCombine getSessionCombine() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        return daoSession.getSessionCombineDao().load(sessionCombineId);
    }

    public void attachDaoSession(DbSession daoSession) {
        this.daoSession = daoSession;
    }
}
