/*
 * Draws a translucent disk with a thin white ring and centred text, either one line or two split
 * at a newline. setSize stores the drawing size and derives colours, font sizes and typefaces from
 * its smaller side. setPos sets the circle's centre, and setText swaps the text and requests a
 * redraw. Touches are not consumed, so they pass to the containing view.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;

public class OverlaySetupViewSmall extends View {

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	float onePix = 1.0f;           // 1 pixel
	/**
	 * Stroke width of the background disk; it also sets how far the inner ring sits inside the
	 * outer edge.
	 */
	float blackBorder = 6.0f;      // width of local black border

	Typeface mTextFace = null;
	Typeface mSpeedFace = null;
	
	/**
	 * Replaced in initGraphics by 15% of the smaller side and also used by onDraw for the text
	 * baseline offset.
	 */
	protected float	fontSpeedSize = 23.0f;
	protected float	fontUnitSize = 23.0f;

	int speedTextSize = 23;
	
	protected float	speedScale100 = 0.87f;

	// толщина линии
	protected int strokeWidth = 1;
	
	// center coordinate in the canvas
	private int cx = 0;
	private int cy = 0;

	// высота и ширина изображения для расчета размера шрифтов
	private int toolWidth = 0;
	private int toolHeight = 0;
	
	private int dashRadius = 1;

	// colors
	protected int alphaBackground = 128;
	
	protected int clrBackground = Color.BLACK;
	protected int clrUI = Color.WHITE;
	protected int clrCurrSpeed;
	protected int clrMaxSpeed;
	protected int clrTotalSpeed;
	protected int clrSpeedEdge;
	protected int clrSpeedRingNorm;
	protected int clrSpeedRingEdge;
	protected int clrSpeedRingAlarm;
	// текущий выбранный цвет
	private	int currColor = 0;  
	private	int trgColor  = 0; 

	private long clrAlt = 0;
	
	// текущая и целевая прозрачность
	private int currAlpha = 0;
	private int trgAlpha = 0;
	
	// is drawing blocked is necessary
	private boolean drawBlocked = false;
	
	// text to display
	private String mText = null;
	
	Context mContext;
	
	private String mSetupInit = "";
	private String mSetupMove = "";
	public OverlaySetupViewSmall(Context context) {
		super(context);
		mContext = context;
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48.f);
	}

	
	public void blockDrawing(boolean block) {
		drawBlocked = block;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if (!drawBlocked) {
			// draw a circle background
			ringPaint.setColor(clrBackground);
			ringPaint.setAlpha(alphaBackground);
			ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			ringPaint.setStrokeWidth(blackBorder * onePix);
			// The fill is stroked too, and a stroke is centred on its path, so half its width is
			// subtracted to keep the disk inside radius; e.g. 200 by 160 gives radius 80, a path
			// at 77 painted out to 80, the white ring also at 77 and a text area 154 wide.
			int radius = Math.min(toolWidth/2, toolHeight/2);
			canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth()/2.0f, ringPaint);

			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(1.0f * onePix);
			ringPaint.setColor(Color.WHITE);
			float intRadius = radius - blackBorder * onePix/2.0f;
			canvas.drawCircle(cx, cy, intRadius, ringPaint);
			
			// vertical offset of the text baseline
			float fSize = (fontSpeedSize/2.0f);
			// The baseline drops a quarter of fontSpeedSize below the centre, e.g. 24 gives 6
			// pixels, to roughly centre glyphs that sit above their baseline.
			int yOff = (int)(fSize/2.0f);
			int dY = cy + yOff;
			
			drawMultilineText(canvas, cx, dY, (int)(2*intRadius), mText, textPaint);
		}
	}

	/**
	 * Splits only at the first newline found from index 1 on, so a newline at index 0 does not
	 * split; each line's size from Utils.findFontSize is applied only when smaller, and the
	 * paint's original size is restored afterwards.
	 */
	private void drawMultilineText(Canvas canvas, int x, int y, int areaWidth, String text, Paint p) {
		if (text == null || text.length() == 0)
			return;

		int begin = 0;
		p.setTextAlign(Paint.Align.CENTER);
		float textSize = p.getTextSize();
		int pos = text.indexOf('\n', 1);
		if (pos == -1){
			float newTextSize = Utils.findFontSize(text, textSize, areaWidth, p);
			if(newTextSize < textSize)
				p.setTextSize(newTextSize);

			canvas.drawText(text, begin, text.length(), x, y, p);

			if(newTextSize < textSize)
				p.setTextSize(textSize);
		}
		else {
			// draw two lines


			float newTextSize = Utils.findFontSize(text, textSize, areaWidth, p, begin, pos);
			if(newTextSize < textSize)
				p.setTextSize(newTextSize);
			// Baselines sit half the original size above and below y, so with y 100 and size 30
			// they fall at 85 and 115; the second line starts from the first line's size, so it is
			// never larger.
			canvas.drawText(text, begin, pos, x, y - textSize/2, p);
			begin = pos + 1;

			newTextSize = Utils.findFontSize(text, p.getTextSize(), areaWidth, p, begin, text.length());
			if(newTextSize < p.getTextSize())
				p.setTextSize(newTextSize);
			canvas.drawText(text, begin, text.length(), x, y + textSize/2, p);
			p.setTextSize(textSize);
		}
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}
	
	public void onUpdatePreferences() {
		mSetupInit = getResources().getString(R.string.app_overlay_setup);
		mSetupMove = getResources().getString(R.string.app_overlay_setup_move);

		ProfileManager.getCurrentSharedPreferences(mContext);
	}

	/**
	 * Colours and graphics are set up only when both sides are positive; otherwise the previous
	 * values stay. dashRadius is half the smaller side less the border, e.g. 200 by 160 with
	 * border 6 gives 74.
	 */
	public void setSize(int width, int height) {
		toolWidth = width;
		toolHeight = height;
		
		if (toolWidth > 0 && toolHeight > 0) {
			dashRadius = (int)(Math.min(toolWidth, toolHeight)/2 - blackBorder * onePix);
			int lineWidth = (int)(2 * onePix);
			Resources r = getResources();
			initColors(r);
			initGraphics(r);
		}
	}
	
	public void setPos(int x, int y) {
		cx = x;
		cy = y;
		int lineWidth = (int)(2 * onePix);
	}
	
	protected void initColors(Resources r) {
		clrCurrSpeed = Color.WHITE;
		clrMaxSpeed = Color.rgb(200, 50, 0);
		clrTotalSpeed = Color.argb(128, 220, 220, 220);
		clrSpeedEdge = Color.rgb(250, 0, 0);

		clrSpeedRingNorm = clrUI;
		clrSpeedRingEdge = Color.rgb(0, 220, 0);
		clrSpeedRingAlarm = Color.rgb(255, 50, 0);
		
		currColor = clrSpeedRingNorm;
	}

	protected void initGraphics(Resources r) {
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2*onePix);

		if (mTextFace == null) {
			mTextFace = Typeface.create("sans", Typeface.BOLD);
		}

		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSkewX(-0.1f);
		// With 200 by 160 this gives a 24-pixel text size and an 8-pixel unit size; typefaces are
		// created once and reused.
		fontSpeedSize = Math.min(toolWidth, toolHeight) * 0.15f;
		textPaint.setTextSize(fontSpeedSize);
		fontUnitSize = Math.min(toolWidth, toolHeight) * 0.05f;

		if (mSpeedFace == null) {
			mSpeedFace = Typeface.create("sans", Typeface.NORMAL);
		}

	}


        /**
         * Returning false leaves touches to the parent workspace, which tracks presses and long
         * presses.
         */
        @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

}
