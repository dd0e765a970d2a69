/*
 * configure() turns the dialog into a cancelable, indeterminate horizontal progress bar and
 * installs a ProgressCancelListener. When the user cancels, that listener calls cancel(true) on
 * the task stored through setTask, so the task must be set before the dialog can be cancelled.
 */
package com.weldanor.alarmclock.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Progress dialog which allows binding a task to be cancelled when the dialog is.
 */
public final class DreamProgressDialog extends ProgressDialog {

	private AsyncTask task;

	public DreamProgressDialog(Context context) {
		super(context);
	}

	public DreamProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public final void configure() {
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(0);
		setIndeterminate(true);
		setProgress(0);
		setOnCancelListener(new ProgressCancelListener(this));
		setCancelable(true);
	}

	public final void setTask(AsyncTask task) {
		this.task = task;
	}

	public final AsyncTask getTask() {
		return task;
	}

}
