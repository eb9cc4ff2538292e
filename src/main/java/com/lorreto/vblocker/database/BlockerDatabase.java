/*
 * Keeps one shared SQLite helper for the app's database file and builds its eight tables.
 * getInstance creates the single instance, whose field initializer opens a writable connection at
 * once, and reopens that connection if it has been closed. Callers then go through update, delete
 * and query, or take the raw handle from getDatabase. On a fresh file onCreate runs
 * createAllTables. On a version rise onUpgrade sets a new-version flag in preferences and runs the
 * same creation, which only adds tables that don't exist yet because every statement uses IF NOT
 * EXISTS.
 */
package com.lorreto.vblocker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

public class BlockerDatabase extends SQLiteOpenHelper {

	/**
	 * Schema version handed to the superclass; raising it makes the next open call onUpgrade with
	 * the stored and new numbers, for example 18 and 19. It is not final, so a change at run time
	 * only reaches a helper built afterwards.
	 */
	public static int databaseVersion = 19;
	// Opened while the instance is built, before the constructor body stores the context
	private SQLiteDatabase database = getWritableDatabase();
	/**
	 * Single shared helper; getInstance fills it on first use with whatever context that first
	 * caller passes, and later contexts are ignored.
	 */
	private static BlockerDatabase instance = null;
	/**
	 * Read only by onUpgrade, to write the new-version flag into preferences.
	 */
	private Context context;
private BlockerDatabase(Context context) {
		super(context, "vblocker.db", null, databaseVersion);
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Builds the helper on the first call. If the stored connection was closed elsewhere, a fresh
	 * writable one replaces it, so update, delete and query keep a usable handle.
	 */
	public static BlockerDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new BlockerDatabase(context);
		}
		if (!instance.database.isOpen()) {
			instance.database = instance.getWritableDatabase();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The task's run executes on this same thread, so the tables exist before onCreate
		// returns. If it throws, creation is tried once more directly, and IF NOT EXISTS makes
		// that harmless for tables already made.
		try {
			new CreateTablesTask(db).run();
		} catch (Exception e) {
			createAllTables(db);
		}
	}

	/**
	 * Runnable wrapper around createAllTables for one database handle; onCreate calls run directly
	 * instead of starting a thread.
	 */
	public class CreateTablesTask implements Runnable {

		private SQLiteDatabase database;

		public CreateTablesTask(SQLiteDatabase database) {
			this.database = database;
		}

		@Override
		public void run() {
			createAllTables(database);
		}

	}

