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

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
