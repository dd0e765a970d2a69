/*
 * Handles a click on the alarm view by recording an "alarm/click" page view, then passing the
 * click to SmartAlarmClock.handleAlarmClick.
 */
package com.weldanor.alarmclock;

import android.view.View;

final class AlarmClickListener implements View.OnClickListener {

	private SmartAlarmClock clock;

	AlarmClickListener(final SmartAlarmClock smartAlarmClock) {
		clock = smartAlarmClock;
	}

	@Override
	public final void onClick(final View view) {
		clock.trackPage("alarm/click");
		SmartAlarmClock.handleAlarmClick(clock);
	}
}
