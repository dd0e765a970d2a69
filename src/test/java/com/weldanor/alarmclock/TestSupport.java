package com.weldanor.alarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.io.File;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * What several tests need: an accelerometer fed by hand, and the upload server stand-in.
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
		final SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).setTimestamp(timestampNanos).build();
		shadowOf(sensorManager()).sendSensorEventToListeners(event);
	}

	/**
	 * Starts the upload server stand-in on the port of url_upload_host, keeping its records in
	 * folder, and waits until it answers.
	 */
	public static Process startUploadServer(File folder) throws Exception {
		final String host = RuntimeEnvironment.getApplication().getString(R.string.url_upload_host);
		final int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
		final Process server = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/UploadServer.java", String.valueOf(port), folder.getPath())
				.inheritIO().start();
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return server;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		server.destroy();
		throw new IllegalStateException("The upload server did not start");
	}
}
