/*
 * Waits one second and then starts SensorTestService unless the "device_checked_4" preference is
 * true; an interrupt during the wait ends the thread without starting it.
 */
package com.weldanor.alarmclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldanor.alarmclock.sensor.SensorTestService;

final class DeviceCheckThread extends Thread {
	private SmartAlarmClock clock;

	DeviceCheckThread(SmartAlarmClock clock, String name) {
		super(name);
		this.clock = clock;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(clock);
		if (!prefs.getBoolean("device_checked_4", false))
			clock.startService(new Intent(clock, SensorTestService.class));
	}
}
