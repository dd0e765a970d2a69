/*
 * Dismisses the clicked dialog and resets the clock's sum field to 0.
 */
package com.weldanor.alarmclock;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	private SmartAlarmClock clock;

	DismissDialogListener(SmartAlarmClock clock) {
		this.clock = clock;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		clock.sum = 0f;
	}
}
