/*
 * Records overnight sensor activity. Each start that carries a dream_uri stops sensing, closes any
 * previous SensorLogWriter, opens a new one for that dream, and starts the SensorEventProvider.
 * Every tick and reading from the provider goes to the writer and to the listener that a bound
 * client sets through RecorderBinder; unbinding clears that listener. The provider also reports
 * shake counts, and two or more open a voice memo when record_audio is on. A low battery broadcast
 * shows an error and stops the service. Destruction stops sensing and closes the writer.
 */
package com.weldanor.alarmclock.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldanor.alarmclock.IdeaVoiceMemo;
import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.SensorLogWriter;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.klaxon.KlaxonListener;
import com.weldanor.alarmclock.os.ErrorLogger;
import com.weldanor.alarmclock.sensor.SensorEventProvider;
import com.weldanor.alarmclock.sensor.SensorTestService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Records sensor activity over night and forwards it to a bound listener.
 * 
 * A strong double shake can start a voice memo.
 * 
 * 
 * 
 */
public class RecorderService extends Service implements KlaxonListener {

    private SensorLogWriter recorder;

    /**
     * Read by RecorderBinder, which starts and restarts it.
     */
    SensorEventProvider sensorProvider;

    /**
     * Set through RecorderBinder and cleared in onUnbind. It may be null, so every forward checks
     * it first.
     */
    KlaxonListener listener;

    /**
     * Registered for ACTION_BATTERY_LOW in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorActivity.showErrorWithHelp(RecorderService.this,
                    R.string.error_low_battery, false);
            RecorderService.this.stopSelf();
        }
    };

    /**
     * One binder per service instance, returned to every client that binds.
     */
    private final IBinder binder = new RecorderBinder(this);

    @Override
    public final void onTick() {
        if (recorder != null)
            recorder.onTick();
        if (listener != null) {
            listener.onTick();
        }
    }

    @Override
    public final void onSensorActivity(int timestamp, int magnitude) {
        if (recorder != null) {
            recorder.onSensorActivity(timestamp, magnitude);
        }
        if (listener != null) {
            listener.onSensorActivity(timestamp, magnitude);
        }
    }

    @Override
    public final boolean onThreshold(int value) {
        // Returning true makes SensorEventProvider reset its shake count, so two new shakes are
        // needed for another memo. A count of 1 returns false, and counting goes on.
        boolean shaken = false;
        if (value >= 2) {
            // Shaken at least twice, start a voice memo if enabled
            try {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                if (preferences.getBoolean("record_audio", false)) { //$NON-NLS-1$
                    Intent intent = new Intent(this, IdeaVoiceMemo.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("auto", true); //$NON-NLS-1$
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure to read preferences or start the memo activity is only logged, and
                // true is still returned.
                ErrorLogger.log("Cannot start VoiceRecord", e); //$NON-NLS-1$
            }
            shaken = true;
        }
        return shaken;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorProvider = new SensorEventProvider(this);
        sensorProvider.setListener(this);
        sensorProvider.setShakeListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        registerReceiver(stopReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        // Sensing stops before the writer is closed and dropped. A failure while closing is
        // ignored.
        sensorProvider.stop();
        if (recorder != null) {
            try {
                recorder.close();
            } catch (IOException e) {
                // Fine, trying to close recorder
            }
        }
        recorder = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only flushes buffered output; the writer stays open.
        if (recorder != null)
            recorder.flushOutput();
        super.onLowMemory();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The intent may be null when the system restarts the service; in that case nothing
        // changes.
        if (intent != null) {
            DreamRepository repository = new DreamRepository(
                    getContentResolver());
            Uri dream = intent.getParcelableExtra("dream_uri"); //$NON-NLS-1$
            if (dream == null) {
                Log.e("KosAlarm", "No dream"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                // Stopping first means each dream begins with a fresh writer, and the start calls
                // below take the wake lock again.
                sensorProvider.stop();

                if (recorder != null) {
                    try {
                        recorder.close();
                    } catch (IOException e) {
                        // Fine, trying to close recorder
                    }
                }
                recorder = new SensorLogWriter(repository, dream, this);

                // Devices that passed the sensor test start sensing at once.
                if (SensorTestService.isDeviceSupported(this)) {
                    sensorProvider.start();
                } else {
                    // Unsupported devices only sense while the screen is on
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    // isScreenOn is looked up by reflection. If the method is missing, sensing
                    // starts anyway. If invoking it fails, sensing stays stopped.
                    Method isScreenOn;
                    try {
                        isScreenOn = pm.getClass().getMethod("isScreenOn"); //$NON-NLS-1$
                        if (((Boolean) isScreenOn.invoke(pm)).booleanValue()) {
                            sensorProvider.start();
                        }
                    } catch (NoSuchMethodException e) {
                        // Screen state unknown, start anyway
                        sensorProvider.start();
                    } catch (IllegalAccessException e) {
                        // Won't happen, it's public
                    } catch (InvocationTargetException e) {
                        // Not supposed to happen
                    }
                }
            }
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        listener = null;
        return false;
    }
}
