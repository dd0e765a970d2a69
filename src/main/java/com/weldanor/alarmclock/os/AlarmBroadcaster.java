package com.weldanor.alarmclock.os;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts alarm changes to the controllers.
 */
public final class AlarmBroadcaster {

	/**
	 * Tells the reminder and wake-up controllers the next alarm time; 0 means no alarm, which
	 * cancels their pending alarms.
	 */
	public static void schedule(final Context context, final long time) {
		// The action and the "alarm_time" extra have to match what the controllers read.
		final Intent intent = new Intent("com.smart_alarm_clock.ALARM_CHANGED");
		intent.putExtra("alarm_time", time);
		context.sendBroadcast(intent);
	}
}
