/*
 * Runs during the smart wake-up window. On start, it binds to RecorderService and, through
 * WakeupConnection, becomes the listener for sensor ticks and readings. Readings above 5 raise a
 * counter. More than 5 within a tick, or at least 3 when a tick ends, broadcast a SOFT_ALARM_ALERT
 * built from the starting intent. Alerts are held back for 30 seconds after start and for 5
 * minutes after each alert. On devices that failed the sensor test, it also opens
 * SensorHackActivity.
 */
package com.weldanor.alarmclock.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.weldanor.alarmclock.AlarmManagerBase;
import com.weldanor.alarmclock.klaxon.KlaxonListener;
import com.weldanor.alarmclock.sensor.SensorHackActivity;
import com.weldanor.alarmclock.sensor.SensorTestService;

import java.util.Date;

/**
 * Does a non-real-smart wake-up within specified interval
 * 
 * 
 */
public class WakeupService extends Service implements KlaxonListener {

    private int alertCount;
    private long nextAlertTime;

    private Intent alarmIntent;

    private ServiceConnection connection;

    RecorderBinder binder;

    /**
     * Resets the counter, then fires only if the hold-off has passed. Example: an alert at
     * 06:40:00 sets the next allowed time to 06:45:00, so a trigger at 06:42 is only logged.
     */
    private void sendAlert() {
        alertCount = 0;
        long now = System.currentTimeMillis();
        if (nextAlertTime <= now) {
            nextAlertTime = now + 300000L;
            sendBroadcast(AlarmManagerBase.createAlarmIntent(
                    "com.smart_alarm_clock.SOFT_ALARM_ALERT", alarmIntent)); //$NON-NLS-1$
        } else {
            Log.v("KosAlarm", "Ignoring duplicated alert");
        }
    }

    @Override
    public final void onTick() {

        // Enough activity since the last tick - wake up
        if (alertCount >= 3) {
            sendAlert();
        }

        // Counts are per tick: each tick starts from zero, whether or not it alerted.
        alertCount = 0;
    }

    @Override
    public final void onSensorActivity(int timestamp, int magnitude) {
        if (magnitude > 5) {
            // Report to the log
            Log.v("KosAlarm", "Non-real-smart triggered at "
                    + new Date() + " with level " + magnitude + " in state "
                    + alertCount);

            alertCount += 1;

            // Example: the sixth reading above 5 within one tick alerts at once, without waiting
            // for the tick.
            if (alertCount > 5) {
                sendAlert();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connection = new WakeupConnection(this);
    }

    @Override
    public void onDestroy() {
        // The recorder's listener is cleared before unbinding, so RecorderService stops forwarding
        // readings here.
        if (binder != null)
            binder.setListener(null);
        if (connection != null)
            unbindService(connection);
        binder = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        alarmIntent = intent;
        // The first alert is allowed no sooner than 30 seconds after each start.
        nextAlertTime = System.currentTimeMillis() + 30000L;

        // Start listening sensor
        Intent recorderIntent = new Intent(this, RecorderService.class);
        AlarmManagerBase.copyAlarmExtras(recorderIntent, intent);
        bindService(recorderIntent, connection, BIND_AUTO_CREATE);

        // On unsupported devices an activity is opened to keep sensing.
        if (!SensorTestService.isDeviceSupported(this)) {
            Intent hackIntent = new Intent(this, SensorHackActivity.class);
            hackIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(hackIntent);
        }
    }
}
