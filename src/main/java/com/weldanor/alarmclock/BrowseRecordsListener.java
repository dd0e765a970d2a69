/*
 * Builds an http URL from two string resources and the device id from RecordUploader.loadDeviceId,
 * starts an ACTION_VIEW activity for it, then cancels the dialog.
 */
package com.weldanor.alarmclock;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.weldanor.alarmclock.feedback.RecordUploader;

/**
 * Opens the web page that lists the records uploaded from this device.
 */
final class BrowseRecordsListener implements DialogInterface.OnClickListener {
	private DreamDatabaseBrowser browser;

	BrowseRecordsListener(final DreamDatabaseBrowser dreamDatabaseBrowser) {
		this.browser = dreamDatabaseBrowser;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The URL is the host resource, then the browse path resource, then the device id, joined
		// with no separators, so the resources must carry any slashes; if no activity handles the
		// intent, startActivity throws before the cancel.
		this.browser.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://"
						+ this.browser.getString(R.string.url_upload_host)
						+ this.browser.getString(R.string.url_browse_uri)
						+ RecordUploader
								.loadDeviceId(this.browser))));

		dialog.cancel();
	}
}
