/*
 * Maps Session objects to the three-column "Session" table, where SESSION_ID is unique. Beyond the
 * usual key handling, binders and cursor reading, the DAO keeps the DaoSession it was created
 * with. Its b(Object) override hands that session and the session's sessionDao to each entity it
 * receives.
 */
package com.galriro.hover.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "Session".
*/
@SuppressWarnings({"unused", "ClassNamingConvention", "RedundantSuppression"})
public class SessionDao extends org.a.a.a_2 {

    public static final String TABLENAME = "Session";

    /**
     * Properties of entity Session.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.a.a.f id = new org.a.a.f(0, Long.class, "id", true, "_id");
        public final static org.a.a.f sceneId = new org.a.a.f(1, int.class, "scene_id", false, "SCENE_ID");
        public final static org.a.a.f sessionId = new org.a.a.f(2, long.class, "session_id", false, "SESSION_ID");
    }

    // Kept so that b(Object) can attach it to entities.
    private DaoSession daoSession;


    public SessionDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db) {
        // SESSION_ID is UNIQUE, so inserting a second row with the same sessionId fails with a
        // constraint error.
        @SuppressWarnings(value = "SpellCheckingInspection") StringBuilder con = new StringBuilder("CREATE TABLE ").append("")
                .append("\"Session\" (") //
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,") // 0: id
                .append("\"SCENE_ID\" INTEGER NOT NULL ,") // 1: sceneId
                .append("\"SESSION_ID\" INTEGER NOT NULL UNIQUE );"); // 2: sessionId
        db.a(con.toString());
    }

    @Override
    public final Object a(Cursor cursor) {
        // Returns the column 0 key, or null when it is SQL NULL.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }
    
    @Override
    public final Object a(Object entity) {
        Session entity1 = (Session) entity;
        return entity1 != null ? entity1.id : null;
    }

    @Override
    protected final Object a(Object entity, long rowId) {
        Session entity1 = (Session) entity;
        // Copies the new row id into the entity.
        entity1.id = rowId;
        return rowId;
    }

    @Override
    protected final void a(SQLiteStatement stmt, Object obj) {
        Session entity = (Session) obj;

        // Clears earlier bindings so that a null id leaves slot 1 NULL for autoincrement.
        stmt.clearBindings();
 
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.sceneId);
        stmt.bindLong(3, entity.sessionId);
    }

    @Override
    protected final void a(org.a.a.a.b_2 stmt, Object obj) {
        Session entity = (Session) obj;

        stmt.c();
 
        Long id = entity.id;
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        stmt.a(2, entity.sceneId);
        stmt.a(3, entity.sessionId);
    }

    @Override
    public final Object b(Cursor cursor) {
        // sceneId and sessionId are NOT NULL columns, so only the key is null-checked.
        Session entity = new Session( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getInt(1), // sceneId
            cursor.getLong(2) // sessionId
        );
        return entity;
    }
 
    @Override
    protected final void b(Object obj) {
        Session entity = (Session) obj;
        super.b(entity);
        entity.daoSession = daoSession;
        entity.daoSessionCache = daoSession != null ? daoSession.sessionDao : null;
    }

}