	/**
	 * Each create method builds its statement, logs it, runs it on the given handle and returns
	 * the text; createAllTables ignores the returned text.
	 */
	private String createCallMessageTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS call_message_table(");
		// The only declared key among these tables; SQLite treats an INTEGER PRIMARY KEY column as
		// the rowid, so an insert that leaves it out gets the next id.
		query.append("_id INTEGER PRIMARY KEY, ");
		query.append("number TEXT, ");
		query.append("name TEXT, ");
		query.append("date TEXT, ");
		query.append("time TEXT ,");
		query.append("message TEXT ,");
		query.append("type TEXT ,");
		query.append("status TEXT ,");
		query.append("block_reason TEXT ,");
		query.append("series_word_value TEXT );");
		DebugLog.logFormatted("TEST", "createBlockTable", "createBlockTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}
	private String createBlockTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS block_table(");
		query.append("number TEXT, ");
		query.append("name TEXT, ");
		query.append("date TEXT, ");
		query.append("type TEXT, ");
		query.append("time TEXT,");
		query.append("call_block_status TEXT,");
		query.append("sms_block_status TEXT );");
		DebugLog.logFormatted("TEST", "createBlockTable", "createBlockTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}

	private String createWhitelistTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS whitelist_table(");
		query.append("number TEXT, ");
		query.append("name TEXT, ");
		query.append("date TEXT, ");
		query.append("time TEXT, ");
		query.append("message TEXT ,");
		query.append("status TEXT ,");
		query.append("isWhitelistNumber TEXT ,");
		query.append("type TEXT );");
		DebugLog.logFormatted("TEST", "WhitelistColumn", "WhitelistColumn() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}

	private String createScheduleTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS schedule_table(");
		query.append("to_time TEXT, ");
		query.append("from_time TEXT, ");
		query.append("to_millies TEXT, ");
		query.append("from_millies TEXT, ");
		query.append("date TEXT ,");
		query.append("day TEXT ,");
		query.append("type TEXT );");
		DebugLog.logFormatted("TEST", "createScheduleTable", "createScheduleTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();

	}
	private String createFavoriteTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS favorite_table(");
		query.append("name TEXT, ");
		query.append("number TEXT, ");
		query.append("isAlreadyAddedToBlocklist TEXT, ");
		query.append("isAlreadyAddedToWhitelist TEXT, ");
		query.append("isReportSpamNumber TEXT );");
		DebugLog.logFormatted("TEST", "createFavoriteTable", "createFavoriteTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}
	private String createSponsorAdsTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS sponsorads_table(");
		query.append("advertisement_id TEXT, ");
		query.append("title TEXT, ");
		query.append("subtitle TEXT, ");
		query.append("iconurl TEXT, ");
		query.append("bannerurl TEXT, ");
		query.append("targeturl TEXT, ");
		query.append("buttontext TEXT, ");
		query.append("days TEXT, ");
		query.append("startdate TEXT, ");
		query.append("enddate TEXT, ");
		query.append("checkinstall TEXT, ");
		query.append("type TEXT, ");
		query.append("impressions TEXT, ");
		query.append("clicks TEXT, ");
		query.append("installcount TEXT, ");
		query.append("uninstallcount TEXT, ");
		query.append("status TEXT, ");
		query.append("packagename TEXT, ");
		query.append("targettedcountries TEXT );");
		DebugLog.logFormatted("TEST", "createSponsorAdsTable", "createSponsorAdsTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}

	private String createUserTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS user_table(");
		query.append("countrylocale TEXT, ");
		query.append("countrycode TEXT, ");
		query.append("mobno TEXT, ");
		query.append("firstname TEXT, ");
		query.append("lastname TEXT, ");
		query.append("email TEXT, ");
		query.append("photoblob TEXT, ");
		query.append("deviceid TEXT, ");
		query.append("appversion TEXT, ");
		query.append("createdtimestamp TEXT, ");
		query.append("devicename TEXT, ");
		query.append("gender TEXT, ");
		query.append("address TEXT, ");
		query.append("usertype TEXT, ");
		query.append("server_id TEXT, ");
		query.append("lastmodified TEXT );");
		DebugLog.logFormatted("TEST", "createUserTable", "createUserTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}

	private String createSpamTable(SQLiteDatabase db) {
		StringBuffer query = new StringBuffer("CREATE TABLE IF NOT EXISTS spam_table(");
		query.append("countrylocale TEXT, ");
		query.append("countrycode TEXT, ");
		query.append("deviceid TEXT, ");
		query.append("appversion TEXT, ");
		query.append("devicename TEXT, ");
		query.append("deviceversion TEXT, ");
		query.append("spamnumber TEXT, ");
		query.append("spamtitle TEXT, ");
		query.append("category TEXT, ");
		query.append("message TEXT, ");
		query.append("timestamp TEXT, ");
		query.append("status TEXT, ");
		query.append("totalblockcount TEXT, ");
		query.append("lastmodified TEXT, ");
		query.append("sync_status TEXT, ");
		query.append("old_number TEXT, ");
		query.append("spam_reported TEXT, ");
		query.append("blockcount TEXT );");
		DebugLog.logFormatted("TEST", "createSpamTable", "createSpamTable() query = " + query.toString());
		db.execSQL(query.toString());
		return query.toString();
	}

	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.logWithTag("TEST", "newVersion:" +
				newVersion + "oldVersion:" + oldVersion);
		try {
			// onUpgrade can run from the field initializer before the constructor has stored the
			// context, so the application context fills in.
			if (context == null) {
				context = BlockerApplication.getAppContext();
			}
			// If writing the flag fails, the error is printed and table creation still goes ahead.
			PreferenceStore.setNewVersion(context, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Adds only the tables that are missing from the old file; tables that already exist keep
		// their old columns, because nothing alters them. Any failure is swallowed, so onUpgrade
		// returns normally and the stored version still moves to the new number.
		if (newVersion > oldVersion) {
			try {
				createAllTables(db);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs the eight statements in sequence on the handle passed in. During onCreate and onUpgrade
	 * that is the handle the framework supplies, not the database field.
	 */
	private void createAllTables(SQLiteDatabase db) {
		createBlockTable(db);
		createCallMessageTable(db);
		createScheduleTable(db);
		createWhitelistTable(db);
		createFavoriteTable(db);
		createSponsorAdsTable(db);
		createUserTable(db);
		createSpamTable(db);
	}

	/**
	 * These three wrappers act on the stored connection, which getInstance reopens if it was
	 * closed. update and delete return the number of rows affected.
	 */
	public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(tableName, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
}
