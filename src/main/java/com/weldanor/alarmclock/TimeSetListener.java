/*
 * Receives the time picked in the time picker dialog, stores it through
 * SmartAlarmClock.setAlarmTime, then records an "alarm/click/set" page view.
 */
package com.weldanor.alarmclock;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

	private SmartAlarmClock clock;

	TimeSetListener(final SmartAlarmClock smartAlarmClock) {
		this.clock = smartAlarmClock;
	}

	@Override
	public final void onTimeSet(final TimePicker view, final int hourOfDay,
			final int minute) {
		SmartAlarmClock.setAlarmTime(this.clock, hourOfDay, minute);
		this.clock.trackPage("alarm/click/set");
	}
}
