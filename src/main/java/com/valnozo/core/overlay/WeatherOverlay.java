/*
 * Draws a circular weather overlay: a title and one fitted value when mode is 1, otherwise a
 * temperature, its unit, and a glyph from an icon font. setSize loads colors, sets up paints and
 * then lays out three rectangles. setWeather replaces the report, lays the rectangles out again
 * (text sizes depend on the temperature string) and refreshes. The paints and rectangles are
 * shared between layout and drawing, so each draw method sets the paint state it needs first.
 */
package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.valnozo.toolcore.util.TextUtils2;
import com.valnozo.toolcore.util.Fonts.IconFontLoader;
import com.valnozo.toolcore.weather.WeatherFetcher;
import com.valnozo.toolcore.weather.WeatherInfo;
import com.valnozo.toolcore.weather.WeatherListener;
import com.valnozo.toolcore.weather.WeatherReport;
import com.valnozo.util.AppUtils;

public class WeatherOverlay extends BaseOverlayView implements WeatherListener  {

	
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float borderWidth = 6;
	
	Typeface typeface = null;
	Typeface fallbackTypeface = null;
	protected float textSize = 36;
	protected float iconTextSize = 36;
	protected float titleTextSize = 23;
	protected float unitTextSize = 23;
	protected float labelSize = 23; 
	protected float unitLabelSize = 23; 
	int iconSize = 23;
	protected int displayMode = 1;
	
	protected int bgColor = Color.WHITE; 
	protected int accentColor = Color.WHITE; 
	protected int textColor = Color.WHITE; 
	protected int unitColor = Color.WHITE; 

	private final static String titleText = "WEATHER";

	/**
	 * Report used until the first setWeather call: time 0, every numeric reading -1000 and one
	 * null argument, so layout and drawing have a report to query before any update arrives.
	 */
	private WeatherInfo noWeather = new WeatherReport(0L, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000, -1000.0f, null, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000.0f);
	private WeatherInfo weather = noWeather;

	
	RectF tempRect = new RectF();
	RectF iconRect = new RectF();
	RectF unitRect = new RectF();
	Rect bounds = new Rect();
	/**
	 * Used only as a sample when fitting iconTextSize; the glyph actually drawn comes from the
	 * report.
	 */
	private String iconText = "\uf001";
	
	public WeatherOverlay (Context context) {
		super(context);
		this.context = context;
    	licensed = AppUtils.isInProcess(this.context, "speedometerpro");	
		
    	strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2*density);
        
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(48);

