package com.weldanor.alarmclock;

import android.content.DialogInterface;
import android.content.Intent;

import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.FeedbackActivity;

/**
 * Handles the choice made in a record's action dialog. It acts on the record whose id the browser
 * holds in dreamId.
 */
final class DreamActionDialogListener implements DialogInterface.OnClickListener {
	private DreamDatabaseBrowser browser;

	DreamActionDialogListener(final DreamDatabaseBrowser dreamDatabaseBrowser) {
		this.browser = dreamDatabaseBrowser;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The dialog is dismissed first for every choice, including the default branch that
		// reopens it.
		dialog.dismiss();
		// Choice 0 shows details, 1 deletes the record through its content URI, and 2 opens
		// FeedbackActivity with that URI as the dream_uri extra.
		switch (which) {
		case 1:
			this.browser.trackPage("delete");

			this.browser.database.deleteDream(DreamRepository
					.getDreamUri(this.browser.dreamId));
			return;
		case 2:
			final Intent intent = new Intent(this.browser,
					FeedbackActivity.class);

			intent.putExtra("dream_uri", DreamRepository
					.getDreamUri(this.browser.dreamId));

			this.browser.startActivity(intent);
			return;
		case 0:
			DreamDatabaseBrowser.showDetails(this.browser);
			return;
		// Unknown choices reopen the action dialog.
		default:
			DreamDatabaseBrowser.showActionDialog(this.browser);
			return;
		}

	}
}
