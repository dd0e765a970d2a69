/*
 * Runs the main screen: onCreate reads the default shared preferences, builds the alarm manager,
 * wires the alarm label and enable button to listeners, shows the next alarm and starts a device
 * check thread. The static helpers take the activity as an argument and use its settings and
 * alarmManager fields, so they need onCreate to have run first. A click on the label offers a time
 * picker when getNextAlarmTime(0) returns 0 and a cancel question otherwise. Setting or cancelling
 * changes the alarm manager and then the label.
 */
package com.weldanor.alarmclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.weldanor.alarmclock.preferences.Preferences;

/**
 * The main screen: shows the next alarm, sets and cancels it.
 */
public class SmartAlarmClock extends TrackedActivity {
	/**
	 * Closes the dialog whose button it is given to.
	 */
	public static final CancelDialogListener dismissListener = new CancelDialogListener();

	SharedPreferences settings;
	/**
	 * Set in onCreate; the static helpers dereference it, so calling them earlier throws
	 * NullPointerException.
	 */
	private AlarmManagerBase alarmManager;
	private TextView alarmView;
	private final Handler handler = new ClockMessageHandler(this);

	/**
	 * Offers to set the alarm when none is set, and to cancel it otherwise.
	 */
	static void handleAlarmClick(SmartAlarmClock clock) {
		if (clock.alarmManager.getNextAlarmTime(0) == 0) {
			// The picker starts at the stored hour and minute, 7:00 when none is stored, in the
			// system's 12- or 24-hour style.
			new TimePickerDialog(clock, new TimeSetListener(clock), clock.settings.getInt(
					"scheduled alarm hour", 7), clock.settings.getInt("scheduled alarm minute", 0),
					DateFormat.is24HourFormat(clock)).show();
		} else {
			new AlertDialog.Builder(clock).setMessage(R.string.alarm_cancel_question)
					.setPositiveButton(android.R.string.ok, new CancelAlarmDialogListener(clock))
					.setNegativeButton(android.R.string.cancel, dismissListener).show();
		}
	}

	/**
	 * The cast needs AlarmManagerBase.create to have returned a PrefsAlarmManager; any other
	 * subclass makes it throw ClassCastException.
	 */
	static void setAlarmTime(SmartAlarmClock clock, int hourOfDay, int minute) {
		((PrefsAlarmManager) clock.alarmManager).setAlarm(hourOfDay, minute);
		clock.refreshViews();
	}

	static void cancelAlarm(SmartAlarmClock clock) {
		clock.alarmManager.disable();
		clock.refreshViews();
	}

	/**
	 * Shows the next alarm time, or that no alarm is set.
	 */
	final void refreshViews() {
		// A base of 0 counts from now; a result of 0 means no alarm, the same test
		// handleAlarmClick makes.
		final long nextTime = alarmManager.getNextAlarmTime(0);
		if (nextTime == 0) {
			alarmView.setText(R.string.alarm_not_set);
		} else {
			alarmView.setText(DateFormat.getTimeFormat(this).format(nextTime));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		alarmManager = AlarmManagerBase.create(this);

		setContentView(R.layout.main);
		alarmView = (TextView) findViewById(R.id.alarm_time);
		alarmView.setOnClickListener(new AlarmClickListener(this));
		findViewById(R.id.enable).setOnClickListener(new ClockEnableClickListener(this));
		refreshViews();

		new DeviceCheckThread(this, "device check").start();
	}

	/**
	 * The id is ignored, so every showDialog id builds this about box; its neutral button gets the
	 * store link for this package.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 4: about
		return new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(
				R.string.about_text).setPositiveButton(R.string.menu_copyright,
				new CopyrightDialogListener(this)).setNeutralButton(R.string.menu_market,
				new MarketLinkDialogListener(this, "market://details?id=" + getPackageName()))
				.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_set_alarm:
			handler.sendEmptyMessage(R.id.menu_set_alarm);
			return true;
		case R.id.menu_database:
			startActivity(new Intent(this, DreamDatabaseBrowser.class));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.menu_about:
			handler.sendEmptyMessage(4);
			return true;
		}
		return false;
	}
}
