/*
 * Page paths come from the activity's simple class name. onStart reports "/Name", and trackPage
 * reports "/Name/" followed by the given string, so each subclass gets its own paths.
 */
package com.weldanor.alarmclock;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

// Base activity that reports its page views to Google Analytics.
public abstract class TrackedActivity extends Activity {

	protected final void trackPage(final String string) {
		GoogleAnalyticsTracker.getInstance().trackPageView(
				"/" + this.getClass().getSimpleName() + "/" + string);
	}

	@Override
	protected void onStart() {
		super.onStart();

		GoogleAnalyticsTracker.getInstance().trackPageView(
				"/" + this.getClass().getSimpleName());
	}

}
