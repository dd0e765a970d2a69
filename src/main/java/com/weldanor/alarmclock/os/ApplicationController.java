package com.weldanor.alarmclock.os;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.weldanor.alarmclock.AlarmManagerBase;
import com.weldanor.alarmclock.database.DreamRepository;

/**
 * Starts and ends the night and keeps the pending alarms in line with the stored alarm.
 */
public final class ApplicationController {

	/**
	 * Only static methods; never instantiated.
	 */
	private ApplicationController() {
	}

	/**
	 * Enables every receiver and service of the application.
	 */
	public static void enableComponents(final Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final PackageInfo info;
		try {
			// Without GET_DISABLED_COMPONENTS, components that are still disabled would not be
			// listed and so could never be enabled.
			info = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
							| PackageManager.GET_DISABLED_COMPONENTS);
		} catch (final PackageManager.NameNotFoundException e) {
			ErrorLogger.log("Cannot enable components", e);
			// If the package info cannot be read, nothing is enabled and the error is only logged.
			return;
		}
		enable(packageManager, context, info.receivers);
		enable(packageManager, context, info.services);
	}

	private static void enable(final PackageManager packageManager, final Context context,
			final ComponentInfo[] components) {
		// The arrays are null when the package declares no receivers or services.
		if (components != null) {
			for (final ComponentInfo component : components) {
				// DONT_KILL_APP keeps the running process alive while its components change.
				packageManager.setComponentEnabledSetting(new ComponentName(context,
						component.name), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
	}

	/**
	 * Brings the pending alarms in line with the alarm stored in the settings.
	 */
	public static void applySettings(final Context context, final SharedPreferences settings) {
		// Same as rescheduleNext from now.
		rescheduleNext(context, 0);
	}

	/**
	 * @return the next alarm time from now, or 0 if no alarm is set.
	 */
	public static long getNextAlarmTime(final Context context) {
		return AlarmManagerBase.create(context).getNextAlarmTime(0);
	}

	/**
	 * Schedules the next alarm after baseTime (0: from now), or cancels the pending alarms when
	 * none is set.
	 */
	public static void rescheduleNext(final Context context, final long baseTime) {
		AlarmBroadcaster.schedule(context,
				AlarmManagerBase.create(context).getNextAlarmTime(baseTime));
	}

	/**
	 * Puts the pending alarms back: the next alarm after baseTime when enabled, none otherwise,
	 * for the dream given (may be null).
	 */
	public static void scheduleAlarm(final Context context, final boolean enabled,
			final long baseTime, final Uri dreamUri) {
		// Same broadcast as AlarmBroadcaster.schedule plus the dream URI. When disabled, the time
		// sent is 0, which cancels the pending alarms.
		final Intent intent = new Intent("com.smart_alarm_clock.ALARM_CHANGED");
		intent.putExtra("alarm_time",
				enabled ? AlarmManagerBase.create(context).getNextAlarmTime(baseTime) : 0L);
		intent.putExtra("dream_uri", dreamUri);
		context.sendBroadcast(intent);
	}

	/**
	 * Starts the night: records a new dream, puts the pending alarm back with it and tells the
	 * controllers that sleep has started.
	 */
	public static void startSleep(final Context context, final long alarmTime) {
		// The dream is inserted first, so its URI can go with both broadcasts.
		final Uri dreamUri = new DreamRepository(context.getContentResolver())
				.insertDream(alarmTime);
		// Rescheduled from now, not from alarmTime.
		scheduleAlarm(context, true, 0L, dreamUri);
		final Intent intent = new Intent("com.smart_alarm_clock.SLEEP_STARTED");
		intent.putExtra("alarm_time", alarmTime);
		intent.putExtra("dream_uri", dreamUri);
		context.sendBroadcast(intent);
	}

	/**
	 * Ends the night after the alarm was dismissed.
	 */
	public static void onAlarmDismissed(final Context context, final boolean allowReschedule,
			final long alarmTime, final Uri dreamUri) {
		// Nothing is rescheduled here. allow_reschedule travels in the broadcast for the receivers
		// to act on.
		final Intent intent = new Intent("com.smart_alarm_clock.SLEEP_ENDED");
		intent.putExtra("alarm_time", alarmTime);
		intent.putExtra("dream_uri", dreamUri);
		intent.putExtra("allow_reschedule", allowReschedule);
		context.sendBroadcast(intent);
	}
}
