package com.weldanor.alarmclock;

import android.content.Context;

import com.weldanor.alarmclock.feedback.RecordUploader;

/**
 * Forwards upload progress to the calibration task so it can be shown on the UI thread.
 */
final class SensorProgressReporter extends RecordUploader {

	private CalibrationTask task;

	SensorProgressReporter(final CalibrationTask calibrationTask,
			final Context context) {
		super(context);
		this.task = calibrationTask;
	}

	@Override
	protected final void onProgress(final int progress, final int max) {
		// Order is {progress, max}; CalibrationTask.onProgressUpdate reads the values in that
		// order.
		this.task.publishProgress(new Integer[] { progress, max });
	}

}
