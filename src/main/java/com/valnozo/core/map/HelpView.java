/*
 * Full-screen overlay that dims everything beneath it with translucent black and writes help text,
 * centred and wrapped, inside each rectangle registered with setHelpArea. Records accumulate until
 * reset() clears them.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valnozo.toolcore.utils.StringUtils;

import java.util.ArrayList;

public class HelpView extends View {
	
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<HelpRecord> mHelps = new ArrayList<HelpRecord>();
	
	private final Context mContext;
	
	public HelpView(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text size is 5% of the shorter side, e.g. 1080 × 1920 gives 54 px.
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		int side = Math.min(w, h);
		
		float textSize = side * 0.05f;
		
		// fill screen with translucent  color
		canvas.drawColor(Color.argb(0x80, 0x00, 0x00, 0x00));
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(255);
		
		// draw help
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(textSize);
		
		// draw help block if do fit into area
		for (HelpRecord hr : mHelps) {
			// Areas 50 px wide or less, or 20 px tall or less, are skipped.
			if (hr.mRect.width() > 50 && hr.mRect.height() > 20)
				StringUtils.drawMultilineText(canvas, hr.mRect.centerX(), hr.mRect.centerY(), hr.mRect.width(), hr.mText, mPaint);
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Duplicates are not checked; every added area is drawn.
	 */
	public void setHelpArea(Rect rArea, String text) {
		HelpRecord hr = new HelpRecord(rArea, text);
		mHelps.add(hr);
	}
	
	public void reset() {
		mHelps.clear();
	}
	
	private class HelpRecord {
		public final Rect mRect = new Rect();
		public final String mText;
		
		public HelpRecord(Rect rc, String text) {
			// Rect.set copies the coordinates, so the caller may reuse its Rect.
			this.mRect.set(rc);
			this.mText = text;
		}
	}
}
