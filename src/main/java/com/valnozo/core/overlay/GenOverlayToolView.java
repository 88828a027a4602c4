/*
 * Base round overlay view: it turns its measured size into a centre point, radii and rectangles,
 * draws a translucent background disc with a thin white ring, and offers text and repaint helpers
 * to subclasses. onMeasure feeds setSize, which subclasses override to rebuild their own graphics,
 * so the geometry fields are valid only after a measure pass with a positive size. drawBlocked,
 * mMode, dataRelable and clrAlt are shared state that subclass drawing reads. onUpdatePreferences
 * sets clrAlt from a first-use time kept in the current profile's preferences.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;

/**
 * Generic class for simple overlay tool view.
 */
public class GenOverlayToolView extends View {

	public static final int MODE_WORK = 0;
	public static final int MODE_SETUP = 1;

	private boolean isTouchable;
	

	
	/**
	 * Device scale for one pixel from Utils.getOnePixel; strokes, borders and gaps are multiplied
	 * by it.
	 */
	float onePix = 1;
	
	protected String mText = null;
	
	public boolean onPause = false;


	// current mode 
	protected int mMode = MODE_WORK;
	
	
	protected int measuredWidth = 0;
	protected int measuredHeight = 0;
	
	// center position of tool
	protected int cx = 0;
	protected int cy = 0;
	
	// width and height of tool
	protected int toolWidth = 0;
	protected int toolHeight = 0;

	/**
	 * Covers the whole tool from 0,0; its centre gives cx and cy.
	 */
	public final Rect rcInvalidRect = new Rect();
	
	/**
	 * Radius inside the border, set by setSize; the default of 1 stays until a positive size
	 * arrives.
	 */
	protected int dashRadius = 1; 
	/**
	 * Border thickness in onePix units; the disc stroke and the ring inset are derived from it.
	 */
	protected float blackBorder = 6;
	
	RectF rcValueCircle = new RectF();
	
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
	protected int alphaBackground = 128;
	
	protected int clrBackground = 0xFF000000;
	
	protected boolean drawBlocked = false;
	
	protected boolean dataRelable = false;
	
	public boolean mIsJB = false;
	
	protected boolean warningText = false;
	protected int warningCounter = 0;
	
	protected Context mContext;
	/**
	 * Set only by onUpdatePreferences; CompassOverlay shows a notice instead of the compass while
	 * it is 0.
	 */
	protected long clrAlt = 0;
	protected boolean proVersion = false;

	
	
	public GenOverlayToolView(Context context) {
		super(context);
        
		mContext = context;
		
        Resources r = context.getResources();
        
        onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
	}
	
	public void setText(String text) {
		
		mText = text;
		invalidate();
		
	}
	
	/**
	 * Any mode above MODE_SETUP falls back to MODE_WORK; values below zero pass through unchanged.
	 */
	public void setMode(int mode) {
		mMode = mode > MODE_SETUP ? MODE_WORK : mode;
		invalidate();
	}
	
	/**
	 * Centres the text at x on one or two lines, shrinking the font only when Utils.findFontSize
	 * returns a smaller size for areaWidth, and restoring the size afterwards.
	 */
	protected void drawMultilineText(Canvas canvas, int x, int y, int areaWidth, String text, Paint paint) {
		if (text == null || text.length() == 0) {
			return;
		}
		
		int begin = 0;
		paint.setTextAlign(Paint.Align.CENTER);
		
		float textSize = paint.getTextSize();

		// The search starts at index 1, so a leading newline does not split; only the first
		// newline splits, and everything after it, further newlines included, forms the second
		// line.
		int pos = text.indexOf('\n', 1);
		if (pos == -1) {
			float newTextSize = Utils.findFontSize(text, textSize, areaWidth, paint);
            if (newTextSize < textSize ) {
            	paint.setTextSize(newTextSize);
            }
            
			canvas.drawText(text, begin, text.length(), x, y, paint);
			
            if (newTextSize < textSize ) {
            	paint.setTextSize(textSize);
            }
            
		} else {
			
			float newTextSize = Utils.findFontSize(text, textSize, areaWidth, paint, begin, pos);
            if (newTextSize < textSize ) {
            	paint.setTextSize(newTextSize);
            }
			// Lines sit half the original size above and below y; the second line is fitted
			// starting from the first line's size, so it is never drawn larger.
			canvas.drawText(text, begin, pos, x, y - textSize/2, paint);

			begin = pos + 1;
			newTextSize = Utils.findFontSize(text, paint.getTextSize(), areaWidth, paint, begin, text.length());
            if (newTextSize < paint.getTextSize() ) {
            	paint.setTextSize(newTextSize);
            }
			canvas.drawText(text, begin, text.length(), x, y + textSize/2, paint);

			paint.setTextSize(textSize);
		}
	}
	
