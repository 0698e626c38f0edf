/*
 * Sets up the sessions.db schema. The constructor registers one DAO class per table with the base
 * master, which fills the config map that both newSession methods pass to each new DaoSession. The
 * static createAllTables issues one CREATE TABLE per table. So the tables must exist before any
 * session built from this master runs a query.
 */
package com.galriro.core.db.entity;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of sessions.db, schema version 10: knows every DAO and creates their tables.
 */
public class DbMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 10;

    /** Creates every table of the schema. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, each statement carries IF NOT EXISTS, so running this again over
        // existing tables changes nothing. With false, a table that already exists makes execSQL
        // fail.
        DbRecordAudioDao.createTable(db, ifNotExists);
        DbSessionDao.createTable(db, ifNotExists);
        DbAlbumMediaDao.createTable(db, ifNotExists);
        DbTaskEntityDao.createTable(db, ifNotExists);
        DbEditedImageDao.createTable(db, ifNotExists);
        DbSessionCombineDao.createTable(db, ifNotExists);
        DbJoinSessionSCVideoDao.createTable(db, ifNotExists);
        DbSessionStorageDao.createTable(db, ifNotExists);
        DbVideoInfoDao.createTable(db, ifNotExists);
        DbVideoClipDao.createTable(db, ifNotExists);
    }

    public DbMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DbRecordAudioDao.class);
        registerDaoClass(DbSessionDao.class);
        registerDaoClass(DbAlbumMediaDao.class);
        registerDaoClass(DbTaskEntityDao.class);
        registerDaoClass(DbEditedImageDao.class);
        registerDaoClass(DbSessionCombineDao.class);
        registerDaoClass(DbJoinSessionSCVideoDao.class);
        registerDaoClass(DbSessionStorageDao.class);
        registerDaoClass(DbVideoInfoDao.class);
        registerDaoClass(DbVideoClipDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With the Session scope, each DAO of the new session caches loaded entities by key while
        // the session lives.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
