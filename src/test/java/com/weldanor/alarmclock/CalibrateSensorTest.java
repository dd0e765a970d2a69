/*
 * Drives the calibration screen under Robolectric: a test accelerometer is added, readings are fed
 * through TestSupport while the main looper advances by the same time, and the tests read back the
 * stored threshold, the toast, the gauge and the inaccurate dialog.
 */
package com.weldanor.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The calibration screen, started as its manifest entry allows, fed by the accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrateSensorTest {
	/** Starts the calibration and feeds 16 s of readings; noisy ones jolt once mid-way. */
	private SharedPreferences calibrate(boolean noisy) {
		// The sensor is added before the activity is built, so it exists when the screen starts.
		TestSupport.addAccelerometer();
		final CalibrateSensor screen = Robolectric.buildActivity(CalibrateSensor.class).setup()
				.get();
		screen.findViewById(R.id.start_calibration).performClick();
		// 160 readings 100 ms apart make 16 s: the timestamp i * 100000000 ns and the 100 ms idle
		// keep the sensor clock and the looper clock in step; x alternates 0 and 0.1, and a noisy
		// run replaces reading 100, at 10 s, with 3.
		for (int i = 0; i < 160; i++) {
			TestSupport.feed(noisy && i == 100 ? 3f : 0.1f * (i % 2), 0, 9.81f, i * 100000000L);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void steadyReadingsPassAndStoreTheThreshold() {
		final SharedPreferences prefs = calibrate(false);
		// The stored threshold matches the 0.1 swing of the alternating x readings.
		assertEquals(0.1f, prefs.getFloat("sensor_threshold", 0), 0.001f);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("done"));
	}

	@Test
	public void theGaugeShowsTheReadingsOfTheFirstSecond() {
		TestSupport.addAccelerometer();
		final CalibrateSensor screen = Robolectric.buildActivity(CalibrateSensor.class).setup()
				.get();
		TestSupport.feed(0, 0, 9.81f, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(screen.sensitivityBar.getProgress() > 0);
	}

	@Test
	public void noisyReadingsShowTheInaccurateMessage() {
		final SharedPreferences prefs = calibrate(true);
		final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inaccurate),
				dialog.getTitle());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inaccurate_silence),
				dialog.getMessage());
		// A failed calibration stores no threshold at all.
		assertFalse(prefs.contains("sensor_threshold"));
	}
}
