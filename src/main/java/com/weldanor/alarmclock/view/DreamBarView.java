package com.weldanor.alarmclock.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import com.weldanor.alarmclock.database.DreamRepository;
import com.weldanor.alarmclock.os.ErrorLogger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Shows the movement of one dream over the night: each column holds the strongest movement that
 * the dream's log holds for its part of the night.
 */
public class DreamBarView extends MovementView {
	/**
	 * Strongest movement the sensor reports (the klaxon ceiling).
	 */
	private static final int MAX_MOVEMENT = 220;

	private DreamRepository repository;

	/**
	 * The dream's log as pairs of time and movement.
	 */
	private long[] log = new long[0];
	private long startTime;
	private long endTime;

	public DreamBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setRepository(DreamRepository repository) {
		this.repository = repository;
	}

	/**
	 * Shows the whole log of the dream, from the start of its recording to its last entry.
	 */
	public final void setDreamId(long dreamId) {
		show(readLog(repository, dreamId), 0, 0);
	}

	/**
	 * Shows the dream of the cursor's row from sleep to wake time (or to the alarm deadline when
	 * it has no wake time); the logs read are kept in the cache by dream id.
	 */
	public final void bind(DreamRepository repository, Cursor cursor, long sleepTime,
			long wakeTime, long deadline, HashMap cache) {
		this.repository = repository;
		// getColumnIndexOrThrow throws if the cursor has no "_id" column.
		final Long dreamId = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		// An empty log is cached as an empty array rather than null, so it is not read again.
		long[] dreamLog = (long[]) cache.get(dreamId);
		if (dreamLog == null) {
			dreamLog = readLog(repository, dreamId.longValue());
			cache.put(dreamId, dreamLog);
		}
		// A wake time that is not after the sleep time counts as none, and the deadline is used.
		show(dreamLog, sleepTime, wakeTime > sleepTime ? wakeTime : deadline);
	}

	/**
	 * Reads a log in the format SensorLogWriter writes: a timestamp chunk is int -1 and the time
	 * in ms; a record is the ms since the previous record and the movement; a closed log ends with
	 * the byte -2, after which a restarted recording appends its own log. A record's time counts
	 * from the previous record, the first from the log's first timestamp, its start, which is kept
	 * as an entry without movement; later timestamps are passed over.
	 */
	static long[] readLog(DreamRepository repository, long dreamId) {
		// Starts with room for 32 pairs and doubles when full.
		long[] pairs = new long[64];
		int count = 0;
		final InputStream input = repository.openLogForReading(DreamRepository
				.getDreamUri(dreamId));
		// A dream without a readable log is shown empty.
		if (input == null) {
			return new long[0];
		}
		final DataInputStream data = new DataInputStream(input);
		long time = 0;
		boolean started = false;
		try {
			try {
				while (true) {
					// A byte -2 closes a log; any other byte is the first of an int.
					final int head = data.readByte();
					if (head == -2) {
						started = false;
						continue;
					}
					// head is signed, so the first byte keeps the sign: bytes 00 00 01 F4 give
					// 500, and FF FF FF FF give the marker -1.
					final int interval = head << 24 | data.readUnsignedByte() << 16
							| data.readUnsignedShort();
					final long movement;
					if (interval == -1) {
						final long timestamp = data.readLong();
						// Only the first timestamp after the start or after a -2 is used; later
						// ones are read and dropped.
						if (started) {
							continue;
						}
						started = true;
						time = timestamp;
						movement = 0;
					} else {
						movement = data.readInt();
						// Times accumulate: a start of 1000 with intervals 500 and 250 gives 1500
						// and 1750.
						time += interval;
					}
					// The array grows before writing, so both halves of the pair fit.
					if (count + 2 > pairs.length) {
						pairs = Arrays.copyOf(pairs, pairs.length * 2);
					}
					pairs[count++] = time;
					pairs[count++] = movement;
				}
			} catch (EOFException e) {
				// The end of the log
			} finally {
				// Closing the DataInputStream also closes the stream under it, after EOF too.
				data.close();
			}
		} catch (IOException e) {
			ErrorLogger.log("Cannot read log of dream " + dreamId, e);
		}
		// Trimmed to the pairs read. A log cut mid-record, or an IOException, keeps the pairs read
		// before it.
		return Arrays.copyOf(pairs, count);
	}

	/**
	 * A start or end time of 0 is taken from the log.
	 */
	private void show(long[] dreamLog, long start, long end) {
		log = dreamLog;
		// log[0] is the time of the first entry.
		startTime = start == 0 && log.length > 0 ? log[0] : start;
		// log[length - 2] is the time of the last entry. An end not after the start is replaced by
		// it, unless the log is empty.
		endTime = end > startTime || log.length == 0 ? end : log[log.length - 2];
		fillColumns();
	}

	private void fillColumns() {
		final int[] columns = new int[getValues().length];
		// Only the columns right of the fading box and before the last one, whose point the
		// baseline replaces, are drawn.
		final int first = (int) (barWidth / columnWidth) + 1;
		final int drawn = columns.length - 1 - first;
		// One ms more, so the last entry falls in the last drawn column.
		final long duration = endTime - startTime + 1;
		// With no time span or no columns to draw, every column stays 0.
		if (duration > 1 && drawn > 0) {
			for (int i = 0; i < log.length; i += 2) {
				// In long, so the product does not overflow: 500 ms into a 1000 ms span with 46
				// drawn columns gives column 23. Entries before the start give negative columns
				// and are skipped below.
				final int column = (int) ((log[i] - startTime) * drawn / duration);
				if (log[i] >= startTime && column < drawn) {
					// scaleHeight works on a 0..10 scale, so dividing by 22 maps 0..220 onto the
					// height: height 100 and movement 110 give 1100 / 22 = 50. Each column keeps
					// its highest entry.
					final int movement = (int) Math.min(log[i + 1], MAX_MOVEMENT);
					columns[first + column] = Math.max(columns[first + column],
							scaleHeight(movement) / (MAX_MOVEMENT / 10));
				}
			}
		}
		setValues(columns);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refilled because the base class has just replaced values with an array of zeros.
		fillColumns();
	}
}
