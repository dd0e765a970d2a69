/*
 * Opens the settings screen through the main activity's menu item, then changes settings the way a
 * user does: by clicking list rows, dialog items and the ringtone picker. Each test checks the row
 * summaries and the effect on the app. A picked ringtone reaches the klaxon's player, custom text
 * shows on a test alarm, the smart interval moves the pre-alarm, and feedback "Never" suppresses
 * the notice. The player field is rewritten by the MediaPlayer create listener, and testAlarm()
 * resets it first so that a null means no player was made.
 */
package com.weldanor.alarmclock.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.TestSupport;
import com.weldanor.alarmclock.SmartAlarmClock;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.klaxon.AlarmAlertScreen;
import com.weldanor.alarmclock.os.ApplicationController;
import com.weldanor.alarmclock.service.WakeupKlaxonService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings, opened from the main menu and changed as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The %20 in the path is expected to show decoded in the summary, as "Morning Bells.ogg".
	 */
	private static final Uri TUNE = Uri.parse("file:///sdcard/Ringtones/Morning%20Bells.ogg");
	private final Application app = RuntimeEnvironment.getApplication();
	private Preferences settings;
	private ShadowMediaPlayer player;

	@Before
	public void open() {
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// Both the picked tune and the default ringtone get 24-hour media, so either one can play.
		for (Uri tune : new Uri[] { TUNE, Uri.parse(Preferences.DEFAULT_RINGTONE) }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tune),
					new MediaInfo(86400000, 0));
		}
		// This is the flag SensorTestServiceTest expects to be set after its first-start sensor
		// run. Setting it beforehand starts the main activity on a device already past that check.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("device_checked_4", true).commit();
		final SmartAlarmClock clock = Robolectric.buildActivity(SmartAlarmClock.class).setup()
				.get();
		// The menu click only records the settings intent, and the Preferences activity is built
		// from it.
		shadowOf(clock).clickMenuItem(R.id.menu_settings);
		settings = Robolectric.buildActivity(Preferences.class,
				shadowOf(clock).getNextStartedActivity()).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Clicks the setting's row in the list, as a finger does. */
	private Preference click(String key) {
		// The root adapter also holds rows that are not Preference instances, so the loop matches
		// on key. A missing key throws AssertionError naming it.
		final ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			final Object row = rows.getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				settings.getListView().performItemClick(null, i, i);
				idle();
				return (Preference) row;
			}
		}
		throw new AssertionError(key);
	}

	private void choose(String key, int item) {
		click(key);
		// Clicks the given index in the list dialog the row opened. For example, index 0 of
		// smart_interval gives "15 minutes".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private String summary(String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/** Picks a ringtone in the system's picker, or silence for null. */
	private void pickRingtone(Uri picked) {
		click("ringtone");
		final ShadowActivity shadow = shadowOf(settings);
		// Peeking leaves the request in the queue, and receiveResult answers it. A result code of
		// -1 is Activity.RESULT_OK.
		final Intent picker = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// By the picker contract, a null picked URI means silence, which the ringtone summary
		// reports as silent.
		shadow.receiveResult(picker, -1,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		idle();
	}

	/** Presses Test alarm and runs what the host runs for it; returns the alert screen. */
	private ActivityController<AlarmAlertScreen> testAlarm() {
		player = null;
		click("test_alarm");
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WakeupKlaxonService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		Robolectric.buildService(WakeupKlaxonService.class, started).create().startCommand(0, 1);
		final ActivityController<AlarmAlertScreen> screen = Robolectric.buildActivity(
				AlarmAlertScreen.class, shadowOf(app).getNextStartedActivity()).setup();
		idle();
		return screen;
	}

	@Test
	public void pickedRingtoneIsSummedUpAndPlayed() {
		// The summary before any pick.
		assertEquals("Default (None)", summary("ringtone"));
		pickRingtone(TUNE);
		assertEquals("Morning Bells.ogg", summary("ringtone"));
		testAlarm();
		assertEquals(TUNE, player.getSourceUri());
		assertTrue(player.isReallyPlaying());

		pickRingtone(null);
		assertEquals(app.getString(R.string.pref_ringtone_silent), summary("ringtone"));
		testAlarm();
		assertNull(player);
	}

	@Test
	public void testAlarmRingsWithTheTextWithoutEndingANight() {
		final EditTextPreference text = (EditTextPreference) click("text");
		text.getEditText().setText("Time to fly");
		((AlertDialog) text.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Time to fly", summary("text"));

		final ActivityController<AlarmAlertScreen> screen = testAlarm();
		assertTrue(player.isReallyPlaying());
		assertEquals("Time to fly",
				((TextView) screen.get().findViewById(R.id.alarm_text)).getText().toString());
		screen.get().findViewById(R.id.button_dismiss).performClick();
		screen.pause().stop().destroy();
		idle();
		// Scans the whole broadcast history: a test alarm is expected to send no sleep-ended
		// broadcast, unlike a real dismissal.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse(sent.toString(), "com.smart_alarm_clock.SLEEP_ENDED".equals(sent.getAction()));
		}
	}

	@Test
	public void smartIntervalAndFeedbackGovernTheNight() {
		// The defaults before any change.
		assertEquals("30 minutes", summary("smart_interval"));
		assertEquals("Always", summary("feedback"));
		assertEquals("Off", summary("vibration"));
		choose("smart_interval", 0);
		choose("feedback", 2);
		assertEquals("15 minutes", summary("smart_interval"));
		assertEquals("Never", summary("feedback"));

		final long alarmTime = System.currentTimeMillis() + 8 * 3600000L;
		ApplicationController.startSleep(app, alarmTime);
		idle();
		// Item 0 of smart_interval is 15 minutes, so the pre-alarm lands at 15 × 60000 = 900000 ms
		// before an alarm set 8 hours ahead.
		assertEquals(alarmTime - 900000L,
				TestSupport.pending("com.smart_alarm_clock.PRE_ALARM_ALERT").triggerAtTime);

		ApplicationController.onAlarmDismissed(app, false, alarmTime,
				DreamRepository.getDreamUri(1));
		idle();
		// Feedback "Never" is expected to post no notification 99 after dismissal. AlarmTest
		// expects one under the default "Always".
		assertNull(TestSupport.notification(99));
	}
}
