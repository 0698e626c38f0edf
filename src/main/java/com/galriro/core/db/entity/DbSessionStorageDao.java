/*
 * Persists SessionStorage objects in the sc_storage table through greenDAO, keyed by the Long _id
 * column. All four columns are nullable: bindValues skips each null field, and the read methods
 * turn each NULL column back into null. Values are mapped by position: getStatus() to SCENE_ID,
 * getTimestamp() to SESSION_ID and getName() to SN, with the matching setters used on read.
 * Attached entities receive the DAO session, and an insert writes the assigned row id back.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "sc_storage".
 */
public class DbSessionStorageDao extends org.greenrobot.greendao.AbstractDao<SessionStorage, Long> {

    public static final String TABLENAME = "sc_storage";
    /**
     * Passed to each entity in attachEntity.
     */
    private DbSession daoSession;

    /**
     * Properties of entity SessionStorage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property idProperty = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        /**
         * The boxed Integer, Long and String types match nullable columns. The ordinal plus one is
         * the bind position.
         */
        public final static org.greenrobot.greendao.Property sceneIdProperty = new org.greenrobot.greendao.Property(1, Integer.class, "sceneId", false, "SCENE_ID");
        public final static org.greenrobot.greendao.Property sessionIdProperty = new org.greenrobot.greendao.Property(2, Long.class, "sessionId", false, "SESSION_ID");
        public final static org.greenrobot.greendao.Property snProperty = new org.greenrobot.greendao.Property(3, String.class, "sn", false, "SN");
    }


    public DbSessionStorageDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // There are no NOT NULL or UNIQUE constraints, so rows with missing or repeated scene,
        // session or SN values are all accepted. _id without AUTOINCREMENT aliases the rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"sc_storage\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SCENE_ID\" INTEGER," + // 1: sceneId
                "\"SESSION_ID\" INTEGER," + // 2: sessionId
                "\"SN\" TEXT);"); // 3: sn
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, SessionStorage entity) {
        // Cleared first so a skipped null field binds as NULL rather than the value from the
        // statement's previous use.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // The Integer from getStatus() is unboxed and widened to long for bindLong. A null value
        // leaves SCENE_ID as NULL.
        Integer sceneId = entity.getStatus();
        if (sceneId != null) {
            stmt.bindLong(2, sceneId);
        }

        Long sessionId = entity.getTimestamp();
        if (sessionId != null) {
            stmt.bindLong(3, sessionId);
        }

        String sn = entity.getName();
        if (sn != null) {
            stmt.bindString(4, sn);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SessionStorage entity) {
        // Mirrors the DatabaseStatement overload field for field; change both together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer sceneId = entity.getStatus();
        if (sceneId != null) {
            stmt.bindLong(2, sceneId);
        }

        Long sessionId = entity.getTimestamp();
        if (sessionId != null) {
            stmt.bindLong(3, sessionId);
        }

        String sn = entity.getName();
        if (sn != null) {
            stmt.bindString(4, sn);
        }
    }

    @Override
    protected final void attachEntity(SessionStorage entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session after the base class has recorded it.
        entity.setSession(daoSession);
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
    public SessionStorage readEntity(Cursor cursor, int offset) {
        // isNull is checked before each getter so that NULL columns stay null in the new entity.
        SessionStorage entity = new SessionStorage( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // sceneId
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // sessionId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // sn
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SessionStorage entity, int offset) {
        // Overwrites every field of the given entity, setting null wherever the row holds NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public boolean hasKey(SessionStorage entity) {
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(SessionStorage entity, long rowId) {
        // Stores the row id SQLite chose, so hasKey and getKey report it from then on.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(SessionStorage entity) {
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
