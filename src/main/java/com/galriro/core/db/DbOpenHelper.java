/*
 * Brings an existing database up to the layout of schema version 10 when SQLiteOpenHelper reports
 * an older version. upgradeSchema uses the version numbers only for logging. Instead, each change
 * is conditional: greenDAO tables are created only if absent, the album migration runs, and
 * columns are added only when columnExists shows them missing. Because of this, the same steps can
 * run from any older version.
 */
package com.galriro.core.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galriro.core.db.entity.DbEditedImageDao;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.DbSessionCombineDao;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.DbVideoClipDao;
import com.galriro.core.db.entity.DbVideoInfoDao;
import com.galriro.core.db.migration.AlbumMigrator;

import org.greenrobot.greendao.database.Database;

public class DbOpenHelper extends DaoOpenHelper.VersionedOpenHelper {
	public DbOpenHelper(Context context, String name) {
		super(context, name);
	}

	@Override
	public void upgradeSchema(Database db, int oldVersion, int newVersion) {
		Log.d("DbOpenHelper", "onUpgrade() called with: db = [" + db + "], oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");
		// 创建尚不存在的表格

		DbEditedImageDao.createTable(db,true);
		DbJoinSessionSCVideoDao.createTable(db,true);
		DbSessionCombineDao.createTable(db,true);
		DbSessionStorageDao.createTable(db,true);
		DbVideoInfoDao.createTable(db,true);
		DbVideoClipDao.createTable(db,true);
		DbRecordAudioDao.createTable(db,true);

		// This runs after the missing tables have been created and before the column additions
		// below.
		AlbumMigrator.migrate(db);

		if (!columnExists(db, "Session", "IS_MARKED")) {
			db.execSQL("ALTER TABLE 'Session' ADD 'IS_MARKED' INTEGER");
		}

		if (!columnExists(db, "Album", "PRE_NAME")) {
			db.execSQL("ALTER TABLE 'Album' ADD 'PRE_NAME' TEXT");
		}

		if (!columnExists(db, "Album", "RESOLUTION")) {
			db.execSQL("ALTER TABLE 'Album' ADD 'RESOLUTION' TEXT");
		}

		// record_audio is touched only when it already has VIDEO_NAME. VIDEO_START_TIME is the
		// only column checked for all four new columns: if it is missing, all four are added
		// together, and if it exists, none are.
		if (columnExists(db, "record_audio", "VIDEO_NAME")){
			if (!columnExists(db, "record_audio", "VIDEO_START_TIME")){
				db.execSQL("ALTER TABLE 'record_audio' ADD 'END_TIME' LONG");
				db.execSQL("ALTER TABLE 'record_audio' ADD 'VIDEO_START_TIME' LONG");
				db.execSQL("ALTER TABLE 'record_audio' ADD 'VIDEO_END_TIME' LONG");
				db.execSQL("ALTER TABLE 'record_audio' ADD 'AV_TIME_OFFSET' LONG");
			}
		}
	}

	public boolean columnExists(Database db, String tableName, String columnName) {
		String query = "PRAGMA table_info(" + tableName + ")";
		Cursor c = db.rawQuery(query, null);
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("name"));

				if (columnName.equalsIgnoreCase(name)) {
					c.close();
					return true;
				}
			}
			c.close();
		}
		return false;
	}
}
