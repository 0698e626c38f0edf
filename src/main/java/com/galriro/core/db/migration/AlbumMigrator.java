/*
 * Moves every Album row whose TYPE is 3 into three tables. Each distinct sceneId and sessionId
 * pair gets one sc_storage row, and each moved row gets one session_combine row plus one
 * join_session_sc row linking the two. All matching rows are read into memory before any write,
 * then the inserts and deletes run inside one transaction. If the wrapped database is not an
 * Android SQLiteDatabase, nothing happens.
 */
package com.galriro.core.db.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AlbumMigrator {

    /**
     * 迁移之前通过查询语句将"Album"表（即当前相册中业务中的表）中图集相关的信息先缓存到内存中
     * 再将原表中图集数据delete掉
     *
     * 再根据查询的图集中涉及到的3个id，插入3个新表的数据
     */
    public static void migrate(org.greenrobot.greendao.database.Database db) {
        // Needs the raw SQLiteDatabase for rawQuery, insert, delete and the transaction calls.
        if (db.getRawDatabase() instanceof SQLiteDatabase) {

            // The cursor indices below depend on this column order: 0 is SCENE_ID and 5 is
            // DURATION.
            String sqlExtract = "SELECT SCENE_ID,SESSION_ID,NAME,CREATE_TIME,_id,DURATION FROM Album WHERE TYPE==3";

            SQLiteDatabase database = ((SQLiteDatabase) db.getRawDatabase());
            Cursor cursor = database.rawQuery(sqlExtract, new String[0]);
            List<AlbumRow> rowList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                AlbumRow row = new AlbumRow(
                        cursor.getInt(0),
                        cursor.getLong(1),
                        cursor.getString(2),
                        cursor.getLong(3)
                );
                row.id = cursor.getLong(4);
                // Converts seconds to milliseconds with int arithmetic, so 12 becomes 12000.
                row.durationMs = cursor.getInt(5) * 1000;
                rowList.add(row);
            }
            cursor.close();

            // 按逻辑把这些图集分成多个组
            List<SceneKey> keyList = new ArrayList<>();
            for (AlbumRow row : rowList) {
                SceneKey sceneKey = new SceneKey();
                sceneKey.sessionId = row.sessionId;
                sceneKey.sceneId = row.sceneId;
                // SceneKey equality compares only sceneId and sessionId. Later rows with the same
                // pair share the first key object, so they all see the storageId set on it.
                if (!keyList.contains(sceneKey)) {
                    keyList.add(sceneKey);
                    row.scene = sceneKey;
                } else {
                    row.scene = keyList.get(keyList.indexOf(sceneKey));
                }
            }

            // insert session storage
            database.beginTransaction();
            {
                // Storage rows must be inserted before the album rows below, because each link
                // reads storageId from the shared key. SQLiteDatabase.insert returns -1 if a row
                // fails.
                for (SceneKey key : keyList) {
                    ContentValues values = new ContentValues(keyList.size());
                    values.put("SCENE_ID", key.sceneId);
                    values.put("SESSION_ID", key.sessionId);
                    key.storageId = database.insert("sc_storage", "", values);
                }
                // 插入图集
                for (AlbumRow row : rowList) {
                    // 删除Album表中图集
                    database.delete("Album", "_id==" + row.id, new String[0]);

                    // 先创建一个session_combine对象
                    ContentValues values = new ContentValues(2);
                    values.put("CREATE_TIME", row.createTime);
                    values.put("FILE_NAME", row.fileName);
                    // The new session_combine row id becomes SC_ID in the join row.
                    long combineId = database.insert("session_combine", "", values);

                    // 关联这个对象到存储分组中去
                    ContentValues linkValues = new ContentValues(2);
                    // storageId was filled on this row's shared key by the earlier loop.
                    linkValues.put("SESSION_STORAGE_ID", row.scene.storageId);
                    linkValues.put("SC_ID", combineId);
                    database.insert("join_session_sc", "", linkValues);
                }
            }
            // Marks the transaction successful before ending it, so the deletes and inserts are
            // committed together.
            database.setTransactionSuccessful();
            database.endTransaction();
        }

    }

    /**
     * One TYPE 3 Album row held in memory. The grouping loop sets scene so the row shares its
     * storage key with the other rows from the same scene and session.
     */
    static class AlbumRow {
        int sceneId;
        long sessionId;
        String fileName;
        long createTime;

        long id;
        long durationMs;
        SceneKey scene;

        public AlbumRow(int sceneId, long sessionId, String fileName, long createTime) {
            this.sceneId = sceneId;
            this.sessionId = sessionId;
            this.fileName = fileName;
            this.createTime = createTime;
        }
    }

    /**
     * Groups rows by sceneId and sessionId. storageId starts at 0, is ignored by equals, and is
     * set once the key's sc_storage row is inserted.
     */
    static class SceneKey {
        int sceneId;
        long sessionId;

        long storageId;

        @Override
        public boolean equals(Object o) {
            if (o instanceof SceneKey) {
                SceneKey that = (SceneKey) o;
                return that.sceneId == this.sceneId && that.sessionId == this.sessionId;
            }
            return false;
        }
    }
}
