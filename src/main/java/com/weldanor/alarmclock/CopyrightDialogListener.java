package com.weldanor.alarmclock;

import android.content.DialogInterface;
import android.content.Intent;

//Controller for dialog buttons
final class CopyrightDialogListener implements DialogInterface.OnClickListener {

	private SmartAlarmClock clock;

	CopyrightDialogListener(final SmartAlarmClock smartAlarmClock) {
		this.clock = smartAlarmClock;
	}

	@Override
	public final void onClick(
			final DialogInterface dialog, final int which) {
		this.clock.startActivity(new Intent(this.clock, Copyright.class));
		// The activity starts first, then the dialog is cancelled.
		dialog.cancel();
	}

}
