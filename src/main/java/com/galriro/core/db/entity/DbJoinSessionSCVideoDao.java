/*
 * Maps the join_session_sc link table, which has two required integer columns and no primary key,
 * to DbJoinSessionSCVideo objects through greenDAO. Writes bind getId() and getSessionCombineId()
 * to SESSION_STORAGE_ID and SC_ID, and reads rebuild the entity from the same two cursor columns.
 * Every key hook reports that no key exists. findBySessionStorageId lazily builds one shared query
 * and runs a per-thread instance of it.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class DbJoinSessionSCVideoDao extends org.greenrobot.greendao.AbstractDao<DbJoinSessionSCVideo, Void> {

    public static final String TABLENAME = "join_session_sc";
    private DbSession daoSession;
    /**
     * Built on the first findBySessionStorageId call and reused after that. It is assigned while
     * holding the lock on this DAO.
     */
    private org.greenrobot.greendao.query.Query<DbJoinSessionSCVideo> sessionQuery;

    /**
     * Properties of entity DbJoinSessionSCVideo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property sessionStorageIdProperty = new org.greenrobot.greendao.Property(0, Long.class, "sessionStorageId", false, "SESSION_STORAGE_ID");
        public final static org.greenrobot.greendao.Property scIdProperty = new org.greenrobot.greendao.Property(1, Long.class, "scId", false, "SC_ID");
    }


    public DbJoinSessionSCVideoDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The table has no primary key or UNIQUE constraint, so SQLite accepts a repeated pair of
        // ids.
        db.execSQL("CREATE TABLE " + constraint + "\"join_session_sc\" (" + //
                "\"SESSION_STORAGE_ID\" INTEGER NOT NULL ," + // 0: sessionStorageId
                "\"SC_ID\" INTEGER NOT NULL );"); // 1: scId
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, DbJoinSessionSCVideo entity) {
        // Cleared first because the statement is reused. The bind index is the property ordinal
        // plus one, so sessionStorageId (ordinal 0) fills ?1 and scId (ordinal 1) fills ?2.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getSessionCombineId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbJoinSessionSCVideo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getSessionCombineId());
    }

    @Override
    protected final void attachEntity(DbJoinSessionSCVideo entity) {
        super.attachEntity(entity);
        entity.attachDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no key column, so readKey, getKey and updateKeyAfterInsert all return null
        // and hasKey returns false. An insert therefore leaves the entity unchanged.
        return null;
    }

    /** @inheritdoc */
    @Override
    public DbJoinSessionSCVideo readEntity(Cursor cursor, int offset) {
        DbJoinSessionSCVideo entity = new DbJoinSessionSCVideo( //
                cursor.getLong(offset + 0), // sessionStorageId
                cursor.getLong(offset + 1) // scId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbJoinSessionSCVideo entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setSessionCombineId(cursor.getLong(offset + 1));
    }

    @Override
    public boolean hasKey(DbJoinSessionSCVideo entity) {
        return false;
    }

    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(DbJoinSessionSCVideo entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    /** @inheritdoc */
    @Override
    public Void getKey(DbJoinSessionSCVideo entity) {
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * 获取已经关联的视频列表
     *
     * @param sessionStorageId local session id
     */
    public List<DbJoinSessionSCVideo> findBySessionStorageId(Long sessionStorageId) {
        // The lock covers only building the shared query, so two first callers cannot each build
        // one and overwrite each other's.
        synchronized (this) {
            if (sessionQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<DbJoinSessionSCVideo> queryBuilder = queryBuilder();
                // The condition is built with null. The actual value is supplied as parameter 0 on
                // each call below.
                queryBuilder.where(Properties.sessionStorageIdProperty.eq(null));
                sessionQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter here does
        // not disturb a query running on another thread.
        org.greenrobot.greendao.query.Query<DbJoinSessionSCVideo> query = sessionQuery.forCurrentThread();
        query.setParameter(0, sessionStorageId);
        // Returns every link row whose SESSION_STORAGE_ID equals the argument, or an empty list
        // when none match.
        return query.list();
    }
}
