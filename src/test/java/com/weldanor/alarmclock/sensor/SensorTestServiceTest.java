/*
 * Runs the sensor check that a first start of the main activity launches. It builds the
 * SensorTestService from the start it records and turns the screen off. It then feeds the
 * accelerometer a set number of events and waits for the HardwareTestThread. The two tests compare
 * a run with events against one with none, checking the stored support flag, the failure notice
 * and the report written by the local upload server into a temporary folder.
 */
package com.weldanor.alarmclock.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.SmartAlarmClock;
import com.weldanor.alarmclock.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorTestServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the app for the first time and runs the sensor test that it starts, with the screen
	 * going off and the given number of sensor events.
	 */
	private void firstStartWithScreenOff(int events) throws Exception {
		// The accelerometer must be in place before the activity starts, since the check is
		// launched from its setup.
		TestSupport.addAccelerometer();
		Robolectric.buildActivity(SmartAlarmClock.class).setup();
		Intent test = null;
		// The start arrives off the test thread, so the loop polls for it for up to 50 × 100 ms =
		// 5 s. If nothing is started, test stays null and the next line throws.
		for (int i = 0; i < 50 && test == null; i++) {
			Thread.sleep(100);
			test = shadowOf(app).getNextStartedService();
		}
		assertEquals(SensorTestService.class.getName(), test.getComponent().getClassName());
		final SensorTestService service = Robolectric.buildService(SensorTestService.class, test)
				.create().startCommand(0, 1).get();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		final HardwareTestThread thread = service.hardwareTest;
		// Events fed before the thread registers its listener would reach nobody, so the test
		// waits for that registration.
		while (shadowOf(TestSupport.sensorManager()).getListeners().isEmpty()) {
			Thread.sleep(10);
		}
		for (int i = 0; i < events; i++) {
			// Each event carries 9.8 on the third axis, roughly gravity on a device lying flat.
			TestSupport.feed(0, 0, 9.8f, i);
		}
		thread.join();
		// join() waits for the thread to end. Four seconds of looper time then run the main-thread
		// work it posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(
				"device_checked_4", false));
	}

	@Test
	public void aSensorThatDeliversEventsMarksTheDeviceSupportedAndReportsIt() throws Exception {
		// The server writes into the temporary folder and is destroyed in finally, even when the
		// run fails.
		final Process server = TestSupport.startUploadServer(folder.getRoot());
		try {
			firstStartWithScreenOff(10);
		} finally {
			server.destroy();
		}
		assertTrue(SensorTestService.isDeviceSupported(app));
		assertNull(TestSupport.notification(R.string.sensor_fail_message));
		final File[] records = folder.getRoot().listFiles();
		assertEquals(1, records.length);
		final String report = new String(Files.readAllBytes(records[0].toPath()),
				StandardCharsets.UTF_8);
		assertTrue(report, report.startsWith("/upload/device?"));
		// The report's query carries the count of events fed, here 10.
		assertTrue(report, report.contains("&test_count=10&"));
	}

	@Test
	public void aSensorThatDeliversNoneMarksItUnsupportedWithAnErrorNotice() throws Exception {
		firstStartWithScreenOff(0);
		assertFalse(SensorTestService.isDeviceSupported(app));
		assertNotNull(TestSupport.notification(R.string.sensor_fail_message));
	}
}
