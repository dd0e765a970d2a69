/*
 * Turns alarm broadcasts into wake-up steps. At sleep start, it schedules PRE_ALARM_ALERT the
 * smart interval before the alarm. The pre-alarm starts WakeupService with the alarm extras, and
 * sleep end stops it. An alarm change schedules or cancels SOFT_ALARM_ALERT at the alarm time. The
 * soft alarm closes system dialogs and starts the service for that action within this package.
 */
package com.weldanor.alarmclock.service;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.weldanor.alarmclock.AlarmManagerBase;

/**
 * Schedules the pre-alarm at the start of the smart interval before the alarm
 * time, starts and stops {@link WakeupService} and schedules the soft alarm.
 * 
 * 
 */
public class WakeupController extends AlarmActionReceiver {

    @Override
    protected final void onSleepStarted(Context context, Intent intent) {
        // smart_interval is stored as a string of minutes and defaults to 30. A non-numeric value
        // throws NumberFormatException.
        int smartInterval = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        "smart_interval", "30")); //$NON-NLS-1$ //$NON-NLS-2$

        Intent alarmIntent = AlarmManagerBase.createAlarmIntent(
                "com.smart_alarm_clock.PRE_ALARM_ALERT", intent); //$NON-NLS-1$
        // Example: 30 minutes gives 1800000 ms, so a 07:00 alarm gets its pre-alarm at 06:30. If
        // that time has passed, schedule broadcasts the pre-alarm at once.
        long preAlarmTime = AlarmManagerBase.getAlarmTime(intent) - smartInterval
                * 60 * 1000;

        schedule(context, alarmIntent, preAlarmTime);
    }

    @Override
    protected final void onPreAlarm(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, WakeupService.class);
        AlarmManagerBase.copyAlarmExtras(serviceIntent, intent);
        context.startService(serviceIntent);
    }

    @Override
    protected final void onSleepEnded(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, WakeupService.class);
        context.stopService(serviceIntent);
    }

    @Override
    protected final void onAlarmChanged(Context context, Intent intent) {
        long time = AlarmManagerBase.getAlarmTime(intent);
        Intent alarmIntent = AlarmManagerBase.createAlarmIntent(
                "com.smart_alarm_clock.SOFT_ALARM_ALERT", intent); //$NON-NLS-1$
        // A time of 0 means no alarm, so any pending soft alarm is cancelled.
        if (time == 0) {
            cancelScheduled(context, alarmIntent);
        } else {
            schedule(context, alarmIntent, time);
        }
    }

    @Override
    protected final void onSoftAlarm(Context context, Intent intent) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // setPackage limits the service start to this app's own components.
        context.startService(AlarmManagerBase.createAlarmIntent(
                "com.smart_alarm_clock.SOFT_ALARM_ALERT", intent) //$NON-NLS-1$
                .setPackage(context.getPackageName()));
    }

}
