/*
 * Maps RecordAudio objects to the seven-column "record_audio" table. Properties, createTable, the
 * two binders and b(Cursor) all follow one column order. Each cursor index is one less than its
 * bind slot. The two boolean fields are stored as INTEGER 1 or 0 and read back by testing for a
 * nonzero value. Inserted row ids are written back into the entity's id.
 */
package com.galriro.hover.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "record_audio".
*/
public class DbRecordAudioDao extends org.a.a.a_2 {

    public static final String TABLENAME = "record_audio";

    /**
     * Properties of entity RecordAudio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The index is the cursor column read in b(Cursor), and the bind slot is the index plus
         * one; for example planSn is index 6 and bind slot 7.
         */
        public final static org.a.a.f id = new org.a.a.f(0, Long.class, "id", true, "_id");
        public final static org.a.a.f videoName = new org.a.a.f(1, String.class, "videoName", false, "VIDEO_NAME");
        public final static org.a.a.f startTime = new org.a.a.f(2, long.class, "startTime", false, "START_TIME");
        public final static org.a.a.f audioFileName = new org.a.a.f(3, String.class, "audioFileName", false, "AUDIO_FILE_NAME");
        public final static org.a.a.f uploaded = new org.a.a.f(4, boolean.class, "uploaded", false, "UPLOADED");
        public final static org.a.a.f integrity = new org.a.a.f(5, boolean.class, "integrity", false, "INTEGRITY");
        public final static org.a.a.f planSn = new org.a.a.f(6, String.class, "planSn", false, "PLAN_SN");
    }


    public DbRecordAudioDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db) {
        // VIDEO_NAME, AUDIO_FILE_NAME and PLAN_SN may be NULL. START_TIME, UPLOADED and INTEGRITY
        // may not, and the last two hold booleans as integers.
        @SuppressWarnings(value = "SpellCheckingInspection") StringBuilder con = new StringBuilder("CREATE TABLE ").append("")
                .append("\"record_audio\" (") //
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,") // 0: id
                .append("\"VIDEO_NAME\" TEXT,") // 1: videoName
                .append("\"START_TIME\" INTEGER NOT NULL ,") // 2: startTime
                .append("\"AUDIO_FILE_NAME\" TEXT,") // 3: audioFileName
                .append("\"UPLOADED\" INTEGER NOT NULL ,") // 4: uploaded
                .append("\"INTEGRITY\" INTEGER NOT NULL ,") // 5: integrity
                .append("\"PLAN_SN\" TEXT);"); // 6: planSn
        db.a(con.toString());
    }

    @Override
    public final Object a(Cursor cursor) {
        // Reads the key from column 0, or returns null when it is SQL NULL.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }
    
    @Override
    public final Object a(Object entity) {
        RecordAudio entity1 = (RecordAudio) entity;
        return entity1 != null ? entity1.id : null;
    }

    @Override
    protected final Object a(Object entity, long rowId) {
        RecordAudio entity1 = (RecordAudio) entity;
        // Writes the assigned row id into the entity and returns it.
        entity1.id = rowId;
        return rowId;
    }

    @Override
    protected final void a(SQLiteStatement stmt, Object obj) {
        RecordAudio entity = (RecordAudio) obj;

        // Clearing first makes any null string field end up as NULL instead of an earlier bound
        // value.
        stmt.clearBindings();
 
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String videoName = entity.videoName;
        if (videoName != null) {
            stmt.bindString(2, videoName);
        }
        stmt.bindLong(3, entity.startTime);
 
        String audioFileName = entity.audioFileName;
        if (audioFileName != null) {
            stmt.bindString(4, audioFileName);
        }
        // A primitive boolean is never null, so both flags are always bound: true as 1 and false
        // as 0.
        stmt.bindLong(5, entity.uploaded ? 1L: 0L);
        stmt.bindLong(6, entity.integrity ? 1L: 0L);
 
        String planSn = entity.planSn;
        if (planSn != null) {
            stmt.bindString(7, planSn);
        }
    }

    @Override
    protected final void a(org.a.a.a.b_2 stmt, Object obj) {
        RecordAudio entity = (RecordAudio) obj;

        stmt.c();
 
        Long id = entity.id;
        if (id != null) {
            stmt.a(1, id.longValue());
        }
 
        String videoName = entity.videoName;
        if (videoName != null) {
            stmt.a(2, videoName);
        }
        stmt.a(3, entity.startTime);
 
        String audioFileName = entity.audioFileName;
        if (audioFileName != null) {
            stmt.a(4, audioFileName);
        }
        // Same 1/0 encoding as the platform binder, so rows written by either binder read back
        // alike.
        stmt.a(5, entity.uploaded ? 1L: 0L);
        stmt.a(6, entity.integrity ? 1L: 0L);
 
        String planSn = entity.planSn;
        if (planSn != null) {
            stmt.a(7, planSn);
        }
    }

    @Override
    public final Object b(Cursor cursor) {
        // Arguments follow column order 0 to 6; the text columns and id are null-checked, while
        // startTime and both flags are read directly.
        RecordAudio entity = new RecordAudio( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getString(1), // videoName
            cursor.getLong(2), // startTime
            cursor.isNull(3) ? null : cursor.getString(3), // audioFileName
            cursor.getShort(4) != 0, // uploaded
            cursor.getShort(5) != 0, // integrity
            cursor.isNull(6) ? null : cursor.getString(6) // planSn
        );
        return entity;
    }
     
}
