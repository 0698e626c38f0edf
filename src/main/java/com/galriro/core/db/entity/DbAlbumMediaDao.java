/*
 * Maps DbAlbumMedia entities to the "Album" table for greenDAO. Writes bind the sixteen persisted
 * fields to statement slots 1–16 in Properties order, and reads pull the same columns back from a
 * cursor at a caller-given offset. After an insert, the row id is written back into the entity.
 * Both the binding order and the cursor order must match the column order in createTable; changing
 * one without the others shifts every later value.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

public class DbAlbumMediaDao extends AbstractDao<DbAlbumMedia, Long> {

    /**
     * Table name that greenDAO queries; it must equal the quoted name in createTable.
     */
    public static final String TABLENAME = "Album";

    /**
     * Properties of entity DbAlbumMedia.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor column offset and one less than the bind slot. For example,
         * name is ordinal 4, read at offset + 4 and bound to slot 5.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property sceneId = new Property(1, int.class, "scene_id", false, "SCENE_ID");
        public final static Property sessionId = new Property(2, long.class, "session_id", false, "SESSION_ID");
        public final static Property groupId = new Property(3, int.class, "group_id", false, "GROUP_ID");
        public final static Property name = new Property(4, String.class, "name", false, "NAME");
        public final static Property preName = new Property(5, String.class, "preName", false, "PRE_NAME");
        public final static Property type = new Property(6, int.class, "type", false, "TYPE");
        public final static Property status = new Property(7, int.class, "status", false, "STATUS");
        public final static Property createTime = new Property(8, long.class, "create_time", false, "CREATE_TIME");
        public final static Property downloadTime = new Property(9, long.class, "download_time", false, "DOWNLOAD_TIME");
        public final static Property duration = new Property(10, long.class, "duration", false, "DURATION");
        public final static Property size = new Property(11, int.class, "size", false, "SIZE");
        public final static Property hardwareId = new Property(12, String.class, "hardware_id", false, "HARDWARE_ID");
        public final static Property mediaId = new Property(13, int.class, "media_id", false, "MEDIA_ID");
        public final static Property meta = new Property(14, String.class, "meta", false, "META");
        /**
         * Only these sixteen fields are persisted; the entity's URL, thumbnail, recommendation and
         * size-in-pixels fields are not.
         */
        public final static Property resolution = new Property(15, String.class, "resolution", false, "RESOLUTION");
    }


    public DbAlbumMediaDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS "Album", so
        // calling it again on an existing schema does nothing. With false, it fails if the table
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NAME is NOT NULL UNIQUE, so inserting a second entity with an existing name violates the
        // constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"Album\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SCENE_ID\" INTEGER NOT NULL ," + // 1: sceneId
                "\"SESSION_ID\" INTEGER NOT NULL ," + // 2: sessionId
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 3: groupId
                "\"NAME\" TEXT NOT NULL UNIQUE ," + // 4: name
                "\"PRE_NAME\" TEXT," + // 5: preName
                "\"TYPE\" INTEGER NOT NULL ," + // 6: type
                "\"STATUS\" INTEGER NOT NULL ," + // 7: status
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 8: createTime
                "\"DOWNLOAD_TIME\" INTEGER NOT NULL ," + // 9: downloadTime
                "\"DURATION\" INTEGER NOT NULL ," + // 10: duration
                "\"SIZE\" INTEGER NOT NULL ," + // 11: size
                "\"HARDWARE_ID\" TEXT," + // 12: hardwareId
                "\"MEDIA_ID\" INTEGER NOT NULL ," + // 13: mediaId
                "\"META\" TEXT," + // 14: meta
                "\"RESOLUTION\" TEXT);"); // 15: resolution
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbAlbumMedia entity) {
        // The statement is reused across entities. Clearing first makes a skipped null slot bind
        // as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so the AUTOINCREMENT key assigns the next row id.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSceneId());
        stmt.bindLong(3, entity.getSessionId());
        stmt.bindLong(4, entity.getGroupId());
        // Bound without a null check, so the name must be set before saving.
        stmt.bindString(5, entity.getName());

        String preName = entity.getPreName();
        // getPreName never returns null, so this check always passes and a missing preName is
        // stored as "".
        if (preName != null) {
            stmt.bindString(6, preName);
        }
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getCreateTime());
        stmt.bindLong(10, entity.getDownloadTime());
        stmt.bindLong(11, entity.getDuration2());
        stmt.bindLong(12, entity.getSize());

        String hardwareId = entity.getHardwareId();
        if (hardwareId != null) {
            stmt.bindString(13, hardwareId);
        }
        stmt.bindLong(14, entity.getMediaId());

        String meta = entity.getMeta();
        if (meta != null) {
            stmt.bindString(15, meta);
        }

        String resolution = entity.getResolution();
        if (resolution != null) {
            stmt.bindString(16, resolution);
        }
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, DbAlbumMedia entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSceneId());
        stmt.bindLong(3, entity.getSessionId());
        stmt.bindLong(4, entity.getGroupId());
        stmt.bindString(5, entity.getName());

        String preName = entity.getPreName();
        if (preName != null) {
            stmt.bindString(6, preName);
        }
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getCreateTime());
        stmt.bindLong(10, entity.getDownloadTime());
        stmt.bindLong(11, entity.getDuration2());
        stmt.bindLong(12, entity.getSize());

        String hardwareId = entity.getHardwareId();
        if (hardwareId != null) {
            stmt.bindString(13, hardwareId);
        }
        stmt.bindLong(14, entity.getMediaId());

        String meta = entity.getMeta();
        if (meta != null) {
            stmt.bindString(15, meta);
        }

        String resolution = entity.getResolution();
        if (resolution != null) {
            stmt.bindString(16, resolution);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is always the first column of the row at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DbAlbumMedia readEntity(Cursor cursor, int offset) {
        // Column order follows the Properties ordinals. NOT NULL columns are read without isNull
        // checks, and resolution goes through the constructor, so width and height come back as 0.
        DbAlbumMedia entity = new DbAlbumMedia(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // sceneId
                cursor.getLong(offset + 2), // sessionId
                cursor.getInt(offset + 3), // groupId
                cursor.getString(offset + 4), // name
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // preName
                cursor.getInt(offset + 6), // type
                cursor.getInt(offset + 7), // status
                cursor.getLong(offset + 8), // createTime
                cursor.getLong(offset + 9), // downloadTime
                cursor.getLong(offset + 10), // duration
                cursor.getInt(offset + 11), // size
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // hardwareId
                cursor.getInt(offset + 13), // mediaId
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // meta
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // resolution
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbAlbumMedia entity, int offset) {
        // Builds a fresh entity and copies it over the target. This also resets the target's
        // non-column fields, such as url and thumbUrl, to their defaults.
        readEntity(cursor, offset).copyTo(entity);
    }

    @Override
    public boolean hasKey(DbAlbumMedia entity) {
        // A null id means the entity has never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final Long updateKeyAfterInsert(DbAlbumMedia entity, long rowId) {
        // Stores the SQLite row id from the insert into the entity, so later updates and deletes
        // can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbAlbumMedia entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO update calls on this entity type.
        return true;
    }
}
