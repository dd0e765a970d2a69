/*
 * Confirms deleting all records: it dismisses the dialog, closes the browser, starts a
 * RecordDeleter thread to delete them, and shows the done toast at once.
 */
package com.weldanor.alarmclock;

import android.content.DialogInterface;
import android.widget.Toast;

final class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
	/**
	 * Package-visible so that RecordDeleter can reach the browser's database through this
	 * listener.
	 */
	final DreamDatabaseBrowser browser;

	DeleteAllConfirmListener(final DreamDatabaseBrowser dreamDatabaseBrowser) {
		this.browser = dreamDatabaseBrowser;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();

		this.browser.finish();

		// delete the records on a background thread
		new RecordDeleter(this, "Database cleanup").start();

		Toast.makeText(this.browser, R.string.delete_all_done,
				Toast.LENGTH_SHORT).show();
	}
}
