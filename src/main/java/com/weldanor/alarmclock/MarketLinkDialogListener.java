/*
 * Dialog button handler that opens the given url with an ACTION_VIEW intent and then dismisses the
 * dialog, whether or not the open worked.
 */
package com.weldanor.alarmclock;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class MarketLinkDialogListener implements DialogInterface.OnClickListener {
	private SmartAlarmClock clock;
	private String url;

	public MarketLinkDialogListener(final SmartAlarmClock smartAlarmClock,
			final String url) {
		this.clock = smartAlarmClock;
		this.url = url;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Any failure, including having no app to handle the link, is shown as an error toast
		// instead of being thrown.
		try {
			// try to open up market
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(this.url));
			this.clock.startActivity(intent);
		} catch (final Exception ex) {
			Toast.makeText(this.clock, "Error: Can't open market",
					Toast.LENGTH_LONG).show();
		}

		dialog.dismiss();
	}
}
