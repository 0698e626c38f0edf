/*
 * Persists MediaRecord objects in the record_audio table through greenDAO, keyed by an
 * autoincrement _id. The column order in createTable fixes both the statement bind position
 * (ordinal plus one) and the cursor offset (offset plus ordinal) that the bind and read methods
 * use. The two bindValues overloads must stay identical, and so must the two readEntity forms, or
 * rows would be written from one field and read back into another. After an insert, the generated
 * row id is copied back into the entity.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "record_audio".
*/
public class DbRecordAudioDao extends org.greenrobot.greendao.AbstractDao<MediaRecord, Long> {

    public static final String TABLENAME = "record_audio";

    /**
     * Properties of entity MediaRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 10 follow the column order in createTable. The primitive long and boolean
         * types mark the columns declared NOT NULL, while id and the text fields stay nullable.
         */
        public final static org.greenrobot.greendao.Property idProperty = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property videoNameProperty = new org.greenrobot.greendao.Property(1, String.class, "videoName", false, "VIDEO_NAME");
        public final static org.greenrobot.greendao.Property startTimeProperty = new org.greenrobot.greendao.Property(2, long.class, "startTime", false, "START_TIME");
        public final static org.greenrobot.greendao.Property audioFileNameProperty = new org.greenrobot.greendao.Property(3, String.class, "audioFileName", false, "AUDIO_FILE_NAME");
        public final static org.greenrobot.greendao.Property uploadedProperty = new org.greenrobot.greendao.Property(4, boolean.class, "uploaded", false, "UPLOADED");
        public final static org.greenrobot.greendao.Property integrityProperty = new org.greenrobot.greendao.Property(5, boolean.class, "integrity", false, "INTEGRITY");
        public final static org.greenrobot.greendao.Property planSnProperty = new org.greenrobot.greendao.Property(6, String.class, "planSn", false, "PLAN_SN");
        public final static org.greenrobot.greendao.Property endTimeProperty = new org.greenrobot.greendao.Property(7, long.class, "endTime", false, "END_TIME");
        public final static org.greenrobot.greendao.Property videoStartTimeProperty = new org.greenrobot.greendao.Property(8, long.class, "videoStartTime", false, "VIDEO_START_TIME");
        public final static org.greenrobot.greendao.Property videoEndTimeProperty = new org.greenrobot.greendao.Property(9, long.class, "videoEndTime", false, "VIDEO_END_TIME");
        public final static org.greenrobot.greendao.Property avTimeOffsetProperty = new org.greenrobot.greendao.Property(10, long.class, "avTimeOffset", false, "AV_TIME_OFFSET");
    }


    public DbRecordAudioDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted row. The text columns may be
        // NULL; every time and flag column is required.
        db.execSQL("CREATE TABLE " + constraint + "\"record_audio\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VIDEO_NAME\" TEXT," + // 1: videoName
                "\"START_TIME\" INTEGER NOT NULL ," + // 2: startTime
                "\"AUDIO_FILE_NAME\" TEXT," + // 3: audioFileName
                "\"UPLOADED\" INTEGER NOT NULL ," + // 4: uploaded
                "\"INTEGRITY\" INTEGER NOT NULL ," + // 5: integrity
                "\"PLAN_SN\" TEXT," + // 6: planSn
                "\"END_TIME\" INTEGER NOT NULL ," + // 7: endTime
                "\"VIDEO_START_TIME\" INTEGER NOT NULL ," + // 8: videoStartTime
                "\"VIDEO_END_TIME\" INTEGER NOT NULL ," + // 9: videoEndTime
                "\"AV_TIME_OFFSET\" INTEGER NOT NULL );"); // 10: avTimeOffset
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MediaRecord entity) {
        // Cleared first because the compiled statement is reused. A skipped null field is then
        // bound as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves ?1 unbound, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Getters are bound by position, not by name: getVideoName() fills VIDEO_NAME,
        // getAudioStartTime() START_TIME, getAudioPath() AUDIO_FILE_NAME and getSerialNumber()
        // PLAN_SN. getAudioEndTime(), getVideoStartTime(), getVideoEndTime() and getAvTimeOffset()
        // fill positions 8 to 11.
        String videoName = entity.getVideoName();
        if (videoName != null) {
            stmt.bindString(2, videoName);
        }
        stmt.bindLong(3, entity.getAudioStartTime());
 
        String audioFileName = entity.getAudioPath();
        if (audioFileName != null) {
            stmt.bindString(4, audioFileName);
        }
        // UPLOADED stores isFinished() and INTEGRITY stores isAudioSaved(), each as 1 or 0. For
        // example, a finished record without saved audio binds 1 at ?5 and 0 at ?6.
        stmt.bindLong(5, entity.isFinished() ? 1L: 0L);
        stmt.bindLong(6, entity.isAudioSaved() ? 1L: 0L);
 
        String planSn = entity.getSerialNumber();
        if (planSn != null) {
            stmt.bindString(7, planSn);
        }
        stmt.bindLong(8, entity.getAudioEndTime());
        stmt.bindLong(9, entity.getVideoStartTime());
        stmt.bindLong(10, entity.getVideoEndTime());
        stmt.bindLong(11, entity.getAvTimeOffset());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MediaRecord entity) {
        // Performs the same bindings in the same order as the DatabaseStatement overload; change
        // both together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String videoName = entity.getVideoName();
        if (videoName != null) {
            stmt.bindString(2, videoName);
        }
        stmt.bindLong(3, entity.getAudioStartTime());
 
        String audioFileName = entity.getAudioPath();
        if (audioFileName != null) {
            stmt.bindString(4, audioFileName);
        }
        stmt.bindLong(5, entity.isFinished() ? 1L: 0L);
        stmt.bindLong(6, entity.isAudioSaved() ? 1L: 0L);
 
        String planSn = entity.getSerialNumber();
        if (planSn != null) {
            stmt.bindString(7, planSn);
        }
        stmt.bindLong(8, entity.getAudioEndTime());
        stmt.bindLong(9, entity.getVideoStartTime());
        stmt.bindLong(10, entity.getVideoEndTime());
        stmt.bindLong(11, entity.getAvTimeOffset());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is _id. A NULL there yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MediaRecord readEntity(Cursor cursor, int offset) {
        // Flags are read with getShort and any non-zero value counts as true, so the 1 and 0
        // written by bindValues come back as true and false.
        MediaRecord entity = new MediaRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // videoName
            cursor.getLong(offset + 2), // startTime
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // audioFileName
            cursor.getShort(offset + 4) != 0, // uploaded
            cursor.getShort(offset + 5) != 0, // integrity
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // planSn
            cursor.getLong(offset + 7), // endTime
            cursor.getLong(offset + 8), // videoStartTime
            cursor.getLong(offset + 9), // videoEndTime
            cursor.getLong(offset + 10) // avTimeOffset
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MediaRecord entity, int offset) {
        // Fills an existing entity using the same offsets as the constructor form. Offsets 4 and 5
        // go to setFinished and setAudioSaved, and offset 7, END_TIME, goes to setAudioEndTime.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVideoName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAudioStartTime(cursor.getLong(offset + 2));
        entity.setAudioPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFinished(cursor.getShort(offset + 4) != 0);
        entity.setAudioSaved(cursor.getShort(offset + 5) != 0);
        entity.setSerialNumber(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAudioEndTime(cursor.getLong(offset + 7));
        entity.setVideoStartTime(cursor.getLong(offset + 8));
        entity.setVideoEndTime(cursor.getLong(offset + 9));
        entity.setAvTimeOffset(cursor.getLong(offset + 10));
    }

    @Override
    public boolean hasKey(MediaRecord entity) {
        // True once getId() is non-null, as it is after a load or after updateKeyAfterInsert runs
        // on insert.
        return entity.getId() != null;
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(MediaRecord entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes can
        // locate the row by _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MediaRecord entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }        
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing MediaRecord rows, which are located by the
        // key from getKey.
        return true;
    }
    
}
