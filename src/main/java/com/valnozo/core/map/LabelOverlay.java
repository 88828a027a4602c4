package com.valnozo.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valnozo.util.AppUtils;

import java.util.ArrayList;

/**
 * This view renders text labels centered inside their bounding rectangles
 * over a semi-transparent dark background.
 * It can be used as an overlay over a map view.
 */
public class LabelOverlay extends View {

	/**
	 * Labels are drawn in insertion order; duplicates are kept, since addLabel never checks for an
	 * existing entry.
	 */
	private final ArrayList<LabelEntry> labels = new ArrayList<LabelEntry>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Context context;
	
	
	private class LabelEntry {		
		public final Rect bounds = new Rect(); 
		public final String text;	
		
		public LabelEntry(Rect b, String str) {
			// The rectangle is copied, so later changes to the caller's Rect do not move the
			// label.
			bounds.set(b);
			text = str;
		}
	}

	public LabelOverlay(Context context) {
		super(context);        
		this.context = context;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		
		// Text size is 5% of the shorter side, e.g. a 1080x1920 view gives 54 px; a zero-sized
		// view gives size 0.
		float fontSize = 0.05f * Math.min(w, h);
				
		// Alpha 0x80 darkens the whole view by about half, under every label.
		int color = Color.argb(0x80, 0, 0, 0);
		canvas.drawColor(color);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
		paint.setAlpha(255);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(fontSize);

		// labels whose bounds are too small to hold text are skipped
		for (LabelEntry label : labels) {
			// Both limits are strict: a 50 px wide or 20 px tall box is skipped.
			if (label.bounds.width() > 50 && label.bounds.height() > 20) {
				AppUtils.drawFittedText(canvas, label.bounds.centerX(), label.bounds.centerY(), label.bounds.width(), label.text, paint);
			}
		}

		super.onDraw(canvas);
	}
	
	
    /**
     * Add a new label to the label list. The label content is specified by
     * bounding box and text description
     *
     * @param bounds
     * @param text
     */
    public void addLabel(Rect bounds, String text) {
        // Adding does not call invalidate, so the label appears only on the next redraw.
        LabelEntry label = new LabelEntry(bounds, text);
        labels.add(label);
    }

    /**
     * Clear all stored labels
     */
    public void clear() {
        labels.clear();
    }

}