        setDrawingCacheEnabled(true);
	}

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		
		// Order matters: layoutRects fits the icon size with iconPaint, whose icon typeface is
		// assigned in initPaints.
		Resources resources = getResources();
		loadColors(resources);
		initPaints(resources);
		
		layoutRects();
		
	}

	@Override
	public void updateLayout(int layoutWidth, int layoutHeight) {
		
		centerX = layoutWidth;
		centerY = layoutHeight;

		
		// Insets the dial 2 dp inside the square of side 2*radius around the centre; e.g. density
		// 2, radius 100 and centre (150,150) give 54..245 on both axes.
		int border = (int)(2*density);
		dialRect.set(centerX - radius + border, centerY - radius + border, 
					centerX + radius-1 - border, centerY + radius-1 - border);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (hidden) return;
		super.onDraw(canvas);
		// For a 200x200 view at density 2 this is 100 - 6*2/2 = 94, so the value text may be up to
		// 188 px wide.
		float maxRad = (Math.min(width/2, height/2) - borderWidth*density/2);
		
		if ( mode == 1 ) {
            // Title and value share one size, 15% of the shorter side, and shift lowers the value
            // by a quarter of it. For 200x200: size 30, shift 7, title baseline at y 45.
            float textSize = Math.min(width, height) * 0.15f;	
            int shift = (int)(textSize/2/2); 
			
            // Title
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSkewX(-0.1f);
        	textPaint.setFakeBoldText(true);
        	drawShadowedText(canvas, centerX, (float)(textSize*1.5), titleText,
                   			  255, textPaint, Color.rgb(255, 152, 0));
        	
            // Value
        	textPaint.setTextSize(textSize);
            textPaint.setColor(Color.WHITE);
        	drawFittedText(canvas, centerX, centerY + shift, 
 					        (int)(maxRad*2), text, textPaint);
        	// Skew and fake bold are cleared because drawWeatherText uses the same textPaint and
        	// does not reset them.
        	textPaint.setTextSkewX(0.0f);
        	textPaint.setFakeBoldText(false);
		} else {
			drawWeatherText(canvas);
			drawIcon(canvas);
		}
	}

	@Override
	public void setHidden(boolean layoutHidden) {
		// Hiding removes this overlay from WeatherFetcher's listeners and showing adds it again,
		// so setWeather updates follow visibility.
		super.setHidden(layoutHidden);
		if (layoutHidden)
			WeatherFetcher.removeListener(this);
		else
			WeatherFetcher.addListener(this);
	}
	
	
	protected void loadColors(Resources resources) {
		bgColor = Color.WHITE;
		accentColor = Color.WHITE;
		textColor = Color.WHITE;
		unitColor = resources.getColor(R.color.unit_color);	
	}
	
	protected void initPaints(Resources resources) {
   	strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2*density);
        
	    if (typeface == null) 
	    	typeface = Typeface.create("sans", Typeface.NORMAL);
	    textPaint.setTypeface(typeface);
	    textPaint.setSubpixelText(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A 200 px shorter side gives 20 px title and label sizes and a 50 px unit label size.
        titleTextSize = Math.min(width, height)*0.1f;
        textPaint.setTextSize(titleTextSize);
        labelSize = Math.min(width, height)*0.1f;
        unitLabelSize = Math.min(width, height)*0.25f;

        if (fallbackTypeface == null) 
        	fallbackTypeface = Typeface.create("sans", Typeface.NORMAL);
	    unitPaint.setSubpixelText(true);
        unitPaint.setColor(textColor);
	    unitPaint.setTypeface(fallbackTypeface);
        unitPaint.setTextSize(titleTextSize);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        iconPaint.setTypeface(IconFontLoader.getTypeface(context));
        iconPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void setWeather(WeatherInfo weather) {
		// The report is stored before layoutRects because the temperature size is fitted to the
		// new report's text.
		this.weather = weather;
		layoutRects();
		refresh();
	}
	
	
	/**
	 * Splits the inscribed area into the temperature block on the left,
	 * the icon block top right and the unit block bottom right.
	 */
	protected void layoutRects() {
		
		// For a 200x200 view: extent ≈ 169.7, textH ≈ 110.3, textW ≈ 101.8, iconH ≈ 66.2, left ≈
		// 15.2, top ≈ 28.3. Temperature takes the left 60% of the extent; the right part is split
		// into icon on top and unit below.
		float extent = (float)Math.sqrt(2) * (Math.min(width, height)/2) * 1.2f;		
		float textH = 0.65f * extent;
		float textW = extent*0.6f;
		
		float iconH = textH * 0.6f;
		
		float left = width/2 - extent/2;
		float top = height/2 - textH * 0.65f;
		
		tempRect.set(left, top, left + textW, top + textH);
		iconRect.set(left + textW, top, left + extent, top + iconH);
		unitRect.set(textW + left, iconH + top, extent + left, textH + top);

		// The 2 px inset separates the blocks and takes 4 px off each height, e.g. the unit block
		// goes from about 44.1 to 40.1.
		tempRect.inset(2, 2);
		iconRect.inset(2, 2);
		unitRect.inset(2, 2);
		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);

		// Temperature uses 70% of the largest size fitTextSize allows for the current text in
		// tempRect; the unit is 90% of unitRect's height, about 36 px in the example above.
		textSize = 0.7f * TextUtils2.fitTextSize(weather.getTemperatureText(), tempRect.height(), (int)tempRect.width(), textPaint);
		unitTextSize = unitRect.height()*0.9f;
		
		iconTextSize = 0.95f * TextUtils2.fitTextSize(iconText, iconRect.height(), (int)iconRect.width(), iconPaint);
	}
	
		
	private void drawIcon(Canvas canvas) {
		iconPaint.setTypeface(IconFontLoader.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.CENTER);
		iconPaint.setTextSize(iconTextSize);
		iconPaint.setColor(textColor);
		// The baseline sits 30% of the text size below the rectangle centre so the glyph is
		// roughly centred vertically; the glyph is chosen from forecast code 0.
		canvas.drawText(weather.getWeatherIcon(weather.getForecastCode(0)), iconRect.centerX(), iconRect.centerY() + iconTextSize*0.3f, iconPaint);
	}
	
	private void drawWeatherText(Canvas canvas) {
		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);		
		textPaint.setColor(textColor);
		// Temperature is right-aligned at tempRect's bottom-right and the unit left-aligned at
		// unitRect's bottom-left; both rectangles end at the same bottom, so the two texts share a
		// baseline.
		canvas.drawText(weather.getTemperatureText(), tempRect.right, tempRect.bottom, textPaint);
		
		textPaint.setTextSize(unitTextSize);
		textPaint.setColor(unitColor);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(weather.getTemperatureUnit(), unitRect.left, unitRect.bottom, textPaint);
	}
}
