/*
 * Runs an accelerometer check while the screen is off. On the first onStart it registers a
 * receiver for screen on/off. Screen-off starts a HardwareTestThread under a partial wake lock,
 * and screen-on interrupts that thread and stops the service. The thread writes event and
 * accuracy-change counts into this service's volatile fields and posts to its handler.
 * uploadDeviceInfo sends the device details as query parameters of an HTTP PUT and then stops the
 * service. onDestroy undoes the receiver, the sensor listener and the wake lock.
 */
package com.weldanor.alarmclock.sensor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.RecordUploader;

import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class SensorTestService extends Service {
    /**
     * Sends the device description and the given name/value pairs to the
     * upload server, then stops the service.
     */
    static void uploadDeviceInfo(SensorTestService service, String[] params) {
        HttpClient client = new DefaultHttpClient();
        long installationId = PreferenceManager.getDefaultSharedPreferences(service).getInt("databaseRevision", 0);
        long deviceId = RecordUploader.loadDeviceId(service);
        Uri.Builder builder = new Uri.Builder().scheme("http").authority(service.getString(R.string.url_upload_host))
                .path(service.getString(R.string.url_upload_device))
                .appendQueryParameter("installation_id", String.valueOf(installationId))
                .appendQueryParameter("device_id", String.valueOf(deviceId))
                .appendQueryParameter("device_device", Build.DEVICE).appendQueryParameter("device_model", Build.MODEL)
                .appendQueryParameter("device_product", Build.PRODUCT)
                .appendQueryParameter("device_build", Build.VERSION.RELEASE)
                .appendQueryParameter("time_zone", TimeZone.getDefault().getID());
        // params holds name/value pairs in order, e.g. {"sensor_name", "-"} appends sensor_name=-.
        // With an odd length, the last params[i + 1] throws ArrayIndexOutOfBoundsException.
        int length = params.length;
        for (int i = 0; i < length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1]);
        }
        try {
            // execute blocks the calling thread until the server answers or the request fails.
            client.execute(new HttpPut(builder.build().toString()));
        } catch (Exception e) {
            // upload failures are ignored
        }
        // The service stops whether or not the upload succeeded, because every exception above is
        // caught.
        service.stopSelf();
    }

    public static boolean isDeviceSupported(Context context) {
        // Defaults to true, so a device counts as supported unless false has been stored there.
        // HardwareTestThread stores false when it finds no accelerometer.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("device_supported", true);
    }

    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind to this service; it only runs when started.
        return null;
    }

    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    public void onDestroy() {
        // Each step is guarded because the service can be destroyed before any screen-off event
        // set these fields.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (hardwareTest != null) {
            sensorManager.unregisterListener(hardwareTest);
        }
        // Releasing a wake lock that is not held throws, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        hardwareTest = null;
        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The null check registers the receiver only on the first start; later starts keep it.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            receiver = new ScreenStateReceiver(this);
            registerReceiver(receiver, filter);
        }
    }

    PowerManager.WakeLock wakeLock;

    /**
     * Written from sensor callbacks on another thread; volatile makes the latest values visible to
     * other threads.
     */
    volatile int sensorEvents;
    volatile int accuracyChanges;
    volatile int lastAccuracy = -100;
    public HardwareTestThread hardwareTest;

    Handler handler = new SensorTestHandler(this);
    Sensor sensor;
    SensorManager sensorManager;
    private BroadcastReceiver receiver;

    private static final class ScreenStateReceiver extends BroadcastReceiver {
        private SensorTestService service;

        ScreenStateReceiver(SensorTestService service) {
            this.service = service;
        }

        synchronized public void onReceive(Context context, Intent intent) {
            // Screen-off creates a fresh test thread and a partial wake lock, which keeps the CPU
            // running while the screen is off. onDestroy releases the wake lock.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v("KosAlarm", "Starting hardware test");
                service.hardwareTest = new HardwareTestThread(service);
                PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hardware test");
                service.wakeLock.acquire();
                service.hardwareTest.start();
            } else {
                // Any other action, here only screen-on, interrupts the running test and stops the
                // service, which leads to the cleanup in onDestroy.
                if (service.hardwareTest != null) {
                    service.hardwareTest.interrupt();
                }
                service.hardwareTest = null;
                service.stopSelf();
            }
        }
    }
}
