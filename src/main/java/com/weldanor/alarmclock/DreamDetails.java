/*
 * Shows one dream in a detailed bar view backed by a DreamRepository. onCreate sets up the view
 * and turns on drawing caches for its container. Each onResume reads the "dream_id" extra, passes
 * it to the bar, and when it is not 0 reads that dream's dateSleep to title the window with the
 * medium date and the time.
 */
package com.weldanor.alarmclock;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.view.DetailedDreamBarView;
import com.weldanor.alarmclock.view.DreamBarView;

import java.text.DateFormat;

public class DreamDetails extends TrackedActivity {
	private DreamBarView dreamBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dream_detailed);
		dreamBar = (DetailedDreamBarView) findViewById(R.id.sensor);
		final DreamRepository database = new DreamRepository(getContentResolver());
		dreamBar.setRepository(database);
		dreamBar.setMinimumWidth(1000);
		final ViewGroup dreamContainer = (ViewGroup) findViewById(R.id.dream_container);
		dreamContainer.setAlwaysDrawnWithCacheEnabled(true);
		dreamContainer.setDrawingCacheEnabled(true);
		dreamContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		dreamContainer.setAnimationCacheEnabled(true);
		dreamContainer
				.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final Intent intent = getIntent();
		// A missing extra yields 0, which skips the query and leaves the title unchanged.
		final long dreamId = intent.getLongExtra("dream_id", 0);
		dreamBar.setDreamId(dreamId);

		if (dreamId != 0) {
			final Cursor cursor = this.getContentResolver().query(
					DreamRepository.getDreamUri(dreamId), null, null, null,
					null);
			// With no matching row the title stays as it was, but the cursor is still closed
			// below.
			if (cursor.moveToFirst()) {
				final long dreamStart = cursor.getLong(cursor
						.getColumnIndexOrThrow("dateSleep"));
				final DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
				final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
				getWindow().setTitle(
						this.getString(R.string.app_title_database_detailed) + " "
								+ dateFormat.format(dreamStart) + " "
								+ timeFormat.format(dreamStart));
			}
			cursor.close();
		}
	}
}
