/*
 * Dialog button handler that only cancels the dialog it belongs to, for any button.
 */
package com.weldanor.alarmclock;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	CancelDialogListener() {
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}
}
