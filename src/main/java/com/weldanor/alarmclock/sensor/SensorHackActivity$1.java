package com.weldanor.alarmclock.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the activity on any intent it receives.
 */
class SensorHackActivity$1 extends BroadcastReceiver {
    private SensorHackActivity activity;

    SensorHackActivity$1(SensorHackActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
