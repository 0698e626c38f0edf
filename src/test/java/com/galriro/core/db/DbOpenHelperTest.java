/*
 * Checks DbOpenHelper on a fresh install and on an upgrade from a hand-made version 9 database.
 * The first test creates every table and reads rows back through new greenDAO sessions. The second
 * builds the old tables directly with SQLite, then lets the helper add columns and move the
 * combined-video album row into session storage.
 */
package com.galriro.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbMaster;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallCreatesEveryTableAndTheDaosReadBackTheirRows() {
        Database db = new DbOpenHelper(context, "sessions.db").getDaoDatabase();
        // containsAll, so other tables may also exist.
        assertTrue(tables(db).containsAll(Arrays.asList("Album", "Session", "sc_storage", "session_combine",
                "join_session_sc", "Edit", "record_audio", "download_status", "video_info", "video_clip")));

        DaoSession session = new DbMaster(db).newSession();
        DbAlbumMedia media = new DbAlbumMedia();
        media.setName("VID_1.mp4");
        media.setResolution("1080x1920");
        session.getAlbumMediaDao().insert(media);
        // 42 is read back later as the timestamp.
        SessionStorage storage = new SessionStorage(null, 3, 42L, "SN1");
        session.getSessionStorageDao().insert(storage);
        // Uses the id the insert above gave storage, which links the video info to it.
        session.getVideoInfoDao().insert(new VideoInfo2(null, storage.getId(), "", "VID_1.mp4"));
        Long infoId = session.getVideoInfoDao().loadAll().get(0).getId();
        session.getVideoClipDao().insert(new VideoSegment(null, infoId, 1000L, 5000L, 2, "VID_1.mp4_1000_5000", 0, true, false));

        // A new session reads from the database rather than from objects the first session still
        // holds.
        DaoSession reopened = new DbMaster(db).newSession();
        assertEquals("1080x1920", reopened.getAlbumMediaDao().loadAll().get(0).getResolution());
        SessionStorage stored = reopened.getSessionStorageDao().load(storage.getId());
        assertEquals(Long.valueOf(42L), stored.getTimestamp());
        // Walks the relations from storage to its video info to its segment.
        VideoSegment segment = stored.getVideoInfos().get(0).getSegments().get(0);
        assertEquals("VID_1.mp4_1000_5000", segment.getPath());
        assertTrue(segment.isDownloaded());
    }

    @Test
    public void oldDatabaseUpgradesAndItsCombinedVideosMove() {
        // The old schema is made directly with SQLite so only DbOpenHelper's upgrade brings it up
        // to date.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("sessions.db"), null);
        old.execSQL("CREATE TABLE Album (_id INTEGER PRIMARY KEY AUTOINCREMENT, SCENE_ID INTEGER NOT NULL,"
                + " SESSION_ID INTEGER NOT NULL, GROUP_ID INTEGER NOT NULL, NAME TEXT NOT NULL UNIQUE,"
                + " TYPE INTEGER NOT NULL, STATUS INTEGER NOT NULL, CREATE_TIME INTEGER NOT NULL,"
                + " DOWNLOAD_TIME INTEGER NOT NULL, DURATION INTEGER NOT NULL, SIZE INTEGER NOT NULL,"
                + " HARDWARE_ID TEXT, MEDIA_ID INTEGER NOT NULL, META TEXT)");
        old.execSQL("CREATE TABLE Session (_id INTEGER PRIMARY KEY AUTOINCREMENT, SCENE_ID INTEGER NOT NULL,"
                + " SESSION_ID INTEGER NOT NULL UNIQUE)");
        old.execSQL("CREATE TABLE record_audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, VIDEO_NAME TEXT,"
                + " START_TIME INTEGER NOT NULL, AUDIO_FILE_NAME TEXT, UPLOADED INTEGER NOT NULL,"
                + " INTEGRITY INTEGER NOT NULL, PLAN_SN TEXT)");
        // One photo row of type 1 and one combined-video row of type 3.
        insertAlbum(old, "IMG_1.jpg", 1);
        insertAlbum(old, "SC_1", 3);
        // Version 9 makes the helper run its upgrade from that version when it opens the file.
        old.setVersion(9);
        old.close();

        DbOpenHelper helper = new DbOpenHelper(context, "sessions.db");
        Database db = helper.getDaoDatabase();
        assertTrue(helper.columnExists(db, "Session", "IS_MARKED"));
        assertTrue(helper.columnExists(db, "Album", "RESOLUTION"));
        assertTrue(helper.columnExists(db, "record_audio", "AV_TIME_OFFSET"));

        DaoSession session = new DbMaster(db).newSession();
        // Only the photo stays in Album; the type 3 row becomes session storage with status 4 and
        // an item whose combined file is SC_1.
        assertEquals(1, session.getAlbumMediaDao().loadAll().size());
        SessionStorage storage = session.getSessionStorageDao().loadAll().get(0);
        assertEquals(Integer.valueOf(4), storage.getStatus());
        assertEquals("SC_1", storage.getItems().get(0).getSessionCombine().getFileName());
    }

    /**
     * Fills every NOT NULL column of the old Album table; NAME is unique, so each call needs a new
     * name.
     */
    private static void insertAlbum(SQLiteDatabase db, String name, int type) {
        ContentValues values = new ContentValues();
        for (String column : new String[]{"GROUP_ID", "STATUS", "DOWNLOAD_TIME", "DURATION", "SIZE", "MEDIA_ID"}) {
            values.put(column, 0);
        }
        values.put("SCENE_ID", 4);
        values.put("SESSION_ID", 77L);
        values.put("CREATE_TIME", 1000L);
        values.put("NAME", name);
        values.put("TYPE", type);
        db.insert("Album", null, values);
    }

    /**
     * Lists table names straight from sqlite_master.
     */
    private static Set<String> tables(Database db) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
