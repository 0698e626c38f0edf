/*
 * Checks that HoverDbHelper builds the expected schema in two ways. A fresh open creates all four
 * tables. Opening a database left at version 1, holding only a media table, adds the later tables
 * and keeps the media rows. Both tests read the table list from sqlite_master through tables().
 */
package com.galriro.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HoverDbHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallCreatesEveryTable() {
        SQLiteDatabase db = new HoverDbHelper(context).getWritableDatabase();
        assertTrue(tables(db).containsAll(Arrays.asList("Activate", "media", "download_task", "videos_upload")));
    }

    @Test
    public void versionOneGetsTheLaterTablesAndKeepsItsMedia() {
        // Builds a version-1 database by hand at the path the helper is expected to open, with one
        // media row to look for after the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("hover.db"), null);
        old.execSQL("CREATE TABLE media (_id integer PRIMARY KEY, file_name text, download_status integer DEFAULT 0)");
        old.execSQL("INSERT INTO media (file_name) VALUES ('IMG_1.jpg')");
        // The stored version 1 is what the helper reads back when it opens this file, and the test
        // expects the missing tables to be added from there.
        old.setVersion(1);
        // Closed so the helper opens the file itself.
        old.close();

        SQLiteDatabase db = new HoverDbHelper(context).getWritableDatabase();
        assertTrue(tables(db).containsAll(Arrays.asList("Activate", "videos_upload")));
        Cursor c = db.rawQuery("SELECT file_name FROM media", null);
        assertTrue(c.moveToNext());
        assertEquals("IMG_1.jpg", c.getString(0));
        c.close();
    }

    /**
     * Collects the name of every table, including any that SQLite or Android create for their own
     * use, so the tests check with containsAll rather than equality.
     */
    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
