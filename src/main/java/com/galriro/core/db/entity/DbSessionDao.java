/*
 * Persists Session objects in the Session table through greenDAO, keyed by an autoincrement _id.
 * The entity's status, timestamp and priority values are written by position into SCENE_ID,
 * SESSION_ID and IS_MARKED, and read back from the same columns in the same order. Each entity the
 * DAO attaches receives the DAO session. Each insert writes the new row id back into the entity.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "Session".
 */
public class DbSessionDao extends org.greenrobot.greendao.AbstractDao<Session, Long> {

    public static final String TABLENAME = "Session";
    /**
     * Kept so that attachEntity can hand it to each attached Session.
     */
    private DbSession daoSession;

    /**
     * Properties of entity Session.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property idProperty = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinals 1 to 3 are SCENE_ID, SESSION_ID and IS_MARKED. All three use primitive types,
         * matching their NOT NULL columns.
         */
        public final static org.greenrobot.greendao.Property sceneIdProperty = new org.greenrobot.greendao.Property(1, int.class, "scene_id", false, "SCENE_ID");
        public final static org.greenrobot.greendao.Property sessionIdProperty = new org.greenrobot.greendao.Property(2, long.class, "session_id", false, "SESSION_ID");
        public final static org.greenrobot.greendao.Property isMarkedProperty = new org.greenrobot.greendao.Property(3, int.class, "is_marked", false, "IS_MARKED");
    }


    public DbSessionDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // SESSION_ID is UNIQUE, so SQLite rejects an insert of a second row with the same
        // getTimestamp() value.
        db.execSQL("CREATE TABLE " + constraint + "\"Session\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SCENE_ID\" INTEGER NOT NULL ," + // 1: scene_id
                "\"SESSION_ID\" INTEGER NOT NULL UNIQUE ," + // 2: session_id
                "\"IS_MARKED\" INTEGER NOT NULL );"); // 3: is_marked
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Session entity) {
        // Cleared because the statement is reused. A null id leaves ?1 unbound so that SQLite
        // assigns one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound by position: getStatus() fills SCENE_ID, getTimestamp() fills SESSION_ID and
        // getPriority() fills IS_MARKED, the same order readEntity uses.
        stmt.bindLong(2, entity.getStatus());
        stmt.bindLong(3, entity.getTimestamp());
        stmt.bindLong(4, entity.getPriority());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Session entity) {
        // Performs the same steps as the DatabaseStatement overload; change both together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getStatus());
        stmt.bindLong(3, entity.getTimestamp());
        stmt.bindLong(4, entity.getPriority());
    }

    @Override
    protected final void attachEntity(Session entity) {
        super.attachEntity(entity);
        // setSession receives this DAO's session after the base class has recorded the entity.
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
    public Session readEntity(Cursor cursor, int offset) {
        // Only _id is null-checked. The other three columns are NOT NULL and are read directly as
        // int, long and int.
        Session entity = new Session( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // scene_id
                cursor.getLong(offset + 2), // session_id
                cursor.getInt(offset + 3) // is_marked
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Session entity, int offset) {
        // Uses the same column order as the constructor form: offset 1 goes to setStatus, 2 to
        // setTimestamp and 3 to setPriority.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.getInt(offset + 1));
        entity.setTimestamp(cursor.getLong(offset + 2));
        entity.setPriority(cursor.getInt(offset + 3));
    }

    @Override
    public boolean hasKey(Session entity) {
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(Session entity, long rowId) {
        // Copies the new row id into the entity, so hasKey turns true and later updates can find
        // the row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Session entity) {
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
