/*
 * When the given DreamProgressDialog is cancelled, this cancels its task with interruption;
 * getTask() must not be null by then.
 */
package com.weldanor.alarmclock.database;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

	private DreamProgressDialog dialog;
	
	ProgressCancelListener(DreamProgressDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		this.dialog.getTask().cancel(true);
	}
}
