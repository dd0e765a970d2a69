/*
 * Creates and migrates the SQLite table that holds one row per dream: sleep, wake and deadline
 * times, a rating and an upload id. Each time the table is created, a new random revision number
 * is saved in the default shared preferences. DreamDatabaseProvider puts that number into the
 * names of movement log files, so log files left from an earlier table do not match the ids of new
 * rows.
 */
package com.weldanor.alarmclock.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Random;

final class DreamDatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 7;
	static final String DREAM_TABLE_NAME = "dreams";
	static final String DATE_DB_COL_ID = "_id";
	static final String DATE_DB_COL_DATE_SLEEP = "dateSleep";
	static final String DATE_DB_COL_DATE_WAKE = "dateWake";
	static final String DATE_DB_COL_DATE_DEADLINE = "dateDeadline";
	static final String DATE_DB_COL_RATING = "rating";
	static final String DATE_DB_COL_UPLOAD_ID = "uploadId";
	static final String DATABASE_REVISION = "databaseRevision";
	private static final String DATABASE_NAME = "dreams.db";
	private DreamDatabaseProvider provider;


	public DreamDatabaseHelper(DreamDatabaseProvider provider, Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.provider = provider;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// SQLite turns these type names into column affinities. LONG has no "INT" in it, so it
		// gets NUMERIC affinity; FLOAT gets REAL affinity.
		db.execSQL("CREATE TABLE " + DREAM_TABLE_NAME + " (" + DATE_DB_COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + DATE_DB_COL_DATE_SLEEP 
				+ " LONG, " + DATE_DB_COL_DATE_WAKE + " LONG, " + DATE_DB_COL_DATE_DEADLINE + " LONG, " 
				+ DATE_DB_COL_RATING + " FLOAT, " + DATE_DB_COL_UPLOAD_ID + " LONG);");
		
		// Regenerate revision
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(provider.getContext());
		prefs.edit().putInt(DATABASE_REVISION, Math.abs(new Random().nextInt())).commit();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("KosAlarm", "Upgrading " + DREAM_TABLE_NAME + " database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Only the exact step from version 6 to 7 keeps the old data. It adds the deadline column,
		// and existing rows get NULL there. Any other change, for example 5 to 7, drops every row
		// and recreates the table through onCreate. That also writes a new revision number.
		if (oldVersion == 6 && newVersion == 7) {
			db.execSQL("ALTER TABLE " + DREAM_TABLE_NAME + " ADD COLUMN " + DATE_DB_COL_DATE_DEADLINE + " LONG");
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + DREAM_TABLE_NAME);
			onCreate(db);
		}
	}
}
