/*
 * Handles the dismiss button: stops the soft-alarm service and finishes the screen, which triggers
 * the base activity's dismissal in onStop.
 */
package com.weldanor.alarmclock.klaxon;

import android.content.Intent;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private AlarmAlertScreen alarmScreen;
    DismissClickListener(final AlarmAlertScreen alertScreen) {
    	this.alarmScreen = alertScreen;
    }
    
	public final void onClick(final View v) {
		// Disabled first so a second tap cannot repeat the stop.
		v.setEnabled(false);
		alarmScreen.stopService(new Intent("com.smart_alarm_clock.SOFT_ALARM_ALERT")
				.setPackage(alarmScreen.getPackageName()));
		alarmScreen.finish();
	}
}
