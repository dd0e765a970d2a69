/*
 * Opens the link of a tapped list row. The row's position indexes items, a list of maps whose
 * "url" entry is opened with an ACTION_VIEW intent.
 */
package com.weldanor.alarmclock;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Map;

final class CopyrightItemClickListener implements AdapterView.OnItemClickListener {
	private Copyright activity;
	private ArrayList items;

	CopyrightItemClickListener(final Copyright copyright,
			final ArrayList items) {
		this.activity = copyright;
		this.items = items;
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View view,
			final int position, final long id) {
		// Any failure is caught and only logged with the position. This includes a non-string url
		// value, a position out of range, or no activity for the link.
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse((String) ((Map) this.items.get(position)).get("url")));
			this.activity.startActivity(intent);
		} catch (final Exception e) {
			Log.e("KosAlarm", "Cannot open details for "
					+ position);
		}
	}
}
