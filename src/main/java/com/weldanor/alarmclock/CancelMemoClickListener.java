package com.weldanor.alarmclock;

import android.view.View;

/**
 * Cancel closes the activity without calling cancelRecording.
 */
final class CancelMemoClickListener implements View.OnClickListener {
	private IdeaVoiceMemo memo;

	CancelMemoClickListener(final IdeaVoiceMemo ideaVoiceMemo) {
		this.memo = ideaVoiceMemo;
	}

	@Override
	public final void onClick(final View view) {
		this.memo.finish();
	}
}
