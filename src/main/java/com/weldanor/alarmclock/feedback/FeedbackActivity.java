/*
 * Asks the user to rate a night's sleep record. notifyFeedback posts a notification whose intent
 * carries the alarm extras. Opening it starts this activity, which needs the dream_uri extra and
 * then shows one dialog with a rating bar. OK hands the rating to RatingSubmitListener, which
 * reads dreamUri from this activity, and Cancel goes to CancelCountListener. ErrorActivity also
 * uses postNotification for its error notifications.
 */
package com.weldanor.alarmclock.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldanor.alarmclock.AlarmManagerBase;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.TrackedActivity;
import com.weldanor.alarmclock.os.FinishOnCancelListener;

public class FeedbackActivity extends TrackedActivity {
	/**
	 * Set in onCreate before showDialog runs, and read by RatingSubmitListener through package
	 * access.
	 */
	Uri dreamUri;
	final static String EXTRA_DREAM_URI = "dream_uri";

	public static void notifyFeedback(Context context, Intent intent) {
		// Posts a notification that opens the feedback dialog for the given alarm
		Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
		AlarmManagerBase.copyAlarmExtras(feedbackIntent, intent);
		feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Because the id is fixed, each new feedback notification replaces the previous one rather
		// than stacking.
		int requestCode = 99;
		boolean alert = false;
		// The notification time is the alarm_time extra, or now when that extra is missing. With
		// alert false there is no sound or vibration.
		postNotification(context, feedbackIntent,
		        R.drawable.stat_notify_star, R.string.feedback_title,
		        R.string.feedback_notification, requestCode, alert,
		        intent.getLongExtra("alarm_time", System.currentTimeMillis()));
	}

	/**
	 * requestCode is both the notification id and the PendingIntent code; the PendingIntent takes
	 * the newest intent's extras, so a replaced notification opens its own dream or message.
	 */
	static void postNotification(Context context, Intent intent,
			int iconId, int titleId, int textId, int requestCode, boolean vibrate,
			long when) {
		// setFlags replaces the intent's whole flag set rather than adding to it, so the intent is
		// posted with exactly these four flags.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(titleId);
		String text = context.getString(textId);
		Notification notification = new Notification(iconId, null, when);
		notification.setLatestEventInfo(context.getApplicationContext(), title,
				text, pendingIntent);
		// Tapping the notification removes it. With vibrate, FLAG_NO_CLEAR keeps it through
		// clear-all, and DEFAULT_ALL adds the default sound, vibration and lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (vibrate) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.defaults = Notification.DEFAULT_ALL;
		}
		manager.notify(requestCode, notification);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = (Uri) getIntent().getParcelableExtra(EXTRA_DREAM_URI);
		// Without a record to rate there is nothing to show, so the activity ends at once.
		if (uri == null) {
			Log.e("KosAlarm", "No record_uri in intent " + getIntent());
			finish();
		} else {
			dreamUri = uri;
			// onCreateDialog ignores the id and builds the same dialog for any value.
			showDialog(0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		SharedPreferences preferences = PreferenceManager
		        .getDefaultSharedPreferences(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.feedback_dialog, (ViewGroup) findViewById(R.id.feedback_dialog));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.feedback_title);
		builder.setIcon(R.drawable.ic_dialog_star);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok,
				new RatingSubmitListener(this, layout, preferences));
		builder.setNegativeButton(android.R.string.cancel,
				new CancelCountListener(preferences));
		// Back, a touch outside, and any button listener that calls dialog.cancel() all reach this
		// listener.
		builder.setOnCancelListener(new FinishOnCancelListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
