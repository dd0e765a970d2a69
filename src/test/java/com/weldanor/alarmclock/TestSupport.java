package com.weldanor.alarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.io.File;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What several tests need: an accelerometer fed by hand, the pending alarms, the notifications
 * and the upload server stand-in.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.SENSOR_SERVICE);
	}

	/** Gives the device an accelerometer. */
	public static Sensor addAccelerometer() {
		final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	/** Sends one reading to every listener of the accelerometer. */
	public static void feed(float x, float y, float z, long timestampNanos) {
		final Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { x, y, z })
				.setTimestamp(timestampNanos).build());
	}

	/** The pending alarm whose broadcast has this action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm pending(String action) {
		// Runs posted work first, so alarms set from it are in the list.
		shadowOf(Looper.getMainLooper()).idle();
		final AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager)
				.getScheduledAlarms()) {
			// Matches on the action alone; with several such alarms the first one listed is
			// returned.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** The notification posted with this id, or null. */
	public static Notification notification(int id) {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The port of url_upload_host. */
	public static int uploadPort() {
		final String host = RuntimeEnvironment.getApplication().getString(R.string.url_upload_host);
		// Everything after the first ':' is the port, e.g. "localhost:8080" gives 8080; without a
		// ':' the whole value is parsed.
		return Integer.parseInt(host.substring(host.indexOf(':') + 1));
	}

	/**
	 * Starts the upload server stand-in on the port of url_upload_host, keeping its records in
	 * folder, and waits until it answers.
	 */
	public static Process startUploadServer(File folder) throws Exception {
		final int port = uploadPort();
		// Runs the single-file source with the tests' own JDK. Output is discarded so an unread
		// pipe can never fill and block the server.
		final Process server = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/UploadServer.java", String.valueOf(port), folder.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Up to 300 tries 100 ms apart, about 30 seconds; the first connection that succeeds means
		// the server listens.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return server;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		// Stop the child so it does not outlive the run and keep holding the port.
		server.destroy();
		throw new IllegalStateException("The upload server did not start");
	}
}
