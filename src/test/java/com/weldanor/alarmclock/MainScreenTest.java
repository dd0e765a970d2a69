/*
 * Drives the main alarm activity under Robolectric and checks what each control leaves behind: the
 * alarm text on screen, the alarms pending in the shadow AlarmManager, component states, and the
 * activities or dialogs it starts. Each test gets a freshly set-up SmartAlarmClock from the field
 * initializer, clicks a view or menu item, then idles the main looper so that dialog callbacks and
 * posted work run before the asserts. Pending alarms are looked up by their broadcast action
 * through TestSupport.pending, which idles the looper itself first. The menu test follows the
 * about dialog on to the licences screen and builds that activity from the intent it was handed.
 */
package com.weldanor.alarmclock;

import static com.weldanor.alarmclock.TestSupport.pending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.weldanor.alarmclock.os.ApplicationController;
import com.weldanor.alarmclock.preferences.Preferences;
import com.weldanor.alarmclock.service.WakeupController;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * setup() creates, starts and resumes the activity before any test body runs, and JUnit builds
	 * a new test object per method, so no test sees another's screen.
	 */
	private final SmartAlarmClock clock = Robolectric.buildActivity(SmartAlarmClock.class)
			.setup().get();

	/**
	 * Reads the alarm_time label, which holds either the formatted alarm time or the alarm_not_set
	 * string.
	 */
	private String alarmText() {
		return ((TextView) clock.findViewById(R.id.alarm_time)).getText().toString();
	}

	/**
	 * Button handlers and the work they post run only once the main looper is idled, hence the
	 * idle after the click; the dialog must be an AlertDialog or the cast throws.
	 */
	private void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingTheAlarmShowsItAndSchedulesReminderAndSoftAlarm() {
		// Twelve hours ahead, so that the reminder is still to come.
		final Calendar at = Calendar.getInstance();
		// Adding 12 hours can roll past midnight, but only hour and minute reach the picker, so
		// the alarm may land on the next day, which the checks below allow.
		at.add(Calendar.HOUR_OF_DAY, 12);
		clock.findViewById(R.id.alarm_time).performClick();
		// The click opens a TimePickerDialog, reached as the latest dialog the shadow recorded.
		final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		click(picker, DialogInterface.BUTTON_POSITIVE);

		// A null result here would fail on the field access two lines down.
		final ShadowAlarmManager.ScheduledAlarm soft = pending("com.smart_alarm_clock.SOFT_ALARM_ALERT");
		final Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(soft.triggerAtTime);
		// Only hour and minute are compared, not the date.
		assertEquals(at.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.HOUR_OF_DAY));
		assertEquals(at.get(Calendar.MINUTE), alarm.get(Calendar.MINUTE));
		// Under a day ahead means the alarm was put on the next occurrence of that time, not a
		// later one.
		assertTrue(soft.triggerAtTime - System.currentTimeMillis() < 24 * 3600 * 1000L);
		// The reminder must sit at this exact fixed offset before the soft alarm, to the
		// millisecond.
		assertEquals(soft.triggerAtTime - 29430000L,
				pending("com.smart_alarm_clock.SLEEP_REMINDER").triggerAtTime);
		// Formatted with the device's time format, so the check holds for 12- and 24-hour settings
		// alike.
		assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(soft.triggerAtTime),
				alarmText());

		// The next click offers to cancel; OK clears the text and both pending alarms.
		clock.findViewById(R.id.alarm_time).performClick();
		// With an alarm set, the click shows a confirmation instead of the picker, and its
		// positive button takes the cancel path.
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.alarm_not_set), alarmText());
		assertNull(pending("com.smart_alarm_clock.SOFT_ALARM_ALERT"));
		assertNull(pending("com.smart_alarm_clock.SLEEP_REMINDER"));
	}

	@Test
	public void enableEnablesTheComponentsAndPutsTheAlarmBack() {
		final ComponentName wakeup = new ComponentName(app, WakeupController.class);
		// WakeupController is disabled first so that the enable button is seen turning it back on.
		app.getPackageManager().setComponentEnabledSetting(wakeup,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		// Only the enabled flag and the hour are written; no minute key is stored.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("scheduled alarm enabled", true).putInt("scheduled alarm hour", 6)
				.commit();

		clock.findViewById(R.id.enable).performClick();

		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(wakeup));
		// Enabling restores the soft alarm from the stored preferences.
		assertNotNull(pending("com.smart_alarm_clock.SOFT_ALARM_ALERT"));
		// The label must agree with ApplicationController's next alarm time, so screen and
		// scheduler show the same moment.
		assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(
				ApplicationController.getNextAlarmTime(app)), alarmText());
	}

	@Test
	public void menuOpensThePickerTheDatabaseTheSettingsAndTheAbout() {
		// clickMenuItem goes through the activity's menu handling; the idle lets the picker it
		// posts appear.
		shadowOf(clock).clickMenuItem(R.id.menu_set_alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

		// Started activities queue up in the shadow and are taken in order, so each is read right
		// after its click.
		shadowOf(clock).clickMenuItem(R.id.menu_database);
		assertEquals(DreamDatabaseBrowser.class.getName(), shadowOf(clock)
				.getNextStartedActivity().getComponent().getClassName());
		shadowOf(clock).clickMenuItem(R.id.menu_settings);
		assertEquals(Preferences.class.getName(), shadowOf(clock).getNextStartedActivity()
				.getComponent().getClassName());

		shadowOf(clock).clickMenuItem(R.id.menu_about);
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		// The about dialog's neutral button opens the app's store page.
		click(about, DialogInterface.BUTTON_NEUTRAL);
		final Intent market = shadowOf(clock).getNextStartedActivity();
		assertEquals("market://details?id=com.weldanor.alarmclock", market.getDataString());
		clock.showDialog(4);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		final Intent licences = shadowOf(clock).getNextStartedActivity();
		assertEquals(Copyright.class.getName(), licences.getComponent().getClassName());

		// The licences list: this app first, then what it ships; a click opens the entry's url.
		final Copyright copyright = Robolectric.buildActivity(Copyright.class, licences).setup()
				.get();
		final ListView list = copyright.getListView();
		// Exactly two entries: the app's own and one shipped library.
		assertEquals(2, list.getAdapter().getCount());
		final Map first = (Map) list.getAdapter().getItem(0);
		assertEquals("Version 1.0", first.get("subject"));
		assertTrue(((String) first.get("author")).startsWith(app.getString(R.string.app_name)));
		assertTrue(((String) ((Map) list.getAdapter().getItem(1)).get("subject"))
				.contains("HttpClient"));
		// Position 1 is the second entry; the started intent's data must equal that entry's url.
		list.performItemClick(null, 1, 1);
		assertEquals(((Map) list.getAdapter().getItem(1)).get("url"), shadowOf(copyright)
				.getNextStartedActivity().getDataString());
	}
}
