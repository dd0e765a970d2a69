package com.weldanor.alarmclock.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Dream bar of the details screen, with narrower columns to show more of the night.
 */
public class DetailedDreamBarView extends DreamBarView {
	public DetailedDreamBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces the 4 that MovementView sets. Any size change divides by this value, so it must
		// stay non-zero.
		columnWidth = 2;
	}
}
