/*
 * Measures how much the accelerometer moves so that a movement threshold can be calibrated, inside
 * a three-tab screen with a start button. onResume registers this activity for accelerometer
 * events at the fastest rate and sends message 0 to the handler after one second; onPause removes
 * pending handler messages and unregisters. Between readings, onSensorChanged raises maxDelta to
 * the largest per-axis change since the previous event. The static helpers let the handler and
 * click listener act on the shared fields: redraw the gauge and clear maxDelta, clear the gauge,
 * restart the counters, or store threshold under "sensor_threshold".
 */
package com.weldanor.alarmclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.weldanor.alarmclock.sensor.AccelerometerListener;
import com.weldanor.alarmclock.view.LimitedProgressBar;

public class CalibrateSensor extends TabActivity implements
		SensorEventListener {
	private SensorManager sensorManager;
	ProgressBar sensitivityBar;

	/**
	 * Starts as zeros, so the first event's deltas are the raw readings themselves, for example
	 * about 9.8 on the axis that gravity points along, until maxDelta is cleared.
	 */
	private float[] previousValues = new float[3];

	/**
	 * Largest change in the current reading; it starts at 0, so the first readings count.
	 */
	float maxDelta = 0;

	Handler handler = new CalibrationHandler(this);

	/**
	 * threshold is the value saveCalibration writes; sum and sampleCount are cleared together with
	 * maxDelta by resetMeasurement.
	 */
	float threshold = 0;
	float sum = 0;
	int sampleCount = 0;

	/**
	 * Maps a movement sum to the sensitivity scale: the natural log of the sum in units of g,
	 * shifted by AccelerometerListener.logReference and scaled by 100. For example, a sum equal to
	 * GRAVITY_EARTH gives log 1 = 0, so the result is round(-logReference * 100).
	 */
	static int toSensitivity(float sum) {
		// Worked case from onCreate: toSensitivity(0.15F) gives ln(0.15 / 9.80665) ≈ -4.18, so the
		// result is round((-4.18 - logReference) * 100).
		return Math
				.round(((float) Math.log(sum / SensorManager.GRAVITY_EARTH)
						- AccelerometerListener.logReference)
						* 100);
	}

	/**
	 * Redraws the gauge with the reading just taken, and starts the next reading.
	 */
	static void refreshGauge(CalibrateSensor sensor) {
		sensor.sensitivityBar.invalidate();
		// onSensorChanged only ever raises maxDelta, so clearing it here makes the next interval
		// record its own peak rather than an older one.
		sensor.maxDelta = 0;
	}

	/**
	 * Clears the gauge of an earlier measurement.
	 */
	static void prepareMeasurement(CalibrateSensor sensor) {
		((LimitedProgressBar) sensor.sensitivityBar).reset();
	}

	/**
	 * Starts the readings and their sum over again.
	 */
	static void resetMeasurement(CalibrateSensor sensor) {
		sensor.maxDelta = 0;
		sensor.sum = 0;
		sensor.sampleCount = 0;
	}

	/**
	 * Stores the measured threshold in the preferences.
	 */
	static void saveCalibration(CalibrateSensor sensor) {
		PreferenceManager.getDefaultSharedPreferences(sensor).edit()
				.putFloat("sensor_threshold", sensor.threshold).commit();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.onCreate(savedInstanceState);

		final TabHost tabs = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.calibrate_sensor,
				tabs.getTabContentView(), true);

		tabs.addTab(tabs
				.newTabSpec("Welcome")
				.setIndicator("tab1",
						getResources().getDrawable(R.drawable.progress_horizontal))
				.setContent(R.id.calibrate_screen_welcome));

		tabs.addTab(tabs
				.newTabSpec("Welcome")
				.setIndicator("tab1",
						getResources().getDrawable(R.drawable.progress_horizontal))
				.setContent(R.id.calibrate_screen_welcome));

		tabs.addTab(tabs.newTabSpec("Not moving").setIndicator("tab1")
				.setContent(R.id.calibrate_screen_still));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// The view must be a LimitedProgressBar, or the casts here and in prepareMeasurement throw
		// ClassCastException.
		sensitivityBar = (ProgressBar) findViewById(R.id.current_sensitivity);
		((LimitedProgressBar) sensitivityBar).setSensitivity(toSensitivity(0.15F));
		((LimitedProgressBar) sensitivityBar).reset();

		final View startButton = findViewById(R.id.start_calibration);
		startButton.setOnClickListener(new CalibrateClickListener(this));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		// Id 0 is a non-cancelable notice and id 1 an indeterminate progress dialog; both can only
		// be closed from code.
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this).setTitle("R").setIcon(
					android.R.drawable.ic_dialog_info).setMessage(
					"Ready... Steady... Go!").setCancelable(false).create();
			break;
		case 1:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setCancelable(false);
			progress.setMessage("Test running...");
			progress.setTitle("TestT");
			progress.setIndeterminate(true);
			break;

		default:
			// Any other id is passed to setMessage as a string resource, so it must name a real
			// string.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.inaccurate)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(
							id)
					.setCancelable(true).setPositiveButton(
							android.R.string.ok, SmartAlarmClock.dismissListener).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing these message codes keeps queued calibration steps from running while the
		// activity is paused.
		handler.removeMessages(0);
		handler.removeMessages(10);
		handler.removeMessages(20);
		handler.removeMessages(1);
		handler.removeMessages(2);
		sensorManager.unregisterListener(this);
		handler.removeMessages(0);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onResume() {
		super.onResume();
		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer the activity cannot measure anything, so it fails here instead
		// of registering nothing.
		if (sensor == null) {
			throw new IllegalStateException(
					"No accelerometer sensors available");
		}

		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_FASTEST);
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] currentValues = event.values;

		// Example: previous (0, 0, 9.8) and current (0.1, 0, 9.5) give deltas 0.3, 0 and 0.1, so
		// maxDelta becomes 0.3 if it was lower; each value is then kept for the next event.
		for (int i = 2; i >= 0; i--) {
			final float currentValue = currentValues[i];
			final float previousValue = previousValues[i];
			final float delta = Math.abs(currentValue - previousValue);
			if (this.maxDelta < delta) {
				this.maxDelta = delta;
			}
			previousValues[i] = currentValue;

		}
	}
}
