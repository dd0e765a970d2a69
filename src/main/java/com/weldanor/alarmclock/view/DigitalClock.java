package com.weldanor.alarmclock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the time; once live, it shows the current time and keeps it up to date every second.
 */
public class DigitalClock extends TextView implements Runnable {
	private boolean live;

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setLive(boolean live) {
		this.live = live;
		// Pending runs are removed first, so only one update loop exists even when setLive(true)
		// is called twice.
		removeCallbacks(this);
		if (live) {
			run();
		}
	}

	@Override
	public final void run() {
		setText(android.text.format.DateFormat.getTimeFormat(getContext()).format(
				System.currentTimeMillis()));
		// Reposts itself only while live.
		if (live) {
			postDelayed(this, 1000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop, so a detached view is no longer updated.
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}
}
