/*
 * Routes messages to the clock: the set-alarm menu id runs the alarm click logic, message 4 shows
 * dialog 4, and any other message is ignored.
 */
package com.weldanor.alarmclock;

import android.os.Handler;
import android.os.Message;

final class ClockMessageHandler extends Handler {
	private SmartAlarmClock clock;

	ClockMessageHandler(final SmartAlarmClock smartAlarmClock) {
		this.clock = smartAlarmClock;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case R.id.menu_set_alarm:
			SmartAlarmClock.handleAlarmClick(this.clock);
			break;
		case 4:
			this.clock.showDialog(4);
			break;
		default:
			break;
		}
	}
}
