/*
 * On click, shows dialog 0 and posts message 1 to the calibrator's handler 5000 ms later, which
 * starts the measurement phase.
 */
package com.weldanor.alarmclock;

import android.view.View;

final class CalibrateClickListener implements View.OnClickListener {
	private CalibrateSensor sensor;

	CalibrateClickListener(final CalibrateSensor calibrateSensor) {
		this.sensor = calibrateSensor;
	}

	@Override
	public final void onClick(final View view) {
		this.sensor.showDialog(0);
		this.sensor.handler.sendEmptyMessageDelayed(1, 5000);
	}
}
