/*
 * Writes a dream's sensor log as a binary stream opened from the repository. A timestamp chunk is
 * the int -1 followed by the current time as a long; each activity record is two ints; close
 * appends the byte -2. The lock is the interned URI string, so every writer for the same dream URI
 * shares one monitor. Any write error shows an SD error and sets output to null, which turns later
 * calls into no-ops.
 */
package com.weldanor.alarmclock;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.klaxon.KlaxonListener;
import com.weldanor.alarmclock.os.ErrorLogger;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SensorLogWriter implements KlaxonListener, Closeable {
	private DataOutputStream output;
	/**
	 * -1 means no timestamp written yet, so the first call always writes one.
	 */
	private int chunkCount = -1;
	private final Object lock;
	private Context context;

	public SensorLogWriter(DreamRepository repository, Uri dreamUri,
			Context context) {
		super();
		this.lock = dreamUri.toString().intern();
		this.context = context;
		final OutputStream logOutput = repository.openLogForWriting(dreamUri);
		if (logOutput != null) {
			this.output = new DataOutputStream(logOutput);
			writeTimestamp();
		} else {
			Log.e("KosAlarm", "Cannot start database logging for " + dreamUri);
			ErrorActivity.showErrorWithHelp(context, R.string.error_sd, false);
		}
	}

	protected final void writeTimestamp() {
		// After a write the count goes 0 to 201 over the next 201 calls with no output, so every
		// 202nd call writes a timestamp.
		if (chunkCount != -1 && chunkCount <= 200) {
			chunkCount++;
		} else {
			chunkCount = 0;
			try {
				synchronized (lock) {
					if (output != null) {
						output.writeInt(-1);
						output.writeLong(System.currentTimeMillis());
						output.flush();
					}
				}
			} catch (IOException e) {
				ErrorLogger.log("writeTimestampChunk", e);
				ErrorActivity.showErrorWithHelp(context, R.string.error_sd, false);
				output = null;
			}
		}
	}

	@Override
	public final void onTick() {
		if (output != null)
			writeTimestamp();
	}

	@Override
	public final void onSensorActivity(final int difference, int duration) {
		if (output != null) {
			writeTimestamp();
			try {
				synchronized (lock) {
					if (output != null) {
						output.writeInt(difference);
						output.writeInt(duration);
					}
				}
			} catch (IOException e) {
				ErrorLogger.log("onSensorActivity", e);
				ErrorActivity.showErrorWithHelp(context, R.string.error_sd, false);
				output = null;
			}
		}
	}

	/**
	 * Flush errors are ignored here, unlike in the write methods.
	 */
	public final void flushOutput() {
		if (output != null)
			try {
				output.flush();
			} catch (IOException e) {
			}
	}

	@Override
	public final void close() throws IOException {
		if (output != null) {
			synchronized (lock) {
				// write(int) writes one byte, the low 8 bits of -2, unlike the int-sized -1
				// markers.
				output.write(-2);
				output.flush();
				output.close();
				output = null;
			}
		}
	}
}
