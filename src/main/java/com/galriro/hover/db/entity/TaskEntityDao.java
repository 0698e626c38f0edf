/*
 * Maps TaskEntity objects to rows of the download_status table. createTable builds the schema, the
 * two binding methods write an entity's eight fields into positions 1 to 8, and b(Cursor) rebuilds
 * an entity from columns 0 to 7 in the same order. After an insert, the new row id is written back
 * into the entity's id, which hasKey then reports as present. The CREATE column order, the bind
 * positions, the cursor indexes and the Properties entries are each hard-coded, so all of them
 * must change together.
 */
package com.galriro.hover.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class TaskEntityDao extends org.a.a.a_2 {

    public static final String TABLENAME = "download_status";

    /**
     * Properties of entity TaskEntity.
     */
    public static class Properties {
        /**
         * The leading number of each entry equals the cursor column index read in b(Cursor), and
         * the last string is the column name used in createTable; only Id carries true, matching
         * the single PRIMARY KEY column.
         */
        public final static org.a.a.f Id = new org.a.a.f(0, Long.class, "id", true, "_id");
        public final static org.a.a.f TaskId = new org.a.a.f(1, String.class, "taskId", false, "TASK_ID");
        public final static org.a.a.f TotalSize = new org.a.a.f(2, long.class, "totalSize", false, "TOTAL_SIZE");
        public final static org.a.a.f CompletedSize = new org.a.a.f(3, long.class, "completedSize", false, "COMPLETED_SIZE");
        public final static org.a.a.f Url = new org.a.a.f(4, String.class, "url", false, "URL");
        public final static org.a.a.f FilePath = new org.a.a.f(5, String.class, "filePath", false, "FILE_PATH");
        public final static org.a.a.f FileName = new org.a.a.f(6, String.class, "fileName", false, "FILE_NAME");
        public final static org.a.a.f TaskStatus = new org.a.a.f(7, int.class, "taskStatus", false, "TASK_STATUS");
    }


    public TaskEntityDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db) {
        StringBuilder constraint = new StringBuilder();

        // The four NOT NULL columns hold the primitive fields, which both binding methods bind
        // unconditionally, while the TEXT columns and _id can be left unbound when the field is
        // null; SQLite assigns an _id left NULL on insert.
        db.a(constraint.insert(0, "CREATE TABLE ")
                .append("\"").append(TABLENAME).append("\"")
                .append(" (")
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,")
                .append("\"TASK_ID\" TEXT,")
                .append("\"TOTAL_SIZE\" INTEGER NOT NULL ,")
                .append("\"COMPLETED_SIZE\" INTEGER NOT NULL ,")
                .append("\"URL\" TEXT,")
                .append("\"FILE_PATH\" TEXT,")
                .append("\"FILE_NAME\" TEXT,")
                .append("\"TASK_STATUS\" INTEGER NOT NULL );").toString());
    }


    public static boolean hasKey(TaskEntity entity) {
        // A null id means the entity has not yet been given a row id by the insert override below.
        return entity.id != null;
    }


    /** Reads the key from the first column. */
    @Override
    public final Object a(Cursor cursor) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /** Returns the key of the entity, or null. */
    @Override
    public final Object a(Object o) {
        TaskEntity entity = (TaskEntity) o;
        return entity != null ? entity.id : null;
    }

    /** Stores the row id of an inserted entity as its key. */
    @Override
    protected final Object a(Object o, long rowId) {
        ((TaskEntity) o).id = rowId;
        return rowId;
    }

    /** Binds the entity values to the statement. */
    @Override
    protected final void a(org.a.a.a.b_2 stmt, Object o) {
        TaskEntity entity = (TaskEntity) o;
        stmt.c();
 
        Long id = entity.id;
        if (id != null) {
            // Bind positions are one-based, one higher than the cursor index of the same column in
            // b(Cursor): _id is bound at 1 and read at 0.
            stmt.a(1, id);
        }
 
        String taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.a(2, taskId);
        }
        stmt.a(3, entity.totalSize);
        stmt.a(4, entity.completedSize);
 
        String url = entity.url;
        if (url != null) {
            stmt.a(5, url);
        }
 
        String filePath = entity.filePath;
        if (filePath != null) {
            stmt.a(6, filePath);
        }
 
        String fileName = entity.fileName;
        if (fileName != null) {
            stmt.a(7, fileName);
        }
        stmt.a(8, entity.taskStatus);
    }

    /** Binds the entity values to the statement. */
    @Override
    protected final void a(SQLiteStatement stmt, Object o) {
        TaskEntity entity = (TaskEntity) o;
        // clearBindings sets every position back to NULL, so a null field skipped below is stored
        // as NULL instead of a value left over from an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindString(2, taskId);
        }
        // Primitive fields are always bound, so a size of zero is stored as 0 and never as NULL.
        stmt.bindLong(3, entity.totalSize);
        stmt.bindLong(4, entity.completedSize);
 
        String url = entity.url;
        if (url != null) {
            stmt.bindString(5, url);
        }
 
        String filePath = entity.filePath;
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
 
        String fileName = entity.fileName;
        if (fileName != null) {
            stmt.bindString(7, fileName);
        }
        stmt.bindLong(8, entity.taskStatus);
    }

    /** Reads an entity from the cursor. */
    @Override
    public final Object b(Cursor cursor) {
        // Arguments follow column order 0 to 7; nullable columns go through isNull so that a NULL
        // text stays null, while the NOT NULL columns are read directly.
        return new TaskEntity(
            cursor.isNull(0) ? null : cursor.getLong(0),
            cursor.isNull(1) ? null : cursor.getString(1),
            cursor.getLong(2),
            cursor.getLong(3),
            cursor.isNull(4) ? null : cursor.getString(4),
            cursor.isNull(5) ? null : cursor.getString(5),
            cursor.isNull(6) ? null : cursor.getString(6),
            cursor.getInt(7)
        );
    }
}
