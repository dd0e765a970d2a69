/*
 * Uploads sleep records over Wi-Fi only. Each start that creates the service checks Wi-Fi. Without
 * it, the service schedules a later retry and stops. With it, the service hands off to an
 * UploadThread, which stops the service when done.
 */
package com.weldanor.alarmclock.feedback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

public class UploaderService extends Service {
	public static void scheduleUploads(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, UploaderService.class);

		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
		// service, so only one repeating alarm is kept.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
		        intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// RTC alarms do not wake the device. The first try comes about 6 hours from now, then
		// roughly every 12 hours.
		alarmManager.setInexactRepeating(AlarmManager.RTC,
		        System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 6,
		        AlarmManager.INTERVAL_HOUR * 12, pendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Volatile because the worker thread clears it while onDestroy reads it on the main thread.
	 */
	volatile Thread uploadThread;

	@Override
	public void onCreate() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
		        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean backgroundDataAllowed = connectivityManager.getBackgroundDataSetting();
		if (networkInfo == null || !networkInfo.isConnected()) {
			scheduleUploads(this);
			stopSelf();
		} else {
			uploadThread = new UploadThread(this, "uploader service", backgroundDataAllowed);
			// MIN_PRIORITY + 1 is 2, just above the lowest priority, to keep the upload behind
			// foreground work.
			uploadThread.setPriority(Thread.MIN_PRIORITY + 1);
			uploadThread.start();
		}
	}

	@Override
	public void onDestroy() {
		if (uploadThread != null && uploadThread.isAlive()) {
			uploadThread.interrupt();
			uploadThread = null;
		}
		super.onDestroy();
	}

}
