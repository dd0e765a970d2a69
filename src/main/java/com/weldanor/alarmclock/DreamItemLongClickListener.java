/*
 * On a long press, stores the pressed row's id in the browser's dreamId and shows dialog 2.
 * Returning true marks the press as consumed, so no click follows.
 */
package com.weldanor.alarmclock;

import android.view.View;
import android.widget.AdapterView;

final class DreamItemLongClickListener implements
		AdapterView.OnItemLongClickListener {
	
	private DreamDatabaseBrowser browser;

	DreamItemLongClickListener(final DreamDatabaseBrowser dreamDatabaseBrowser) {
		this.browser = dreamDatabaseBrowser;
	}
	
	@Override
	public final boolean onItemLongClick(final AdapterView parent,
			final View view, final int position, final long id) {
		this.browser.dreamId = this.browser.listView
				.getItemIdAtPosition(position);
		this.browser.showDialog(2);

		return true;
	}

}
