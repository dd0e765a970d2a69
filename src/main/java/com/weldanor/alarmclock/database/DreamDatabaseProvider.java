package com.weldanor.alarmclock.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.os.ErrorLogger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves dream rows from SQLite and each dream's movement log as a file on external storage, keyed
 * by row id.
 */
public class DreamDatabaseProvider extends ContentProvider {
	
	private SQLiteOpenHelper dbHelper;
	private static final UriMatcher URI_MATCHER;
	/**
	 * Cached once read; stays 0 until the first file lookup, and is not reset when the helper
	 * writes a new revision.
	 */
	private static int revision = 0;
	
	static {
		// Codes: 1 is the dream table, 2 a single dream by id, 3 that dream's movement log file.
		URI_MATCHER = new UriMatcher(-1);
		URI_MATCHER.addURI("com.weldanor.alarmclock", "dreams", 1);
		URI_MATCHER.addURI("com.weldanor.alarmclock", "dreams/#", 2);
		URI_MATCHER.addURI("com.weldanor.alarmclock", "dreams/#/movement",
				3);
	}

	/**
	 * Returns null when the directory is missing and cannot be created, so every caller must check
	 * for null.
	 */
	public static File getDataDirectory() {
		File sdDir = Environment.getExternalStorageDirectory();
		File dataDir = new File(sdDir, "com.weldanor.alarmclock/data");
		if (!dataDir.exists() && !dataDir.mkdirs())
			return null;
		return dataDir;
	}
	
	/**
	 * The revision in the name ties log files to one database creation, so a recreated table
	 * reusing ids does not pick up old logs, e.g. "Dream-12345-7.data".
	 */
	private File getDreamFile(String dreamId) {
		File dir = getDataDirectory();
		if (dir == null)
			return null;
		if (revision == 0) {
			// Get database revision.
			// This is some random number generated at database first creation.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()); 
			revision = prefs.getInt(DreamDatabaseHelper.DATABASE_REVISION, 0);	
		}
	    return new File(dir, "Dream-" + revision + "-" + dreamId + ".data");
	}
	
