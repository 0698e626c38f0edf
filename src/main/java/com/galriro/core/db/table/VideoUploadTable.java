/*
 * Records uploaded videos in the videos_upload table of hover.db, one MD5 value, file path and URL
 * per row. A single instance wraps the shared HoverDbHelper. insert adds rows, existsByMd5 checks
 * whether a value is already stored, and getUrlByFilePath reads the URL saved for a path. Both
 * lookups bind their value as a ? argument.
 */
package com.galriro.core.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.util.Logger;

import java.util.ArrayList;

public class VideoUploadTable {

    private HoverDbHelper database;

    /**
     * This must stay equal to HoverDbHelper.VIDEOS_UPLOAD, the name under which the table is
     * created.
     */
    public static final String TABLE_NAME ="videos_upload";

    public static final String _ID = "_id";

    public static final String MD_VALUE = "md_value";

    public static final String FILE_PATH = "file_path";

    public static final String URL = "url";

    /**
     * Only md_value is fetched, because existsByMd5 needs nothing but the presence of a row.
     */
    public static final String[] columns = {MD_VALUE};

    private VideoUploadTable(Context context) {
        this.database = HoverDbHelper.getInstance(context);
    }

    private static VideoUploadTable instance;
    /**
     * As with HoverDbHelper.getInstance, the first context is kept and later calls share the same
     * instance.
     */
    public static synchronized VideoUploadTable getInstance(Context context) {
        if (instance == null) {
            instance = new VideoUploadTable(context);
        }
        return instance;
    }

    public static ArrayList<ColumnDef> getSchema() {
        ArrayList<ColumnDef> schema = new ArrayList<>();
        schema.add(new ColumnDef(_ID, "integer"));
        schema.add(new ColumnDef(MD_VALUE, "text"));
        schema.add(new ColumnDef(FILE_PATH, "text"));
        schema.add(new ColumnDef(URL, "text"));
        return schema;
    }

    public boolean existsByMd5(String md5) {
        String whereClause = MD_VALUE + " = ?";
        // String.valueOf turns a null md5 into the text "null", so a null argument matches rows
        // holding that text.
        Cursor c = database.queryWithArgs(TABLE_NAME, columns, whereClause, new String[]{String.valueOf(md5)});
        boolean exists = false;
        if (c != null) {
            if (c.moveToNext()) {

                exists = true;
                c.close();

            }else {
                c.close();
            }
        }
        return exists;
    }

    public String getUrlByFilePath(String filePath) {
        String columns[] = new String[2];
        columns[0] = FILE_PATH;
        columns[1] = URL;
        String whereClause = FILE_PATH + " = ?";
        Cursor c = database.queryWithArgs(TABLE_NAME, columns, whereClause, new String[]{String.valueOf(filePath)});

        // An empty string, not null, is returned when the path has no row. With several rows for
        // one path, the first the cursor yields is used.
        String url = "";
        if (c != null) {
            if (c.moveToNext()) {

                url = c.getString(c.getColumnIndex(URL));
                c.close();

            }else {
                c.close();
            }
        }
        return url;
    }

    /**
     * Each call adds a new row even when the same MD5 or path is already stored, and _id is
     * assigned by SQLite.
     */
    public void insert(String mdValue, String filePath, String url) {

        ContentValues values = new ContentValues();
        values.put(MD_VALUE, mdValue);
        values.put(FILE_PATH, filePath);
        values.put(URL, url);
        Logger.log("加入的MD5值：" + mdValue);

        database.insert(TABLE_NAME, values);
    }
}
