/*
 * Checks the feedback path from a rated night to the upload server: the rating dialog and its
 * thank-you toast, the notifications that open screens, and UploaderService and RecordUploader
 * sending each record. Nights are built with SensorLogWriter and DreamRepository as the app
 * records them, then rated through FeedbackActivity. Records reach the server process started by
 * TestSupport, which writes them into this test's TemporaryFolder; they are read back and matched
 * by path and this device's id. Connectivity is set on the ConnectivityManager shadow before
 * UploaderService is created, since creation already decides whether an upload thread starts. One
 * test answers with its own refusing HttpServer on the same port.
 */
package com.weldanor.alarmclock.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.SensorLogWriter;
import com.weldanor.alarmclock.TestSupport;
import com.weldanor.alarmclock.database.DreamDatabaseProvider;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.os.ApplicationController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * A new empty folder per test, deleted afterwards; the upload server writes its records here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final DreamRepository dreams = new DreamRepository(app.getContentResolver());

	/** A night as the app records it: the dream, its movement log and the wake time. */
	private Uri night() throws Exception {
		// Deadline eight hours ahead, as a night's alarm would be.
		final Uri dream = dreams.insertDream(System.currentTimeMillis() + 8 * 3600000L);
		final SensorLogWriter log = new SensorLogWriter(dreams, dream, app);
		// Two activity entries with a tick between, then close, so the log file is complete before
		// it is uploaded or compared.
		log.onSensorActivity(1000, 120);
		log.onTick();
		log.onSensorActivity(1000, 30);
		log.close();
		// Wake time 5 s after now.
		dreams.setWakeTime(dream, System.currentTimeMillis() + 5000);
		return dream;
	}

	/**
	 * Reads one long column from the dream's single row; a missing column throws.
	 */
	private long column(Uri dream, String name) {
		try (Cursor cursor = app.getContentResolver().query(dream, null, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getLong(cursor.getColumnIndexOrThrow(name));
		}
	}

	/** Rates the dream in the dialog that the intent opens. */
	private void rate(Intent open, float rating, int button) {
		// Setup shows the rating dialog, taken below as the latest dialog.
		Robolectric.buildActivity(FeedbackActivity.class, open).setup();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(rating);
		dialog.getButton(button).performClick();
		// The click's handler and the toast or service start it posts run only after the idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True when the latest toast text is any of the strings in that array.
	 */
	private static boolean thanksFrom(int array) {
		return Arrays.asList(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(array)).contains(ShadowToast.getTextOfLatestToast());
	}

	/** Wi-Fi on or off; background data is on, as every device since Android 4 reports. */
	private void wifi(boolean connected) {
		final ShadowConnectivityManager connectivity = shadowOf(
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setBackgroundDataSetting(true);
		// The last two arguments mark the network available and connected or not; with background
		// data on, only Wi-Fi decides.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						connected ? NetworkInfo.DetailedState.CONNECTED
								: NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	@Test
	public void eachNoticeOpensItsOwnNightOrMessageAndTheRatedNightArrivesOnceOverWifi() throws Exception {
		// Destroyed in finally so the port is freed even when an assert fails.
		final Process server = TestSupport.startUploadServer(folder.getRoot());
		try {
			// The notification of the night before, left untapped, is replaced by this night's.
			final Uri before = dreams.insertDream(0);
			// Dream and notification for the night before, with deadline 0; this night's call
			// below replaces that notification.
			ApplicationController.onAlarmDismissed(app, false, 0, before);
			final Uri dream = night();
			ApplicationController.onAlarmDismissed(app, false, 0, dream);
			shadowOf(Looper.getMainLooper()).idle();
			final Notification notification = TestSupport.notification(99);
			// Rates from the intent saved in this night's notification, so the tap reaches this
			// dream only.
			rate(shadowOf(notification.contentIntent).getSavedIntent(), 4.5f,
					DialogInterface.BUTTON_POSITIVE);
			// A 4.5 rating draws its thanks from feedback_thanks_5.
			assertTrue(thanksFrom(R.array.feedback_thanks_5));
			// The earlier dream still reads -1, so it was never rated.
			assertEquals(-1, column(before, "rating"));

			// A rating with uploading on starts UploaderService.
			final Intent upload = shadowOf(app).getNextStartedService();
			assertEquals(UploaderService.class.getName(), upload.getComponent().getClassName());
			wifi(true);
			final UploaderService service = Robolectric.buildService(UploaderService.class, upload)
					.create().get();
			// join returns on timeout as well, so the record count below is the real check.
			service.uploadThread.join(60000);

			final List<byte[]> records = records("/upload/rating?");
			assertEquals(1, records.size());
			final byte[] record = records.get(0);
			final String head = head(record);
			final long sleep = column(dream, "dateSleep");
			// time_alarm is wake minus sleep, a duration rather than a timestamp; rating=90 is the
			// value expected for this 4.5 rating.
			for (String pair : new String[] { "rating=90", "time_start=" + sleep,
					"time_alarm=" + (column(dream, "dateWake") - sleep) }) {
				assertTrue(head, query(head).contains(pair));
			}
			// The bytes after the header must match the log file exactly; head.length() + 1 skips
			// the header and its newline at one byte per character.
			assertArrayEquals(Files.readAllBytes(logFile(dream).toPath()),
					Arrays.copyOfRange(record, head.length() + 1, record.length));

			// The upload stores an id on the row.
			assertEquals(6, column(dream, "uploadId"));
			final RecordUploader again = new RecordUploader(app);
			// A fresh uploader finds nothing left to send, and the server still has one record, so
			// nothing went twice.
			assertEquals(0, again.openCursor());
			again.closeCursor();
			assertEquals(1, records("/upload/rating?").size());
		} finally {
			server.destroy();
		}

		// Each of two error notices opens its own message.
		final int[] messages = { R.string.error_sd, R.string.klaxon_stopped_unattended };
		for (int message : messages) {
			// Two notices, each posted under its own message id.
			ErrorActivity.showErrorWithHelp(app, message, false);
		}
		for (int message : messages) {
			// Each notice's intent must open ErrorActivity with its own message, so the two
			// intents did not merge.
			Robolectric.buildActivity(ErrorActivity.class, shadowOf(TestSupport.notification(
					message).contentIntent).getSavedIntent()).setup();
			assertEquals(app.getString(message),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void withoutWifiOrBackgroundDataNothingIsSentAndTheUploadIsRescheduled()
			throws Exception {
		wifi(true);
		// Wi-Fi is on but background data is off.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(false);
		UploaderService service = Robolectric.buildService(UploaderService.class).create().get();
		service.uploadThread.join(60000);
		assertRescheduled(service);

		wifi(false);
		service = Robolectric.buildService(UploaderService.class).create().get();
		// Without Wi-Fi no upload thread is started at all.
		assertNull(service.uploadThread);
		assertRescheduled(service);
	}

	/**
	 * The service stopped itself, and the next scheduled alarm restarts UploaderService.
	 */
	private void assertRescheduled(UploaderService service) {
		assertTrue(shadowOf(service).isStoppedBySelf());
		final PendingIntent retry = shadowOf((AlarmManager) app.getSystemService(
				Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		assertEquals(UploaderService.class.getName(),
				shadowOf(retry).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aRecordThatTheServerRefusesStaysToBeSentAgain() throws Exception {
		night();
		// Binds the upload port itself, so this fails if anything else holds that port.
		final HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost",
				TestSupport.uploadPort()), 0);
		refusing.createContext("/", exchange -> {
			// The whole body is read before answering 500 with no response body.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		refusing.start();
		final RecordUploader uploader = new RecordUploader(app);
		try {
			assertEquals(1, uploader.openCursor());
			// One record open, none sent.
			assertEquals(0, uploader.uploadRecords());
		} finally {
			// Stopped in finally so the port is freed.
			refusing.stop(0);
		}
		// A second open still finds the record: a refused upload leaves it pending.
		assertEquals(1, uploader.openCursor());
		uploader.closeCursor();
	}

	@Test
	public void thanksFollowTheRatingAndUploadingCanBeTurnedOff() {
		// With uploading off, ratings are stored but no upload service starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("feedback_upload", false).commit();
		final Uri dream = dreams.insertDream(0);
		final Intent open = new Intent(app, FeedbackActivity.class).putExtra("dream_uri", dream);
		// Paired by index with the thanks arrays: 1.5 gives feedback_thanks_0, 2 feedback_thanks,
		// 4 feedback_thanks_5.
		final float[] ratings = { 1.5f, 2f, 4f };
		final int[] thanks = { R.array.feedback_thanks_0, R.array.feedback_thanks,
				R.array.feedback_thanks_5 };
		for (int i = 0; i < ratings.length; i++) {
			rate(open, ratings[i], DialogInterface.BUTTON_POSITIVE);
			assertTrue(thanksFrom(thanks[i]));
			try (Cursor cursor = app.getContentResolver().query(dream, null, null, null, null)) {
				cursor.moveToFirst();
				// The row keeps the stars exactly as set, compared with zero tolerance.
				assertEquals(ratings[i], cursor.getFloat(cursor.getColumnIndexOrThrow("rating")),
						0);
			}
		}
		assertNull(shadowOf(app).getNextStartedService());

		// Without a dream there is nothing to rate: no dialog, the screen closes.
		ShadowDialog.reset();
		// No dream extra, so nothing to rate.
		assertTrue(Robolectric.buildActivity(FeedbackActivity.class).setup().get().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void onlyTheFifthCancelInARowTurnsFeedbackToSometimes() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		final Intent open = new Intent(app, FeedbackActivity.class).putExtra("dream_uri",
				dreams.insertDream(0));
		for (int i = 0; i < 4; i++) {
			rate(open, 0, DialogInterface.BUTTON_NEGATIVE);
		}
		// A positive rating between the cancels restarts the count.
		rate(open, 3, DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 4; i++) {
			rate(open, 0, DialogInterface.BUTTON_NEGATIVE);
		}
		// Four cancels after the rating leave the preference unset.
		assertNull(prefs.getString("feedback", null));
		rate(open, 0, DialogInterface.BUTTON_NEGATIVE);
		// The fifth cancel in a row sets feedback to sometimes.
		assertEquals("sometimes", prefs.getString("feedback", null));
	}

	private static List<String> query(String head) {
		// Splits what follows '?' on '&' into name=value strings; with no '?', indexOf gives -1
		// and the whole header is split.
		return Arrays.asList(head.substring(head.indexOf('?') + 1).split("&"));
	}

	private static String head(byte[] record) {
		int end = 0;
		// Stops at the first newline; a record without one runs off the end and throws.
		while (record[end] != '\n') {
			end++;
		}
		return new String(record, 0, end, StandardCharsets.UTF_8);
	}

	/**
	 * The records on the server's path from this device (the port is shared with whatever else
	 * runs on the machine).
	 */
	private List<byte[]> records(String path) throws Exception {
		final List<byte[]> records = new ArrayList<>();
		for (File file : folder.getRoot().listFiles()) {
			final byte[] record = Files.readAllBytes(file.toPath());
			if (head(record).startsWith(path) && query(head(record)).contains(
					"device_id=" + RecordUploader.loadDeviceId(app))) {
				records.add(record);
			}
		}
		return records;
	}

	/** The dream's log file, whatever revision names it. */
	private static File logFile(Uri dream) {
		for (File file : DreamDatabaseProvider.getDataDirectory().listFiles()) {
			// A dream ending in 5 matches -5.data but not -15.data; the first match wins.
			if (file.getName().endsWith("-" + dream.getLastPathSegment() + ".data")) {
				return file;
			}
		}
		throw new AssertionError("No log of " + dream);
	}
}
