package com.weldanor.alarmclock.os;

import android.util.Log;

/**
 * Logs errors that the application handles.
 */
public final class ErrorLogger {

	private ErrorLogger() {
	}

	public static void log(final String message, final Throwable throwable) {
		// Every entry uses the tag "KosAlarm", so the log can be filtered by it.
		Log.e("KosAlarm", message, throwable);
	}
}
