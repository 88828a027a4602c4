/*
 * Trip panel that shows the total distance from status, scaled by distCoeff and cut to one
 * decimal. The whole part is drawn right-aligned, a smaller decimal digit follows it, and the
 * units string sits at the right edge. onLayout stores the size and calls calculateGeometry, which
 * places rectangles below the parent's title rectangle. calculateGeometry also shrinks the font
 * for values of 100000 or more. updatePreferences reloads the title and recomputes the layout.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.lib.Utils;

public class TripDistanceView extends TripGenericView {

	@SuppressWarnings("unused")
	private static String TAG = "TripDistanceView";

	// Geometry 
	int width = 2;
	int height = 2;
	final Rect rcDataline    = new Rect();
	final Rect rcValue       = new Rect();
	final Rect rcUnits       = new Rect();
	
	protected int baseLine    = 0;

	private float distTextSize     = 10;
	
	@Override
	public float getBaseFontSize() { return 0; 	}
	
	public TripDistanceView(Context context) {
		super(context);
		
		strTitle="DISTANCE";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground (canvas);
		
		drawTitle(canvas);
		
		if (status != null) {

			
			textPaint.setTextSize(distTextSize);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			
			textPaint.setColor(clrText);					
			
		
			// Value				
			float fDist = 0;
			if (status != null)
				fDist = (int)(status.getTotalDistance() * distCoeff * 10.0) /10.0f;
					
			String sDist = String.format("%d", (int) fDist);
			// Both parts share this x: the whole part ends here and the decimal starts here,
			// leaving half a value size of room before the units.
			canvas.drawText(sDist, rcValue.right - valueTextSize / 2, rcValue.bottom, textPaint);
			
			textPaint.setTextSize(distTextSize * 0.85f);
			textPaint.setTextAlign(Paint.Align.LEFT);
			sDist = "." + String.valueOf((int) (fDist * 10 % 10));
			canvas.drawText(sDist, rcValue.right - valueTextSize / 2, rcValue.bottom, textPaint);
			
			unitPaint.setTextSize(unitTextSize);
			unitPaint.setColor(clrUnit);	
			
			unitPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(strDistanceUnits, rcUnits.left, rcUnits.bottom, unitPaint);					}
		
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
		
		// Middle of the data line, lowered by half the title text size.
		baseLine = (int) (rcDataline.bottom - rcDataline.height () / 2 + titleTextSize / 2);
		
		unitPaint.getTextBounds(strDistanceUnits, 0, strDistanceUnits.length(), rcUnits);
		// Units are right-aligned in the data line, with their bottom on the baseline.
		rcUnits.offsetTo(rcDataline.right - rcUnits.width(), baseLine - rcUnits.height());
		
		// data value
		rcValue.set(rcDataline.left,
				 rcDataline.top, 
				 (int)(rcUnits.left - unitTextSize*0.5f), 
				 baseLine);
		
		distTextSize = valueTextSize;
		if (status != null) {
			float fDist = (int)(status.getTotalDistance() * distCoeff * 10.0) /10.0f;
			// Only values of 100000 or more get a font fitted to the width, which is capped at 1.2
			// times a short rectangle's height. The size is fixed here, not in onDraw, so it
			// changes only on layout or a preferences update.
			if (fDist >= 100000.0) {
				String sTemp = String.format("%d", (int) fDist);
				distTextSize = Utils.findFontSize(sTemp,
						rcValue.height() < valueTextSize ? rcValue.height()*1.2f : valueTextSize, (int)(rcValue.width()-valueTextSize/2), textPaint);
			}
		}
	}
	
	@Override
	public void updatePreferences() {
		super.updatePreferences();
		
		strTitle=getResources().getString(R.string.trip_distance);
		
		calculateGeometry();	
	}
	
	@Override
	public boolean onTouchDetected(MotionEvent ev) {
		return false;
	}
}
