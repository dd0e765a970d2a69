package com.weldanor.alarmclock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

/**
 * Base class for receiving alarm-related broadcasts.
 * <p>
 * Handles both scheduled and direct alarms.
 * 
 * 
 */
public abstract class AlarmActionReceiver extends BroadcastReceiver {

    /**
     * Schedule alarm, overwriting existing alarm for the same intent.
     * 
     * @param context
     *            context
     * @param intent
     *            intent with the data related to the alarm time. Its
     *            "scheduled_event_time" extra is set to the alarm time.
     * @param alarmTime
     *            wake up time in ms
     * 
     * @return Pending Intent for the scheduled alarm, or null if alarm has
     *         happened immediately
     */
    protected static PendingIntent schedule(Context context, Intent intent,
            long alarmTime) {
        // Request code 0 and FLAG_CANCEL_CURRENT mean one pending alarm per equal intent;
        // scheduling again replaces the previous one.
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Time 0 or a past time is broadcast now, and any pending alarm for the same intent is
        // cancelled.
        if (alarmTime == 0 || alarmTime < System.currentTimeMillis()) {
            Log.e("KosAlarm", "Scheduling " + intent + " in the past " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + alarmTime + " (now is " + System.currentTimeMillis() + ")");
            // No time or time in the past: broadcast now instead
            context.sendBroadcast(intent);
            alarm.cancel(pendingIntent);
            pendingIntent = null;
        } else {

            Log.v("KosAlarm", //$NON-NLS-1$
                    "Scheduling " + intent + " in " //$NON-NLS-1$ //$NON-NLS-2$
                            + ((alarmTime - System.currentTimeMillis()) / 1000
                                    / 60 / 60f) + " hours at " + new Date(alarmTime)); //$NON-NLS-1$

            // Marks the intent as scheduled, so onReceive can spot late delivery.
            intent.putExtra("scheduled_event_time", alarmTime); //$NON-NLS-1$
            // The pending intent keeps the extras it was made with, so it is made again with it.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // RTC_WAKEUP wakes the device at the wall-clock time.
            alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
        return pendingIntent;
    }

    /**
     * Builds an equal PendingIntent so the same pending alarm is found and cancelled.
     */
    protected static void cancelScheduled(Context context, Intent intent) {
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pendingIntent);
    }

    /**
     * Each hook only logs unless a subclass overrides it.
     */
    protected void onSleepStarted(Context context, Intent intent) {
        logUnhandled(intent);
    }

    protected final void logUnhandled(Intent intent) {
        Log.w("KosAlarm", this.toString() + " cannot handle intent " //$NON-NLS-1$ //$NON-NLS-2$
                + intent);
    }

    protected void onPreAlarm(Context context, Intent intent) {
        logUnhandled(intent);
    }

    protected void onSleepEnded(Context context, Intent intent) {
        logUnhandled(intent);
    }

    protected void onAlarmChanged(Context context, Intent intent) {
        logUnhandled(intent);
    }

    protected void onSleepReminder(Context context, Intent intent) {
        logUnhandled(intent);
    }

    protected void onSoftAlarm(Context context, Intent intent) {
        logUnhandled(intent);
    }

    /**
     * Dispatches by action; intents without a scheduled time are never treated as stale.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        long setFor = intent.getLongExtra("scheduled_event_time", //$NON-NLS-1$
                0);
        // Ignore scheduled intents delivered more than 30 minutes late
        if (setFor != 0
                && System.currentTimeMillis() > setFor
                        + 1800000L) {
            Log.v("KosAlarm", "ignoring stale alarmclock intent " //$NON-NLS-1$ //$NON-NLS-2$
                    + intent + " setFor " + setFor); //$NON-NLS-1$
        } else {
            Log.v("KosAlarm", "got " + intent); //$NON-NLS-1$ //$NON-NLS-2$

            // A broadcast without an action throws here.
            String action = intent.getAction();
            if (action.equals("com.smart_alarm_clock.SLEEP_REMINDER")) { //$NON-NLS-1$
                onSleepReminder(context, intent);
            } else if (action.equals("com.smart_alarm_clock.SLEEP_STARTED")) { //$NON-NLS-1$
                onSleepStarted(context, intent);
            } else if (action.equals("com.smart_alarm_clock.PRE_ALARM_ALERT")) { //$NON-NLS-1$
                onPreAlarm(context, intent);
            } else if (action.equals("com.smart_alarm_clock.SOFT_ALARM_ALERT")) { //$NON-NLS-1$
                onSoftAlarm(context, intent);
            } else if (action.equals("com.smart_alarm_clock.SLEEP_ENDED")) { //$NON-NLS-1$
                onSleepEnded(context, intent);
            } else if (action.equals("com.smart_alarm_clock.ALARM_CHANGED")) { //$NON-NLS-1$
                onAlarmChanged(context, intent);
            } else {
                logUnhandled(intent);
            }
        }
    }
}
