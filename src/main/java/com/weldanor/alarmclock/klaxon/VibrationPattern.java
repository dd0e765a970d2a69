package com.weldanor.alarmclock.klaxon;

/**
 * The vibration pattern of the klaxon.
 */
final class VibrationPattern {

	/**
	 * Vibration pattern: off and on times in ms, as Vibrator.vibrate takes them.
	 */
	final long[] pattern;

	/**
	 * Index in the pattern to repeat from, or -1 to vibrate once.
	 */
	final int repeat;

	private VibrationPattern(final long[] pattern, final int repeat) {
		this.pattern = pattern;
		this.repeat = repeat;
	}

	/**
	 * Reads the "vibration" preference: "0" is no vibration, "1" short and "2" long pulses, each
	 * followed by half a second of pause and repeated.
	 * 
	 * @return the pattern, or null for no vibration.
	 */
	static VibrationPattern fromPreference(final String value) {
		if ("0".equals(value)) {
			return null;
		}
		// Value "1" gives {0, 500, 500}: no delay, 500 ms on and 500 ms off, repeated from index
		// 0. A null or non-numeric value throws NumberFormatException.
		return new VibrationPattern(new long[] { 0, Integer.parseInt(value) * 500L, 500 }, 0);
	}
}
