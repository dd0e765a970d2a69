/*
 * Draws a horizontal progress bar with two vertical marks over it, yellow at the sensitivity and
 * red at the limit, each at its value's share of the bar's inner width; a value below 0 hides its
 * mark.
 */
package com.weldanor.alarmclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that also marks the sensitivity and the limit with vertical lines.
 */
public class LimitedProgressBar extends ProgressBar {
	private int sensitivity = -1;
	private int limit = -1;
	private final Paint sensitivityPaint = new Paint();
	private final Paint limitPaint = new Paint();

	public LimitedProgressBar(Context context, AttributeSet attrs) {
		// The style is passed as the default style attribute, so the bar is horizontal without a
		// style in the layout.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		sensitivityPaint.setColor(Color.YELLOW);
		sensitivityPaint.setStrokeWidth(3);
		limitPaint.setColor(Color.RED);
		limitPaint.setStrokeWidth(3);
	}

	public final void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
		invalidate();
	}

	public final void setLimit(int limit) {
		this.limit = limit;
		invalidate();
	}

	/**
	 * Clears the progress and the limit.
	 */
	public final void reset() {
		setProgress(0);
		setLimit(-1);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mark(canvas, sensitivity, sensitivityPaint);
		mark(canvas, limit, limitPaint);
	}

	private void mark(Canvas canvas, int value, Paint paint) {
		// With a maximum of 0 the position would divide by zero, so no mark is drawn.
		if (value >= 0 && getMax() > 0) {
			final int width = getWidth() - getPaddingLeft() - getPaddingRight();
			// Values above the maximum sit on the right edge; e.g. left padding 10, inner width
			// 200, max 100 and value 25 give x = 10 + 200 * 25 / 100 = 60.
			final float x = getPaddingLeft() + width * Math.min(value, getMax()) / (float) getMax();
			canvas.drawLine(x, 0, x, getHeight(), paint);
		}
	}
}
