/*
 * Finishes the activity it was built with when the dialog is cancelled rather than closed by a
 * button.
 */
package com.weldanor.alarmclock.os;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when its dialog is cancelled.
 */
public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	private final Activity activity;

	public FinishOnCancelListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.finish();
	}
}
