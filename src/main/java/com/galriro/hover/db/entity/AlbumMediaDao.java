/*
 * Maps AlbumMedia objects to the "Album" table with 14 columns. One column layout appears in five
 * places: Properties, createTable, both statement binders and b(Cursor). Cursor indexes run 0 to
 * 13 and bind slots run 1 to 14, so each bind slot is its column index plus one. Any column change
 * must update all five together. queryBySessionId builds its session query once and keeps it in a
 * field for later calls.
 */
package com.galriro.hover.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.a.a.d.g;

/**
 * DAO for table "Album".
*/
@SuppressWarnings({"unused", "ClassNamingConvention", "RedundantSuppression"})
public class AlbumMediaDao extends org.a.a.a_2 {

    // Must match the table name used in createTable.
    public static final String TABLENAME = "Album";

    // Created lazily in queryBySessionId and guarded by synchronized (this) while being created.
    private g<AlbumMedia> sessionQuery;

    /**
     * Properties of entity AlbumMedia.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's cursor index in b(Cursor), and the bind slot is one
         * higher; for example mediaId is index 12, read as cursor.getInt(12) and bound at slot 13.
         */
        public final static org.a.a.f id = new org.a.a.f(0, Long.class, "id", true, "_id");
        public final static org.a.a.f sceneId = new org.a.a.f(1, int.class, "scene_id", false, "SCENE_ID");
        public final static org.a.a.f sessionId = new org.a.a.f(2, long.class, "session_id", false, "SESSION_ID");
        public final static org.a.a.f groupId = new org.a.a.f(3, int.class, "group_id", false, "GROUP_ID");
        public final static org.a.a.f name = new org.a.a.f(4, String.class, "name", false, "NAME");
        public final static org.a.a.f type = new org.a.a.f(5, int.class, "type", false, "TYPE");
        public final static org.a.a.f status = new org.a.a.f(6, int.class, "status", false, "STATUS");
        public final static org.a.a.f createTime = new org.a.a.f(7, long.class, "create_time", false, "CREATE_TIME");
        public final static org.a.a.f downloadTime = new org.a.a.f(8, long.class, "download_time", false, "DOWNLOAD_TIME");
        public final static org.a.a.f duration = new org.a.a.f(9, long.class, "duration", false, "DURATION");
        public final static org.a.a.f size = new org.a.a.f(10, int.class, "size", false, "SIZE");
        public final static org.a.a.f hardwareId = new org.a.a.f(11, String.class, "hardware_id", false, "HARDWARE_ID");
        public final static org.a.a.f mediaId = new org.a.a.f(12, int.class, "media_id", false, "MEDIA_ID");
        public final static org.a.a.f meta = new org.a.a.f(13, String.class, "meta", false, "META");
    }


    public AlbumMediaDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db) {
        // NAME is NOT NULL UNIQUE, so two records with the same name cannot both be stored, and a
        // null name cannot be inserted. HARDWARE_ID and META are the only nullable columns besides
        // the key.
        @SuppressWarnings(value = "SpellCheckingInspection") StringBuilder con = new StringBuilder("CREATE TABLE ").append("")
                .append("\"Album\" (") //
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,") // 0: id
                .append("\"SCENE_ID\" INTEGER NOT NULL ,") // 1: sceneId
                .append("\"SESSION_ID\" INTEGER NOT NULL ,") // 2: sessionId
                .append("\"GROUP_ID\" INTEGER NOT NULL ,") // 3: groupId
                .append("\"NAME\" TEXT NOT NULL UNIQUE ,") // 4: name
                .append("\"TYPE\" INTEGER NOT NULL ,") // 5: type
                .append("\"STATUS\" INTEGER NOT NULL ,") // 6: status
                .append("\"CREATE_TIME\" INTEGER NOT NULL ,") // 7: createTime
                .append("\"DOWNLOAD_TIME\" INTEGER NOT NULL ,") // 8: downloadTime
                .append("\"DURATION\" INTEGER NOT NULL ,") // 9: duration
                .append("\"SIZE\" INTEGER NOT NULL ,") // 10: size
                .append("\"HARDWARE_ID\" TEXT,") // 11: hardwareId
                .append("\"MEDIA_ID\" INTEGER NOT NULL ,") // 12: mediaId
                .append("\"META\" TEXT);"); // 13: meta
        db.a(con.toString());
    }

    @Override
    public final Object a(Cursor cursor) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }
    
    @Override
    public final Object a(Object entity) {
        AlbumMedia entity1 = (AlbumMedia) entity;
        return entity1 != null ? entity1.id : null;
    }

    @Override
    protected final Object a(Object entity, long rowId) {
        AlbumMedia entity1 = (AlbumMedia) entity;
        entity1.id = rowId;
        return rowId;
    }

    // The session query is built once and reused for each call.
    public final List<AlbumMedia> queryBySessionId(long sessionId) {
        // Only the one-time creation of sessionQuery is under the lock; the calls that follow run
        // outside it on the object obtained from sessionQuery.
        synchronized (this) {
            if (sessionQuery == null) {
                org.a.a.d.h<AlbumMedia> queryBuilder = org.a.a.d.h.a(this);
                queryBuilder.a(Properties.sessionId.a(null));
                sessionQuery = queryBuilder.a();
            }
        }
        org.a.a.d.g<AlbumMedia> query = sessionQuery.b();
        query.c(0, sessionId);
        return query.c();
    }

    @Override
    protected final void a(SQLiteStatement stmt, Object obj) {
        AlbumMedia entity = (AlbumMedia) obj;

        stmt.clearBindings();
 
        // A null id stays unbound, so SQLite's INTEGER PRIMARY KEY AUTOINCREMENT assigns the key.
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.sceneId);
        stmt.bindLong(3, entity.sessionId);
        stmt.bindLong(4, entity.groupId);
        // The name must not be null: bindString throws IllegalArgumentException on null, and the
        // column is NOT NULL anyway.
        stmt.bindString(5, entity.getName());
        stmt.bindLong(6, entity.type);
        stmt.bindLong(7, entity.status);
        stmt.bindLong(8, entity.createTime);
        stmt.bindLong(9, entity.downloadTime);
        stmt.bindLong(10, entity.getDuration());
        stmt.bindLong(11, entity.size);
 
        String hardwareId = entity.hardwareId;
        if (hardwareId != null) {
            stmt.bindString(12, hardwareId);
        }
        stmt.bindLong(13, entity.mediaId);
 
        String meta = entity.meta;
        if (meta != null) {
            stmt.bindString(14, meta);
        }
    }

    @Override
    protected final void a(org.a.a.a.b_2 stmt, Object obj) {
        AlbumMedia entity = (AlbumMedia) obj;

        stmt.c();
 
        Long id = entity.id;
        if (id != null) {
            stmt.a(1, id.longValue());
        }
        stmt.a(2, entity.sceneId);
        stmt.a(3, entity.sessionId);
        stmt.a(4, entity.groupId);
        stmt.a(5, entity.getName());
        stmt.a(6, entity.type);
        stmt.a(7, entity.status);
        stmt.a(8, entity.createTime);
        stmt.a(9, entity.downloadTime);
        stmt.a(10, entity.getDuration());
        stmt.a(11, entity.size);
 
        String hardwareId = entity.hardwareId;
        if (hardwareId != null) {
            stmt.a(12, hardwareId);
        }
        stmt.a(13, entity.mediaId);
 
        String meta = entity.meta;
        if (meta != null) {
            stmt.a(14, meta);
        }
    }

    @Override
    public final Object b(Cursor cursor) {
        // Columns are read by position in table order. Only the nullable columns 0, 11 and 13 are
        // checked with isNull; the rest are read directly because the table declares them NOT
        // NULL.
        AlbumMedia entity = new AlbumMedia( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getInt(1), // sceneId
            cursor.getLong(2), // sessionId
            cursor.getInt(3), // groupId
            cursor.getString(4), // name
            cursor.getInt(5), // type
            cursor.getInt(6), // status
            cursor.getLong(7), // createTime
            cursor.getLong(8), // downloadTime
            cursor.getLong(9), // duration
            cursor.getInt(10), // size
            cursor.isNull(11) ? null : cursor.getString(11), // hardwareId
            cursor.getInt(12), // mediaId
            cursor.isNull(13) ? null : cursor.getString(13) // meta
        );
        return entity;
    }
     
}
