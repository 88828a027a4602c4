/*
 * Shows three speed figures: maximum, average and moving average. They are stacked when the view
 * is taller than wide and placed side by side otherwise. onLayout records the size and orientation
 * and calls calculateGeometry, which creates the three TripDataCell objects on first use and lays
 * them out. onDraw formats the current TripStatus with the inherited speed coefficient and draws
 * each cell's title, value and unit. updatePreferences loads localized labels before laying out
 * again.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.R;

public class TripSpeedView extends TripGenericView {

	public String strMax 											= "MAX";

	public String strAverage 										= "AVERAGE";

	public String strMovingAverage 									= "MOVING AVERAGE";

	/**
	 * Formatted maximum, average and moving-average values, in the same order as dataCells.
	 */
	private String [] strSpeed 										= new String[3];

	/**
	 * Starts at 2, so calculateGeometry skips layout until onLayout supplies a real size.
	 */
	int width 														= 2;
	int height 														= 2;

	boolean vertical 												= false;

	final Rect rcDataline 											= new Rect();
	final Rect rcValue 												= new Rect();
	final Rect rcUnits 												= new Rect();

	protected int baseLine 											= 0;

	TripDataCell[] dataCells 										= null;

	public TripSpeedView(Context context) {
		super(context);

		strTitle = "SPEED";

	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		
		drawTitle(canvas);

		if (status != null) {
			// With no moving time, all three show 0.0, which avoids dividing by zero below.
			if (status.getMovingTime() <= 0) {
				strSpeed[0] = "0.0";
				strSpeed[1] = "0.0";
				strSpeed[2] = "0.0";
			} else {
				// Multiplying by 10, truncating to int and dividing by 10 keeps one decimal
				// without rounding; e.g. 12.3456 m/s * 3.6 = 44.444 shows 44.4.
				strSpeed[0] = String.valueOf((int)(status.getMaxSpeed() * mSpeedCoeff * 10.0) / 10.0f);
				strSpeed[1] = String.valueOf((int)(status.getAverageSpeed() * mSpeedCoeff * 10.0) / 10.0f);

				double moveSpeed = 0;
				// The moving average is total distance over moving seconds; below 180000 ms the
				// division keeps fractional seconds.
				if (status.getMovingTime() < 3*60*1000)
					moveSpeed = status.getTotalDistance() / (status.getMovingTime() / 1000.0);
				else
					moveSpeed = status.getTotalDistance() / (status.getMovingTime() / 1000);
				
				// Capped at the recorded maximum, so the moving average never shows above it.
				if (status.getMaxSpeed() < moveSpeed)
					moveSpeed = status.getMaxSpeed();
				strSpeed[2] = String.valueOf((int)(moveSpeed * mSpeedCoeff * 10.0) / 10.0f);
			}

		    headerPaint.setTextSize(titleTextSize);
		    headerPaint.setColor(clrSecondText);
		    if (vertical)
				headerPaint.setTextAlign(Align.LEFT);
		    else
		    	headerPaint.setTextAlign(Align.CENTER);
		    textPaint.setTextSize(valueTextSize);
			textPaint.setTextAlign(Align.RIGHT);
			textPaint.setColor(clrText);
			unitPaint.setTextSize(unitTextSize);
		    unitPaint.setColor(clrUnit);
		    unitPaint.setTextAlign(Align.LEFT);


		    // Vertical titles are left-aligned on their box bottom; horizontal titles are centered
		    // over the data line at the title box top. Values are right-aligned to rcValue's right
		    // edge, and units are left-aligned after them.
		    for (int i = 0; i < 3; ++i) {
			    if (vertical)
				    canvas.drawText(dataCells[i].strTitle, dataCells[i].rcTitle.left, dataCells[i].rcTitle.bottom, headerPaint);                		
			    else
				    canvas.drawText(dataCells[i].strTitle, dataCells[i].rcDataline.centerX(), dataCells[i].rcTitle.top, headerPaint);                		
			   	canvas.drawText(strSpeed[i], dataCells[i].rcValue.right, dataCells[i].rcValue.bottom, textPaint);
			   	canvas.drawText(strSpeedUnits, dataCells[i].rcUnits.left, dataCells[i].rcUnits.bottom, unitPaint);
			}
		}
	}

	@Override
	public float getBaseFontSize() {
		return 0;
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		width = right - left;
		height = bottom - top;
		
		if (width < height)
			vertical = true;
		else
			vertical = false;
		
		calculateGeometry();
	}

	@Override
	protected void calculateGeometry() {
		// Cells are created once, with whatever labels are current at that moment.
		if (dataCells == null) {
			dataCells = new TripDataCell[3];
			dataCells[0] = new TripDataCell(strMax);
			dataCells[1] = new TripDataCell(strAverage);
			dataCells[2] = new TripDataCell(strMovingAverage);
		}

		if (dataCells == null) return;
		if ((width <= 2) || (height <= 2)) return;
		
		if (vertical) {
		    // The height left below the view title is split into three rows, each shortened by
		    // half a corner radius and stacked at multiples of h/3.
		    int h = (int)(height - (rcTitle.height() + rcTitle.top + radCorner / 2.0f));
		    
	    	dataCells[0].calcTitledValueGeometry(width - (int)radCorner, (int)(h / 3.0f - radCorner / 2.0f), 
	    			(int)radCorner, (int)(rcTitle.bottom + radCorner / 2.0f), 
	    			strSpeedUnits, Align.LEFT);
	    	dataCells[1].calcTitledValueGeometry(width - (int)radCorner, (int)(h / 3.0f - radCorner / 2.0f), 
	    			(int)radCorner, (int) (rcTitle.bottom + radCorner / 2.0f + h / 3), 
	    			strSpeedUnits, Align.LEFT);
	    	dataCells[2].calcTitledValueGeometry(width - (int)radCorner, (int)(h / 3.0f - radCorner / 2.0f), 
	    			(int)radCorner, (int) (rcTitle.bottom + radCorner / 2.0f + h * 2 / 3), 
	    			strSpeedUnits, Align.LEFT);
		} else {
		    int h = (int)(height - radCorner / 2.0f);
		    
	    	// Three equal columns at x = 0, width/3 and 2*width/3, all starting below the view
	    	// title.
	    	dataCells[0].calcTitledValueGeometry(width / 3, (int)(h - radCorner / 2.0f), 
	    			0, rcTitle.bottom, 
	    			strSpeedUnits, Align.CENTER);
	    	dataCells[1].calcTitledValueGeometry(width / 3, (int)(h - radCorner / 2.0f), 
	    			width / 3, rcTitle.bottom, 
	    			strSpeedUnits, Align.CENTER);
	    	dataCells[2].calcTitledValueGeometry(width / 3, (int)(h - radCorner / 2.0f), 
	    			width * 2 / 3, rcTitle.bottom,
	    			strSpeedUnits, Align.CENTER);
		}
	}

	@Override
	public void updatePreferences() {
		super.updatePreferences();
		// Labels are loaded before calculateGeometry, so cells created on its first call carry the
		// localized titles.
		strTitle = getResources().getString(R.string.trip_speed);
		strMax = getResources().getString(R.string.trip_speed_max);
		strAverage = getResources().getString(R.string.trip_speed_average);
		strMovingAverage = getResources().getString(R.string.trip_speed_moving_average);
		calculateGeometry();
	}

	@Override
	public boolean onTouchDetected(MotionEvent event) {
		// Declining every event means the base class never arms a long click or reports a click
		// for this view.
		return false;
	}

}
