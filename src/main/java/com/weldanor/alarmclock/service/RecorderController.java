/*
 * On sleep start, starts RecorderService with the alarm extras unless save_battery is on. On sleep
 * end, stops that service.
 */
package com.weldanor.alarmclock.service;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.weldanor.alarmclock.AlarmManagerBase;

/**
 * Manages sleep recording and analysis.
 * 
 * Starts or stops {@link RecorderService}.
 * 
 */
public class RecorderController extends AlarmActionReceiver {

    @Override
    protected final void onSleepStarted(Context context, Intent intent) {
        // save_battery defaults to false, so recording runs unless the user turns it on.
        boolean saveBattery = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("save_battery", false); //$NON-NLS-1$
        if (!saveBattery) {
            Intent serviceIntent = new Intent(context, RecorderService.class);
            AlarmManagerBase.copyAlarmExtras(serviceIntent, intent);
            context.startService(serviceIntent);
        }
    }

    @Override
    protected final void onSleepEnded(Context context, Intent intent) {
        // stopService matches the service by component, so the copied extras do not change which
        // service stops.
        Intent serviceIntent = new Intent(context, RecorderService.class);
        AlarmManagerBase.copyAlarmExtras(serviceIntent, intent);
        context.stopService(serviceIntent);
    }
}
