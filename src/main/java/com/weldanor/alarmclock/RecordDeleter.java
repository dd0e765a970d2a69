/*
 * Background thread that deletes every record. It queries all rows through the browser's database,
 * deletes each one by its content URI, then closes the cursor.
 */
package com.weldanor.alarmclock;

import android.database.Cursor;
import android.util.Log;

import com.weldanor.alarmclock.database.DreamRepository;

final class RecordDeleter extends Thread {
	private DeleteAllConfirmListener listener;

	RecordDeleter(final DeleteAllConfirmListener deleteAllConfirmListener,
			final String name) {
		super(name);
		this.listener = deleteAllConfirmListener;
	}

	@Override
	public final void run() {
		final Cursor cursor = this.listener.browser.database.queryAll();
		// A null cursor is logged and nothing is deleted.
		if (cursor == null) {
			Log.e("KosAlarm", "Unexpected empty records");
			return;
		}

		Log.v("KosAlarm", "Deleting " + cursor.getCount()
				+ " records");

		try {
			// Waits one second before deleting; an interrupt only cuts the wait short.
			Thread.sleep(1000);
		} catch (final InterruptedException e) {
		}

		final int idIndex = cursor
				.getColumnIndexOrThrow("_id");

		if (cursor.moveToFirst()) {
			do {
				this.listener.browser.database
						.deleteDream(DreamRepository.getDreamUri(cursor
								.getLong(idIndex)));
			} while (cursor.moveToNext());
		}

		cursor.close();

		Log.v("KosAlarm", "Delete done");
	}
}
