/*
 * Opens a SQLite database through SQLiteOpenHelper and gives greenDAO a Database wrapper for it.
 * Each lifecycle callback (create, upgrade, open) wraps the raw SQLiteDatabase with wrapDatabase
 * and passes it to an empty hook. Subclasses override those hooks, so they work only with
 * greenDAO's Database type. VersionedOpenHelper fixes the schema version at 10 and fills the
 * create hook with the generated table creation.
 */
package com.galriro.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galriro.core.db.entity.DbMaster;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

/**
 * 数据库封装
 */
@SuppressWarnings("WeakerAccess")
public class DaoOpenHelper extends SQLiteOpenHelper {

	private final Context context;
	private final String databaseName;
	private final int version;
	private boolean enabled = true;

	public DaoOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, databaseName, factory, version);
		this.context = context;
		this.databaseName = databaseName;
		this.version = version;
	}

	public DaoOpenHelper(Context context, String databaseName, int version) {
		this(context, databaseName, null, version);
	}

	/**
	 * getWritableDatabase opens or creates the file first. That runs onCreate or onUpgrade, then
	 * onOpen, before the wrapper is returned. Each call builds a fresh wrapper around the helper's
	 * database.
	 */
	public Database getDaoDatabase() {
		return wrapDatabase(getWritableDatabase());
	}

	/**
	 * This is the single place where raw handles become greenDAO Database objects, so overriding
	 * it changes the wrapper for every hook at once.
	 */
	protected Database wrapDatabase(SQLiteDatabase db) {
		return new StandardDatabase(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(wrapDatabase(db));
	}

	public void createTables(Database db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		upgradeSchema(wrapDatabase(sqliteDatabase), oldVersion, newVersion);
	}

	public void upgradeSchema(Database db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		openSchema(wrapDatabase(db));
	}

	public void openSchema(Database db) {
	}

	public static abstract class VersionedOpenHelper extends DaoOpenHelper {
		public VersionedOpenHelper(Context context, String databaseName) {
			// Version 10 is fixed here, so a file stored with a lower version triggers onUpgrade
			// and with it the subclass's upgradeSchema.
			super(context, databaseName, 10);
		}

		@Override
		public void createTables(Database db) {
			Log.i("greenDAO", "Creating tables for schema version 10");
			// This runs only for a brand-new database file, reached through onCreate.
			DbMaster.createAllTables(db, false);
		}
	}
}
