/*
 * Maps TaskEntity objects to rows of download_status and back. greenDAO's base DAO drives every
 * method: bindValues fills insert and update statements, and readKey and readEntity turn cursor
 * rows into entities. updateKeyAfterInsert writes the generated id back, and getKey and hasKey
 * tell the base class whether an entity is already stored. Column positions are fixed by the
 * Properties ordinals and must agree across the CREATE statement, the bind indexes and the cursor
 * offsets.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "download_status": the download queue's tasks, looked up by task id or file name.
 */
public class DbTaskEntityDao extends AbstractDao<TaskEntity, Long> {

    public static final String TABLENAME = "download_status";

    /**
     * Properties of entity TaskEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * An ordinal sets both positions of a column: a cursor read at offset plus the ordinal,
         * and a bind index of the ordinal plus one. For example, taskStatus has ordinal 7, so it
         * is read at offset + 7 and bound at index 8.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property taskId = new Property(1, String.class, "taskId", false, "TASK_ID");
        public final static Property totalSize = new Property(2, long.class, "totalSize", false, "TOTAL_SIZE");
        public final static Property completedSize = new Property(3, long.class, "completedSize", false, "COMPLETED_SIZE");
        public final static Property url = new Property(4, String.class, "url", false, "URL");
        public final static Property filePath = new Property(5, String.class, "filePath", false, "FILE_PATH");
        public final static Property fileName = new Property(6, String.class, "fileName", false, "FILE_NAME");
        public final static Property taskStatus = new Property(7, int.class, "taskStatus", false, "TASK_STATUS");
    }

    public DbTaskEntityDao(DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted row. The three NOT NULL
        // columns are the ones backed by primitive getters, which always bind a value.
        db.execSQL("CREATE TABLE " + constraint + "\"download_status\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TASK_ID\" TEXT," + // 1: taskId
                "\"TOTAL_SIZE\" INTEGER NOT NULL ," + // 2: totalSize
                "\"COMPLETED_SIZE\" INTEGER NOT NULL ," + // 3: completedSize
                "\"URL\" TEXT," + // 4: url
                "\"FILE_PATH\" TEXT," + // 5: filePath
                "\"FILE_NAME\" TEXT," + // 6: fileName
                "\"TASK_STATUS\" INTEGER NOT NULL );"); // 7: taskStatus
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TaskEntity entity) {
        // Statements are reused across entities. Clearing first makes a null field leave NULL,
        // rather than the value bound for the previous entity.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id binds nothing, so SQLite assigns the next id, and updateKeyAfterInsert then
        // copies it onto the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindString(2, taskId);
        }
        stmt.bindLong(3, entity.getTotalSize());
        stmt.bindLong(4, entity.getCompletedSize());
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(7, fileName);
        }
        // The TASK_STATUS column is written from getStatus and read back into setStatus, not
        // through a taskStatus accessor.
        stmt.bindLong(8, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TaskEntity entity) {
        // Same bindings as the DatabaseStatement overload, for a raw Android statement. The two
        // overloads must change together, or rows would differ depending on which statement type
        // the base class uses.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindString(2, taskId);
        }
        stmt.bindLong(3, entity.getTotalSize());
        stmt.bindLong(4, entity.getCompletedSize());
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(7, fileName);
        }
        stmt.bindLong(8, entity.getStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields a null key, which marks an entity not yet stored.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TaskEntity readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull and become null fields. The three NOT NULL
        // columns are read directly as primitives.
        return new TaskEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // taskId
                cursor.getLong(offset + 2), // totalSize
                cursor.getLong(offset + 3), // completedSize
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // filePath
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileName
                cursor.getInt(offset + 7) // taskStatus
        );
    }

    @Override
    public void readEntity(Cursor cursor, TaskEntity entity, int offset) {
        // Builds a temporary entity and copies each field onto the given one, so refreshing an
        // existing object keeps its identity while taking the row's values.
        TaskEntity read = readEntity(cursor, offset);
        entity.setId(read.getId());
        entity.setTaskId(read.getTaskId());
        entity.setTotalSize(read.getTotalSize());
        entity.setCompletedSize(read.getCompletedSize());
        entity.setUrl(read.getUrl());
        entity.setFilePath(read.getFilePath());
        entity.setFileName(read.getFileName());
        entity.setStatus(read.getStatus());
    }

    @Override
    protected final Long updateKeyAfterInsert(TaskEntity entity, long rowId) {
        // For example, an insert that SQLite stores as row 42 sets the entity's id to 42, so later
        // updates and deletes find it by that key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TaskEntity entity) {
        // getKey accepts a null entity and returns null. hasKey dereferences its argument, so it
        // needs a non-null entity.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(TaskEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets the base DAO copy freshly read values onto an entity that is already loaded.
        return true;
    }
}
