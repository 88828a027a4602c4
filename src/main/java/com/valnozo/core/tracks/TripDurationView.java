/*
 * Trip panel that shows moving time, meaning total time minus the last idle time. Hours and
 * minutes are drawn in the value font, with the seconds smaller and raised to their right. Layout
 * follows the distance panel: onLayout stores the size and calculateGeometry places rectangles
 * below the title. The value's right edge stops short of the space the distance units string would
 * take, although this view never draws that string.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.R;

import java.util.Locale;

public class TripDurationView extends TripGenericView {

	// Geometry 
	int width = 2;
	/**
	 * The value 2 makes calculateGeometry's guard skip layout until onLayout runs.
	 */
	int height = 2;
	final Rect rcDataline    = new Rect();
	final Rect rcValue       = new Rect();
	final Rect rcUnits       = new Rect();
	
	protected int baseLine    = 0;
	
	@Override
	public float getBaseFontSize() { return 0; 	}
	
	public TripDurationView(Context context) {
		super(context);
		
		strTitle="DURATION";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground (canvas);
		
		drawTitle(canvas);
		
		if (status != null) {
			
			int clrTime = clrText;
			
			textPaint.setTextSize(valueTextSize);					
			textPaint.setColor(clrTime);
			
			String sDrawText;
					
			// Time
			textPaint.setTextAlign(Paint.Align.RIGHT);

			// Milliseconds become seconds; e.g. 3,725,000 ms with no idle gives "1:02" and ":05".
			// Hours are not capped, so 100 hours shows "100:00".
			long time = (status.getTotalTime() - status.getLastIdleTime()) / 1000;
			long sec = time % 60;
			long min = (time / 60) % 60;
			long hour = time / 3600;
			sDrawText = String.format(java.util.Locale.US, "%d:%02d", hour, min);
			canvas.drawText(sDrawText, rcValue.right, rcValue.bottom, textPaint);		
			
			sDrawText = String.format(Locale.US, ":%02d", sec);
			textPaint.setTextSize(secondsTextSize*0.7f);
			textPaint.setTextAlign(Paint.Align.LEFT);
			// Seconds start where the hours and minutes end. The baseline is raised by the gap
			// between the two font sizes and lowered by 12% of the value size; e.g. sizes of 40
			// and 40 put it 7.2 px above the bottom.
			canvas.drawText(sDrawText, rcValue.right, rcValue.bottom - (valueTextSize - secondsTextSize*0.7f) + valueTextSize * 0.12f, textPaint);

		}
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		width = right - left;
		height = bottom - top;		

		calculateGeometry();
	}
	
	@Override
	protected void calculateGeometry () {
		if (rcTitle == null || rcDataline == null) return;
		if (width <= 2 || height <= 2) return;		

		rcDataline.set(rcTitle.left, 
				(int)((float)rcTitle.bottom + radCorner/2),
				(int)(width-radCorner),
				(int)(height-radCorner/2));
		
		baseLine = (int) (rcDataline.bottom - rcDataline.height () / 2 + titleTextSize / 2);
		
		unitPaint.getTextBounds(strDistanceUnits, 0, strDistanceUnits.length(), rcUnits);
		// Measures the distance units string only to set where the value rectangle ends.
		rcUnits.offsetTo(rcDataline.right - rcUnits.width(), baseLine - rcUnits.height());
		
		// data value
		rcValue.set(rcDataline.left,
				 rcDataline.top, 
				 (int)(rcUnits.left - unitTextSize*0.5f), 
				 baseLine);		
	}
	
	@Override
	public void updatePreferences() {
		super.updatePreferences();
		
		strTitle=getResources().getString(R.string.trip_duration);
		
		calculateGeometry();	
	}
	
	@Override
	public boolean onTouchDetected(MotionEvent ev) {
		return false;
	}
}
