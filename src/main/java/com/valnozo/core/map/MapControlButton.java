/*
 * Draws a map overlay button as a filled circle, rectangle or rounded rectangle, with an optional
 * outline and a centred text glyph from a loaded font as its icon. The paint and the look settings
 * are static and shared by all instances, so onDraw resets the colour, alpha and style before each
 * shape. Touches are handled only while the view is activated. A down inside the hit area gives
 * haptic feedback and calls onPressed on the listeners, and an up inside the hit area calls
 * onReleased. Measurement always produces a square, which defaults to twice the theme row height.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.widget.ListenerList;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.Fonts.FontLoader;

public class MapControlButton extends View {

	public interface ButtonListener {
		public void onPressed(int id);
		public void onReleased(int id);
	}

	// draw settings
	protected  static final Paint 		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Fill alpha while the button is activated. Inactive buttons are filled at half this value.
	 */
	protected  static int 				alpha = 128;
	protected  static int 				color = Color.BLACK;
	protected  static boolean 			strokeEnabled  = true;
	protected  static int 				strokeWidth  = 2;
	protected  static int 				strokeInset  = 2;
	/**
	 * Fraction of the shorter side that is kept as a margin around the drawn shape.
	 */
	protected  static float 			iconScale = 0.1f;
	protected  static Typeface 			typeface = null;
	protected  static boolean 			hapticEnabled = true;

	// settings
	protected int						frameColor = Color.WHITE;

	protected int						shape = 0; // 0 - circle, 1 - rect, 2 - rounded rect

	protected String					icon = "";
	protected int						iconColor = Color.WHITE;
	protected float 					iconSize = 0.5f;

	/**
	 * These listeners receive the view id on press and on release.
	 */
	private ListenerList<ButtonListener> listeners = new ListenerList<ButtonListener>();
	
	private RectF bounds = new RectF();
	
	
	public MapControlButton (Context context) {
		super(context);
		initPaint(context);
	}
	
	public MapControlButton (Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public void addListener(ButtonListener listener) {
		listeners.add(listener);
	}

	private void notifyPressed() {
		listeners.dispatch(new ListenerList.ListenerCallback<ButtonListener>() {
			@Override
			public void call(ButtonListener listener) {
				listener.onPressed(getId());
			}
		});
	}

	private void notifyReleased() {
		listeners.dispatch(new ListenerList.ListenerCallback<ButtonListener>() {
			@Override
			public void call(ButtonListener listener) {
				listener.onReleased(getId());
			}
		});
	}
	
	private void initPaint(Context context) {
		// The typeface is loaded once and cached in the static field. Loading is skipped in the
		// layout editor preview.
		synchronized (this) {
			if (!isInEditMode()) {
				if (typeface == null)
					typeface = FontLoader.load(context);
				if (typeface!=null) {
					paint.setTypeface(typeface);
				}
			}
			
			// With centre alignment, the x passed to drawText is the middle of the glyph.
			paint.setTextAlign(Align.CENTER);
		}
	}

	public void setFrameColor(int color) {
		frameColor = color;
	}

	public void setIcon(String icon) {
		if (icon==null)
			this.icon = "";
		else
			this.icon = icon;
	}

	public void setIcon(int resId) {
		Resources res = getContext().getApplicationContext().getResources();
		setIcon(res.getString(resId));
	}
	
	public void setIconColor(int color) {
		iconColor = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cx = getMeasuredWidth();
		int cy = getMeasuredHeight();
		int hcx = cx / 2;
		int hcy = cy / 2;

		float minScale = iconScale;
		
		// For a 100x100 view with iconScale 0.1, minSize is 10 and cx and cy both become 80. That
		// gives a circle of radius 40 centred at (50,50), or rectangle bounds from 10 to 80.
		int minSize = (int)(Math.min(cx, cy) * minScale);
		cx -= minSize * 2;
		cy -= minSize * 2;

		paint.setColor(color);
		if (isActivated()) {
			paint.setAlpha(alpha);
		} else {
			paint.setAlpha(alpha/2);
		}
		paint.setStyle(Style.FILL);
		if (shape == 0) {
			canvas.drawCircle(hcx, hcy, Math.min(cx, cy)/2, paint);
		} else if (shape == 1) {
			bounds.set(minSize, minSize, cx, cy);
			canvas.drawRect(bounds, paint);
		} else if (shape == 2) {
			bounds.set(minSize, minSize, cx, cy);
			// The corner radius is 15 percent of the shorter side, so 70 gives 10.5.
			float rd = 0.15f * Math.min(bounds.width(), bounds.height()); 
			canvas.drawRoundRect(bounds, rd, rd, paint);
		}

		if (strokeEnabled) {
			paint.setColor(frameColor);
			if (isActivated()) {
				paint.setAlpha(255);
			} else {
				paint.setAlpha(128);
			}
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			
			if (shape == 0) {
				// The outline circle is drawn inside the fill by twice strokeInset.
				canvas.drawCircle(hcx, hcy, Math.min(cx, cy)/2 - strokeInset * 2, paint);
			} else if (shape == 1) {
				bounds.set(minSize + strokeInset, minSize + strokeInset, cx - strokeInset, cy - strokeInset);
				canvas.drawRect(bounds, paint);
			} else if (shape == 2) {
				bounds.set(minSize + strokeInset, minSize + strokeInset, cx - strokeInset, cy - strokeInset);
				float rd = 0.15f * Math.min(bounds.width(), bounds.height()); 
				canvas.drawRoundRect(bounds, rd, rd, paint);
			}
		}

		if (!icon.isEmpty()) {
			// The icon size comes from the reduced size, so 80 * 0.5 gives 40.
			float textSize = Math.min(cx, cy) * iconSize;
			paint.setTextSize(textSize);
			paint.setColor(iconColor);
			if (isActivated()) {
				paint.setAlpha(255);
			} else {
				paint.setAlpha(128);
			}
			paint.setStyle(Style.FILL);
			// Moving the baseline down by a third of the text size places the glyph roughly around
			// the vertical centre.
			canvas.drawText(icon, hcx, hcy + textSize * 0.33f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		// Inactive buttons return false, so their touches go on to the views beneath.
		if (isActivated()) {
			int action = event.getAction();
			float x = event.getX(), y = event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (hitTest(x, y)) {
					if (hapticEnabled)
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					notifyPressed();
					// Returning true on the down event claims the gesture, which lets the matching
					// up event reach this view.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (hitTest(x, y)) {
					res = true;
					notifyReleased();
				}
				break;
			}
		}
		return res;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);

		int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int hMode = View.MeasureSpec.getMode(heightMeasureSpec);


		ThemeManager mgr = ThemeManager.getInstance(null);
		
		// Default side length when the parent gives no exact size.
		int defaultValue = (int)(2 * mgr.rowHeight);

		// First calculate width using current width constraints
		switch (wMode) {
		case MeasureSpec.AT_MOST:
			w = (defaultValue < w)?defaultValue:w;
			break;

		case MeasureSpec.EXACTLY:
			break;

		case MeasureSpec.UNSPECIFIED:
			w = defaultValue;
			break;
		}

		// And now height using current height constraints
		switch (hMode) {
		case MeasureSpec.AT_MOST:
			h = (defaultValue < h)?defaultValue:h;
			break;

		case MeasureSpec.EXACTLY:
			break;

		case MeasureSpec.UNSPECIFIED:
			h = defaultValue;
			break;
		}

		int s = Math.min(w, h);
		if (w ==0 || h == 0) {
			// If one side is 0, the other side is used, so w=0 and h=96 gives a 96x96 view.
			s = Math.max(w, h);
		}
		
		if (isInEditMode()) {
			s = 100;
		}

		setMeasuredDimension(s, s);
	}

	public boolean hitTest(float x, float y) {
		int oW = getWidth();
		int oH = getHeight();

		if (shape == 0) {
			int cx = oW/2;
			int cy = oH/2;
			int iX = cx;
			int iY = cy;
			float dX = Math.abs(iX - x);
			float dY = Math.abs(iY - y);
			// The distance from the view centre is truncated to an int and compared with the
			// smaller half-size of the whole view, not with the drawn radius. In a 100x80 view, a
			// touch at (50,5) is 35 away, which is within 40, so it hits.
			int iRes = (int) Math.sqrt(dX*dX + dY*dY);
			iRes = iRes <= Math.min(iX, iY) ? iRes : Integer.MAX_VALUE;
			return (iRes <= Math.min(iX, iY));
		} else {
			// The comparisons are strict, so touches exactly on an edge or outside the view miss.
			return (x > 0 && x < oW && y > 0 && y < oH);
		}
	}
}
