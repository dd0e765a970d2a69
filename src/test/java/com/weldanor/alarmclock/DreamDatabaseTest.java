/*
 * Exercises the dream list, the details screen and their dialogs under Robolectric. Nights are
 * stored through DreamRepository, either with a SensorLogWriter or as raw log bytes in the
 * reader's format. The browser is then built and the main looper idled so the rows, bars and
 * dialogs are in place. Checks read back row text and bar columns, the intents the screens start,
 * the provider's columns and the log files on disk; the upload test also runs a local server and
 * reads the page it serves.
 */
package com.weldanor.alarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weldanor.alarmclock.database.DreamDatabaseProvider;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.FeedbackActivity;
import com.weldanor.alarmclock.view.DreamBarView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DreamDatabaseTest {
	private static final long HOUR = 3600000L;
	private static final long MINUTE = 60000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final DreamRepository dreams = new DreamRepository(app.getContentResolver());

	/**
	 * A night as the app records it, woken 7:30 after its start, with one movement at each
	 * given fraction of the night.
	 */
	private Uri night(double... movementAt) throws Exception {
		// Keeps two nights made back to back from getting the same clock reading, so the
		// newest-first order is fixed.
		Thread.sleep(2);
		final Uri dream = dreams.insertDream(System.currentTimeMillis() + 8 * HOUR);
		final SensorLogWriter log = new SensorLogWriter(dreams, dream, app);
		double last = 0;
		for (double at : movementAt) {
			// Each record's interval is the gap since the last movement as a share of 7.5 h; e.g.
			// 0.5 gives 0.5 * 27000000 = 13500000 ms, with movement 200.
			log.onSensorActivity((int) ((at - last) * 7.5 * HOUR), 200);
			last = at;
		}
		log.close();
		// Waking 7.5 h after sleep makes the bar span the recorded night and the row show +7:30.
		dreams.setWakeTime(dream, column(dream, "dateSleep") + (long) (7.5 * HOUR));
		return dream;
	}

	/**
	 * A night recorded 23:40 to 07:05 as the recorder writes it, with movement 25, 230 and 430
	 * minutes after its start (00:05, 03:30, 06:50): timestamps between the records, each record
	 * counted from the one before, and a recording restarted at 05:00 that appends its own log.
	 */
	private Uri recordedNight() throws Exception {
		final Uri dream = dreams.insertDream(0);
		final long start = column(dream, "dateSleep");
		try (DataOutputStream log = new DataOutputStream(dreams.openLogForWriting(dream))) {
			// Each entry is a timestamp chunk {-1, time}, a record {interval, movement} or the
			// closing byte {-2}. The reader takes the first timestamp as the start and passes over
			// later ones until a -2: records land at 25 and 25 + 205 = 230 min; after the -2,
			// start + 320 becomes the base and start + 428 is passed over, so the last lands at
			// 320 + 110 = 430 min.
			for (long[] entry : new long[][] { { -1, start }, { -1, start + 22 * MINUTE },
					{ 25 * MINUTE, 200 }, { -1, start + 227 * MINUTE }, { 205 * MINUTE, 200 },
					{ -2 }, { -1, start + 320 * MINUTE }, { -1, start + 428 * MINUTE },
					{ 110 * MINUTE, 200 }, { -2 } }) {
				// The closing mark is one byte; any other entry begins with a four-byte int.
				if (entry[0] == -2) {
					log.write(-2);
				} else {
					log.writeInt((int) entry[0]);
					// A timestamp chunk goes on with an eight-byte time, a record with a four-byte
					// movement.
					if (entry[0] == -1) {
						log.writeLong(entry[1]);
					} else {
						log.writeInt((int) entry[1]);
					}
				}
			}
		}
		// The list bar spans sleep to this wake time, 445 min.
		dreams.setWakeTime(dream, start + 445 * MINUTE);
		return dream;
	}

	/**
	 * Checks that the bar, spanning the minutes given, shows the recorded night's three movements
	 * at their times, each on a drawn column: right of the fading box (10 px), before the last.
	 */
	private static void assertMovementShown(DreamBarView bar, double span) {
		final int[] values = bar.getValues();
		final int[] moved = { 25, 230, 430 };
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				// Column i starts at pixel i * (width / count), which must lie past the 10 px
				// fading box, and the column must not be the last.
				assertTrue(i * (bar.getWidth() / values.length) > 10 && i < values.length - 1);
				// The column's share of the bar must match the minute's share of the span within
				// 0.04; e.g. 230 of 445 min is 0.517.
				assertEquals(moved[count++] / span, (double) i / values.length, 0.04);
			}
		}
		// Exactly three columns may rise, so no timestamp, restart or closing byte adds a
		// movement.
		assertEquals(moved.length, count);
	}

	private long column(Uri dream, String name) {
		try (Cursor cursor = app.getContentResolver().query(dream, null, null, null, null)) {
			// Gives -1 when the row is gone, as after a delete.
			return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndexOrThrow(name)) : -1;
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper so posted UI work is done before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DreamDatabaseBrowser open() {
		final DreamDatabaseBrowser browser = Robolectric.buildActivity(DreamDatabaseBrowser.class)
				.setup().get();
		idle();
		return browser;
	}

	/** The fraction of the bar at which its highest column stands. */
	private static double peak(DreamBarView bar) {
		final int[] values = bar.getValues();
		int peak = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > values[peak]) {
				peak = i;
			}
		}
		assertTrue(values[peak] > 0);
		return (double) peak / values.length;
	}

	/** Whether the dream's log file is on disk, whatever revision names it. */
	private static boolean hasLog(Uri dream) {
		for (File file : DreamDatabaseProvider.getDataDirectory().listFiles()) {
			// Only the ending -<id>.data is matched, so any prefix before it passes.
			if (file.getName().endsWith("-" + dream.getLastPathSegment() + ".data")) {
				return true;
			}
		}
		return false;
	}

	/** Clicks the row, checks the actions offered and picks one. */
	private void act(DreamDatabaseBrowser browser, int row, int action) {
		final ListView list = browser.listView;
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		// Collects the chooser's entries to check they are view, delete and rate in that order;
		// action picks one by that index.
		final String[] offered = new String[chooser.getListView().getAdapter().getCount()];
		for (int i = 0; i < offered.length; i++) {
			offered[i] = chooser.getListView().getAdapter().getItem(i).toString();
		}
		assertArrayEquals(new String[] { app.getString(R.string.action_view),
				app.getString(R.string.action_delete), app.getString(R.string.action_rate) },
				offered);
		shadowOf(chooser).clickOnItem(action);
		idle();
	}

	@Test
	public void nightsListNewestFirstWithTheirTimesRatingAndMovement() throws Exception {
		// The older night moves at half the night, the newer at a quarter and gets rating 4.
		final Uri older = night(0.5);
		final Uri newer = night(0.25);
		dreams.setRating(newer, 4);
		final ListView list = open().listView;
		assertEquals(2, list.getChildCount());

		final long sleep = column(newer, "dateSleep");
		final View row = list.getChildAt(0);
		// The date is that of sleep minus 5 h, then three spaces, the start time and the length;
		// e.g. a start at 02:00 is dated as the evening before.
		assertEquals(android.text.format.DateFormat.getMediumDateFormat(app).format(sleep - 5 * HOUR)
				+ "   " + android.text.format.DateFormat.getTimeFormat(app).format(sleep) + " +7:30",
				((TextView) row.findViewById(R.id.text)).getText().toString());
		final RatingBar rating = row.findViewById(R.id.rating_bar);
		assertEquals(View.VISIBLE, rating.getVisibility());
		assertEquals(4, rating.getRating(), 0);
		assertEquals(0.25, peak(row.findViewById(R.id.dream_bar)), 0.03);

		final View olderRow = list.getChildAt(1);
		// An unrated row hides its stars but, being INVISIBLE rather than GONE, keeps their space.
		assertEquals(View.INVISIBLE, olderRow.findViewById(R.id.rating_bar).getVisibility());
		assertEquals(0.5, peak(olderRow.findViewById(R.id.dream_bar)), 0.03);
	}

	@Test
	public void clickOffersViewDeleteAndRateAndTheBarsShowEachMovementAtItsTime()
			throws Exception {
		final Uri older = recordedNight();
		final Uri newer = night(0.5);
		final DreamDatabaseBrowser browser = open();
		// Newest first puts the recorded night in row 1; its bar spans the 445 min from sleep to
		// wake.
		assertMovementShown(browser.listView.getChildAt(1).findViewById(R.id.dream_bar), 445);

		// Action 0 is view; the browser's started intent builds the details screen.
		act(browser, 1, 0);
		final DreamDetails details = Robolectric.buildActivity(DreamDetails.class,
				shadowOf(browser).getNextStartedActivity()).setup().get();
		idle();
		final long sleep = column(older, "dateSleep");
		assertEquals(app.getString(R.string.app_title_database_detailed) + " "
				+ android.text.format.DateFormat.getMediumDateFormat(app).format(sleep) + " "
				+ android.text.format.DateFormat.getTimeFormat(app).format(sleep),
				shadowOf(details.getWindow()).getTitle().toString());
		// The details span the recording, from its start to its last movement.
		assertMovementShown(details.findViewById(R.id.sensor), 430);

		// Action 2 is rate, which starts FeedbackActivity with the dream's uri.
		act(browser, 1, 2);
		final Intent rate = shadowOf(browser).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(older, rate.getParcelableExtra("dream_uri"));

		assertTrue(hasLog(older));
		// Action 1 is delete: this night's row and log go, the other night's log stays and one row
		// is left.
		act(browser, 1, 1);
		assertEquals(-1, column(older, "dateSleep"));
		assertFalse(hasLog(older));
		assertTrue(hasLog(newer));
		assertEquals(1, browser.listView.getChildCount());
	}

	@Test
	public void deleteAllEmptiesTheList() throws Exception {
		final Uri dream = night(0.5);
		night(0.3);
		final DreamDatabaseBrowser browser = open();
		shadowOf(browser).clickMenuItem(R.id.menu_delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		idle();
		assertTrue(browser.isFinishing());
		// The cleanup runs on a thread named Database cleanup; it is found by name and joined for
		// up to 10 s before the list is opened again.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Database cleanup".equals(thread.getName())) {
				thread.join(10000);
			}
		}
		final DreamDatabaseBrowser again = open();
		assertEquals(View.VISIBLE, again.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, again.listView.getVisibility());
		assertFalse(hasLog(dream));
	}

	@Test
	public void uploadShowsProgressThenTheCountAndAboutLinksToTheUploads() throws Exception {
		// A local upload server keeps its data in the temporary folder and is stopped in the
		// finally block.
		final Process server = TestSupport.startUploadServer(folder.getRoot());
		try {
			final Uri first = night(0.5);
			final Uri second = night(0.3);
			// Neither woken by the alarm nor rated: not sent, but counted and marked.
			final Uri unfinished = dreams.insertDream(0);
			final DreamDatabaseBrowser browser = open();
			// The first upload counts three nights; the second finds none left and shows the zero
			// message.
			assertEquals(app.getString(R.string.upload_message_done, 3), upload(browser));
			assertEquals(app.getString(R.string.upload_message_done_0), upload(browser));

			shadowOf(browser).clickMenuItem(R.id.menu_about);
			final AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.about_history), shadowOf(about).getMessage());
			about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
			final Intent web = shadowOf(browser).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			final String page;
			try (InputStream in = new URL(web.getData().toString()).openStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for (Uri dream : new Uri[] { first, second }) {
				// The trailing & keeps one id from matching a longer id that begins with it, e.g.
				// 1 and 12.
				assertTrue(page, page.contains("record_id=" + dream.getLastPathSegment() + "&"));
			}
			assertFalse(page, page.contains("record_id=" + unfinished.getLastPathSegment() + "&"));
		} finally {
			server.destroy();
		}
	}

	/** Chooses Upload; checks that the progress shows and fills, and returns the message after. */
	private static String upload(DreamDatabaseBrowser browser) throws Exception {
		shadowOf(browser).clickMenuItem(R.id.menu_upload);
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Polls up to 600 times 50 ms, 30 s, until another dialog replaces the progress; each idle
		// applies the progress posted meanwhile.
		for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() == progress; i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(progress.getMax() > 0);
		assertEquals(progress.getMax(), progress.getProgress());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void rowDateIsTheEveningTheNightBegan() {
		final Calendar evening = Calendar.getInstance();
		evening.set(2024, Calendar.MARCH, 14, 23, 30, 0);
		final Calendar afterMidnight = (Calendar) evening.clone();
		// The second night starts 2 h after the first, past midnight, yet both rows must show the
		// first night's evening date.
		afterMidnight.add(Calendar.HOUR_OF_DAY, 2);
		for (Calendar start : new Calendar[] { evening, afterMidnight }) {
			final ContentValues values = new ContentValues();
			values.put("dateSleep", start.getTimeInMillis());
			app.getContentResolver().insert(DreamRepository.CONTENT_URI, values);
		}
		final ListView list = open().listView;
		final String date = android.text.format.DateFormat.getMediumDateFormat(app)
				.format(evening.getTime());
		for (int row = 0; row < 2; row++) {
			final String text = ((TextView) list.getChildAt(row).findViewById(R.id.text))
					.getText().toString();
			assertTrue(text, text.startsWith(date + "   "));
		}
	}

	@Test
	public void onAnUnsupportedDeviceAWarningHeadsTheListAndLeadsToHelp() throws Exception {
		// commit writes synchronously, so the browser sees the setting when it is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("device_supported", false).commit();
		final Uri dream = night(0.5);
		final DreamDatabaseBrowser browser = open();
		final ListView list = browser.listView;
		assertEquals(app.getString(R.string.database_device_warning),
				((TextView) list.getChildAt(0)).getText().toString());
		// The warning is row 0 and its click opens the sensor help page.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		final Intent help = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(app.getString(R.string.url_help_sensor_fail), help.getData().getPath());

		// The warning pushes the night to row 1; rating it still passes its uri.
		act(browser, 1, 2);
		assertEquals(dream, shadowOf(browser).getNextStartedActivity()
				.getParcelableExtra("dream_uri"));
	}
}
