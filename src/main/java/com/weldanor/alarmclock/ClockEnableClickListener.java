/*
 * On click, enables the app components, applies the clock's settings and refreshes its views.
 */
package com.weldanor.alarmclock;

import android.view.View;

import com.weldanor.alarmclock.os.ApplicationController;

final class ClockEnableClickListener implements View.OnClickListener {
	private SmartAlarmClock clock;

	ClockEnableClickListener(final SmartAlarmClock smartAlarmClock) {
		this.clock = smartAlarmClock;
	}

	@Override
	public final void onClick(final View actionEnable) {
		// The view stays disabled until enabling, applying settings and refreshing have finished;
		// if any of them throws, it stays disabled.
		actionEnable.setEnabled(false);

		ApplicationController.enableComponents(this.clock);

		ApplicationController.applySettings(this.clock, this.clock.settings);

		this.clock.refreshViews();

		actionEnable.setEnabled(true);
	}
}
