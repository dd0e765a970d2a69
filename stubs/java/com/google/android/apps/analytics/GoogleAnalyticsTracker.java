/*
 * Stand-in for the Google Analytics tracker, which no package registry serves. It only logs what
 * the application reports and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void trackPageView(String page) {
		Log.v("GoogleAnalyticsTracker", "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.v("GoogleAnalyticsTracker", "event " + category + "/" + action + "/" + label + "=" + value);
	}

	/** Nothing is sent, so nothing was dispatched. */
	public boolean dispatch() {
		return false;
	}
}
