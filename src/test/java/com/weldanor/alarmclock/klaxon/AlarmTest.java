/*
 * Drives the wake-up path of the alarm under Robolectric. A broadcast reaches the app, the klaxon
 * service is built from the start intent it records, and the alert screen is built from the
 * activity intent that service records. The tests then check playback, the volume rise, vibration,
 * dismissal by button, tap or key, the unattended timeout, the ringtone and vibration settings,
 * calls and an unplayable ringtone. The player field is the state shared across all of this, and
 * the MediaPlayer create listener rewrites it each time a player is made. The service and screen
 * fields are set only by ring(), so a test must call ring() before it reads them.
 */
package com.weldanor.alarmclock.klaxon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.weldanor.alarmclock.PrefsAlarmManager;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.TestSupport;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.preferences.Preferences;
import com.weldanor.alarmclock.service.WakeupKlaxonService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * The alarm as it comes: SOFT_ALARM_ALERT, the alert screen and its klaxon, the tap, Dismiss, and
 * the twenty-minute limit.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * The tests compare the player's data source against this URI, and setUp registers media for
	 * it.
	 */
	private static final String TUNE = "content://media/internal/audio/media/7";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the most recently created MediaPlayer, captured by the create listener. sound()
	 * resets it to null, so a null afterwards means that run built no player.
	 */
	private ShadowMediaPlayer player;
	private ServiceController<WakeupKlaxonService> service;
	private ActivityController<AlarmAlertScreen> screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// MediaInfo(86400000, 0) gives the shadow player a 24-hour media with no preparation delay
		// at this source, so it can prepare and keep playing for the whole test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TUNE)),
				new MediaInfo(86400000, 0));
		// The first test expects vibration value "2" to give the repeating {0, 1000, 500} pattern.
		// Later tests override both keys before sounding.
		prefs().putString("ringtone", TUNE).putString("vibration", "2").commit();
	}

	/**
	 * Returns a fresh editor on each call, and nothing is saved until the caller's chained
	 * commit().
	 */
	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * Moves the main looper's clock forward by millis and runs the tasks that fall due. With 0 it
	 * runs only tasks that are already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Sends SOFT_ALARM_ALERT and runs what the host runs for it: the service, then its screen. */
	private void ring(long alarmTime, Uri dream) {
		// idle(0) delivers the broadcast. The receiver is expected to start the service, which
		// Robolectric only records, so the service is built here by hand from the recorded intent.
		app.sendBroadcast(new Intent("com.smart_alarm_clock.SOFT_ALARM_ALERT")
				.putExtra("alarm_time", alarmTime).putExtra("dream_uri", dream));
		idle(0);
		// getNextStartedService removes the intent from the queue, so each intent is checked once.
		// resolveService maps it to the component class name.
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WakeupKlaxonService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// startCommand(0, 1) passes no flags and start id 1. The screen intent it records is read
		// next.
		service = Robolectric.buildService(WakeupKlaxonService.class, started).create()
				.startCommand(0, 1);
		final Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlertScreen.class.getName(), shown.getComponent().getClassName());
		// setup() runs create, start and resume. idle(500) then lets the first half second of
		// scheduled klaxon work run.
		screen = Robolectric.buildActivity(AlarmAlertScreen.class, shown).setup();
		idle(500);
	}

	/** Creates the klaxon service as the host does, without its screen, and lets it sound. */
	private void sound() {
		player = null;
		// Without a start intent only onCreate runs. The tests that use this helper expect sound
		// and vibration to begin from create alone.
		Robolectric.buildService(WakeupKlaxonService.class).create();
		idle(500);
	}

	/**
	 * The shadow records the last pattern, its repeat index and whether vibration is on.
	 */
	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void softAlarmShowsTheTimeAndPlaysTheRingtoneRisingAndVibrating() {
		ring(System.currentTimeMillis(), null);

		assertEquals(DataSource.toDataSource(app, Uri.parse(TUNE)), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		// After ring's 500 ms the volume is still at its 0.001 start. At 10.5 s it is expected
		// between 0.3 and 0.5, and by 160.5 s at the full 1.0.
		assertEquals(0.001f, player.getLeftVolume(), 0f);
		idle(10000);
		assertTrue(player.getLeftVolume() > 0.3f && player.getLeftVolume() < 0.5f);
		idle(150000);
		assertEquals(1f, player.getLeftVolume(), 0f);
		assertEquals(DateFormat.getTimeFormat(app).format(System.currentTimeMillis()),
				((TextView) screen.get().findViewById(R.id.current_time)).getText().toString());
		// By the Vibrator contract, {0, 1000, 500} with repeat 0 means: no wait, vibrate 1000 ms,
		// pause 500 ms, then loop from index 0.
		assertArrayEquals(new long[] { 0, 1000, 500 }, vibrator().getPattern());
		assertEquals(0, vibrator().getRepeat());
		assertTrue(vibrator().isVibrating());
	}

	@Test
	public void tapOnTheBackgroundSilences() {
		ring(System.currentTimeMillis(), null);
		// Robolectric connects bindService only to a registered binder. This hands the screen the
		// service's own binder, so the tap can reach the klaxon.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WakeupKlaxonService.class), service.get().onBind(null));

		screen.get().findViewById(R.id.alarm_screen).performClick();
		idle(0);

		// END means the player was released. The screen stays open, so a tap silences the alarm
		// without dismissing it.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertFalse(vibrator().isVibrating());
		assertFalse(screen.get().isFinishing());
	}

	@Test
	public void dismissEndsTheNight() {
		// An alarm set through the app's own manager gives a real alarm time, and a dream row is
		// inserted for it, so dismissal has a row to update.
		new PrefsAlarmManager(app).setAlarm(7, 0);
		idle(0);
		final long alarmTime = new PrefsAlarmManager(app).getNextAlarmTime(0);
		final Uri dream = new DreamRepository(app.getContentResolver()).insertDream(alarmTime);
		ring(alarmTime, dream);

		screen.get().findViewById(R.id.button_dismiss).performClick();
		assertTrue(screen.get().isFinishing());
		assertEquals(WakeupKlaxonService.class.getName(), app.getPackageManager()
				.resolveService(shadowOf(app).getNextStoppedService(), 0).serviceInfo.name);
		// Robolectric does not finish activities or stop services on its own. The lifecycles are
		// driven by hand so that their teardown code runs before the checks.
		screen.pause().stop().destroy();
		service.destroy();
		idle(0);

		try (Cursor row = app.getContentResolver().query(dream, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// Dismissing is expected to write the wake time into the dream row.
			assertFalse(row.isNull(row.getColumnIndexOrThrow("dateWake")));
		}
		// The next alert is expected exactly one day later: 86400000 ms is 24 hours.
		assertEquals(alarmTime + 86400000L,
				TestSupport.pending("com.smart_alarm_clock.SOFT_ALARM_ALERT").triggerAtTime);
		assertNotNull(TestSupport.notification(99));
		final StringBuilder stopped = new StringBuilder();
		// Drains the queue of stopped services. getShortClassName gives a leading dot for classes
		// inside the package, and a null component adds nothing.
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			stopped.append(intent.getComponent() == null ? "" : intent.getComponent().getShortClassName());
		}
		assertTrue(stopped.toString(), stopped.toString().contains(".service.RecorderService")
				&& stopped.toString().contains(".service.WakeupService"));
	}

	@Test
	public void twentyMinutesUnattendedGiveTheErrorNoticeAndItsDialog() throws Exception {
		ring(System.currentTimeMillis(), null);
		// 20 × 60 × 1000 = 1,200,000 ms of virtual time with nobody touching the screen.
		idle(20 * 60 * 1000);

		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		final Notification notice = TestSupport.notification(
				R.string.klaxon_stopped_unattended);
		// getSavedIntent reads the intent inside the notification's PendingIntent, so the activity
		// can be built from it directly.
		final Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ErrorActivity.class.getName(), opens.getComponent().getClassName());

		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, opens).setup().get();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.klaxon_stopped_unattended), dialog.getMessage());
		// -1 is DialogInterface.BUTTON_POSITIVE, which just closes the error screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		idle(0);
		assertTrue(error.isFinishing());

		// The first activity has finished, so a second one is built from the same intent to try
		// the other button.
		error = Robolectric.buildActivity(ErrorActivity.class, opens).setup().get();
		// -3 is DialogInterface.BUTTON_NEUTRAL. It is expected to open a web view whose q
		// parameter carries the error message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-3).performClick();
		idle(0);
		assertTrue(error.isFinishing());
		final Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("www.example.org", link.getData().getHost());
		assertEquals(app.getString(R.string.klaxon_stopped_unattended),
				link.getData().getQueryParameter("q"));
	}

	@Test
	public void ringtoneCrescendoAndVibrationFollowTheSettings() {
		final Uri defaultTune = Uri.parse(Preferences.DEFAULT_RINGTONE);
		// Removing "ringtone" makes the service fall back to the default ringtone, so media is
		// registered for that source too.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, defaultTune),
				new MediaInfo(86400000, 0));
		prefs().remove("ringtone").putBoolean("crescendo", false).putString("vibration", "0")
				.commit();
		sound();
		assertEquals(DataSource.toDataSource(app, defaultTune), player.getDataSource());
		// With crescendo off, the volume starts at full instead of 0.001.
		assertEquals(1f, player.getLeftVolume(), 0f);
		assertFalse(vibrator().isVibrating());

		prefs().putString("ringtone", "").putString("vibration", "1").commit();
		sound();
		// An empty ringtone value is expected to build no player at all, while vibration still
		// runs.
		assertNull(player);
		assertTrue(vibrator().isVibrating());
	}

	@Test
	public void duringACallTheRingtoneStillPlays() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		sound();
		assertEquals(DataSource.toDataSource(app, Uri.parse(TUNE)), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertNull(TestSupport.notification(R.string.error_ringtone));
	}

	@Test
	public void anUnplayableRingtoneFallsBackToTheSystemOneOrGivesTheErrorNotice() {
		prefs().putString("ringtone", "content://media/internal/audio/media/404").commit();
		sound();
		// No media is registered for this URI. The player ends, and since the system ringtone is
		// not registered yet either, the error notice is posted.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertNotNull(TestSupport.notification(R.string.error_ringtone));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				android.provider.Settings.System.DEFAULT_RINGTONE_URI), new MediaInfo(86400000, 0));
		sound();
		assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI, player.getSourceUri());
		assertTrue(player.isReallyPlaying());
	}

	@Test
	public void aKeyReleaseDismissesButTheDirectionKeysDoNot() {
		// 1234 is an arbitrary alarm time, used only to check that it comes back in the broadcast.
		ring(1234L, null);
		final AlarmAlertScreen alert = screen.get();
		// Neither a DPAD_CENTER release nor a volume key press finishes the screen. Only the
		// release of VOLUME_UP does.
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(alert.isFinishing());

		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(alert.isFinishing());
		assertNotNull(shadowOf(app).getNextStoppedService());
		// getBroadcastIntents keeps every broadcast in send order, so the last entry is the one
		// sent by the dismissal.
		final Intent ended = shadowOf(app).getBroadcastIntents()
				.get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.smart_alarm_clock.SLEEP_ENDED", ended.getAction());
		assertEquals(1234L, ended.getLongExtra("alarm_time", 0));
		assertTrue(ended.getBooleanExtra("allow_reschedule", false));
	}
}
