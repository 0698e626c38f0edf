/*
 * Stores download tasks in hover.db keyed by a reference number, and each instance holds one row
 * read back from it. Static methods create, look up, test and remove rows by reference through the
 * shared HoverDbHelper. They build the where clause by appending the reference as text.
 * findByReference is the only path that turns a row into an object, and its getters expose three
 * of that row's fields.
 */
package com.galriro.core.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galriro.core.db.HoverDbHelper;

import java.util.ArrayList;

/**
 * 下载任务表
 */
public class DownloadTaskTable {
    private static final String tag = DownloadTaskTable.class.getSimpleName();

    /**
     * This is listed first in getSchema, so it becomes the INTEGER PRIMARY KEY, and SQLite fills
     * it when insert omits it.
     */
    private static final String ID = "_id";

    private static final String REFERENCE = "reference";

    private static final String MEDIA_ID = "media_id";

    private static final String IS_THUMBNAIL = "is_thumbnail";

    private static final String TAKEN_TIME = "taken_time";

    private static final String THUMBNAIL_FILE_NAME = "thumbnail_FILE_NAME";

    private static final String MIME_TYPE = "mime_type";

    private static final String FIRMWARE_VERSION = "firmware_version";

    public static final String TABLE = HoverDbHelper.DOWNLOAD_TASK_TABLE;

    /**
     * These are all the columns findByReference reads. exists requests the same list although it
     * only checks whether a row comes back.
     */
    private static final String[] columns = {ID, REFERENCE, MEDIA_ID, IS_THUMBNAIL,
            TAKEN_TIME, THUMBNAIL_FILE_NAME, MIME_TYPE, FIRMWARE_VERSION};

    private static final String[] idColumns = {ID};

    private long rowId;

    private long reference;

    private long mediaId;

    private boolean isThumbnail; // 是否为缩略图

    private int mimeType;

    private long takenTime; // 该条目被拍摄的时间

    private String thumbnailFileName;
    private String firmwareVersion;

    /**
     * A plain holder filled by findByReference; rowId carries the _id value.
     */
    public DownloadTaskTable(long rowId, long reference, long mediaId, boolean isThumbnail,
                    int mimeType, long takenTime, String thumbnailFileName, String firmwareVersion) {
        this.rowId = rowId;
        this.reference = reference;
        this.mediaId = mediaId;
        this.isThumbnail = isThumbnail;
        this.mimeType = mimeType;
        this.takenTime = takenTime;
        this.thumbnailFileName = thumbnailFileName;
        this.firmwareVersion = firmwareVersion;
    }

    public static ArrayList<ColumnDef> getSchema() {
        ArrayList<ColumnDef> schema = new ArrayList<>();
        schema.add(new ColumnDef(ID, "integer"));
        schema.add(new ColumnDef(REFERENCE, "integer"));
        schema.add(new ColumnDef(MEDIA_ID, "integer"));
        schema.add(new ColumnDef(IS_THUMBNAIL, "integer"));
        schema.add(new ColumnDef(TAKEN_TIME, "integer"));
        schema.add(new ColumnDef(THUMBNAIL_FILE_NAME, "text"));
        schema.add(new ColumnDef(MIME_TYPE, "integer"));
        schema.add(new ColumnDef(FIRMWARE_VERSION, "text"));

        return schema;
    }

    /**
     * For reference 42 the clause is "reference = 42". Only the first matching row is read, and
     * null is returned when no row matches.
     */
    public static DownloadTaskTable findByReference(Context context, long reference) {
        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        String whereClause = REFERENCE + " = " + reference;
        Cursor c = dbHelper.query(TABLE, columns, whereClause, null);
        DownloadTaskTable item = null;
        if (c.moveToNext()) {

            // is_thumbnail comes back as an integer, and any nonzero value counts as true.
            item = new DownloadTaskTable(c.getLong(c.getColumnIndex(ID)),
                    c.getLong(c.getColumnIndex(REFERENCE)),
                    c.getLong(c.getColumnIndex(MEDIA_ID)),
                    c.getInt(c.getColumnIndex(IS_THUMBNAIL)) != 0,
                    c.getInt(c.getColumnIndex(MIME_TYPE)),
                    c.getLong(c.getColumnIndex(TAKEN_TIME)),
                    c.getString(c.getColumnIndex(THUMBNAIL_FILE_NAME)),
                    c.getString(c.getColumnIndex(FIRMWARE_VERSION))
            );
            c.close();
        } else {
            c.close();
        }
        return item;
    }

    /**
     * 根据reference和 taken_time 等信息在数据库新建一条数据
     *
     * @param reference 下载任务的 reference
     * @param takenTime 拍摄时间
     * @param thumbnailFileName 缩略图文件名
     * @param firmwareVersion 固件版本
     * @return 新记录的行号
     */
    public static long insert(Context context, long reference, long takenTime,
                              String thumbnailFileName, String firmwareVersion) {
        // Only reference, takenTime, the thumbnail name and the firmware version vary. media_id
        // and mime_type are always written as -2, is_thumbnail as false (stored 0), and _id is
        // left for SQLite to assign.
        ContentValues values = new ContentValues();
        values.put(MEDIA_ID, -2L);
        values.put(REFERENCE, reference);
        values.put(IS_THUMBNAIL, false);
        values.put(MIME_TYPE, -2);
        values.put(TAKEN_TIME, takenTime);
        values.put(THUMBNAIL_FILE_NAME, thumbnailFileName);
        values.put(FIRMWARE_VERSION, firmwareVersion);

        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        // Because _id is the rowid alias, this returns the new _id, or -1 if SQLite rejects the
        // row.
        long row_id = dbHelper.insert(TABLE, values);

        return row_id;
    }

    /**
     * Returns true when at least one row carries the reference. The cursor is closed before
     * returning.
     */
    public static boolean exists(Context context, long reference) {
        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        String whereClause = REFERENCE + " = " + reference;
        Cursor c = dbHelper.query(TABLE, columns, whereClause, null);
        boolean exist = c.moveToNext();
        if (!c.isClosed()){
            c.close();
        }
        return exist;
    }

    public static void deleteByReference(Context context, long reference) {
        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        String whereClause = REFERENCE + " = " + reference;

        // This removes every row with that reference, not just the first.
        dbHelper.delete(DownloadTaskTable.TABLE, whereClause, null);
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public int getMimeType() {
        return mimeType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
