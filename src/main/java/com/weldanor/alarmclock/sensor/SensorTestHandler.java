/*
 * Handles message 1 by finishing the hardware sensor test held in the given SensorTestService. It
 * unregisters the test listener, releases and clears the service's wake lock, and decides support
 * from the service's event count. The result is saved to default preferences, logged, sent to
 * analytics and passed, with the sensor's details, to uploadDeviceInfo. An unsupported device also
 * gets an error screen. Other message codes are ignored.
 */
package com.weldanor.alarmclock.sensor;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.ErrorActivity;

/**
 * Finishes the hardware sensor test and stores whether the device is
 * supported.
 * 
 */
final class SensorTestHandler extends Handler {

    private SensorTestService service;

    SensorTestHandler(SensorTestService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            HardwareTestThread test = service.hardwareTest;
            // hardwareTest is set to null just below, so a repeated message finds null and does
            // nothing.
            if (test != null) {
                service.sensorManager.unregisterListener(test);
                service.hardwareTest = null;
                if (service.wakeLock != null && service.wakeLock.isHeld())
                    service.wakeLock.release();
                service.wakeLock = null;
                // More than 2 events counts as supported: 3 events pass, 2 fail.
                boolean isSupported = (service.sensorEvents > 2);

                // device_checked_4 marks the test as done, and commit writes both values
                // synchronously.
                PreferenceManager.getDefaultSharedPreferences(service).edit()
                        .putBoolean("device_checked_4", true) //$NON-NLS-1$
                        .putBoolean("device_supported", //$NON-NLS-1$
                                isSupported).commit();

                // The event count divided by 2 is logged as a frequency in Hz.
                Log.v("KosAlarm", //$NON-NLS-1$
                        "Tested hardware sensor frequency with no screen: "
                                + (service.sensorEvents / 2) + " Hz.");
                if (!isSupported) {
                    ErrorActivity.showError(service, R.string.sensor_fail_message,
                            R.string.url_help_sensor_fail, false);
                }

                GoogleAnalyticsTracker.getInstance().trackEvent("device-supported", //$NON-NLS-1$
                        String.valueOf(isSupported), Build.MODEL,
                        0);

                // Arguments alternate key and value. service.sensor must be non-null here, since
                // its getters are called directly.
                SensorTestService.uploadDeviceInfo(service, new String[] {
                        "test_count", String.valueOf(service.sensorEvents), //$NON-NLS-1$
                        "test_accuracyUpdates", //$NON-NLS-1$
                        String.valueOf(service.accuracyChanges), 
                        "sensor_version", String.valueOf(service.sensor.getVersion()), //$NON-NLS-1$
                        "sensor_name", service.sensor.getName(), //$NON-NLS-1$
                        "sensor_vendor", service.sensor.getVendor(), //$NON-NLS-1$
                        "sensor_resolution", String.valueOf(service.sensor.getResolution()), //$NON-NLS-1$
                        "sensor_maximumRange", String.valueOf(service.sensor.getMaximumRange()), //$NON-NLS-1$
                        "sensor_power", String.valueOf(service.sensor.getPower()) //$NON-NLS-1$
                        });
            }
            break;
        }
    }
}
