package com.valnozo.toolcore.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valnozo.toolcore.utils.StringUtils;

import java.util.ArrayList;

/**
 * 
 * HelpOverlay provides frame for helping users to find a required function for them.
 * Overlay view is a semi-transparent black view placed on top of other views.  
 * Overlay contains areas with text annotation for every specific area of underlying view.   
 *
 */

public class HelpOverlayView extends View {

    private final Context mContext;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<HelpRecord> mHelps = new ArrayList<HelpRecord> ();
    
    /**
     * An area of the underlying view together with its label; the rectangle is copied on
     * construction.
     */
    private class HelpRecord {
    	public final Rect mRect = new Rect();
    	public final String mText;
    	    	
        public HelpRecord(Rect rc, String text) {
            mRect.set(rc);
            mText = text;
        }
    }
    
	public HelpOverlayView(Context context) {
		super(context);
		mContext = context;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		int widht = getMeasuredWidth(), height = getMeasuredHeight();
		int size = Math.min(widht, height);
		// Text height is five percent of the shorter side, e.g. 24 px on a 480 px wide screen.
		float textSize = size * 0.05f;
		
        // A half-transparent black fill dims the views underneath.
        canvas.drawColor(Color.argb(0x80, 0, 0, 0));

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(255);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(textSize);

        for (HelpRecord hr : mHelps) {
        	// draw help text only if the item area is large enough
        	if (hr.mRect.width() > 50 && hr.mRect.height() > 20) {
               StringUtils.drawMultilineText
            		(canvas, hr.mRect.centerX(), hr.mRect.centerY(), hr.mRect.width(), hr.mText, mPaint);
        	}
        }

        super.onDraw(canvas);
    }

	
	/**
	 * Areas accumulate until reset, and nothing here triggers a redraw.
	 */
	public void setHelpArea(Rect rArea, String text) {
        HelpRecord hr = new HelpRecord(rArea, text);
    	mHelps.add(hr);
	}
	
	public void reset() {
		mHelps.clear();
	}
	
}
