/*
 * Timeout task that cancels the memo's recording and does nothing when no recorder is active.
 */
package com.weldanor.alarmclock;

final class MemoTimeoutRunnable implements Runnable {
	private IdeaVoiceMemo memo;

	MemoTimeoutRunnable(final IdeaVoiceMemo ideaVoiceMemo) {
		this.memo = ideaVoiceMemo;
	}

	@Override
	public final void run() {
		if (this.memo.recorder != null) {
			this.memo.cancelRecording();
		}
	}
}
