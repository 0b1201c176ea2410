package com.alvino.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatenbankManager extends SQLiteOpenHelper {
	
	// settings table for app configuration, not created
	private static final String SETTINGS_CREATE = 
			"CREATE TABLE settings (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"isGravitySensorSet INTEGER NOT NULL, " +
			"isProximitySensorSet INTEGER NOT NULL, " +
			"isPowerDisconectSet INTEGER NOT NULL, " +
			"isMonitoringActivated INTEGER NOT NULL, " +
			"isKeepScreenOnChecked INTEGER NOT NULL, " +
			"showProximityHint INTEGER NOT NULL, " +
			"countdown INTEGER NOT NULL, " +
			"volume INTEGER NOT NULL, " +
			"pin INTEGER, " +
			"duration INTEGER NOT NULL, " +
			"delay INTEGER NOT NULL" +
			")";
	
	/**
	 * Drop settings table
	 */
	private static final String SETTINGS_DROP = "DROP TABLE IF EXISTS settings";
	
	/**
	 * Select raw of all settings from database
	 */
	public static final String SETTINGS_SELECT_RAW = "SELECT * FROM settings";
	
	// protocols table for storing recognized situations
	private static final String PROTOCOLS_CREATE = 
			"CREATE TABLE protocols (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"timeStartet TEXT NOT NULL, " +
			"timeAlert TEXT NOT NULL, " +
			"sensortype TEXT NOT NULL" +
			")";
	
	/**
	 * Drop protocols table
	 */
	private static final String PROTOCOLS_DROP = "DROP TABLE IF EXISTS protocols";
	
	/**
	 * Renaming the file makes the helper open a fresh, empty database.
	 */
	private static final String DB_NAME = "alvino.db";
	
	/**
	 * Current alvino database version start there @1
	 */
	private static final int DB_VERSION = 1;
	
	/**
	 * constructor DatenbankManager
	 * for implementation of the SQLiteOpenHelper class
	 */
	public DatenbankManager(Context context) {
	    // The version passed here decides whether onCreate or onUpgrade runs when the database is
	    // opened. A null factory selects the default cursors.
	    super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Implement database tables on database creation:
	 * - protocol table
	 *
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; only the protocols table is created
        // here.
        db.execSQL(PROTOCOLS_CREATE);
	}
	
	/**
	 * Updates database from oldVersion
	 * in newVersion.
	 *
	 * @param db
	 * @param oldVersion old database version
	 * @param newVersion new database version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change destroys all stored rows, because tables are dropped and recreated
		// empty.
		Log.w(DatenbankManager.class.getName(), 
	                   "Upgrading database from version " + oldVersion + " to " 
	                   + newVersion + ", which will destroy all old data");
	    db.execSQL(SETTINGS_DROP);
	    db.execSQL(PROTOCOLS_DROP);
	    // Recreates the schema after the drops, so an upgrade ends with the same tables as a fresh
	    // install.
	    onCreate(db);
	}
}
