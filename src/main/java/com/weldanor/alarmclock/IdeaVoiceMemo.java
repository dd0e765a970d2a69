/*
 * Records a voice memo to a 3GPP file in the data directory and tells the user how it ended.
 * onCreate builds the recorder and posts a timeout; the first onResume acquires a wake lock,
 * disables the keyguard, opens the file, and prepares and starts the recorder. onPause releases
 * the wake lock and the keyguard. onDestroy stops the recorder, deletes recordings shorter than 2
 * seconds and shows a toast. memoName and recorder carry the state: a non-null memoName means a
 * recording is kept, and a null recorder means there is nothing to stop.
 */
package com.weldanor.alarmclock;

import android.app.KeyguardManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.Toast;

import com.weldanor.alarmclock.database.DreamDatabaseProvider;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.os.ErrorLogger;
import com.weldanor.alarmclock.os.WakeHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class IdeaVoiceMemo extends TrackedActivity {
	MediaRecorder recorder;
	private ParcelFileDescriptor outputDescriptor;
	private long startTime;
	private File outputFile;
	private String memoName;
	private Handler handler;
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;

	/**
	 * Nulling recorder and memoName makes onDestroy skip stop and release and show the "canceled"
	 * toast.
	 */
	final void cancelRecording() {
		recorder.reset();
		recorder.release();
		recorder = null;

		outputFile.delete();

		memoName = null;
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		startTime = System.currentTimeMillis();
		recorder = new MediaRecorder();
		setContentView(R.layout.voice_memo);

		final View cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelMemoClickListener(this));

		final View stopButton = findViewById(R.id.stop);
		stopButton.setOnClickListener(new StopMemoClickListener(this));

		handler = new Handler();

		// The memo is cancelled after TIMEOUT unless the activity goes first; onDestroy removes
		// this callback.
		handler.postDelayed(timeoutRunnable, TIMEOUT);
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	}

	/* 15 mins timeout */
	private final static long TIMEOUT = TimeUnit.SECONDS.toMillis(30 * 30);

	private final Runnable timeoutRunnable = new MemoTimeoutRunnable(this);

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(timeoutRunnable);

		if (outputDescriptor != null) {
			try {
				outputDescriptor.close();
			} catch (Exception e) {
				// Too late to do anything about it.
			}
		}
		if (recorder != null) {
			recorder.stop();
			recorder.release();

			// Under 2 seconds since recording began, the file is deleted and no toast or vibration
			// follows.
			if (Math.abs(System.currentTimeMillis() - startTime) < 2000) {
				if (outputFile != null)
					outputFile.delete();
				memoName = null;
				super.onDestroy();
				return;
			}

			final Vibrator vibro = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibro.vibrate(50);
		}
		if (memoName != null)
			Toast
					.makeText(this, getString(R.string.voice_done, memoName),
							Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, getString(R.string.voice_canceled),
					Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		// Call and center keys end the memo and keep it; end-call and back keys discard it.
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			finish();
			return true;
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_BACK:
			cancelRecording();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		WakeHelper.release();
		releaseKeyguard();
		super.onPause();
	}

	private synchronized void releaseKeyguard() {
		if (this.keyguardLock != null) {
			this.keyguardLock.reenableKeyguard();
			this.keyguardLock = null;
		}
	}

	private synchronized void disableKeyguard() {
		// Only one keyguard lock exists at a time, and releaseKeyguard must clear it before a new
		// one is made.
		if (this.keyguardLock == null) {
			this.keyguardLock = keyguardManager.newKeyguardLock("KosAlarm");
			this.keyguardLock.disableKeyguard();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set-up runs once: after it succeeds memoName is set, so later resumes do not record
		// again.
		if (memoName == null && recorder != null) {
			WakeHelper.acquire(this);
			disableKeyguard();
			try {
				final File directory = DreamDatabaseProvider
						.getDataDirectory();
				if (directory == null)
					throw new IOException("SD Card is not available");
				// hh is the 12-hour clock field, so morning and evening times can give the same
				// file name.
				final java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
						"yyyy MMM dd - hh.mm.ss");

				memoName = format.format(new Date());
				outputFile = new File(directory, "VoiceMemo " + memoName + ".3gpp");
				outputDescriptor = ParcelFileDescriptor.open(outputFile,
						ParcelFileDescriptor.MODE_WORLD_READABLE
								| ParcelFileDescriptor.MODE_WRITE_ONLY
								| ParcelFileDescriptor.MODE_CREATE);

				recorder
						.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(outputDescriptor.getFileDescriptor());
				recorder.prepare();
			} catch (IOException e) {
				ErrorLogger.log(
						getString(R.string.error_recording_message), e);
				memoName = null;
				ErrorActivity.showErrorWithHelp(this,
						R.string.error_recording_message, false);
				// The recorder was never prepared, so it is released unstarted and the memo ends.
				recorder.release();
				recorder = null;
				finish();
				return;
			}
			final Chronometer chronometer = (Chronometer) findViewById(R.id.chronometer);
			chronometer.start();
			final Vibrator vibro = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Waits 100 ms, vibrates 50 ms, pauses 200 ms and vibrates 50 ms again; -1 means no
			// repeat.
			vibro.vibrate(new long[] { 100, 50, 200, 50 }, -1);

			// startTime is reset right before start, so the 2-second check measures the recording
			// itself.
			startTime = System.currentTimeMillis();
			recorder.start();
		}
	}
}