    /**
     * Uses the raw spec sizes, not the measured dimensions, and passes them to setSize, so
     * subclasses rebuild their geometry on every measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        setSize(measuredWidth, measuredHeight);
    }
    
	/**
	 * Set initial size parameters
	 * 
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		
		toolWidth = width;
		toolHeight = height;
		
		// Zero or negative sizes only store width and height; the centre, radius and rectangles
		// keep their old values.
		if (toolWidth > 0 && toolHeight > 0) {
			rcInvalidRect.set(0, 0, toolWidth, toolHeight);
			cx = rcInvalidRect.centerX();
			cy = rcInvalidRect.centerY();

			// Example: 200x150 with onePix 2 gives 75 - 12 = 63, and the 4-pixel gap shrinks
			// rcValueCircle inside that radius.
			dashRadius = (int) (Math.min(toolWidth, toolHeight) / 2 - blackBorder * onePix);
			
			int gap = (int) (2 * onePix);
			rcValueCircle.set(cx - dashRadius + gap, cy - dashRadius + gap, cx + dashRadius - 1 - gap, cy + dashRadius - 1 - gap);
		}		
		
	}
	
	/**
	 * The disc's stroke straddles radius minus half the border, so its outer edge meets the tool
	 * bounds; a one-pixel white ring sits on its centre line, plus a second ring half a border
	 * further in when touchable. Example: radius 100, border 6, onePix 2 gives a 12-wide stroke at
	 * 94 and rings at 94 and 88.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (drawBlocked) {
			return;
		}

		
		ringPaint.setColor(clrBackground);
		ringPaint.setAlpha(alphaBackground);
		ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		ringPaint.setStrokeWidth(blackBorder * onePix);
		
		int radius = Math.min(toolWidth / 2, toolHeight / 2);
		canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth() / 2, ringPaint);

		
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(1 * onePix);
		ringPaint.setColor(0xFFFFFFFF);
		float intRadius = radius - blackBorder * onePix / 2;
		canvas.drawCircle(cx, cy, intRadius, ringPaint);
		
		if (isTouchable) {
			intRadius = intRadius - blackBorder * onePix / 2;
			canvas.drawCircle(cx, cy, intRadius, ringPaint);
		}
	}

	
	/**
	 * A blocked view skips onDraw entirely; unblocking repaints at once, blocking does not.
	 */
	public void blockDrawing(boolean block) {
		drawBlocked = block;
		if (!drawBlocked) {
			invalidate();
		}
	}

	/**
	 * Set data validity
	 * @param val
	 */
	public void setRelability(boolean val) {
		// Repaints only when the value actually changes.
		boolean bUpdate = false;
		if (dataRelable != val)
			bUpdate = true;

		dataRelable = val;
		
		if (bUpdate) {
			
			intInvalidate();
		}
	}
	
	/**
	 * mIsJB, set through CompassOverlay.setBearing, adds a parent repaint before the view's own.
	 */
	protected void intInvalidate() {
		if (mIsJB) {
			((View) getParent()).invalidate();
			
			invalidate();
		} else {
			invalidate();
		}		
	}
	
	
	public void showWarning() {
		warningText = true;
		warningCounter = 3;
	}


	
	/**
	 * Two passes: a black pass with a soft shadow at the given alpha, then the coloured fill
	 * without shadow on top. Colour and alpha are restored, but the style stays FILL and the
	 * shadow stays cleared.
	 */
	protected void drawSimpleTextLine(Canvas canvas, float x, float y, String text, int alpha, Paint paint, int color) {
		int oldColor = paint.getColor();
		int oldAlpha = paint.getAlpha();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLACK);
		paint.setAlpha(alpha);
		paint.setShadowLayer(3 * onePix, 0, 0, Color.argb(alpha, 0, 0, 0));
		canvas.drawText(text, x, y, paint);
		
		paint.setShadowLayer(0, 0, 0, Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAlpha(alpha);
		canvas.drawText(text, x, y, paint);
		
		paint.setColor(oldColor);
		paint.setAlpha(oldAlpha);		
	}	

	/**
	 * Without pro, the first call stores the current time and sets clrAlt 42; later calls within
	 * 14 days set it to the days left when that is 3 or fewer, else 42. Example: 12 days after
	 * first use, 2 days remain, so clrAlt is 2. After 14 days clrAlt is left as it was.
	 */
	public void onUpdatePreferences() {
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref == null)
			return;

		if (!proVersion) {
			long lastUsingTime = pref.getLong("PREF_TIMED_VAL_0", 0);
			if (lastUsingTime == 0) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putLong("PREF_TIMED_VAL_0", System.currentTimeMillis());
					edit.commit();
				}
				clrAlt = 42;
			} else {
				// count days before block (14 days period)
				long deltaT = System.currentTimeMillis() - lastUsingTime;
				if (deltaT < 1209600000L){
					deltaT = 1209600000L - deltaT;
					// Integer division rounds down, so 3.9 days left counts as 3.
					long days = deltaT / 86400000L;
					if (days > 3) {
						clrAlt = 42;
					} else
						clrAlt = days;
				}
			}
		} else {
			clrAlt = 42;
		}
	}
	 	

	/**
	 * Same repaint rule as intInvalidate, but public.
	 */
	public void myInvalidate() {
		if (mIsJB) {
			((View) getParent()).invalidate();
			invalidate();
		} else {
			invalidate();
		}
	}

	/**
	 * Touch mode adds the inner ring in onDraw.
	 */
	public void setTouchMode(boolean isTouchable) {
		this.isTouchable = isTouchable;
		invalidate();
	}	
	
}
