package com.weldanor.alarmclock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the low battery signal; currently takes no action on it.
 * 
 * 
 */
public class BatteryController extends BroadcastReceiver {

    static {
        // Creates one instance when the class is loaded; it is not kept.
        new BatteryController();
    }

    /**
     * Reads the action but takes no further step.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The result is not used
        action.equals(Intent.ACTION_BATTERY_LOW);
    }
}
