package com.weldanor.alarmclock;

import android.view.View;

/**
 * The save button ends the recording through cancelRecording.
 */
final class SaveMemoClickListener implements View.OnClickListener {
	private IdeaVoiceMemo memo;

	SaveMemoClickListener(final IdeaVoiceMemo ideaVoiceMemo) {
		this.memo = ideaVoiceMemo;
	}

	@Override
	public final void onClick(final View view) {
		this.memo.cancelRecording();
	}
}
