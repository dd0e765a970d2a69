package com.weldanor.alarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.weldanor.alarmclock.klaxon.KlaxonListener;

/**
 * Keeps the alarm time in Shared Preferences.
 * 
 */
public final class PrefsAlarmManager extends AlarmManagerBase implements
		KlaxonListener {

	private final SharedPreferences prefs;

	/**
	 * Creates a new instance with the specified context.
	 * 
	 * @param context
	 *            The context (mandatory), will be stored as a permanent
	 *            reference for the object.
	 */
	public PrefsAlarmManager(final Context context) {
		super(context);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public final long getNextAlarmTime(long fromTime) {
		// With the alarm disabled the result is 0, which callers read as "no alarm scheduled".
		if (!this.prefs.getBoolean("scheduled alarm enabled", false)) {
			return 0;
		}

		// Long.MAX_VALUE as the base means "no next alarm"; it also keeps the day addition below
		// from overflowing.
		if (fromTime == Long.MAX_VALUE) {
			return 0;
		}

		final Time time = new Time();
		// A base of 0 means "from now".
		if (fromTime == 0) {
			fromTime = System.currentTimeMillis();
		}
		time.set(fromTime);

		// Hour and minute are replaced and seconds cleared; the date stays as in fromTime. Example:
		// base 23:10:30, alarm 07:00, so today 07:00:00 is past and tomorrow's is returned.
		time.hour = this.prefs.getInt("scheduled alarm hour", 0);
		time.minute = this.prefs.getInt("scheduled alarm minute", 0);
		time.second = 0;

		long nextTime = time.toMillis(false);
		// An alarm equal to the base counts as past, so the result is always strictly later than
		// fromTime.
		if (nextTime <= fromTime) {
			// Adds a flat 86,400,000 ms, so across a daylight saving change the alarm lands an
			// hour off the wall-clock time.
			nextTime += 24 * 60 * 60 * 1000;
		}

		return nextTime;
	}

	@Override
	public final void disable() {
		// Hour and minute are kept, so a later setAlarm overwrites them and re-enables the alarm.
		this.prefs.edit().putBoolean("scheduled alarm enabled", false).commit();
		notifyAlarmChanged();
	}

	@Override
	public final void setAlarm(final int hourOfDay, final int minute) {

		// All three values go in one commit, so readers never see a new hour with an old minute.
		this.prefs.edit().putInt("scheduled alarm hour", hourOfDay)
				.putInt("scheduled alarm minute", minute)
				.putBoolean("scheduled alarm enabled", true).commit();

		// Runs after the commit so the recomputed next time reads the new values.
		notifyAlarmChanged();
	}

}
