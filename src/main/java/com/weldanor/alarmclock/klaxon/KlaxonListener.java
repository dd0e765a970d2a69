package com.weldanor.alarmclock.klaxon;

/**
 * The interface of the class listening to the events of the Klaxon class.
 */
public interface KlaxonListener {
	boolean canHandleKey(final int keyCode);
	/**
	 * Called by the klaxon handler when the twenty-minute play limit runs out.
	 */
	void onAlarmKilled();
	void onAlarmStarted();
	void onSetDuration(final int remainingSeconds, final int totalSeconds);
	void onSetTime(final int minutes, final int seconds);
}
