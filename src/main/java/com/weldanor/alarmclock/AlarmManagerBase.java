package com.weldanor.alarmclock;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.weldanor.alarmclock.os.AlarmBroadcaster;

/**
 * Alarm scheduling abstract base class. Only to be used to schedule one alarm
 * at a time.
 * 
 */
public abstract class AlarmManagerBase {

	/**
	 * Retrieves alarm time from the <code>intent</code>.
	 * 
	 * @param intent
	 *            Broadcasted intent.
	 * @return alarm time.
	 */
	public static long getAlarmTime(final Intent intent) {
		// -1 marks a missing extra. The caller then gets the current time, so alarm handling goes
		// on instead of failing.
		long alarmTime = intent.getLongExtra("alarm_time", -1);
		if (alarmTime == -1) {
			// this should not happen (logic error).
			Log.e("KosAlarm", "Cannot find "
					+ "alarm_time in intent " + intent);
			alarmTime = System.currentTimeMillis();
		}

		return alarmTime;
	}

	/**
	 * Copies alarm extras.
	 * 
	 * @param target
	 *            Target intent to copy to.
	 * @param source
	 *            Source intent to copy from.
	 * @return <code>target</code> intent.
	 */
	public static Intent copyAlarmExtras(final Intent target,
			final Intent source) {
		// Here a missing alarm_time becomes 0, not the -1 that getAlarmTime tests for, so a copied
		// intent loses the "missing" marker.
		target.putExtra("alarm_time", source.getLongExtra("alarm_time", 0));
		target.putExtra("dream_uri", (Parcelable) source
				.getParcelableExtra("dream_uri"));

		return target;
	}

	/**
	 * Creates alarm intent with the same extras as the <code>alarm</code>.
	 * 
	 * @param intentAction
	 *            Action to be assigned to the intent.
	 * @param source
	 *            Source intent to copy from.
	 * @return new Intent object.
	 */
	public static Intent createAlarmIntent(final String intentAction,
			final Intent source) {
		// The new intent holds only the alarm time and dream URI, not the other extras of source.
		return copyAlarmExtras(new Intent(intentAction), source);
	}

	/**
	 * Creates a new instance with the specified context.
	 * 
	 * @param context
	 *            The context (mandatory), will be stored as a permanent
	 *            reference for the object
	 * @return new instance
	 */
	public static AlarmManagerBase create(final Context context) {
		// The only implementation in use keeps the alarm in preferences.
		return new PrefsAlarmManager(context);
	}

	/**
	 * Held for the object's whole lifetime, so an Activity passed here stays referenced while this
	 * object exists.
	 */
	private final Context context;

	/**
	 * Creates a new instance with the specified context.
	 * 
	 * @param context
	 *            The context (mandatory), will be stored as a permanent
	 *            reference for the object
	 */
	public AlarmManagerBase(final Context context) {
		this.context = context;
	}

	/**
	 * Retrieves the next alarm time. Only one alarm can be scheduled at a time.
	 * 
	 * @param baseTime
	 *            Base time for the next alarm calculation. Can be 0.
	 * 
	 * @return 0 if no alarm scheduled, or alarm time.
	 */
	abstract public long getNextAlarmTime(final long baseTime);

	/**
	 * Disables alarm.
	 */
	abstract public void disable();

	/**
	 * Notifies the system that the next alarm has changed.
	 */
	protected final void notifyAlarmChanged() {

		// Base 0 means the next alarm is counted from now, using the state just stored.
		final long nextTime = getNextAlarmTime(0);

		// 0 means no alarm is set, matching the getNextAlarmTime contract.
		final boolean alarmSet = nextTime != 0;

		// Send ALARM_CHANGED broadcast
		final Intent intent = new Intent("android.intent.action.ALARM_CHANGED");

		// add "alarmSet" flag to the intent
		intent.putExtra("alarmSet", alarmSet);

		// The broadcast goes out before AlarmBroadcaster.schedule, so listeners may see the flag
		// before the system alarm is set. nextTime is passed even when it is 0.
		this.context.sendBroadcast(intent);

		AlarmBroadcaster.schedule(this.context, nextTime);
	}
}
