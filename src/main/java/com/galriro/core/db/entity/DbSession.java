/*
 * Builds and holds the ten DAOs over sessions.db for one session. The constructor gives each DAO
 * its own copy of the master's config, with an identity scope of the requested type. It then
 * registers the DAO under its entity class, so the base session's generic entity calls reach the
 * right DAO. The getters hand out these same instances. clear empties every DAO's identity scope
 * at once.
 */
package com.galriro.core.db.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The session over sessions.db: one DAO per table, sharing one identity scope each.
 */
public class DbSession extends AbstractDaoSession {

    private final DbRecordAudioDao recordAudioDao;
    private final DbSessionDao sessionDao;
    private final DbAlbumMediaDao albumMediaDao;
    private final DbTaskEntityDao taskEntityDao;
    private final DbEditedImageDao editedImageDao;
    private final DbSessionCombineDao sessionCombineDao;
    private final DbJoinSessionSCVideoDao joinSessionSCVideoDao;
    private final DbSessionStorageDao sessionStorageDao;
    private final DbVideoInfoDao videoInfoDao;
    private final DbVideoClipDao videoClipDao;

    public DbSession(Database db, IdentityScopeType type,
                     Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        recordAudioDao = new DbRecordAudioDao(config(daoConfigMap, DbRecordAudioDao.class, type), this);
        sessionDao = new DbSessionDao(config(daoConfigMap, DbSessionDao.class, type), this);
        albumMediaDao = new DbAlbumMediaDao(config(daoConfigMap, DbAlbumMediaDao.class, type), this);
        taskEntityDao = new DbTaskEntityDao(config(daoConfigMap, DbTaskEntityDao.class, type), this);
        editedImageDao = new DbEditedImageDao(config(daoConfigMap, DbEditedImageDao.class, type), this);
        sessionCombineDao = new DbSessionCombineDao(config(daoConfigMap, DbSessionCombineDao.class, type), this);
        joinSessionSCVideoDao = new DbJoinSessionSCVideoDao(config(daoConfigMap, DbJoinSessionSCVideoDao.class, type), this);
        sessionStorageDao = new DbSessionStorageDao(config(daoConfigMap, DbSessionStorageDao.class, type), this);
        videoInfoDao = new DbVideoInfoDao(config(daoConfigMap, DbVideoInfoDao.class, type), this);
        videoClipDao = new DbVideoClipDao(config(daoConfigMap, DbVideoClipDao.class, type), this);

        // Registration maps an entity class to its DAO, so calls on the base session that take
        // only an entity, such as insert or delete, find this DAO through the entity's class. Each
        // class here must match the entity type of its DAO.
        registerDao(MediaRecord.class, recordAudioDao);
        registerDao(Session.class, sessionDao);
        registerDao(DbAlbumMedia.class, albumMediaDao);
        registerDao(TaskEntity.class, taskEntityDao);
        registerDao(DbEditedImage.class, editedImageDao);
        registerDao(DbSessionCombine.class, sessionCombineDao);
        registerDao(DbJoinSessionSCVideo.class, joinSessionSCVideoDao);
        registerDao(SessionStorage.class, sessionStorageDao);
        registerDao(VideoInfo2.class, videoInfoDao);
        registerDao(VideoSegment.class, videoClipDao);
    }

    /**
     * Returns a per-session copy of the config that the master registered for daoClass, with an
     * identity scope of the given type.
     */
    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning leaves the master's config untouched. Without the clone, every session from one
        // master would share, and overwrite, the same identity scope. A DAO class missing from the
        // map makes get return null, and the clone call then throws NullPointerException.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // The Session type gives the DAO a cache keyed by primary key, so two loads of one row
        // return the same object. The None type makes every read build a new object.
        config.initIdentityScope(type);
        return config;
    }

    /** Forgets every entity the DAOs hold, so the next queries read the database afresh. */
    public void clear() {
        // getAllDaos returns the DAOs registered in the constructor. detachAll empties each one's
        // identity scope, and objects already handed out are left as they are.
        for (AbstractDao<?, ?> dao : getAllDaos()) {
            dao.detachAll();
        }
    }

    public DbRecordAudioDao getRecordAudioDao() {
        return recordAudioDao;
    }

    public DbSessionDao getSessionDao() {
        return sessionDao;
    }

    public DbAlbumMediaDao getAlbumMediaDao() {
        return albumMediaDao;
    }

    public DbTaskEntityDao getTaskEntityDao() {
        return taskEntityDao;
    }

    public DbEditedImageDao getEditedImageDao() {
        return editedImageDao;
    }

    public DbSessionCombineDao getSessionCombineDao() {
        return sessionCombineDao;
    }

    public DbJoinSessionSCVideoDao getJoinSessionSCVideoDao() {
        return joinSessionSCVideoDao;
    }

    public DbSessionStorageDao getSessionStorageDao() {
        return sessionStorageDao;
    }

    public DbVideoInfoDao getVideoInfoDao() {
        return videoInfoDao;
    }

    public DbVideoClipDao getVideoClipDao() {
        return videoClipDao;
    }
}
