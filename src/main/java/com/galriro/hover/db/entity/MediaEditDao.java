/*
 * Maps MediaEdit objects to the four-column "Edit" table. Every column except the autoincrement
 * key is nullable TEXT. As in the other DAOs, the two binders use slots that are one higher than
 * the cursor indexes used in b(Cursor), and the inserted row id is copied back into the entity.
 */
package com.galriro.hover.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "Edit".
*/
public class MediaEditDao extends org.a.a.a_2 {

    public static final String TABLENAME = "Edit";

    /**
     * Properties of entity MediaEdit.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each index is the column's cursor index, and the bind slot is one higher; for example
         * mediaId is index 3 and slot 4.
         */
        public final static org.a.a.f id = new org.a.a.f(0, Long.class, "id", true, "_id");
        public final static org.a.a.f filename = new org.a.a.f(1, String.class, "filename", false, "FILENAME");
        public final static org.a.a.f filterType = new org.a.a.f(2, String.class, "filterType", false, "FILTER_TYPE");
        public final static org.a.a.f mediaId = new org.a.a.f(3, String.class, "mediaId", false, "MEDIA_ID");
    }


    public MediaEditDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db) {
        // There are no NOT NULL or UNIQUE constraints here, so duplicate or fully empty edit rows
        // are accepted.
        @SuppressWarnings(value = "SpellCheckingInspection") StringBuilder con = new StringBuilder("CREATE TABLE ").append("")
                .append("\"Edit\" (") //
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,") // 0: id
                .append("\"FILENAME\" TEXT,") // 1: filename
                .append("\"FILTER_TYPE\" TEXT,") // 2: filterType
                .append("\"MEDIA_ID\" TEXT);"); // 3: mediaId
        db.a(con.toString());
    }

    @Override
    public final Object a(Cursor cursor) {
        // Column 0 holds the key, and null is returned when it is SQL NULL.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }
    
    @Override
    public final Object a(Object entity) {
        MediaEdit entity1 = (MediaEdit) entity;
        return entity1 != null ? entity1.id : null;
    }

    @Override
    protected final Object a(Object entity, long rowId) {
        MediaEdit entity1 = (MediaEdit) entity;
        // Keeps the entity's id in step with the row SQLite created.
        entity1.id = rowId;
        return rowId;
    }

    @Override
    protected final void a(SQLiteStatement stmt, Object obj) {
        MediaEdit entity = (MediaEdit) obj;

        // Required because every field may be null and is then skipped; without clearing, a
        // skipped slot could keep a value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String filename = entity.filename;
        if (filename != null) {
            stmt.bindString(2, filename);
        }
 
        String filterType = entity.filterType;
        if (filterType != null) {
            stmt.bindString(3, filterType);
        }
 
        // mediaId is a String in a TEXT column, unlike AlbumMedia, which stores media_id as an
        // INTEGER.
        String mediaId = entity.mediaId;
        if (mediaId != null) {
            stmt.bindString(4, mediaId);
        }
    }

    @Override
    protected final void a(org.a.a.a.b_2 stmt, Object obj) {
        // Mirrors the platform binder slot for slot, using the library statement type.
        MediaEdit entity = (MediaEdit) obj;

        stmt.c();
 
        Long id = entity.id;
        if (id != null) {
            stmt.a(1, id.longValue());
        }
 
        String filename = entity.filename;
        if (filename != null) {
            stmt.a(2, filename);
        }
 
        String filterType = entity.filterType;
        if (filterType != null) {
            stmt.a(3, filterType);
        }
 
        String mediaId = entity.mediaId;
        if (mediaId != null) {
            stmt.a(4, mediaId);
        }
    }

    @Override
    public final Object b(Cursor cursor) {
        // All four columns are nullable, so each one is checked with isNull before it is read.
        MediaEdit entity = new MediaEdit( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getString(1), // filename
            cursor.isNull(2) ? null : cursor.getString(2), // filterType
            cursor.isNull(3) ? null : cursor.getString(3) // mediaId
        );
        return entity;
    }
     
}
