package com.weldanor.alarmclock.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.weldanor.alarmclock.klaxon.KlaxonListener;

/**
 * Base class for objects that monitor movement statistics
 * using accelerometers.
 * 
 * <p>On some devices, accelerometers get mysteriously
 * "sticked" (and become permanently disabled) if wake
 * lock mechanism is started when the phone is falling asleep.
 * This class works around the problem by restarting the sensor
 * listener as soon as the screen turns off.
 */
abstract class MovementManagerBase implements SensorEventListener {

	protected final SensorManager sensorManager;
	
	protected final Context context;
	protected final KlaxonListener callback;
	
	/**
	 * Whether monitoring is currently running.
	 */
	boolean active;
	
	private WakeLock wakeLock;
	
	/**
	 * A single instance, so stopMonitoring unregisters the same object that startMonitoring
	 * registered.
	 */
	private final BroadcastReceiver screenOffReceiver = new SensorHackBroadcastReceiver(this); 

	public MovementManagerBase(Context context, KlaxonListener callback) {
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		this.context = context;
		this.callback = callback;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MovementManager");
	}

	private void registerSensor() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Devices without an accelerometer fail here; startMonitoring then undoes its start.
		if(sensor == null) throw new IllegalStateException("No accelerometer sensors available");
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	private void unregisterSensor() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Re-registers the listener only while monitoring is active; does nothing after
	 * stopMonitoring.
	 */
	public void restartSensor() {
		if(active) {
			unregisterSensor();
			Thread.yield();
			System.gc();
			registerSensor();
		}
	}
	/**
	 * Stops monitoring if it is running.
	 * 
	 * <p>This method releases the wake lock, unregisters the
	 * screen-off receiver and stops the movement sensor.
	 */
	synchronized public void stopMonitoring()
	{
		if(active)
		{
			if ( wakeLock.isHeld() ) {
				wakeLock.release();
			}
			// unregisterReceiver throws if the receiver is not registered, so this stays inside
			// the active check.
			context.unregisterReceiver(screenOffReceiver);

			unregisterSensor();
			active = false;
		}
	}

	/**
	 * Acquires the partial wake lock, if it has not been acquired before,
	 * registers the screen-off receiver and starts the movement sensor.
	 * Does nothing if monitoring is already running.
	 */
	synchronized public void startMonitoring()
	{
		if(!active)
		{
			// Acquired at most once per start, so the single release in stopMonitoring balances
			// it.
			if(!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			// Register broadcast receiver that will force the sensor re-start on screen off.
			context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			//Register movement sensor when all other receivers are registered. 
			try {
				registerSensor();
			} catch (IllegalStateException e) {
				// Without a sensor the start is undone, so nothing stays held or registered.
				context.unregisterReceiver(screenOffReceiver);
				wakeLock.release();
				throw e;
			}
			// Set last, so the screen-off receiver and restartSensor ignore a start that has not
			// finished.
			active = true;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Ignored		
	}


	
	/**
	 * Restarts the sensor on each screen-off broadcast, but only while the manager is active.
	 */
	private static class SensorHackBroadcastReceiver extends BroadcastReceiver
	{
		final MovementManagerBase manager;

		SensorHackBroadcastReceiver(MovementManagerBase manager) {
			this.manager = manager; 
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(manager.active) {
				manager.restartSensor();
			}
		}
	}

}
