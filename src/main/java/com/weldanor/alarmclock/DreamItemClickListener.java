/*
 * On a tap in the record list, stores the tapped row's id in the browser's dreamId and opens the
 * action dialog for it.
 */
package com.weldanor.alarmclock;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.os.ErrorLogger;

final class DreamItemClickListener implements AdapterView.OnItemClickListener {
	private DreamDatabaseBrowser browser;

	DreamItemClickListener(final DreamDatabaseBrowser dreamDatabaseBrowser) {
		this.browser = dreamDatabaseBrowser;
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View view,
			final int position, final long id) {
		this.browser.dreamId = this.browser.listView
				.getItemIdAtPosition(position);

		// A row whose id is -1 opens a help page built from the sensor-failure help resource
		// instead. A failure to start the viewer is logged, and dreamId keeps the value -1.
		if (this.browser.dreamId == -1) {
			final Uri helpUri = ErrorActivity
					.buildHelpUri(this.browser, R.string.url_help_sensor_fail,
							"");
			try {
				this.browser.startActivity(new Intent(Intent.ACTION_VIEW,
						helpUri));
			} catch (final Exception e) {
				ErrorLogger.log("Cannot open", e);
			}

			return;
		}

		DreamDatabaseBrowser.showActionDialog(this.browser);
	}
}
