package com.weldanor.alarmclock.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.weldanor.alarmclock.os.ErrorLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the provider URIs; the synchronized methods serialize writes made through one instance.
 */
public final class DreamRepository {
	private final ContentResolver resolver;
	public static final Uri CONTENT_URI = Uri.parse("content://com.weldanor.alarmclock/dreams");

	public static Uri getDreamUri(long dreamId) {
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(dreamId));
	}

	public DreamRepository(ContentResolver resolver) {
		this.resolver = resolver;
	}

	public final Cursor queryAll() {
		Uri ur = CONTENT_URI;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		// Newest sleep first.
		String sortOrder = "dateSleep desc";
		Cursor dreamCursor = resolver.query(ur, projection, selection, selectionArgs, sortOrder);
		return dreamCursor;
	}

	/**
	 * Inserts new dream.
	 * @param deadline the time alarm has set up to
	 * @return the uri of the dream just created.
	 */
	public final synchronized Uri insertDream(long deadline) {
		ContentValues values = new ContentValues(2);
		// Sleep time is taken now; wake time, rating and upload id get the provider defaults.
		values.put(DreamDatabaseHelper.DATE_DB_COL_DATE_SLEEP, System.currentTimeMillis());
		values.put(DreamDatabaseHelper.DATE_DB_COL_DATE_DEADLINE, deadline);
		Uri dreamUri = CONTENT_URI;
		return resolver.insert(dreamUri, values);
	}
	
	/**
	 * Opens output stream to log sleep movement of the dream specified.
	 * @param dreamUri Uri of the dream being logged; its movement log is at this Uri
	 * with "movement" appended.
	 * @return {@link OutputStream} to which movement log can be written, or null if it cannot be opened.
	 */
	public final synchronized OutputStream openLogForWriting(Uri dreamUri) {
		OutputStream os = null;
		try {
			os = resolver.openOutputStream(Uri.withAppendedPath(dreamUri, "movement"));
		} catch (FileNotFoundException e) {
			ErrorLogger.log("Cannot open log for writing " + dreamUri, e);
		}
		return os;
	}
	
	/**
	 * Set dream rating.
	 */
	public final synchronized void setRating(Uri dreamUri, float rating) {
		if (dreamUri != null) { 
			ContentValues values = new ContentValues(2);
			values.put(DreamDatabaseHelper.DATE_DB_COL_RATING, rating);
			// Resetting the upload id marks the changed dream for upload again.
			values.put(DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID, 0);
			resolver.update(dreamUri, values, null, null);
		}
	}

	/**
	 * Set wake time.
	 * @return true if recording was successful.
	 */
	public final synchronized boolean setWakeTime(Uri dreamUri, long wakeTime) {
		if (dreamUri == null)
			return false;
		ContentValues values = new ContentValues(2);
		values.put(DreamDatabaseHelper.DATE_DB_COL_DATE_WAKE, wakeTime);
		values.put(DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID, 0);
		resolver.update(dreamUri, values, null, null);
		return true;
	}
	
	/**
	 * Returns -1 when the log cannot be opened. A null descriptor is not checked before use.
	 */
	public final synchronized long getLogLength(Uri dreamUri) {
		long length = -1;
		try {
			AssetFileDescriptor afd = resolver.openAssetFileDescriptor(Uri.withAppendedPath(dreamUri, "movement"), "r");
			length = afd.getLength();
			afd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}
	
	/**
	 * Selects dreams whose upload id is below 6, sorted like queryAll.
	 */
	public final Cursor queryUnuploaded() {
		Uri ur = CONTENT_URI;
		String[] projection = null;
		String selection = DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID + "<?";
		String[] selectionArgs = new String[] { "6" };
		String sortOrder = "dateSleep desc";
		Cursor uploadCursor = resolver.query(ur, projection, selection, selectionArgs, sortOrder);
		return uploadCursor;
	}

	public final synchronized void setUploadId(Uri dreamUri, long uploadId) {
		ContentValues updateValues = new ContentValues(1);
		updateValues.put(DreamDatabaseHelper.DATE_DB_COL_UPLOAD_ID, uploadId);
		resolver.update(dreamUri, updateValues , null, null);
	}

	public final synchronized InputStream openLogForReading(Uri dreamUri) {
		InputStream is = null;
		try {
			is = resolver.openInputStream(Uri.withAppendedPath(dreamUri, "movement"));
		} catch (FileNotFoundException e) {
			// No log file
			ErrorLogger.log("Cannot open log for reading " + dreamUri, e);
		}
		return is;
	}

	/**
	 * The log is deleted first because its file name depends only on the id, which is read from
	 * this URI.
	 */
	public final synchronized void deleteDream(Uri dreamUri) {
		if (dreamUri != null) {
			// Delete movement log itself
			resolver.delete(Uri.withAppendedPath(dreamUri, "movement"), null, null);
			// Delete database entry
			resolver.delete(dreamUri, null, null);
		}
	}

}
