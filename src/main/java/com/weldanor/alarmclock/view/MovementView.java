package com.weldanor.alarmclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weldanor.alarmclock.R;

/**
 * Draws values as a filled line chart, one value every columnWidth pixels, with a fading box over
 * the left edge.
 */
public class MovementView extends View {
	/* Column k shows values[(k+offset) % sampleCount]. */
	
	/**
	 * Number of subsequent values that will be displayed on the screen
	 * at one moment.
	 * <p>
	 *  <code>values.length = { sampleCount }</code>  
	 */
	private int sampleCount;

	/**
	 * Height of the view in pixels.
	 */
	protected int height;
	
	protected Paint fillPaint;
	protected Paint strokePaint;
	private Paint backgroundPaint;

	/** 
	 * Decayed value of the first column on the previous frame;
	 * used as the starting value when the chart is drawn.
	 */
	private int headValue;

	/**
	 * Set by every onDraw to whether any value was non-zero.
	 */
	private boolean hasData;
	
	/**
	 * Values that are drawn; their number = {@linkplain #sampleCount}.  
	 */
	private int[] values;
	
	/**
	 *  Index of the value drawn in the first column.
	 */
	private int offset;
	
	/**
	 * Width of the column that is used for each value
	 * when being drawn.
	 */
	protected int columnWidth;
	
	/**
	 * Width of the blackbox at the left edge of the view or 0 to hide it.
	 * Blackbox is not affected by {@linkplain #decay}.
	 */
	protected float barWidth;
	
	/**
	 * Ratio of the peak value on the previous frame that is reused 
	 * when new value is drawn.
	 * 
	 * This processing sums the particular peak value with
	 * the decayed previous max value to obtain 
	 * a nicely-looking chart. 
	 */
	protected float decay;
	
	private View focusRedirect;
	
	/**
	 * Every constructor calls initProperties, so the fields are set whichever one the inflater
	 * uses.
	 */
	public MovementView(Context context) {
		super(context);
		initProperties();
	}

	public MovementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initProperties();
	}

	public MovementView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initProperties();
	}
	
	private void initProperties() {
		
		// sampleCount and values start at 1, so onDraw works before the first size change.
		sampleCount = 1;
		height = 1;
		fillPaint = new Paint();
		strokePaint = new Paint();
		backgroundPaint = new Paint();
		
		values = new int[1];
		// Must stay non-zero, because onSizeChanged divides by it.
		columnWidth = 4;
		barWidth = 10;
		decay = 0.4f;
	}

	protected final int scaleHeight(int absValue) {
		// Maps a 0..10 scale to pixels, multiplying before dividing so small values are not
		// truncated: height 200, value 5 gives 100.
		return absValue * height / 10;
	}
	
	/**
	 * The colors are resource ids, resolved to colors here.
	 */
	protected final LinearGradient createGradient(
			int startColor, int endColor) {
		return new LinearGradient(0, 0, 0, height, 
				getResources().getColor(startColor),
				getResources().getColor(endColor),
				Shader.TileMode.CLAMP);
	}

	public final void setValues(int[] newValues) {
		// Stored without copying; onDraw reads sampleCount entries, so the array needs at least
		// that many.
		values = newValues;
		// Clears the decay carry so the new data does not start from the old peak.
		headValue = 0;
	}
	
	public final int[] getValues() {
		return values;
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		/* Chart drawing: 
			0-th value is drawn at the left edge of the chart 
			(under the <b>blackbox</b>).
       
                                           *    *
                      *   *          *    * **   *
        * *     *    * * *   *       *   * **   * *
        * *     *  ** * * * *** *  ***  ** *****  *            
         
        v[0]                         v[..]      v[s-1]                    
               [             chart              ]
     */
		Path filledPath = new Path();
		filledPath.setFillType(Path.FillType.WINDING);
		// Starts from the previous frame's carry, so a peak in column 0 fades across frames.
		float v = headValue;
		int h = height;
		// The path starts and ends on the bottom edge so the fill closes along the baseline.
		filledPath.setLastPoint(0, h);
		boolean hasData = false;
		
		for(int k = 0; k < sampleCount; k++ ) {
			// Ring-buffer read: with sampleCount 50 and offset 48, columns 0 and 1 show values 48
			// and 49, column 2 shows value 0.
			int j = (offset + k) % sampleCount;
			
			int absV = values[j];
			if (absV != 0)
				hasData = true;
			
			// With decay 0 each column shows its raw value.
			if(decay == 0.0f) {
				v = absV;
			}
			else {
				// Peak hold: values 10, 0, 0 with decay 0.4 draw heights 10, 4, 1.6.
				v = Math.max(absV, v*decay);
			}

			//  h+1; peaks of the line are still draw when they reach h. 
			filledPath.lineTo(k*columnWidth, Math.max(h+1-v, 0));
			if(k == 0) {
				// The first column's height becomes the carry for column 0 on the next frame.
				headValue = (int)v;
			}
		}
		
		filledPath.lineTo(sampleCount*columnWidth, h);
		
		if(fillPaint != null){
			canvas.drawPath(filledPath, fillPaint);
		}
		canvas.drawPath(filledPath, strokePaint);    

		// Stored only once the whole frame is drawn.
		this.hasData = hasData;
		
		// Scale background.
		if(barWidth > 0)
		{
			// Drawn after the chart so the box covers its left edge.
			canvas.drawRect(0, 0, barWidth, h, backgroundPaint);
		}
	}
	
	

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setColor(getResources().getColor(R.color.sensor_avg_stroke_2));
		
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1.5f);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(getResources().getColor(R.color.sensor_avg_fill_2));
		
		// The fade spans barWidth as it is when the view is inflated; a later change to barWidth
		// does not rebuild it.
		backgroundPaint.setColor(Color.BLACK);
		// Fades from the dark background to transparent across barWidth.
		backgroundPaint.setShader(new LinearGradient(
				0, 0, barWidth-1, 0, 
				getResources().getColor(android.R.color.background_dark), 
				Color.TRANSPARENT, Shader.TileMode.CLAMP));
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		setMinimumWidth(200);
		setMinimumHeight(200);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// While a redirect view is set, this view passes focus on instead of keeping it.
		if(gainFocus && focusRedirect != null){
			focusRedirect.requestFocus();
		}
		else{
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Column count follows width: 200 px at columnWidth 4 gives 50 samples. The array is
		// replaced with zeros, so earlier values are lost.
		sampleCount = Math.max(1, w) / columnWidth;
		height = Math.max(1, h);
		values = new int[sampleCount];
		
		// Gradients span the view height, so they are rebuilt on every size change.
		fillPaint.setShader(
				createGradient(R.color.sensor_avg_stroke_2, R.color.sensor_avg_stroke_1));		
		strokePaint.setShader(
				createGradient(R.color.sensor_avg_fill_2, R.color.sensor_avg_fill_1));		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(focusRedirect != null){
			// Touches go to the redirect view, and its result says whether the touch was handled.
			return focusRedirect.dispatchTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
	
}
