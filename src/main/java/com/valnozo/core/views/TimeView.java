/*
 * Draws a rounded panel with a vertical blue-to-black gradient, a title line and two rows that
 * pair a label with a clock time. onMeasure reloads the colours and then rebuilds the paints, so
 * sizes follow scale and the gradient follows the measured height. drawFrame positions the title
 * by align. It turns primaryTime and secondaryTime, counted in seconds, into hour and minute text.
 * highlight only picks the colour of the first time; the second always uses inactiveColor.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.Locale;

/**
 * Shows two times with their labels under a title
 */
public class TimeView extends ToolView {

	private static String tag = "TimeView";
	private Typeface boldTypeface;
    private boolean nightMode;
    
    int unitColor;
    int activeColor;
    int inactiveColor;
    
	Paint backgroundPaint = new Paint(), valuePaint = new Paint(), labelPaint = new Paint();
	protected RectF bounds = new RectF();
	
	float scale;
	
	LinearGradient gradient;
	String title;
	String firstLabel;
	String secondLabel;
	
	long primaryTime;
	long secondaryTime;
	private boolean highlight;
	
	private Paint.Align align;
	private int gap;
	
	protected float margin;
	
	Context	context;
	
	/**
	 * Paint sizes come from scale, and margin becomes 7 * scale, so 14 at scale 2. labelPaint
	 * takes unitColor, so loadColors must run first, as onMeasure does.
	 */
	protected void initPaints(Resources res) {
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setStrokeWidth(2);
		
		// The bold typeface is built once and kept for later measure passes.
		if (boldTypeface == null)
			boldTypeface = Typeface.create("sans", Typeface.BOLD);

		valuePaint.setTypeface(boldTypeface);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setStyle(Style.FILL);
		valuePaint.setTextAlign(Align.LEFT);
		valuePaint.setTextSize(10.0f * scale);

		labelPaint.setStyle(Style.FILL);
		labelPaint.setTextSize(12.0f * scale);
		labelPaint.setColor(unitColor);
		labelPaint.setTextAlign(Align.LEFT);
		
		margin = 7.0f * scale;
	}
	
	protected void loadColors(Resources res)
	{
		gradient = null;
		// The gradient runs from the top down to the measured height minus two margins. CLAMP
		// keeps everything below that black.
		gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - margin * 2, Color.rgb(0, 120, 171), Color.BLACK, TileMode.CLAMP);
		backgroundPaint.setShader(gradient);

		// The resource colour applies only when there are no current profile prefs. Otherwise the
		// stored pref wins, or ToolColors.colorOrange if the pref is unset.
		unitColor = res.getColor(R.color.unit_color);
        SharedPreferences settings = ProfileManager.getCurrentPrefs(context);
        if (settings != null)
            unitColor = settings.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
	}
	
	@Override
	protected void drawFrame(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight(); 
		int midx = width / 2;
		int midy = height / 2;

		bounds.set(0, 0, width, height);
		canvas.drawRoundRect(bounds, margin, margin, backgroundPaint);
	
		// The title uses 14 * scale and activeColor. labelPaint goes back to 12 * scale and
		// unitColor afterwards so the row labels draw with those.
		valuePaint.setTextSize(14.0f * scale);
		labelPaint.setTextSize(14.0f * scale);
		labelPaint.setColor(activeColor);
		if (this.align == Paint.Align.RIGHT)
			canvas.drawText(title, width - margin - gap, margin / 2 + labelPaint.getTextSize(), labelPaint);
		else if (this.align == Paint.Align.CENTER) {
			// The old alignment is saved and restored because the rows expect a left-aligned
			// labelPaint.
			Paint.Align oldAlign = labelPaint.getTextAlign();
			labelPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, width/2, margin / 2 + labelPaint.getTextSize(), labelPaint);
			labelPaint.setTextAlign(oldAlign);
		}
		else
			canvas.drawText(title, margin, margin / 2 + labelPaint.getTextSize(), labelPaint);
		labelPaint.setTextSize(12.0f * scale);
		labelPaint.setColor(unitColor);
		
		// y starts at the title baseline, taken from the 14 * scale value size, and each row adds
		// 24 * scale. At scale 1 and margin 7 the baselines are 17, 41 and 65.
		int y = (int) (margin / 2 + valuePaint.getTextSize());
		int x = (int) margin;
		// Labels draw left-aligned at x and values right-aligned at x + gap, so with RIGHT the
		// values end at width - margin. CENTER and null keep the rows at the left margin.
		if (this.align == Paint.Align.RIGHT)
			x = (int) (width - margin - gap); 
		
		valuePaint.setTextSize(24.0f * scale);
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		if ( this.highlight )
			valuePaint.setColor(this.activeColor);
		else
			valuePaint.setColor(this.inactiveColor);

		String text;
		// Hours wrap at 24, and the separator depends on whether the seconds are even or odd.
		// 45296 gives 12:34, while 45297 gives "12.34".
		long seconds = this.primaryTime % 60;
		long minutes = (this.primaryTime / 60) % 60;
		long hours = (this.primaryTime / 3600) % 24;
		
		if (seconds % 2 == 0)
			text = String.format(Locale.US, "%d:%02d", hours, minutes);
		else
			text = String.format(Locale.US, "%d.%02d", hours, minutes);

		y += valuePaint.getTextSize();
		canvas.drawText(this.firstLabel, x, y, labelPaint);
		canvas.drawText(text, x + gap, y, valuePaint);

		seconds = this.secondaryTime % 60;
		minutes = (this.secondaryTime / 60) % 60;
		hours = (this.secondaryTime / 3600) % 24;

		if (seconds % 2 == 0)
			text = String.format(Locale.US, "%d:%02d", hours, minutes);
		else
			text = String.format(Locale.US, "%d.%02d", hours, minutes);

		y += valuePaint.getTextSize();
		// The second time ignores highlight and always draws in inactiveColor.
		valuePaint.setColor(this.inactiveColor);
		canvas.drawText(this.secondLabel, x, y, labelPaint);
		canvas.drawText(text, x + gap, y, valuePaint);
	}
	
	@Override
	protected void drawStatic(Canvas canvas) {
		
	}

	@Override
	protected void onLongPress() {
	}

	@Override
	protected boolean handleTouch(MotionEvent me) {
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Resources res = getResources(); 
		loadColors(res);
		initPaints(res);
	}

	/**
	 * Call when night mode is changed
	 */
	@Override
	public void setNightMode(boolean enabled) {
		this.nightMode = enabled;
		reset();
	}
    
	@Override
	public void setBorderWidth(float width) {
	}

	public void setAlign(Align align) {
		this.align = align;
		invalidate();
	}

	protected TimeView() {
		super(null);
	}
}
