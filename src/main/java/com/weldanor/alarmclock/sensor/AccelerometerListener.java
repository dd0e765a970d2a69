package com.weldanor.alarmclock.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.weldanor.alarmclock.klaxon.KlaxonListener;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Accelerometer listener for movement detection.
 */
public final class AccelerometerListener implements SensorEventListener {

    public AccelerometerListener(Context context, KlaxonListener listener) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
        // 75 buckets at 50 per g cover changes up to 1.5 g; larger changes are left out of the
        // noise estimate.
        histogram = new int[75];
        minIntervalNanos = TimeUnit.MILLISECONDS.toNanos(GATHER_INTERVAL_MILLIS);
    }

    /**
     * Performs the actual accelerometer switch-on, registering the listener.
     */
    private void registerAccelerometer() {
        // Throws when the device has no accelerometer.
        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            throw new IllegalStateException("No accelerometer sensors available");
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Switches off the accelerometer, unregistering the listener
     */
    private void unregisterAccelerometer() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Registers screen off receiver and switches on the accelerometer.
     * 
     * <b>Be sure to call stop() later on.</b>
     */
    public synchronized void start() {
        // registered keeps receiver and sensor registration paired, so stop undoes exactly one
        // start.
        if (!registered) {
            context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            try {
                registerAccelerometer();
            } catch (IllegalStateException e) {
                // Without an accelerometer the start is undone, so nothing stays registered.
                context.unregisterReceiver(screenOffReceiver);
                throw e;
            }
            registered = true;
        }
    }

    /**
     * Unregisters screen off receiver and switches off the accelerometer.
     */
    public synchronized void stop() {
        if (registered) {
            context.unregisterReceiver(screenOffReceiver);
            unregisterAccelerometer();
            registered = false;
        }
    }

    /**
     * Switches the accelerometer off and on again. Tries to gc() in between.
     */
    final void restart() {
        unregisterAccelerometer();
        Thread.yield();
        System.gc();
        registerAccelerometer();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // A new accuracy invalidates the old noise estimate, so the level returns to the initial
        // 0.15 and the histogram is cleared.
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
            noiseLevel = 0.15f;
            Arrays.fill(histogram, 0);
        }
    }

    /**
     * Estimates the amount of movement using the logarithm of values change.
     * Reports the result to the listener. Also estimates the sensor noise
     * level dynamically.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorChangedEvent) {
        final float[] values = sensorChangedEvent.values;

        // First of all, allow for the device "noise":
        // update noise level estimate
        float squared_sum_of_logs = 0;
        for (int i = ACCELEROMETER_COORDINATES - 1; i >= 0; i--) {
            final float currentValue = values[i];

            // Linear sum comprises constant noise and a bit of
            // multiplicative noise.
            final float change_a = Math.abs(currentValue - lastValues[i]);
            lastValues[i] = currentValue;
            // Rounds the change to histogram steps, so a change of 0.1 becomes bucket 5.
            final int valueAsInteger = Math.round(change_a * HISTOGRAM_STEPS_PER_G);
            if (valueAsInteger < histogram.length) {
                histogram[valueAsInteger]++;
                
                // A single bucket reaching 500 triggers the estimate. The noise level is the
                // highest bucket holding at least a third of the peak, plus 3; a peak at bucket 2
                // gives (2+3)/50 = 0.1.
                if (histogram[valueAsInteger] >= HISTOGRAM_SIZE_THRESHOLD) {
                    int max = 0;
                    for (int h : histogram) {
                        if (h > max) {
                            max = h;
                        }
                    }
                    final int threshold = max/3;
                    int newNoiseLevelAsInteger = 0;
                    for (int j = histogram.length - 1; j >= 0; j--) {
                        if (histogram[j] >= threshold) {
                            newNoiseLevelAsInteger = j;
                            break;
                        }
                    }
                    // add a margin of three histogram steps
                    newNoiseLevelAsInteger += 3;
                    final float newNoiseLevel = ((float)newNoiseLevelAsInteger)/HISTOGRAM_STEPS_PER_G;

                    // Log if needed.
                    if (noiseLevel != newNoiseLevel) {
                        Log.d("SensorEventProvider", "New noise level: " + newNoiseLevel + " (was " + noiseLevel + ")");
                        noiseLevel = newNoiseLevel;
                    }
                    // Set the minimal noise level of 0.01 g
                    if (noiseLevel < 0.01f) {
                        noiseLevel = 0.01f;
                    }

                    // Clear histogram to start over.
                    Arrays.fill(histogram, 0);
                }
            }

            // Ignore changes below the noise level

            if (!(change_a < noiseLevel)) {
                // Each change is divided by 0.01 and its log measured against logReference; axes
                // below the noise level add nothing.
                final float change_1 = change_a / MIN_MOVEMENT_STEP;
                final float log_of_change_1 = (float)Math.log(change_1);
                final float logAverageMinusLogChange = log_of_change_1 - logReference;
                squared_sum_of_logs += logAverageMinusLogChange * logAverageMinusLogChange;
            }
        }


        // Accumulate movement.
        if (squared_sum_of_logs != 0) {
            // We have seen some movement via an accelerometer...
            shakeScore += Math.sqrt(squared_sum_of_logs);
        }

        final long timestamp = sensorChangedEvent.timestamp;
        // Reports about once per second of sensor time; the first event only sets the start times.
        if (timestamp - lastTimestamp > minIntervalNanos) {
            // Report the accumulated movement.
            if (lastTimestamp != 0) {
                // Report the movement accumulated during the last interval.
                if (shakeScore > 0) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Wall clock time scales the score. An accumulated 50 over 500 ms becomes 100,
                    // capped at 220.
                    final int intervalMillis = (int) (currentTimeMillis - lastTimeMillis);
                    lastTimeMillis = currentTimeMillis;
                    // Scale to the known standard rate, over the movement's own interval.
                    shakeScore = shakeScore * STANDARD_RATE / (currentTimeMillis - intervalStartMillis);
                    intervalStartMillis = currentTimeMillis;
                    shakeScore = Math.min(shakeScore, KLAXON_CEILING);
                    final int averageShake = Math.round(shakeScore);
                    listener.onSensorActivity(intervalMillis, averageShake);
                } else {
                    // A still interval starts the next one, so a movement is scaled by its own;
                    // the reported interval still runs from the last report.
                    intervalStartMillis = System.currentTimeMillis();
                    listener.onTick();
                }
            } else {
                lastTimeMillis = System.currentTimeMillis();
                intervalStartMillis = lastTimeMillis;
            }
            lastTimestamp = timestamp;
            shakeScore = 0;
        }
    }

    /**
     * Ceiling of the Klaxon index.
     */
    private static final float KLAXON_CEILING = 220;

    /**
     * Interval used to gather movement statistics, ms.
     */
    private static final int GATHER_INTERVAL_MILLIS = 1000;

    /**
     * Minimum phone movement that we consider a single step, m/s^2.
     */
    private static final float MIN_MOVEMENT_STEP = 0.01f;

    /**
     * Scale to convert steps within the gather interval to steps per second
     */
    private static final int STANDARD_RATE = 1000;

    /**
     * We may estimate noise level using the histogram of absolute changes.
     */
    private static final int HISTOGRAM_STEPS_PER_G = 50;

    /**
     * Number of values in histogram to estimate noise level
     */
    private static final int HISTOGRAM_SIZE_THRESHOLD = 500;

    /**
     * Number of accelerometer axes.
     */
    private static final int ACCELEROMETER_COORDINATES = 3;

    /**
     * Logarithm of the reference change, subtracted from the logarithm of
     * each change.
     */
    public static final float logReference =
            (float)Math.log(0.001019716146402061);

    private final Context context;

    private final SensorManager sensorManager;

    private final KlaxonListener listener;

    /**
     * Last value seen on each axis.
     */
    private final float[] lastValues = new float[ACCELEROMETER_COORDINATES];

    /**
     * Actual (dynamically estimated) noise level.
     */
    private float noiseLevel = 0.15f;

    /**
     * Histogram of observed sensor events to estimate noise level.
     */
    private final int[] histogram;

    /**
     * Length of a reporting interval, ns.
     */
    private final long minIntervalNanos;

    /**
     * Working variables for movement detection.
     */
    private float shakeScore;
    private long lastTimestamp;

    /**
     * Wall clock time of the last report, ms.
     */
    private long lastTimeMillis;

    /**
     * Wall clock start of the current interval, ms.
     */
    private long intervalStartMillis;

    /**
     * Current sensor resolution.
     */
    private int accuracy;


    /**
     * Restarts the accelerometer when the screen goes off.
     */
    final private BroadcastReceiver screenOffReceiver = new SensorEventProvider.SensorHackBroadcastReceiver(this);

    /**
     * True means actually registered
     */
    boolean registered;
}
