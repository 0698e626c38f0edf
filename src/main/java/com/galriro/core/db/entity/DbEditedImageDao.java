/*
 * Maps DbEditedImage entities to the "Edit" table for greenDAO. Every column other than _id is
 * nullable: writes bind a value only when it is non-null, and reads check isNull for every column.
 * Bind slots 1–4 and cursor offsets 0–3 follow the Properties ordinals and the column order in
 * createTable.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/**
 * Stores DbEditedImage entities in the "Edit" table: name goes to FILENAME, meta to FILTER_TYPE
 * and path to MEDIA_ID.
 */
public class DbEditedImageDao extends AbstractDao<DbEditedImage, Long> {

    /**
     * Must match the quoted table name used in createTable.
     */
    public static final String TABLENAME = "Edit";

    /**
     * Properties of entity DbEditedImage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is read at cursor offset + n and bound to slot n + 1.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property filename = new Property(1, String.class, "filename", false, "FILENAME");
        public final static Property filterType = new Property(2, String.class, "filterType", false, "FILTER_TYPE");
        public final static Property mediaId = new Property(3, String.class, "mediaId", false, "MEDIA_ID");
    }

    public DbEditedImageDao(org.greenrobot.greendao.internal.DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table again is a no-op; with false, it fails if the
        // table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"Edit\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FILENAME\" TEXT," + // 1: filename
                "\"FILTER_TYPE\" TEXT," + // 2: filterType
                "\"MEDIA_ID\" TEXT);"); // 3: mediaId
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, DbEditedImage entity) {
        // The statement is reused across entities. Clearing it makes a null field store NULL
        // instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unbound id lets AUTOINCREMENT pick the next row id.
            stmt.bindLong(1, id);
        }

        String filename = entity.getName();
        if (filename != null) {
            stmt.bindString(2, filename);
        }

        String filterType = entity.getMeta();
        if (filterType != null) {
            stmt.bindString(3, filterType);
        }

        String mediaId = entity.getPath();
        if (mediaId != null) {
            stmt.bindString(4, mediaId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DbEditedImage entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String filename = entity.getName();
        if (filename != null) {
            stmt.bindString(2, filename);
        }

        String filterType = entity.getMeta();
        if (filterType != null) {
            stmt.bindString(3, filterType);
        }

        String mediaId = entity.getPath();
        if (mediaId != null) {
            stmt.bindString(4, mediaId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset, and may be null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DbEditedImage readEntity(Cursor cursor, int offset) {
        // Every column is read with an isNull check, so absent values come back as null rather
        // than as empty strings.
        DbEditedImage entity = new DbEditedImage(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filename
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // filterType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // mediaId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbEditedImage entity, int offset) {
        // Updates the given entity in place through its setters and overwrites all four fields,
        // including those that come back null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMeta(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public boolean hasKey(DbEditedImage entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final Long updateKeyAfterInsert(DbEditedImage entity, long rowId) {
        // Writes the row id from the insert back into the entity so later updates target that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DbEditedImage entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO update calls for this entity type.
        return true;
    }
}
