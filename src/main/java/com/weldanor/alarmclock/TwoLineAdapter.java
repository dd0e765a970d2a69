/*
 * A SimpleAdapter fixed to the platform's two-line list item layout; callers supply only the data,
 * the keys and the target view ids.
 */
package com.weldanor.alarmclock;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;

final class TwoLineAdapter extends SimpleAdapter {
	TwoLineAdapter(final Context context,
			final List data, final String[] from,
			final int[] to) {
		super(context, data, android.R.layout.simple_list_item_2, from, to);
	}
}
