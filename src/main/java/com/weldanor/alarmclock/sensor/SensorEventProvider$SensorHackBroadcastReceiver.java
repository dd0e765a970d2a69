package com.weldanor.alarmclock.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the accelerometer when the screen goes off, but only while the listener is started.
 */
class SensorEventProvider$SensorHackBroadcastReceiver extends BroadcastReceiver {
    private AccelerometerListener listener;

    SensorEventProvider$SensorHackBroadcastReceiver(AccelerometerListener listener) {
        this.listener = listener;
    }
    /**
     * Runs on the main thread without the listener lock, so registered may change concurrently.
     */
    public void onReceive(Context context, Intent intent) {
        if (listener.registered) {
            listener.restart();
        }
    }
}
