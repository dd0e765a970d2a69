package com.weldanor.alarmclock.os;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on; acquiring it again while held does nothing.
 */
public final class WakeHelper {

	private static PowerManager.WakeLock wakeLock;

	private WakeHelper() {
	}

	@SuppressWarnings("deprecation")
	public static synchronized void acquire(final Context context) {
		// An acquire while the lock is held is ignored, so a single release always frees it.
		if (wakeLock == null) {
			final PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it on
			// briefly after release.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					"KosAlarm");
			wakeLock.acquire();
		}
	}

	public static synchronized void release() {
		if (wakeLock != null) {
			wakeLock.release();
			// Cleared so the next acquire creates a new lock.
			wakeLock = null;
		}
	}
}