	/**
	 * Segment 1 is the id in "dreams/#" and "dreams/#/movement"; only valid for codes 2 and 3.
	 */
	private static String getDreamId(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (URI_MATCHER.match(uri)) {
		// Deleting from the whole table leaves movement log files on disk.
		case 1:
			count = db.delete(DreamDatabaseHelper.DREAM_TABLE_NAME, whereClause, whereArgs);
	        break;
		case 2:
			String dreamId = getDreamId(uri);
			long rowId = Long.parseLong(dreamId);
			count = db.delete(DreamDatabaseHelper.DREAM_TABLE_NAME, DreamDatabaseHelper.DATE_DB_COL_ID + "=" + dreamId 
					+ (TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ")"), whereArgs);
	        break;
		// Removes only the log file and sends no change notification; returns 1 only if the file
		// was actually deleted.
		case 3:
			File dreamFile = getDreamFile(getDreamId(uri));
			return dreamFile != null && dreamFile.delete() ? 1 : 0;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String uriType;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			uriType = "vnd.android.cursor.dir/dreams";
			break;
		case 2:
			uriType = "vnd.android.cursor.item/dreams";
			break;
		case 3:
			uriType = "vnd.android.cursor.item/dreams+movement";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return uriType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
		// Only the table URI accepts inserts; the new id comes from AUTOINCREMENT.
		if (URI_MATCHER.match(uri) != 1)
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		ContentValues values;
		if (initialValues != null)
			values = new ContentValues(initialValues);
		else
			values = new ContentValues();
		
		// Defaults fill in missing columns; a rating of -1 marks a dream not yet rated, and an
		// upload id of 0 marks it not uploaded.
		if (!values.containsKey(DreamDatabaseHelper.DATE_DB_COL_DATE_WAKE))
	        values.put(DreamDatabaseHelper.DATE_DB_COL_DATE_WAKE, 0);
	    if (!values.containsKey(DreamDatabaseHelper.DATE_DB_COL_DATE_SLEEP))
	        values.put(DreamDatabaseHelper.DATE_DB_COL_DATE_SLEEP, 0);
	    if (!values.containsKey(DreamDatabaseHelper.DATE_DB_COL_RATING))
	        values.put(DreamDatabaseHelper.DATE_DB_COL_RATING, -1);
	    if (!values.containsKey(DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID))
	        values.put(DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID, 0);
	    
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    // The upload id column is the null-column hack, so an empty values set still inserts a
	    // row.
	    long rowId = db.insert(DreamDatabaseHelper.DREAM_TABLE_NAME, DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID, values);
	    if (rowId < 0)
	        throw new SQLException("Failed to insert row into " + uri);
	    Log.v("KosAlarm", "Added dream rowId = " + rowId);
	    File dreamFile = getDreamFile(String.valueOf(rowId));
	    // A file with the new id can be left behind from an earlier row; it is moved aside so the
	    // new dream starts with an empty log.
	    if (dreamFile != null && dreamFile.exists())
	    	// Move aside a leftover file with the same id
	    	dreamFile.renameTo(new File(dreamFile.getAbsolutePath() + ".old-" + Math.random()));
	    Uri dreamUri = ContentUris.withAppendedId(DreamRepository.CONTENT_URI, rowId);
	    getContext().getContentResolver().notifyChange(dreamUri, null);
	    return dreamUri;
	}

	@Override
	public boolean onCreate() {
		// The helper gets the provider so it can read preferences through the provider's context
		// while creating the table.
		dbHelper = new DreamDatabaseHelper(this, getContext());
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri url, String mode) throws FileNotFoundException {
		ParcelFileDescriptor afd = null;
		switch (URI_MATCHER.match(url)) {
		case 3:
			// Actually using file here, not cursor
			File dreamFile = getDreamFile(getDreamId(url));
			// A write mode is refused when the data directory is not writable; the file is then
			// always opened read-write and create, and append only for a write mode (the host
			// starts an appending descriptor at the end, where a reader would find nothing).
			if (dreamFile != null && (!mode.contains("w") || dreamFile.getParentFile().canWrite()))
				afd = ParcelFileDescriptor.open(dreamFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | (mode.contains("w") ? ParcelFileDescriptor.MODE_APPEND : 0));
			break;
		default:
			// Only the movement URI can be opened as a file.
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}
		// Null when the data directory is missing or not writable, rather than throwing
		// FileNotFoundException.
		return afd;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortBy) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (URI_MATCHER.match(url)) {
		case 1:
			qb.setTables(DreamDatabaseHelper.DREAM_TABLE_NAME);
			break;
		case 2:
		// The movement URI queries the same row as the single-dream URI.
		case 3:
			qb.setTables(DreamDatabaseHelper.DREAM_TABLE_NAME);
			qb.appendWhere(DreamDatabaseHelper.DATE_DB_COL_ID + "=");
			qb.appendWhere(getDreamId(url));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		Cursor c;
		try {
			c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortBy);
		} catch (Exception e) {
			ErrorLogger.log("DatabaseOpen failed", e);
			e.printStackTrace();
			ErrorActivity.showErrorWithHelp(getContext(), R.string.error_database, true);
			return null;
		}
		if (c == null)
			Log.v("KosAlarm", "dreams.query: failed");
		else
			c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
		int q = URI_MATCHER.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (q) {
		// Only single rows can be updated; a where clause passed by the caller is ignored.
		case 2:
			String dreamId = getDreamId(uri);
			long rowId = Long.parseLong(dreamId);
			count = db.update(DreamDatabaseHelper.DREAM_TABLE_NAME, values, DreamDatabaseHelper.DATE_DB_COL_ID + "=?", new String[]{dreamId});
			Log.v("KosAlarm", "*** notifyChange() rowId: " + rowId + " url " + uri);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
	}
}
