package com.weldanor.alarmclock;

import android.content.Context;

import com.weldanor.alarmclock.feedback.RecordUploader;

/**
 * Forwards upload progress to the upload task so it can be shown on the UI thread.
 */
final class UploadProgressReporter extends RecordUploader {

	private UploadTask task;

	UploadProgressReporter(final UploadTask uploadTask,
			final Context context) {
		super(context);
		this.task = uploadTask;
	}

	/**
	 * publishProgress delivers the values to UploadTask.onProgressUpdate on the UI thread, not on
	 * the thread that reports them.
	 */
	@Override
	protected final void onProgress(final int progress, final int max) {
		// Order is {progress, max}; UploadTask.onProgressUpdate reads the values in that
		// order.
		this.task.publishProgress(new Integer[] { progress, max });
	}

}
