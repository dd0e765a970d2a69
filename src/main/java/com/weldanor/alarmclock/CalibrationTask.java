package com.weldanor.alarmclock;

import android.os.AsyncTask;

import com.weldanor.alarmclock.database.DreamProgressDialog;
import com.weldanor.alarmclock.feedback.RecordUploader;

/**
 * Runs the upload of records in the background and shows its progress in the dialog.
 */
final class CalibrationTask extends AsyncTask {

	private RecordUploader[] sensors;
	private DreamProgressDialog progress;

	private DreamDatabaseBrowser browser;

	CalibrationTask(final DreamDatabaseBrowser dreamDatabaseBrowser,
			final RecordUploader[] uploaders, final DreamProgressDialog progressBar) {
		super();
		this.browser = dreamDatabaseBrowser;
		this.sensors = uploaders;
		this.progress = progressBar;
	}

	protected final Integer measure() {
		try {
			// If interrupted before the upload, 0 is reported and nothing is uploaded.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			return Integer.valueOf(0);
		}

		// Only sensors[0] is used; onPreExecute replaces it with a progress reporter.
		final int result = this.sensors[0].uploadRecords();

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
		super.publishProgress((Object[]) values);
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return measure();
	}

	@Override
	protected final void onPostExecute(final Object result) {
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
		this.sensors[0] = new SensorProgressReporter(this, this.browser);
		this.progress.setMax(this.sensors[0].openCursor());
		this.progress.setIndeterminate(false);
	}

	@Override
	protected final void onProgressUpdate(final Object[] values) {
		final Integer[] progressArgs = (Integer[]) values;

		// Max is set before progress, so the progress is never clamped to an old max.
		this.progress.setMax(progressArgs[1].intValue());
		this.progress.setProgress(progressArgs[0].intValue());
	}
}
