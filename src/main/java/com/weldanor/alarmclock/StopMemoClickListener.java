package com.weldanor.alarmclock;

import android.view.View;

/**
 * Stop closes the activity without calling cancelRecording, so the memo is kept.
 */
final class StopMemoClickListener implements View.OnClickListener {
	private IdeaVoiceMemo memo;

	StopMemoClickListener(final IdeaVoiceMemo ideaVoiceMemo) {
		this.memo = ideaVoiceMemo;
	}

	@Override
	public final void onClick(final View view) {
		// The recording is not cancelled here, so the memo is kept.
		this.memo.finish();
	}
}
