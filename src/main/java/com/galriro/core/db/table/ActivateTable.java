/*
 * Describes the Activate table of hover.db and reads and writes it through the shared
 * HoverDbHelper. getSchema feeds HoverDbHelper.createTable, and toValues maps arguments onto
 * column names for insertActivate. markAllActivated flips stored flags, and queryAll rebuilds
 * Activate objects from every row. Booleans go in through ContentValues and come back as the text
 * "1" or "0", which queryAll compares against.
 */
package com.galriro.core.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.network.response.Activate;

import java.util.ArrayList;
import java.util.List;

/**
 * 激活信息数据库表
 */
public class ActivateTable {
    public static final String TABLE = "Activate";

    public static final String SERIAL_NUMBER = "serial_number";

    public static final String VERSION = "version";

    public static final String POSITION = "activate_position";

    public static final String TIME = "activate_time";

    public static final String ACTIVATED = "hover_activated";

    // 所有数据库表列名集合
    public static final String[] columns = {SERIAL_NUMBER, VERSION, POSITION, TIME, ACTIVATED};

    /**
     * serial_number is listed first, so createTable makes it the primary key. A second insert with
     * the same serial number is rejected by SQLite.
     */
    public static ArrayList<ColumnDef> getSchema() {
        ArrayList<ColumnDef> schema = new ArrayList<>();
        schema.add(new ColumnDef(SERIAL_NUMBER, "text"));
        schema.add(new ColumnDef(VERSION, "text"));
        schema.add(new ColumnDef(POSITION, "text"));
        schema.add(new ColumnDef(TIME, "integer"));
        schema.add(new ColumnDef(ACTIVATED, "text"));

        return schema;
    }

    /**
     * 将参数以数据库字段名赋值添加到values 并返回对象
     * @param version     Activate对象的版本
     * @param serial      序列号
     * @param position    激活地址
     * @param timeStamp   激活时间
     * @param activated   是否激活
     * @return 填好的 ContentValues
     */
    public static ContentValues toValues(String version, String serial, String position,
                                          long timeStamp, boolean activated) {
        ContentValues values = new ContentValues();
        values.put(ActivateTable.VERSION, version);
        values.put(ActivateTable.SERIAL_NUMBER, serial);
        values.put(ActivateTable.POSITION, position);
        values.put(ActivateTable.TIME, timeStamp);
        // SQLite stores this boolean as 1 or 0, which is what markAllActivated and queryAll look
        // for.
        values.put(ActivateTable.ACTIVATED, activated);
        return values;
    }

    /**
     * 向激活信息数据库表 中插入一条记录
     * @param context 上下文
     * @param version 固件版本
     * @param serial_number 序列号
     * @param position  激活位置
     * @param timeStamp 激活时间
     * @param activated 是否激活
     * @return 新记录的行号
     */
    public static long insertActivate(Context context, String version, String serial_number,
                                      String position, long timeStamp, boolean activated) {
        Activate record = new Activate();
        record.setVersion(version);
        record.setSerial_number(serial_number);
        record.setPosition(position);
        record.setTime(timeStamp);
        record.setActivated(activated);
        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        ContentValues values = toValues(version, serial_number, position, timeStamp, activated);
        // SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected, for
        // example on a duplicate serial number.
        long row_id=  dbHelper.insert(TABLE, values);
        return row_id;
    }

    /**
     * 将数据库中所有未激活的记录改为已激活
     * @param context 上下文
     * @return 更新的行数
     */
    public static int markAllActivated(Context context) {
        ContentValues cValues = new ContentValues();
        // true is stored as 1, and the clause selects only rows whose flag currently equals "0".
        // With three rows of which one holds 0, one row is updated and 1 is returned.
        cValues.put(ACTIVATED, true);
        String whereClause = ACTIVATED + "=?";
        String[] whereArgs = new String[]{"0"};
        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        int updatedRows = dbHelper.update(TABLE, cValues, whereClause, whereArgs);
        return updatedRows;
    }

    public static List<Activate> queryAll(Context context) {
        HoverDbHelper dbHelper = HoverDbHelper.getInstance(context);
        // A null where clause and null order read every row in storage order.
        Cursor cursor = dbHelper.query(TABLE, columns, null,null);
        List<Activate> records = new ArrayList<>();
        // Column indexes are looked up once, before the loop, and reused for every row.
        int indexVersion = cursor.getColumnIndex(VERSION);
        int indexSerial = cursor.getColumnIndex(SERIAL_NUMBER);
        int indexPosition = cursor.getColumnIndex(POSITION);
        int indexTime = cursor.getColumnIndex(TIME);
        int indexActivated = cursor.getColumnIndex(ACTIVATED);

        while (cursor.moveToNext()) {
            Activate record = new Activate();
            record.setVersion(cursor.getString(indexVersion));
            record.setSerial_number(cursor.getString(indexSerial));
            record.setPosition(cursor.getString(indexPosition));
            record.setTime(cursor.getLong(indexTime));
            // The flag is read as text and counts as activated only when it is exactly "1".
            record.setActivated(cursor.getString(indexActivated).equals("1"));

            records.add(record);
        }
        // The cursor is closed before the list is returned.
        if (!cursor.isClosed()){
            cursor.close();
        }
        return records;
    }
}
