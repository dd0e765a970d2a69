package com.weldanor.alarmclock.klaxon;

import android.util.Log;

/**
 * Gradually raises the klaxon volume, one step per interval,
 * with a shrinking increment.
 */
final class VolumeRamp implements Runnable {
	private Klaxon klaxon;
	
	/** Current delay between volume increases. */
	private int intervalMillis;
	
	/** Time of the ramp start (for logging only). */
	private long startTime;
	
	private int step;
	/**
	 * Interval value of volume increase.
	 * Each time the volume is increased it gets multiplied by the shrinkage.
	 */
	private float increment;
	
	public VolumeRamp(final Klaxon klaxon) {
		this.klaxon = klaxon;
		// Each step runs once per second on the klaxon handler thread.
		this.intervalMillis = 1000;
		this.startTime = System.currentTimeMillis();
		this.step = 0;
		// The increment shrinks by 5% per step: 0.05, 0.0475, 0.0451… The series sums to 1.0, so
		// starting at 0.001 the volume reaches 1 after about 135 steps.
		this.increment = 0.05f;
	}
	
	/**
	 * Schedules this ramp to be executed after one second delay.
	 */
	public final void schedule() {
		klaxon.handler.postDelayed(this, intervalMillis);
	}
	
	public final void run() {
		try {
			// Below 1, each step raises the volume; once it reaches 1, the last step pins it to
			// full and stops rescheduling.
			if (klaxon.volume < 1f) {
				Log.v("KosAlarm", "Curr volume " + klaxon.volume + " in " + step + 
						"steps and " + (System.currentTimeMillis() - startTime) + "ms");
				step++;
				// New volume scale:
				klaxon.volume += increment;
				// Decrease the increment
				increment *= 0.95f;
				
				// Send the result to the player
				if (null != klaxon.mediaPlayer) {
					// A null player means stop() or an error ended playback, so the ramp stops
					// rescheduling.
					klaxon.mediaPlayer.setVolume(klaxon.volume, klaxon.volume);
					// Schedule the next ramp, if any
					schedule();
				}
				
			} else {
				Log.v("KosAlarm", "Reached max volume in " + step + 
						"steps and " + (System.currentTimeMillis() - startTime) + "ms");
				// Finalize the ramp
				if (null != klaxon.mediaPlayer) {
					klaxon.mediaPlayer.setVolume(1f, 1f);
				}
			}
		} catch (Exception e) {
			// a failing step silently ends the ramp
		}
	}
}
