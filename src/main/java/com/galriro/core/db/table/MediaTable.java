/*
 * Holds only the column names and schema of the media table in hover.db. HoverDbHelper.createTable
 * builds the table from getSchema, and the columns array lists the same names for queries.
 */
package com.galriro.core.db.table;

import java.util.ArrayList;

/**
 * 媒体文件列表数据表
 */
public class MediaTable {

    public static final String _ID = "_id";

    // 文件大小
    public static final String SIZE = "size";

    // 文件最后一次被修改的时间
    public static final String CREATE_TIME = "time_modified";

    public static final String MIME_TYPE = "mime_type";

    public static final String FILE_NAME = "file_name";

    public static final String TIME_TAKEN = "time_taken";

    public static final String DURATION = "duration";

    public static final String SOFTWARE_VERSION = "software_version";

    public static final String HARDWARE_VERSION = "hardware_version";

    public static final String HARDWARE_ID = "hardware_id";

    // 文件下载状态，默认为 0
    public static final String DOWNLOAD_STATUS = "download_status";

    /**
     * The order matches getSchema, so the first entry, _id, is the primary key.
     */
    public static final String[] columns = {_ID, SIZE, CREATE_TIME, MIME_TYPE,
            FILE_NAME, TIME_TAKEN, DURATION, SOFTWARE_VERSION, HARDWARE_VERSION,
            HARDWARE_ID, DOWNLOAD_STATUS};

    public static ArrayList<ColumnDef> getSchema() {
        ArrayList<ColumnDef> schema = new ArrayList<>();
        // _id comes first and is typed integer, so it becomes the rowid primary key when the table
        // is built.
        schema.add(new ColumnDef(_ID, "integer"));
        schema.add(new ColumnDef(SIZE, "integer"));
        // The CREATE_TIME constant names the time_modified column, so the value is stored under
        // that name.
        schema.add(new ColumnDef(CREATE_TIME, "integer"));
        schema.add(new ColumnDef(MIME_TYPE, "integer"));
        schema.add(new ColumnDef(FILE_NAME, "text"));
        schema.add(new ColumnDef(TIME_TAKEN, "integer"));
        schema.add(new ColumnDef(DURATION, "integer"));
        schema.add(new ColumnDef(SOFTWARE_VERSION, "text"));
        schema.add(new ColumnDef(HARDWARE_VERSION, "text"));
        schema.add(new ColumnDef(HARDWARE_ID, "text"));
        // This is the only column with a default. createTable emits " download_status integer
        // DEFAULT 0", so rows inserted without it read 0.
        schema.add(new ColumnDef(DOWNLOAD_STATUS, "integer", "0"));

        return schema;
    }
}
