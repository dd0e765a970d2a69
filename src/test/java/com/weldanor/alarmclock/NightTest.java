/*
 * Plays whole nights through the app's receivers, services and screens under Robolectric, feeding
 * hand-made accelerometer readings and checking the dream rows, the movement log, pending alarms,
 * notifications and started activities. Broadcasts carry the alarm time and dream uri as the app's
 * own alarms do, and each is followed by idling the main looper so receivers run before the
 * checks. Readings go through interval(), which advances the shared sensorTime clock, so its calls
 * must come in order within a test. Services named in started intents are built by hand from those
 * intents, since Robolectric records a started service without running it.
 */
package com.weldanor.alarmclock;

import static com.weldanor.alarmclock.TestSupport.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.weldanor.alarmclock.database.DreamDatabaseProvider;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.klaxon.AlarmAlertScreen;
import com.weldanor.alarmclock.sensor.SensorHackActivity;
import com.weldanor.alarmclock.service.RecorderService;
import com.weldanor.alarmclock.service.WakeupKlaxonService;
import com.weldanor.alarmclock.service.WakeupService;

import java.io.DataInputStream;
import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NightTest {
	/**
	 * One second in sensor-event time, which is counted in nanoseconds.
	 */
	private static final long SECOND = 1000000000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final DreamRepository dreams = new DreamRepository(app.getContentResolver());
	/**
	 * Fixed when the test object is made; where the app keeps only hour and minute, tests compare
	 * against it with a one-minute tolerance.
	 */
	private final long alarmTime = System.currentTimeMillis() + 8 * 3600 * 1000L;
	/**
	 * Sensor clock for interval(); it starts two seconds in and only moves forward.
	 */
	private long sensorTime = 2 * SECOND;

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null dream still goes on the intent as an extra; the idle lets the receiver run before the
	 * caller checks anything.
	 */
	private void broadcast(String action, Uri dream) {
		app.sendBroadcast(new Intent(action).putExtra("alarm_time", alarmTime).putExtra(
				"dream_uri", dream));
		idle();
	}

	/**
	 * Readings for one reporting interval (over a second), still or moving on every axis; its
	 * last reading makes the sensor report it. The first call only starts the reporting.
	 */
	private void interval(boolean moving) {
		// Ten readings 50 ms apart, from 50 to 500 ms after sensorTime; odd i adds 10 to every
		// axis and even i adds nothing, so the values swing between rest and a jolt. A still
		// interval skips the loop.
		for (int i = 1; moving && i <= 10; i++) {
			feed(i % 2 * 10, i % 2 * 10, 9.8f + i % 2 * 10, sensorTime + i * SECOND / 20);
		}
		// 1.1 s moves past one reporting interval, so the still reading below is the one that
		// makes the sensor report.
		sensorTime += 1100000000L;
		feed(0, 0, 9.8f, sensorTime);
	}

	/**
	 * Takes the next service start off the shadow's queue and fails unless it names that class.
	 */
	private Intent nextStartedService(Class<?> type) {
		final Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Registers this recorder's binder so that a later bindService to RecorderService is handed
	 * it.
	 */
	private RecorderService bindableRecorder() {
		final RecorderService recorder = Robolectric.buildService(RecorderService.class).create()
				.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,
				RecorderService.class), recorder.onBind(null));
		return recorder;
	}

	@Test
	public void withAutoStartTheNightRecordsOneDreamThatTheAlarmAtTheSetTimeCarries()
			throws Exception {
		prefs.edit().putBoolean("auto_start", true).commit();
		TestSupport.addAccelerometer();
		// Set 8 hours ahead, the alarm's reminder is already due: the night starts at once.
		final Calendar set = Calendar.getInstance();
		set.setTimeInMillis(alarmTime);
		// Only hour and minute reach setAlarm, so the seconds of alarmTime are lost, hence the
		// one-minute tolerance below.
		new PrefsAlarmManager(app).setAlarm(set.get(Calendar.HOUR_OF_DAY), set.get(Calendar.MINUTE));
		idle();

		// The night's dream row comes first; its id builds the uri that must reach the recorder.
		final Cursor cursor = dreams.queryAll();
		assertTrue(cursor.moveToFirst());
		final long deadline = cursor.getLong(cursor.getColumnIndexOrThrow("dateDeadline"));
		assertEquals(alarmTime, deadline, 60000.0);
		final Uri dream = DreamRepository.getDreamUri(cursor.getLong(0));
		cursor.close();
		assertNotNull(TestSupport.notification(R.string.service_started));
		// The pre-alarm is expected exactly 30 minutes before the dream's deadline.
		assertEquals(deadline - 30 * 60 * 1000L, TestSupport.pending(
				"com.smart_alarm_clock.PRE_ALARM_ALERT").triggerAtTime);

		final Intent start = nextStartedService(RecorderService.class);
		assertEquals(dream, start.getParcelableExtra("dream_uri"));
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1, so the service is
		// running when the readings below arrive.
		final ServiceController<RecorderService> recorder = Robolectric.buildService(
				RecorderService.class, start).create().startCommand(0, 1);
		interval(false);
		// A movement right after still seconds is logged with the time since the last report,
		// and scored over its own interval.
		Thread.sleep(2000);
		interval(false);
		interval(true);
		interval(false);
		// The log is read back only after the service is destroyed.
		recorder.destroy();

		// Values are read as raw DataInput, so the order and width of each read must match what
		// the recorder writes.
		final DataInputStream log = new DataInputStream(dreams.openLogForReading(dream));
		assertEquals(-1, log.readInt());
		// A wall-clock stamp in milliseconds, within a minute of now.
		assertTrue(Math.abs(log.readLong() - System.currentTimeMillis()) < 60000);
		assertTrue(log.readInt() >= 2000); // ms since the last report
		assertEquals(220, log.readInt());
		assertEquals(-2, log.readByte());
		// read() gives -1 at end of stream, so the log holds these entries and nothing more.
		assertEquals(-1, log.read());
		log.close();

		// No movement in the smart interval: the alarm comes at the set time, with the dream.
		final ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.pending(
				"com.smart_alarm_clock.SOFT_ALARM_ALERT");
		assertEquals(alarmTime, alarm.triggerAtTime, 60000.0);
		// Fires the soft alarm's PendingIntent as AlarmManager would at its trigger time.
		alarm.operation.send();
		idle();
		// The receiver asked for WakeupKlaxonService; it is built from that intent so it sees the
		// same extras.
		final ServiceController<WakeupKlaxonService> klaxon = Robolectric.buildService(
				WakeupKlaxonService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		// The klaxon opens the alert screen, which must carry the night's dream.
		final Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(dream, shown.getParcelableExtra("dream_uri"));
		final ActivityController<AlarmAlertScreen> screen = Robolectric.buildActivity(
				AlarmAlertScreen.class, shown).setup();
		screen.get().findViewById(R.id.button_dismiss).performClick();
		// Screen and klaxon are torn down after the dismiss, and the idle lets any posted work
		// finish before the row is read.
		screen.pause().stop().destroy();
		klaxon.destroy();
		idle();

		try (Cursor row = app.getContentResolver().query(dream, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// Dismissing stored a wake time on the dream row.
			assertTrue(row.getLong(row.getColumnIndexOrThrow("dateWake")) > 0);
		}
		// The notification posted under id 99 must open with the same dream uri.
		assertEquals(dream, shadowOf(TestSupport.notification(99).contentIntent).getSavedIntent()
				.getParcelableExtra("dream_uri"));
		// Still one row: the alarm reused the night's dream instead of adding one.
		assertEquals(1, dreams.queryAll().getCount());
	}

	@Test
	public void reminderWithoutAutoStartShowsTheNotificationOnly() {
		broadcast("com.smart_alarm_clock.SLEEP_REMINDER", null);
		// The reminder's notification cancels itself when tapped.
		assertTrue((TestSupport.notification(R.string.service_started).flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Without auto_start the reminder creates no dream.
		assertEquals(0, dreams.queryAll().getCount());

		// A reminder delivered over 30 minutes late is ignored.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// 31 minutes puts the event one minute past the limit, so this is the late side of the
		// boundary.
		app.sendBroadcast(new Intent("com.smart_alarm_clock.SLEEP_REMINDER").putExtra(
				"scheduled_event_time", System.currentTimeMillis() - 31 * 60 * 1000L));
		idle();
		assertNull(TestSupport.notification(R.string.service_started));
	}

	@Test
	public void enoughMovementAfterThePreAlarmSoundsTheAlarmEarlyForTheDream() throws Exception {
		TestSupport.addAccelerometer();
		final Uri dream = dreams.insertDream(alarmTime);
		// The pre-alarm broadcast names this dream, which must come back on the early alert.
		broadcast("com.smart_alarm_clock.PRE_ALARM_ALERT", dream);
		final Intent start = nextStartedService(WakeupService.class);
		// Registered before WakeupService is created.
		bindableRecorder();
		Robolectric.buildService(WakeupService.class, start).create().startCommand(0, 1);
		idle();

		// No alert in the first 30 s after the start.
		Thread.sleep(30100);
		// One still interval starts reporting, then six moving intervals in a row follow.
		interval(false);
		for (int i = 0; i < 6; i++) {
			interval(true);
		}
		idle();
		Intent alert = null;
		// Every broadcast sent is scanned and the last SOFT_ALARM_ALERT is kept; none found leaves
		// null, and the next line fails.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.smart_alarm_clock.SOFT_ALARM_ALERT".equals(sent.getAction())) {
				alert = sent;
			}
		}
		assertEquals(dream, alert.getParcelableExtra("dream_uri"));
		// The early alert keeps the original alarm time rather than the time it fired.
		assertEquals(alarmTime, alert.getLongExtra("alarm_time", 0));
	}

	@Test
	public void onAnUnsupportedDeviceTheSensorHackScreenKeepsSensingUntilTheNightEnds() {
		TestSupport.addAccelerometer();
		// Marking the device unsupported makes WakeupService open SensorHackActivity.
		prefs.edit().putBoolean("device_supported", false).commit();
		broadcast("com.smart_alarm_clock.PRE_ALARM_ALERT", null);
		bindableRecorder();
		Robolectric.buildService(WakeupService.class, nextStartedService(WakeupService.class))
				.create().startCommand(0, 1);
		final Intent hack = shadowOf(app).getNextStartedActivity();
		assertEquals(SensorHackActivity.class.getName(), hack.getComponent().getClassName());

		final SensorHackActivity screen = Robolectric.buildActivity(SensorHackActivity.class,
				hack).setup().get();
		// The screen holds a wake lock while it is open.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		broadcast("com.smart_alarm_clock.SLEEP_ENDED", null);
		// SLEEP_ENDED finishes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bootPutsTheSoftAlarmBackOnlyWhenAnAlarmIsSet() {
		broadcast(Intent.ACTION_BOOT_COMPLETED, null);
		// With no alarm stored, boot schedules nothing.
		assertNull(TestSupport.pending("com.smart_alarm_clock.SOFT_ALARM_ALERT"));

		prefs.edit().putBoolean("scheduled alarm enabled", true).putInt("scheduled alarm hour", 7)
				.putInt("scheduled alarm minute", 30).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED, null);
		// Both times are cut to whole minutes before comparing, so the gap between the two
		// computations does not matter.
		assertEquals(AlarmManagerBase.create(app).getNextAlarmTime(0) / 60000, TestSupport
				.pending("com.smart_alarm_clock.SOFT_ALARM_ALERT").triggerAtTime / 60000);
	}

	@Test
	public void aDoubleShakeOpensTheVoiceMemoWhichIsSavedOrThrownAway() throws Exception {
		prefs.edit().putBoolean("record_audio", true).commit();
		TestSupport.addAccelerometer();
		final Uri dream = dreams.insertDream(alarmTime);
		Robolectric.buildService(RecorderService.class,
				new Intent().putExtra("dream_uri", dream)).create().startCommand(0, 1);
		// A still interval first, since the first call only starts reporting.
		interval(false);
		// A still interval between two shakes breaks the count.
		interval(true);
		interval(false);
		interval(true);
		// One shake after a still gap opens nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		interval(true);
		// Two moving intervals in a row start the memo screen.
		final Intent memo = shadowOf(app).getNextStartedActivity();
		assertEquals(IdeaVoiceMemo.class.getName(), memo.getComponent().getClassName());

		// Stop keeps the memo in the data directory, cancel throws it away.
		ActivityController<IdeaVoiceMemo> screen = Robolectric.buildActivity(IdeaVoiceMemo.class,
				memo).setup();
		// Lets the memo record for a little over two seconds before stop.
		Thread.sleep(2100);
		screen.get().findViewById(R.id.stop).performClick();
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(IdeaVoiceMemo.class, memo).setup();
		screen.get().findViewById(R.id.cancel).performClick();
		screen.pause().stop().destroy();
		// Only files named VoiceMemo… count; exactly one means stop kept its memo and cancel
		// deleted its own.
		final String[] memos = DreamDatabaseProvider.getDataDirectory().list(
				(dir, name) -> name.startsWith("VoiceMemo"));
		assertEquals(1, memos.length);
	}

	@Test
	public void withoutStorageTheVoiceMemoShowsTheErrorAndCloses() throws Exception {
		// A file where the data folder goes leaves no room for the memo.
		new File(Environment.getExternalStorageDirectory(), "com.weldanor.alarmclock")
				.createNewFile();
		// Setup already finishes the activity.
		assertTrue(Robolectric.buildActivity(IdeaVoiceMemo.class).setup().get().isFinishing());
		// The recording error is posted as a notification under its message id.
		assertNotNull(TestSupport.notification(R.string.error_recording_message));
	}
}
