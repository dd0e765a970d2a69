/*
 * Sends sleep records that are not yet uploaded to a web server, one HTTP PUT per record.
 * openCursor queries the repository and must run first. uploadRecords walks that cursor, builds a
 * query-string URL per record with the installation and device ids, and attaches the record's log
 * as the body. Afterwards it stamps each accepted or skipped record with an upload id. onProgress
 * is an empty hook that subclasses can override to follow progress.
 */
package com.weldanor.alarmclock.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.database.DreamRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RecordUploader {
	/**
	 * Read from the databaseRevision preference, and 0 when that is unset.
	 */
	private final int installationId;
	private final long deviceId;
	private final DreamRepository database;
	private Cursor cursor;
	private Context context;
	/**
	 * Captured once when the class loads, so every record sent reports the same zone.
	 */
	private static final String timeZoneId = TimeZone.getDefault().getID();

	public RecordUploader(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		installationId = prefs.getInt("databaseRevision", 0);
		deviceId = loadDeviceId(context);
		database = new DreamRepository(context.getContentResolver());
		this.context = context;
	}

	public static long loadDeviceId(Context context) {
		long deviceId;
		try {
			// The fallback id is stored under userId and is generated only while that value is 0,
			// so it stays the same across runs.
			deviceId = Settings.Secure.getLong(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Settings.SettingNotFoundException e) {
			SharedPreferences prefs = PreferenceManager
			        .getDefaultSharedPreferences(context);
			deviceId = prefs.getLong("userId", 0);
			if (deviceId == 0) {
				deviceId = new Random().nextLong();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("userId", deviceId);
				editor.commit();
			}
		}
		return Math.abs(deviceId);
	}

	/**
	 * Needs openCursor first; always closes the cursor. Returns the number of records that the
	 * server took or that were skipped, or -1 on IOException, in which case no record is marked.
	 */
	public final int uploadRecords() {
    	// Flushes queued analytics hits before the records are sent.
    	GoogleAnalyticsTracker.getInstance().dispatch();
		Map<Uri, Long> uploadIds = new HashMap<Uri, Long>();
		int successCount = 0;
		int maximumLevel = 0;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// The extra 1 keeps progress below the maximum until records are marked. With 3
			// records the maximum is 4, the loop reaches 3 of 4, and the final call reports 4 of
			// 4.
			int totalCount = cursor.getCount() + 1;
			maximumLevel = totalCount;
			onProgress(successCount, totalCount);
			if (cursor.moveToFirst()) {
			// A missing column makes these lookups throw IllegalArgumentException, which the
			// IOException handler does not catch.
			int idCol = cursor.getColumnIndexOrThrow("_id");
			int dateSleepCol = cursor.getColumnIndexOrThrow("dateSleep");
			int dateWakeCol = cursor.getColumnIndexOrThrow("dateWake");
			int dateDeadlineCol = cursor.getColumnIndexOrThrow("dateDeadline");
			int ratingCol = cursor.getColumnIndexOrThrow("rating");
				do {
					long id = cursor.getLong(idCol);
					long timeSleep = cursor.getLong(dateSleepCol);
					long timeWake = cursor.getLong(dateWakeCol);
					long timeDeadline= cursor.getLong(dateDeadlineCol);
					float rating = cursor.getFloat(ratingCol);
					Uri dreamUri = DreamRepository.getDreamUri(id);
					// Both spans are measured from falling asleep, so a wake time before sleep
					// gives a negative timeAlarm.
					long timeAlarm = timeWake - timeSleep;
					long timeSleepDeadline = timeDeadline - timeSleep;
					// A record is skipped only when it has neither a later wake time nor a
					// non-negative rating. A skipped record is still marked below.
					if (timeAlarm < 0 && rating < 0) {
						// There's no point uploading this record
					} else {
				    	Uri.Builder builder = new Uri.Builder().scheme("http")
				        	.authority(context.getString(R.string.url_upload_host))
				        	.path(context.getString(R.string.url_upload_rating))
				        	.appendQueryParameter("installation_id",
				        			String.valueOf(installationId))
				        	.appendQueryParameter("device_id",
				        			String.valueOf(deviceId))
				        	.appendQueryParameter("record_id",
				        			String.valueOf(id))
				        	.appendQueryParameter("time_start",
				        			String.valueOf(timeSleep))
				        	.appendQueryParameter("time_deadline",
				        			String.valueOf(timeSleepDeadline))
				        	.appendQueryParameter("time_zone", timeZoneId);
				        // A rating of 3.5 is sent as 70 and 5 as 100. Zero or negative ratings are
				        // left out.
				        if (rating > 0) {
			        		builder.appendQueryParameter("rating",
			        				String.valueOf(Math.round(rating * 20)));
				        }
				        if (timeAlarm > 0) {
				        	builder.appendQueryParameter("time_alarm",
				        			String.valueOf(timeAlarm));
				        }
				        HttpPut method = new HttpPut(builder.build().toString());
				        long logSize = database.getLogLength(dreamUri);
						// Records with an empty log are sent with no body.
						if (logSize > 0) {
							method.setEntity(
									new InputStreamEntity(
											database.openLogForReading(dreamUri),
											logSize));
				        }
				        // The answer is read to its end, which frees the one connection for the
				        // next record.
				        HttpResponse response = httpClient.execute(method);
				        EntityUtils.consume(response.getEntity());
				        // A record that the server refuses is not marked, so it is sent again next time.
				        if (response.getStatusLine().getStatusCode() >= 300) {
				        	// In this do-while, continue jumps to moveToNext, so the refused
				        	// record is neither marked nor counted.
				        	continue;
				        }
					}
				    // Every record that was taken or skipped gets upload id 6.
				    uploadIds.put(dreamUri, 6L);
				    successCount++;
					onProgress(successCount, totalCount);
				} while (cursor.moveToNext());
		    }
			httpClient.getConnectionManager().shutdown();
		} catch (IOException e) {
			cursor.close();
			return -1;
		}
	    cursor.close();
	    // Marking all processed records
	    for (Map.Entry<Uri, Long> entry : uploadIds.entrySet()) {
	    	database.setUploadId(entry.getKey(), entry.getValue());
	    }
		onProgress(maximumLevel, maximumLevel);
	    return successCount;
	}

	protected void onProgress(int progress, int max) {
	}

	/**
	 * Returns the number of records not yet uploaded. The cursor stays open until uploadRecords or
	 * closeCursor closes it.
	 */
	public final int openCursor() {
	    cursor = database.queryUnuploaded();
		int count = cursor.getCount();
	    return count;
	}

	public final void closeCursor() {
	    cursor.close();
	}
}
