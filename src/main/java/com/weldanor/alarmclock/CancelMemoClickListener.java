package com.weldanor.alarmclock;

import android.view.View;

/**
 * The cancel button discards the recording through cancelRecording.
 */
final class CancelMemoClickListener implements View.OnClickListener {
	private IdeaVoiceMemo memo;

	CancelMemoClickListener(final IdeaVoiceMemo ideaVoiceMemo) {
		this.memo = ideaVoiceMemo;
	}

	@Override
	public final void onClick(final View view) {
		this.memo.cancelRecording();
	}
}
