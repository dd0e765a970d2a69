package com.weldanor.alarmclock.klaxon;

/**
 * The interface of the class listening to the events of the Klaxon class.
 * <p>
 * Also the listener of the sensor readings and the alarm setting; an implementer overrides only
 * what it handles.
 */
public interface KlaxonListener {
	default boolean canHandleKey(final int keyCode) {
		return false;
	}
	/**
	 * Called by the klaxon handler when the twenty-minute play limit runs out.
	 */
	default void onAlarmKilled() {
	}
	default void onAlarmStarted() {
	}
	default void onSetDuration(final int remainingSeconds, final int totalSeconds) {
	}
	default void onSetTime(final int minutes, final int seconds) {
	}
	/**
	 * Called when a reporting interval passed without movement.
	 */
	default void onTick() {
	}
	default void onSensorActivity(final int timestamp, final int magnitude) {
	}
	/**
	 * Called with the count of strong readings in a row.
	 * 
	 * @return true if the listener acted on it.
	 */
	default boolean onThreshold(final int value) {
		return false;
	}
	default void setAlarm(final int hourOfDay, final int minute) {
	}
}
