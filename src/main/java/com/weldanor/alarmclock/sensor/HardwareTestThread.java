/*
 * Checks the accelerometer for SensorTestService and keeps its counts in the service's fields. If
 * the device has no default accelerometer, run shows an error and stores in shared preferences
 * that the device was checked and is unsupported. It also sends an analytics event and uploads
 * device info, which stops the service. Otherwise this thread registers itself as the sensor
 * listener. The callbacks then raise the service's event and accuracy-change counters, and a
 * message is posted to the service handler.
 */
package com.weldanor.alarmclock.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.ErrorActivity;

/**
 * Thread that registers itself as accelerometer listener to count the
 * sensor events on the device.
 */
final class HardwareTestThread extends Thread implements SensorEventListener {

    HardwareTestThread(SensorTestService service) {
        super("hardware test");
        this.service = service;
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // The service's lastAccuracy starts at -100, so the first accuracy report always counts as
        // one change.
        if (accuracy != service.lastAccuracy) {
            service.lastAccuracy = accuracy;
            service.accuracyChanges++;
        }
    }

    public final void onSensorChanged(SensorEvent event) {
        service.sensorEvents++;
    }

    public final void run() {
        service.sensor = service.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (service.sensor == null) {
            ErrorActivity.showError(service, R.string.sensor_absent_message, R.string.url_help_sensor_fail, true);

            PreferenceManager.getDefaultSharedPreferences(service).edit()
                    .putBoolean("device_checked_4", true)
                    .putBoolean("device_supported", false).commit();

            GoogleAnalyticsTracker.getInstance().trackEvent("device-supported", "n/a", Build.MODEL, 0);
            SensorTestService.uploadDeviceInfo(service, new String[]{"sensor_name", "-"});
        } else {
            // An interrupt during either sleep skips the remaining steps. The screen-on branch of
            // SensorTestService sends one. After an interrupt in the first sleep nothing is
            // registered; after one in the second sleep the listener stays registered but no
            // message is sent.
            try {
                Thread.sleep(100);
                service.sensorManager.registerListener(this, service.sensor, SensorManager.SENSOR_DELAY_NORMAL);
                Thread.sleep(200);
                // Message 1 is queued 3800 ms later. With the 100 ms and 200 ms sleeps before it,
                // it arrives about 4.1 s after run begins.
                service.handler.sendEmptyMessageDelayed(1, 3800);
            } catch (InterruptedException e) {
                /* interrupted */
            }
        }
    }

    private SensorTestService service;
}
