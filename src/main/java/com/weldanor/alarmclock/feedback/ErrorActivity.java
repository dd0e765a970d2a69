/*
 * Reports an error in two steps: first a notification, then, once that is opened, an alert dialog
 * with the message and a button that searches the help site. showError packs the message and help
 * path resource ids into intent extras, and onCreate reads them back. HelpLinkListener then passes
 * the same help path and message text to buildHelpUri.
 */
package com.weldanor.alarmclock.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.SmartAlarmClock;
import com.weldanor.alarmclock.TrackedActivity;
import com.weldanor.alarmclock.os.FinishOnCancelListener;

public class ErrorActivity extends TrackedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// The caller must supply MESSAGE_TEXT, because the id goes straight to getString. The help
		// path falls back to the search page.
		int messageId = getIntent().getIntExtra(EXTRA_MESSAGE_TEXT, 0);
		String messageText = getString(messageId);
		int helpResId = getIntent().getIntExtra(EXTRA_MESSAGE_URI, R.string.url_help_search);
		builder.setMessage(messageText);
		builder.setPositiveButton(android.R.string.ok,
				SmartAlarmClock.dismissListener);
		builder.setNeutralButton(R.string.read_more, new HelpLinkListener(this,
				helpResId, messageText));
		// Back reaches this listener, and so does the read-more button through its dialog.cancel()
		// call.
		builder.setOnCancelListener(new FinishOnCancelListener(this));
		builder.create().show();
		trackPage(messageText);
	}

	public static Uri buildHelpUri(Context context, int helpResId, String messageText) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority(context.getString(R.string.url_help_domain));
		builder.path(context.getString(helpResId));
		builder.appendQueryParameter("q", messageText);
		String url = builder.build().toString();
		return Uri.parse(url);
	}

	private static final String EXTRA_MESSAGE_TEXT = "MESSAGE_TEXT";
	private static final String EXTRA_MESSAGE_URI = "MESSAGE_URI";

	public static void showErrorWithHelp(Context context, int msgId, boolean vibrate) {
		showError(context, msgId, R.string.url_help_search, vibrate);
	}

	public static void showError(Context context, int msgId, int helpResId, boolean vibrate) {
		Intent intent = new Intent(context, ErrorActivity.class);
		intent.putExtra(EXTRA_MESSAGE_TEXT, msgId);
		intent.putExtra(EXTRA_MESSAGE_URI, helpResId);
		Log.v("KosAlarm", "Error: " + context.getString(msgId));
		long when = System.currentTimeMillis();
		// msgId serves as both request code and notification id, so a second error with the same
		// message replaces the first notification instead of adding another.
		FeedbackActivity.postNotification(context, intent,
				R.drawable.stat_notify_error,
				android.R.string.dialog_alert_title, msgId, msgId,
				vibrate, when);
	}

}
