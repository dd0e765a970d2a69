/*
 * Dialog button handler that cancels the scheduled alarm through SmartAlarmClock.cancelAlarm and
 * then records an "alarm/click/cancel" page view, whichever button was pressed.
 */
package com.weldanor.alarmclock;

import android.content.DialogInterface;

//Controller for dialog buttons
final class CancelAlarmDialogListener implements DialogInterface.OnClickListener {

	private SmartAlarmClock clock;

	CancelAlarmDialogListener(final SmartAlarmClock smartAlarmClock) {
		this.clock = smartAlarmClock;
	}

	@Override
	public final void onClick(
			final DialogInterface dialog, final int which) {
		SmartAlarmClock.cancelAlarm(this.clock);
		this.clock.trackPage("alarm/click/cancel");
	}

}
