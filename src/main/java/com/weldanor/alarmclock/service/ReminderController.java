/*
 * Drives the sleep reminder and the ongoing notification. When the alarm changes, it schedules a
 * SLEEP_REMINDER broadcast ahead of the alarm or cancels it. When that reminder arrives, it either
 * starts sleep automatically or shows a clearable notification. Sleep start shows an ongoing
 * notification. Sleep end cancels it and, if the intent allows, reschedules the next alarm. Both
 * notifications use the id R.string.service_started, so each one replaces the other.
 */
package com.weldanor.alarmclock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldanor.alarmclock.AlarmManagerBase;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.SmartAlarmClock;
import com.weldanor.alarmclock.os.ApplicationController;

public class ReminderController extends AlarmActionReceiver {

    /**
     * Builds a notification from string resource ids that opens SmartAlarmClock when tapped.
     * Clearable notifications cancel on tap, alert once and show lights; the others are ongoing.
     * The time is used as the notification's when, so onSleepStarted passes 0.
     */
    private static void showNotification(Context context, int ticker,
            int title, int text, boolean clearable, long time) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence tickerText = context.getText(ticker);
        CharSequence titleText = context.getText(title);
        CharSequence descriptionText = context.getText(text);

        Notification notification = new Notification(R.drawable.moon,
                tickerText, time);

        if (clearable) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL
                    | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_SHOW_LIGHTS;
        } else {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SmartAlarmClock.class), 0);

        notification.setLatestEventInfo(context, titleText, descriptionText,
                contentIntent);

        notificationManager.notify(R.string.service_started, notification);
    }

    @Override
    protected final void onSleepStarted(Context context, Intent intent) {
        // Show ongoing notification while sleep is recorded
        showNotification(context, R.string.service_started,
                R.string.service_running_title,
                R.string.service_running_description, false, 0);
    }

    @Override
    protected final void onSleepEnded(Context context, Intent intent) {
        // Close the ongoing notification
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.service_started);

        // Rescheduling happens only when the sender set allow_reschedule. alarm_time defaults to 0
        // when it is absent.
        if (!intent.getBooleanExtra("allow_reschedule", false)) { //$NON-NLS-1$
            Log.v("KosAlarm", "Not trying to rescheduleNext"); //$NON-NLS-1$
        } else {
            ApplicationController.rescheduleNext(context,
                    intent.getLongExtra("alarm_time", 0)); //$NON-NLS-1$
        }
    }

    /**
     * An alarm time of 0, or a dream (the night has started), cancels the reminder; any other
     * time schedules it 29430000 ms earlier.
     */
    @Override
    protected final void onAlarmChanged(Context context, Intent intent) {
        long time = AlarmManagerBase.getAlarmTime(intent);
        Intent reminderIntent = new Intent(
                "com.smart_alarm_clock.SLEEP_REMINDER"); //$NON-NLS-1$
        reminderIntent.putExtra("alarm_time", time); //$NON-NLS-1$
        // The alarm time travels as an extra so onSleepReminder can pass it to startSleep. Pending
        // intents match without their extras, so cancelling finds the scheduled reminder. Example:
        // an alarm at 07:00 minus 29430000 ms (8 h 10 min 30 s) puts the reminder at 22:49:30 the
        // evening before. If that moment has already passed, schedule broadcasts the reminder at
        // once.
        if (time == 0 || intent.getParcelableExtra("dream_uri") != null) { //$NON-NLS-1$
            cancelScheduled(context, reminderIntent);
        } else {
            schedule(context, reminderIntent, time
                    - 29430000L);
        }
    }

    @Override
    protected final void onSleepReminder(Context context, Intent intent) {
        long time = intent.getLongExtra("alarm_time", 0); //$NON-NLS-1$
        // Either start sleeping automatically or show a clearable reminder
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // auto_start takes precedence over show_reminder. With both off, the reminder does
        // nothing.
        if (prefs.getBoolean("auto_start", false)) { //$NON-NLS-1$
            ApplicationController.startSleep(context, time);
        } else if (prefs.getBoolean("show_reminder", true)) { //$NON-NLS-1$
            showNotification(context, R.string.service_reminder,
                    R.string.service_reminder,
                    R.string.service_reminder_description, true, time);
        }
    }

}
