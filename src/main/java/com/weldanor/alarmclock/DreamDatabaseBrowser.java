/*
 * Lists recorded dreams from a DreamRepository cursor and provides per-dream actions, an about
 * box, uploading and deleting all. Row clicks, long clicks and menu items lead to numbered
 * dialogs: 1 and 2 are the action list, 3 is about, 4 is upload progress, 5 is the upload result
 * and 6 asks to confirm deleting all. Each showing of dialog 4 starts a fresh UploadTask in
 * onPrepareDialog. The static column indices are shared with other classes, and sleepColumn stays
 * -1 until initColumns runs. viewCache is cleared when the configuration changes and on destroy,
 * so cached row views are rebuilt.
 */
package com.weldanor.alarmclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldanor.alarmclock.database.DreamProgressDialog;
import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.RecordUploader;
import com.weldanor.alarmclock.sensor.SensorTestService;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DreamDatabaseBrowser extends TrackedActivity {
	/**
	 * 5 * 60 * 60 = 18,000 seconds, so the value is -18,000,000 ms.
	 */
	final static public long negativeFiveHours = -TimeUnit.SECONDS
			.toMillis(5 * 60 * 60);

	static int sleepColumn = -1;
	static int wakeColumn;
	static int deadlineColumn;
	static int ratingColumn;

	int uploadCount;
	ListView listView;
	HashMap viewCache = new HashMap();
	long dreamId;
	private Cursor cursor;
	DreamRepository database;

	/**
	 * Example: 125 gives "2:05" and 600 gives "10:00"; seconds below 10 get a leading zero.
	 */
	public static String formatDuration(int seconds) {
		final int sec = seconds % 60;
		return seconds / 60 + (sec < 10 ? ":0" : ":") + sec;
	}

	static void initColumns(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks one of these
		// columns.
		deadlineColumn = cursor.getColumnIndexOrThrow("dateDeadline");
		wakeColumn = cursor.getColumnIndexOrThrow("dateWake");
		sleepColumn = cursor.getColumnIndexOrThrow("dateSleep");
		ratingColumn = cursor.getColumnIndexOrThrow("rating");
	}

	/**
	 * Returns false for ids it does not know, so the menu system handles them.
	 */
	private boolean handleMenuItem(int itemId) {
		switch (itemId) {
		case R.id.menu_about:
			showDialog(3);
			return true;
		case R.id.menu_delete_all:
			showDialog(6);
			return true;
		case R.id.menu_upload:
			showDialog(4);
			return true;
		}
		return false;
	}

	/**
	 * Offers the actions on the dream clicked last.
	 */
	static void showActionDialog(DreamDatabaseBrowser browser) {
		browser.showDialog(1);
	}

	static void showDetails(DreamDatabaseBrowser browser) {
		final Intent intent = new Intent(browser, DreamDetails.class);
		intent.putExtra("dream_id", browser.dreamId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		browser.startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		viewCache.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dream_database);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setDrawingCacheEnabled(true);
		database = new DreamRepository(getContentResolver());

		final DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(this);
		final DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(this);

		if (!SensorTestService.isDeviceSupported(this)) {
			final TextView warning = new TextView(this);
			warning.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.stat_notify_error, 0, 0, 0);
			warning.setVisibility(View.VISIBLE);
			warning.setText(R.string.database_device_warning);
			// The header carries -1 as its data and is selectable.
			listView.addHeaderView(warning, Long.valueOf(-1), true);
		}
		cursor = database.queryAll();

		listView.setAdapter(new DreamRowAdapter(this, this, cursor, dateFormat,
				timeFormat));
		listView.setOnItemClickListener(new DreamItemClickListener(this));

		// A null cursor falls into the else branch, so the list stays visible.
		if (cursor != null && (cursor.getCount() == 0)) {
			final View empty = findViewById(android.R.id.empty);
			empty.setVisibility(View.VISIBLE);
			findViewById(android.R.id.list).setVisibility(View.GONE);
		} else {
			final View empty = findViewById(android.R.id.empty);
			empty.setVisibility(View.GONE);
			findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		}

		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new DreamItemLongClickListener(
				this));

		// A VIEW intent opens straight into the delete-all confirmation.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
			handleMenuItem(R.id.menu_delete_all);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
		case 2: {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.action_title);

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, android.R.id.text1);

			// Positions 0, 1 and 2 follow this add order: view, delete, rate.
			adapter.add(getString(R.string.action_view));
			adapter.add(getString(R.string.action_delete));
			adapter.add(getString(R.string.action_rate));
			builder.setAdapter(adapter, new DreamActionDialogListener(this));
			builder.setNegativeButton(android.R.string.cancel, SmartAlarmClock.dismissListener);
			dialog = builder.create();
			break;
		}

		case 3: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.about_history);
			builder.setPositiveButton(android.R.string.ok, SmartAlarmClock.dismissListener);
			builder.setNeutralButton(R.string.menu_web,
					new BrowseRecordsListener(this));
			dialog = builder.create();
			break;
		}

		case 4: {
			final DreamProgressDialog progress = new DreamProgressDialog(this);
			dialog = progress;
			progress.setIcon(android.R.drawable.ic_menu_upload);
			progress.setTitle(R.string.menu_upload);
			progress.setMessage(getString(R.string.upload_message));
			progress.configure();
			break;
		}
		case 5: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_upload);
			builder.setIcon(android.R.drawable.ic_menu_upload);
			// The upload-done message needs uploadCount set before this dialog is created; the
			// upload task removes it first, so each upload shows its own count.
			if (uploadCount == 0)
				builder.setMessage(R.string.upload_message_done_0);
			else
				builder.setMessage(getString(R.string.upload_message_done,
						uploadCount));
			builder.setPositiveButton(android.R.string.ok, SmartAlarmClock.dismissListener);
			dialog = builder.create();
			break;
		}

		case 6: {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.delete_all_title);
			builder.setMessage(R.string.delete_all_text);
			builder.setPositiveButton(android.R.string.ok,
					new DeleteAllConfirmListener(this));
			builder.setNegativeButton(android.R.string.cancel, SmartAlarmClock.dismissListener);
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.dream_database_browser, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the activity is torn down.
		cursor.close();
		viewCache.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return handleMenuItem(item.getItemId());
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog(4), so each showing starts a new upload and
		// hands the task to the dialog.
		if (id == 4) {
			final DreamProgressDialog progress = (DreamProgressDialog) dialog;
			// A one-slot array gives the task a place to keep its uploader.
			final RecordUploader[] uploader = new RecordUploader[1];

			final AsyncTask uploadTask = new UploadTask(
					this, uploader, progress);
			progress.setTask(uploadTask);
			uploadTask.execute(Integer.valueOf(15));
		}
	}
}
