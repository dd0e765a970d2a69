/*
 * When its broadcast arrives, rebuilds alarm scheduling. If a next alarm time is stored, it
 * schedules that alarm; otherwise it asks ApplicationController to reschedule the next one.
 */
package com.weldanor.alarmclock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.weldanor.alarmclock.os.ApplicationController;

/**
 * Restores alarm scheduling when the device boots.
 * 
 * 
 */
public class AutostartController extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // On a device named magic it logs and ends the process before any scheduling is done.
        if ("magic".equals(Build.DEVICE)) { //$NON-NLS-1$
            Log.e("KosAlarm", "Not starting on magic."); //$NON-NLS-1$
            System.exit(0);
            return;
        }

        // Start alarm scheduling at device boot
        if (ApplicationController.getNextAlarmTime(context) != 0) {
            ApplicationController.scheduleAlarm(context, true, 0L, null);
        } else {
            ApplicationController.rescheduleNext(context, 0L);
        }

    }
}
