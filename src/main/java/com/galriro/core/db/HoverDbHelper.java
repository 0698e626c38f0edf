/*
 * Owns the hover.db SQLite file at version 3 and shares it through a single process-wide instance.
 * Table classes describe their columns as ColumnDef lists. createTable turns such a list into a
 * CREATE TABLE IF NOT EXISTS statement whose first column is the primary key, and both onCreate
 * and onUpgrade build tables this way. The query, insert, update and delete helpers open the
 * database on each call and pass straight through to SQLiteDatabase, returning cursors and counts
 * for the table classes to read.
 */
package com.galriro.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galriro.core.db.table.ActivateTable;
import com.galriro.core.db.table.ColumnDef;
import com.galriro.core.db.table.DownloadTaskTable;
import com.galriro.core.db.table.MediaTable;
import com.galriro.core.db.table.VideoUploadTable;

import java.util.ArrayList;

/**
 * 数据库辅助类
 */
public class HoverDbHelper extends SQLiteOpenHelper {
    private static final String tag = HoverDbHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "hover.db";
    private static final int DATABASE_VERSION = 3;

    public static final String MEDIA_TABLE = "media";
    public static final String DOWNLOAD_TASK_TABLE = "download_task";
    public static final String VIDEOS_UPLOAD = "videos_upload";

    protected Context context;
    private static HoverDbHelper instance;

    /**
     * The Context given on the first call is the one kept. Later calls return the same helper
     * whatever context they pass.
     */
    public static synchronized HoverDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HoverDbHelper(context);
        }
        return instance;
    }

    public HoverDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建表
        createTable(db, ActivateTable.TABLE, ActivateTable.getSchema());
        createTable(db, MEDIA_TABLE, MediaTable.getSchema());
        createTable(db, DOWNLOAD_TASK_TABLE, DownloadTaskTable.getSchema());
        createTable(db, VIDEOS_UPLOAD, VideoUploadTable.getSchema());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so an old version of 1 creates both videos_upload and Activate,
        // while 2 creates only Activate. Any other old version changes nothing. IF NOT EXISTS
        // leaves a table alone if it is already there.
        switch (oldVersion) {
            case 1:
                createTable(db, VIDEOS_UPLOAD, VideoUploadTable.getSchema());
            case 2:
                createTable(db, ActivateTable.TABLE, ActivateTable.getSchema());
        }
    }

    /**
     * No selection arguments are passed, so whereClause must carry its values inline. A null
     * orderBy leaves row order to SQLite.
     */
    public Cursor query(String table, String[] columns, String whereClause, String orderBy) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(table, columns, whereClause, null, null, null, orderBy, null);
    }

    public long insert(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.update(table, values, whereClause, whereArgs);
    }

    /**创建数据库表*/
    private void createTable(SQLiteDatabase db, String tableName, ArrayList<ColumnDef> schema) {
        // Example for Activate: the builder yields " serial_number text PRIMARY KEY ,  version
        // text,  activate_position text, ..." with no comma after the last column. A first column
        // typed integer becomes SQLite's rowid alias, so inserts that omit _id get a new id
        // automatically.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < schema.size(); i++) {
            ColumnDef column = schema.get(i);
            // A null or empty defaultValue drops the DEFAULT clause. Otherwise the value goes in
            // as raw SQL text, for example " download_status integer DEFAULT 0".
            if (TextUtils.isEmpty(column.defaultValue)) {
                builder.append(String.format(" %s %s", column.name, column.type));
            } else {
                builder.append(String.format(" %s %s DEFAULT %s", column.name, column.type, column.defaultValue));
            }

            // Only index 0 becomes the primary key, so the column order in every getSchema
            // matters.
            if (i == 0) {
                builder.append(" " + "PRIMARY KEY ");
            }

            if (i < schema.size() - 1) {
                builder.append(", ");
            }
        }

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s)", tableName, builder.toString()));
    }

    /**
     * Unlike query, values are bound through whereArgs to ? placeholders, and no ordering is
     * requested.
     */
    public Cursor queryWithArgs(String table, String[] columns, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(table, columns, whereClause,
                whereArgs, null, null, null);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(table, whereClause, whereArgs);
    }
}
