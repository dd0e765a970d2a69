/*
 * Wraps an AccelerometerListener that calls back into this object, holds a partial wake lock
 * between start and stop, and passes each tick and sensor reading on to the listener set by
 * setListener. Readings above 180 count as consecutive shakes, and the running count is offered to
 * the shake listener, which resets it by returning true. Any weaker reading, or any tick, also
 * resets the count. setListener must be called before sensor callbacks arrive, because onTick and
 * onSensorActivity call the listener without a null check.
 */
package com.weldanor.alarmclock.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.weldanor.alarmclock.klaxon.KlaxonListener;

/**
 * Provides most significant sensor updates plus handles long-lasting wakelock
 * obtaining. Also provides a "shake" callback when user shakes the phone hard
 * to wake it.
 * 
 * 
 */
public final class SensorEventProvider implements KlaxonListener {

    private final AccelerometerListener detector;
    private final PowerManager.WakeLock wakeLock;
    private volatile KlaxonListener shakeListener;
    private volatile KlaxonListener listener;
    private volatile int shakeCount = 0;

    public SensorEventProvider(Context context) {
        detector = new AccelerometerListener(context, this);
        PowerManager pm = (PowerManager) (context
                .getSystemService(Context.POWER_SERVICE));
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SensorEventProvider");
    }

    public final void start() {
        // Wake locks are reference counted by default, so this guard keeps a single release in
        // stop enough after repeated starts.
        if (!wakeLock.isHeld())
            wakeLock.acquire();
        detector.start();
        Log.v("KosAlarm", "Started " + this.toString());
    }

    public final void setListener(KlaxonListener listener) {
        this.listener = listener;

    }

    @Override
    public final void onTick() {
        shakeCount = 0;
        listener.onTick();
    }

    @Override
    public final void onSensorActivity(int timestamp, int magnitude) {
        // Example: readings 200 then 210 give counts 1 then 2. If the shake listener returns true
        // at 2, the count restarts at 0. A reading of 150 between them would have reset the count
        // to 0. With no shake listener set, nothing is counted.
        if (magnitude > 180 && shakeListener != null) {
            shakeCount++;
            Log.v("KosAlarm", "Shake " + shakeCount);
            if (shakeListener.onThreshold(shakeCount)) {
                shakeCount = 0;
            }
        } else {
            shakeCount = 0;
        }
        // The reading is forwarded whatever the shake outcome was.
        listener.onSensorActivity(timestamp, magnitude);
    }

    public final void setShakeListener(KlaxonListener shakeListener) {
        this.shakeListener = shakeListener;
    }

    public final void stop() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        detector.stop();
        Log.v("KosAlarm", "Stopped " + this.toString());
    }

    public final void restartSensing() {
        detector.restart();
    }

    static final class SensorHackBroadcastReceiver extends BroadcastReceiver {
        private AccelerometerListener listener;

        SensorHackBroadcastReceiver(AccelerometerListener listener) {
            this.listener = listener;
        }
        /**
         * Restarts sensing only while the wrapped listener is registered.
         */
        public void onReceive(Context context, Intent intent) {
            if (listener.registered) {
                listener.restart();
            }
        }
    }
}
