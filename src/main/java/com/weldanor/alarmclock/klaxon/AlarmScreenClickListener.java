/*
 * Forwards a click on the alert background to the soft-alarm service by binding to it;
 * SoftAlarmConnection then silences it and unbinds.
 */
package com.weldanor.alarmclock.klaxon;

import android.content.Intent;
import android.view.View;

final class AlarmScreenClickListener implements View.OnClickListener {
	final AlarmAlertScreen alarmScreen;
	private View view;
	
	AlarmScreenClickListener(final AlarmAlertScreen alarmScreen, final View view) {
		this.alarmScreen = alarmScreen;
		this.view = view;
	}
	
	public final void onClick(final View v) {
		
		// Only the first click is forwarded to the service.
		view.setOnClickListener(null);
		// Flags of 0 mean the bind does not create the service, so the click only has an effect
		// while it is running.
		this.alarmScreen.bindService
				(new Intent("com.smart_alarm_clock.SOFT_ALARM_ALERT").setPackage(this.alarmScreen.getPackageName()),
				new SoftAlarmConnection(this), 0);
	}
}
