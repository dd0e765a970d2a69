package com.weldanor.alarmclock.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Starts a hardware test when the screen goes off and ends the service when it comes back on.
 */
class SensorTestService$2 extends BroadcastReceiver {
	private SensorTestService service;
    
	SensorTestService$2 (SensorTestService service) {
        this.service = service;
    }

    synchronized public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.v("KosAlarm", "Starting hardware test");
            // A second screen-off replaces hardwareTest and wakeLock without stopping or releasing
            // the earlier ones.
            service.hardwareTest = new HardwareTestThread(service);
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hardware test");
            service.wakeLock.acquire();
            service.hardwareTest.start();
        } else {
            // Any action other than screen off ends the test and stops the service.
            if (service.hardwareTest != null) {
                service.hardwareTest.interrupt();
            }
            service.hardwareTest = null;
            service.stopSelf();
        }
    }
}
