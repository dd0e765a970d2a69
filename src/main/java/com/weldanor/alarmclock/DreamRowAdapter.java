/*
 * Binds rows of the record cursor to list views, reading columns through indexes cached as statics
 * on DreamDatabaseBrowser. Each row gets a text line from convertToString and a rating bar that is
 * hidden when the rating is -1. It also gets a DreamBarView bound to the database, the row's
 * sleep, wake and deadline times, and the browser's view cache. Rows are inflated from
 * dream_database_row, and ids are reported as stable.
 */
package com.weldanor.alarmclock;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weldanor.alarmclock.view.DreamBarView;

import java.text.DateFormat;

final class DreamRowAdapter extends CursorAdapter {
	private DreamDatabaseBrowser browser;
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	DreamRowAdapter(final DreamDatabaseBrowser dreamDatabaseBrowser,
			final Context context, final Cursor cursor,
			final DateFormat dateFormat, final DateFormat timeFormat) {
		super(context, cursor, true); // autoRequery
		this.browser = dreamDatabaseBrowser;
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
	}

	@Override
	public final void bindView(final View view, final Context context,
			final Cursor cursor) {
		// Column indexes are looked up once, from the first bound cursor, with a sleepColumn of -1
		// meaning they are not yet set; convertToString also relies on them being set.
		if (DreamDatabaseBrowser.sleepColumn == -1) {
			DreamDatabaseBrowser.initColumns(cursor);
		}

		((TextView) view.findViewById(R.id.text)).setText(convertToString(cursor));

		// bind rating bar
		final float rating = cursor
				.getFloat(DreamDatabaseBrowser.ratingColumn);
		final RatingBar ratingBar = (RatingBar) view
				.findViewById(R.id.rating_bar);

		// A stored rating of -1 means no rating; the bar is made invisible rather than gone, so
		// the row keeps its layout.
		if (rating == -1) {
			ratingBar.setVisibility(View.INVISIBLE);
		} else {
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(rating);
		}

		// bind dream bar
		final DreamBarView dreamBarView = (DreamBarView) view
				.findViewById(R.id.dream_bar);

		dreamBarView.bind(this.browser.database,
				cursor,
				cursor.getLong(DreamDatabaseBrowser.sleepColumn),
				cursor.getLong(DreamDatabaseBrowser.wakeColumn),
				cursor.getLong(DreamDatabaseBrowser.deadlineColumn),
				this.browser.viewCache);

		dreamBarView.destroyDrawingCache();
	}

	@Override
	public final CharSequence convertToString(final Cursor cursor) {
		// Line 1 is sleep time formatted
		final long sleepTime = cursor
				.getLong(DreamDatabaseBrowser.sleepColumn);
		final long wakeTime = cursor
				.getLong(DreamDatabaseBrowser.wakeColumn);

		String dreamDuration = "";
		// The duration only shows when wake is after sleep. For example, 8 h 30 apart is 30600000
		// ms, which divided by 60000 gives 510 minutes for formatDuration.
		if (wakeTime > sleepTime) {
			dreamDuration = " +"
					+ DreamDatabaseBrowser
							.formatDuration((int) ((wakeTime - sleepTime) / 60000));
		}

		// The date comes from sleepTime shifted five hours back, so sleep just after midnight
		// shows as the night before. The time uses the unshifted sleepTime.
		return this.dateFormat
				.format(Long
						.valueOf(sleepTime
								+ DreamDatabaseBrowser.negativeFiveHours))
				+ "   " + this.timeFormat.format(Long.valueOf(sleepTime))
				+ dreamDuration;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final View newView(final Context context,
			final Cursor cursor, final ViewGroup parent) {
		return this.browser.getLayoutInflater().inflate(
				R.layout.dream_database_row,
				parent, false);
	}
}
