/*
 * Receives the binding made by a background click, tells the alarm service to silence through its
 * binder, and unbinds at once, so each click is one short-lived connection.
 */
package com.weldanor.alarmclock.klaxon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.weldanor.alarmclock.service.WakeupKlaxonBinder;

final class SoftAlarmConnection implements ServiceConnection {
	private AlarmScreenClickListener clickListener;
	SoftAlarmConnection(final AlarmScreenClickListener clickListener) {
		this.clickListener = clickListener;
	}
	/**
	 * The binder must be a WakeupKlaxonBinder; any other type makes the cast throw.
	 */
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		((WakeupKlaxonBinder) service).silence();
		// the service has been notified, unbind
		clickListener.alarmScreen.unbindService(this);
	}
	public final void onServiceDisconnected(final ComponentName name) {
		// nothing to do here
	}
}
