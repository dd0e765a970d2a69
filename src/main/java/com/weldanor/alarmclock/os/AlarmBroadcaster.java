package com.weldanor.alarmclock.os;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts alarm changes to the controllers, and holds the vibration pattern of the klaxon.
 */
public final class AlarmBroadcaster {

	/**
	 * Vibration pattern: off and on times in ms, as Vibrator.vibrate takes them.
	 */
	public final long[] pattern;

	/**
	 * Index in the pattern to repeat from, or -1 to vibrate once.
	 */
	public final int repeat;

	private AlarmBroadcaster(final long[] pattern, final int repeat) {
		this.pattern = pattern;
		this.repeat = repeat;
	}

	/**
	 * Reads the "vibration" preference: "0" is no vibration, "1" short and "2" long pulses, each
	 * followed by half a second of pause and repeated.
	 * 
	 * @return the pattern, or null for no vibration.
	 */
	public static AlarmBroadcaster fromPreference(final String value) {
		if ("0".equals(value)) {
			return null;
		}
		return new AlarmBroadcaster(new long[] { 0, Integer.parseInt(value) * 500L, 500 }, 0);
	}

	/**
	 * Tells the reminder and wake-up controllers the next alarm time; 0 means no alarm, which
	 * cancels their pending alarms.
	 */
	public static void schedule(final Context context, final long time) {
		final Intent intent = new Intent("com.smart_alarm_clock.ALARM_CHANGED");
		intent.putExtra("alarm_time", time);
		context.sendBroadcast(intent);
	}
}
