/*
 * Persists DbSessionCombine objects in the session_combine table through greenDAO, keyed by the
 * Long _id column. Every column is nullable, so each bind step skips a null field and each read
 * maps a NULL column back to null. Refreshing an existing entity builds a fresh object from the
 * cursor and copies it over the old one. The row id produced by an insert is written back into the
 * entity.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class DbSessionCombineDao extends org.greenrobot.greendao.AbstractDao<DbSessionCombine, Long> {

    public static final String TABLENAME = "session_combine";

    /**
     * Properties of entity DbSessionCombine.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 fix both the bind position (ordinal plus one) and the cursor offset
         * (offset plus ordinal).
         */
        public final static org.greenrobot.greendao.Property idProperty = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property createTimeProperty = new org.greenrobot.greendao.Property(1, Long.class, "createTime", false, "CREATE_TIME");
        public final static org.greenrobot.greendao.Property fileNameProperty = new org.greenrobot.greendao.Property(2, String.class, "fileName", false, "FILE_NAME");
        public final static org.greenrobot.greendao.Property durationMillsProperty = new org.greenrobot.greendao.Property(3, Long.class, "durationMills", false, "DURATION_MILLS");
    }


    public DbSessionCombineDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases SQLite's rowid. A
        // deleted row's id can be handed out again if it was the largest one.
        db.execSQL("CREATE TABLE " + constraint + "\"session_combine\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CREATE_TIME\" INTEGER," + // 1: createTime
                "\"FILE_NAME\" TEXT," + // 2: fileName
                "\"DURATION_MILLS\" INTEGER);"); // 3: durationMills
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, DbSessionCombine entity) {
        // Cleared first so a skipped null field binds as NULL rather than a value left from the
        // statement's last use. A null id lets SQLite choose the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(2, createTime);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(3, fileName);
        }

        Long durationMills = entity.getDurationMills();
        if (durationMills != null) {
            stmt.bindLong(4, durationMills);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbSessionCombine entity) {
        // Mirrors the DatabaseStatement overload field for field; keep both in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(2, createTime);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(3, fileName);
        }

        Long durationMills = entity.getDurationMills();
        if (durationMills != null) {
            stmt.bindLong(4, durationMills);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DbSessionCombine readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL in the row stays null in the entity
        // instead of being read as a number.
        DbSessionCombine entity = new DbSessionCombine( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbSessionCombine entity, int offset) {
        // Builds a temporary entity from the row and copies all its fields over the given one. Any
        // field that is NULL in the row therefore becomes null in the target.
        readEntity(cursor, offset).copyValuesInto(entity);
    }

    @Override
    public boolean hasKey(DbSessionCombine entity) {
        // True once the id is set, for example by updateKeyAfterInsert after an insert.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(DbSessionCombine entity, long rowId) {
        // Stores the row id SQLite assigned, so the entity can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DbSessionCombine entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
