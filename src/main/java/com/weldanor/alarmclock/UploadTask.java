package com.weldanor.alarmclock;

import android.os.AsyncTask;

import com.weldanor.alarmclock.database.DreamProgressDialog;
import com.weldanor.alarmclock.feedback.RecordUploader;

/**
 * Runs the upload of records in the background and shows its progress in the dialog.
 */
final class UploadTask extends AsyncTask {

	/**
	 * Only index 0 is used, and onPreExecute overwrites it in the caller's own array.
	 */
	private RecordUploader[] uploaders;
	private DreamProgressDialog progress;

	private DreamDatabaseBrowser browser;

	UploadTask(final DreamDatabaseBrowser dreamDatabaseBrowser,
			final RecordUploader[] uploaders, final DreamProgressDialog progressDialog) {
		super();
		this.browser = dreamDatabaseBrowser;
		this.uploaders = uploaders;
		this.progress = progressDialog;
	}

	/**
	 * Runs on the background thread. Its result is the upload count, which onPostExecute hands to
	 * the browser.
	 */
	protected final Integer upload() {
		try {
			// If interrupted before the upload, 0 is reported and nothing is uploaded.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			return Integer.valueOf(0);
		}

		// Only uploaders[0] is used; onPreExecute replaces it with a progress reporter.
		final int result = this.uploaders[0].uploadRecords();

		try {
			// An interrupt here is ignored, because the result already exists.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
		}

		return Integer.valueOf(result);
	}

	/**
	 * Lets the progress reporter pass the upload progress on to the UI thread.
	 */
	final void publishProgress(final Integer[] values) {
		// AsyncTask.publishProgress is protected, so the reporter calls it through this method.
		// The cast passes the array as the varargs array itself, not as its one element.
		super.publishProgress((Object[]) values);
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return upload();
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// Runs on the UI thread with the Integer that upload returned.
		final int uploadCount = ((Integer) result).intValue();
		// Dialog 4 must go before the result dialog 5 is shown, and uploadCount is set before
		// showDialog reads it; dialog 5 is removed too, so it is built again with this count.
		this.browser.removeDialog(4);
		this.browser.uploadCount = uploadCount;
		this.browser.removeDialog(5);
		this.browser.showDialog(5);
	}

	@Override
	protected final void onPreExecute() {
		// Runs on the UI thread, so the cursor is opened and the max is set before any progress
		// update arrives.
		this.uploaders[0] = new UploadProgressReporter(this, this.browser);
		this.progress.setMax(this.uploaders[0].openCursor());
		this.progress.setIndeterminate(false);
	}

	@Override
	protected final void onProgressUpdate(final Object[] values) {
		// Holds {progress, max}, in the order UploadProgressReporter publishes them.
		final Integer[] progressArgs = (Integer[]) values;

		// Max is set before progress, so the progress is never clamped to an old max.
		this.progress.setMax(progressArgs[1].intValue());
		this.progress.setProgress(progressArgs[0].intValue());
	}
}
