/*
 * Draws a battery gauge: a rounded outline with a side terminal stub, an optional charging bolt, a
 * partial fill for the charge level, a shading band and optional temperature bands, with level,
 * temperature and unit labels drawn as text. Shapes are defined once in a 110 by 46 template
 * space, then copied and mapped into the measured view through computeScale and createScaleMatrix
 * in onMeasure, which also places the labels. update() stores incoming battery readings, formats
 * the label text and raises the dirty flag. drawStatic() re-renders the static layer into a cache
 * bitmap only when it is dirty or missing, then strokes the outline and draws the labels over it.
 * reset() reloads preferences, and applyColors() must run before applyTextPaint() because the
 * latter reads the colors the former sets.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.SoundPlayer;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;
import com.valnozo.util.AppGlobals;

import java.io.IOException;

public class BatteryView extends ToolView {

	private static String tag = "BatteryView".intern();
	
	boolean grayscale = false;

	int unitsColor = Color.WHITE;
	/**
	 * Color read from preferences before night dimming or grayscale; applyColors starts from it on
	 * every call, so those transforms never stack up.
	 */
	private int baseUnitsColor = Color.WHITE;
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint sparePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Screen-space shapes, refilled from the template paths and then scaled on every measure.
	 */
	Path batteryPath = new Path();
	Path chargingPath = new Path();
	Path cutoutPath = new Path();
	Path terminalPath = new Path();
	Path boltPath = new Path();
	
	/**
	 * Template outline in 110 by 46 units, built once by buildOutlinePath; outlinePathScaled is an
	 * enlarged copy centred on the same box.
	 */
	Path outlinePath = null;
	Path outlinePathScaled = null;
	
	
	/**
	 * Descending thresholds; the first entry the level strictly exceeds selects the index into
	 * levelColors and levelCharging, e.g. level 50 exceeds 30 at index 2.
	 */
	private static final int[] levelThresholds = {85, 65, 30, 15, 5, 0};
	
	// COLORS for battery states
	private static int[] levelColors = { Color.GREEN, Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.RED }; 
	/**
	 * Whether the shading mask is drawn for the matching threshold band; see showBoltForLevel.
	 */
	private static final boolean[] levelCharging = { true, true, true, false, false, false };
	
	// mask gradient colors: dark band across the middle of the battery
	private static final int[] maskColors = { 0x00000000, 0x00000000, 0xff000000, 0xff000000, 0x00000000, 0x00000000 };
	
	private Typeface typeface = null;
	
	private int greenColor = Color.GREEN;
	private int yellowColor = Color.YELLOW;
	private int redColor = Color.RED;
	
	private int digitColor = Color.WHITE;
	private int dimDigitColor = Color.LTGRAY;
	
	/**
	 * Shading overlay drawn on the battery body; kept between renders until refresh() recycles it.
	 */
	Bitmap maskBitmap = null;
	private Bitmap cacheBitmap = null;

	/**
	 * Set when level, status, temperature or night mode changes; makes drawStatic rebuild the
	 * cache and reset recompute gradientColor.
	 */
	private boolean dirty = false;
	
	private int shadowColor = Color.BLACK;
	private boolean shadowEnabled = true;
	private int gradientColor = Color.WHITE;
	
	private String illegalArgMsg = "Illegal argument";
	private String illegalStateMsg = "Illegal state";
	private String ioErrorMsg = "IOException";
	
	private boolean charging = false; 
    /**
     * -1 until the first update, so colorForLevel falls through to red and the label reads "-1".
     */
    private int level = -1;     
    private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private long timestamp = 0;
    
    protected int voltage = 0;
    protected int temperature = 0;
    
    protected String voltageText = "--";
    protected String temperatureText = "--";
    
    /**
     * Thresholds in whole degrees Celsius; update compares them against the temperature after
     * dividing its tenths by 10, using <= for each band.
     */
    protected float lowTemp = 15.0f;
    protected float normalTemp = 25.0f;
    protected float warmTemp = 35.0f;
    protected float highTemp = 50.0f;
    
    protected int coldColor = Color.WHITE; 
    protected int normalColor = Color.BLACK; 
    protected int warmColor = Color.BLACK; 
    protected int hotColor = Color.YELLOW; 
    protected int overheatColor = Color.RED; 
    
    protected boolean celsius = true;
    protected boolean showTemperature = true;
    
    protected boolean blinkEnabled = false;
    protected boolean lowBatteryAlert = false;
    
    protected String celsiusUnit = "C";
    protected String fahrenheitUnit = "F";
    
	/**
	 * Sizes given to init; renderCache uses these, not the current measured size, when it has to
	 * recreate the mask.
	 */
	protected int width = 0;
	protected int height = 0;
	
	protected int offsetX = 0;
	protected int offsetY = 0;
    protected float scale = 1.0f;

    private float digitSize = 18;
    private float unitSize = 16;
    /**
     * Scale from computeScale at the last measure; also sets the terminal stroke width in
     * drawStatic.
     */
    float scaleFactor = 1.0f;
    
    /**
     * Left edge and width of the main body in pixels, skipping the 39-unit stub; measureLabels
     * centres the labels on this span.
     */
    float batteryWidth = 1.0f;
    float batteryLeft = 0.0f;

    /**
     * Half the smaller measured side; handleTouch plays the alarm only for touches within this
     * distance of the centre.
     */
    private int alarmRadius = 0;
    
    /**
     * 1.8, the Celsius-to-Fahrenheit multiplier applied before adding 32.
     */
    private float fahrenheitFactor = 18.0f / 10.0f;
    
    /**
     * Temperature band from 0 (cold) to 4 (overheat), kept so reset can pick gradientColor again
     * after colors change.
     */
    private int levelIndex = 0;
    
    Paint alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 

	private String percentSign = "%";

	/**
	 * Label anchors set by onMeasure and measureLabels: digits are right-aligned at digitX and the
	 * temperature at unitX.
	 */
	int digitX = 0;
	int unitX = 0;
	float digitY = 0;
	float unitY = 0;

	private boolean alarmEnabled = false;
	private Uri alarmUri;
    private int alarmStreamType;
	/**
	 * When true, update returns without storing anything; setActive writes it directly.
	 */
	private boolean updatesPaused = false;
	
	private SoundPlayer alarmPlayer = SoundPlayer.getInstance();
	private boolean nightMode = false;
	/**
	 * Static, so one dimming factor read in reset applies to every instance.
	 */
	static private float nightDimFactor = 1.0f;
	
	/**
	 * Build.VERSION.SDK is a string, hence the parse; drawStatic uses it to gate the terminal
	 * drawing.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	
	/**
	 * Loads the localized texts shown as toasts when alarm playback throws in handleTouch.
	 */
	public BatteryView(Context context) {
		super(context);
		
		Resources res = this.getResources();

		illegalArgMsg = res.getString(R.string.sound_err_illegal_arg);
		illegalStateMsg = res.getString(R.string.sound_err_illegal_state);
		ioErrorMsg = res.getString(R.string.sound_err_io);
	}	

	
	/**
	 * Stores the placement size, builds the templates and renders the first mask and cache at that
	 * size; the paths stay in template units until onMeasure scales them. Always returns false.
	 */
	public boolean init(int _width, int _height, int _offsetX, int _offsetY) {
		
		// save initial parameters
		width = _width;
		height = _height;
		offsetX = _offsetX;
		offsetY = _offsetY;

		setPlacementWidth(_width);
		setPlacementHeight(_height);		
        
		viewMode = 1;

		
		// initialize vector path templates
		buildOutlinePath();
		
		// These copy outlinePath and outlinePathScaled, so buildOutlinePath has to run first or
		// the paths stay empty.
		resetBatteryPath();
		
		resetChargingPath();
		
		resetCutoutPath();
		
		buildBoltPath();
		
		buildTerminalPath();
		
		// build default outline mask
		renderMask(batteryPath, width, height);
		
		// Bitmaps are sized to the init dimensions here; onMeasure renders them again once the
		// view size is known.
		renderCache(width, height);

		Resources res = this.getResources();
		
		applyColors(res);
		
		applyTextPaint(res);
		
		return false;
	}	
	/**
	 * Recomputes the working colors from fixed bases each call: resource colors, the temperature
	 * color constants and baseUnitsColor, so repeated calls never darken or gray twice.
	 */
	protected void applyColors(Resources res) {

		//----- Set proper colors		
		this.greenColor =  res.getColor(R.color.battery_green);
		this.redColor =  res.getColor(R.color.battery_red);
		this.yellowColor = res.getColor(R.color.battery_yellow);
		this.unitsColor = this.baseUnitsColor;
		
		// Set temperature warnings map
		this.coldColor = Color.WHITE; 
		this.normalColor = Color.BLACK; 
		this.warmColor = Color.BLACK; 
		this.hotColor = Color.YELLOW; 
		this.overheatColor = Color.RED; 
		
		// Darken all colors in night mode
		if ( this.nightMode ) {
			this.unitsColor = AppUtils.darkenColor(this.unitsColor, nightDimFactor);
			this.greenColor = AppUtils.darkenColor(this.greenColor, nightDimFactor);
			this.redColor = AppUtils.darkenColor(this.redColor, nightDimFactor);
			this.yellowColor = AppUtils.darkenColor(this.yellowColor, nightDimFactor);
			
			this.coldColor = AppUtils.darkenColor(this.coldColor, nightDimFactor);
			this.normalColor = AppUtils.darkenColor(this.normalColor, nightDimFactor);
			this.warmColor = AppUtils.darkenColor(this.warmColor, nightDimFactor);
			this.hotColor = AppUtils.darkenColor(this.hotColor, nightDimFactor);
			this.overheatColor = AppUtils.darkenColor(this.overheatColor, nightDimFactor);
		}
		
		// Convert all colors in grayscale
		if ( this.grayscale ) {
			this.unitsColor = AppUtils.toGrayscale(this.unitsColor);
			this.greenColor = AppUtils.toGrayscale(this.greenColor);
			this.redColor = AppUtils.toGrayscale(this.redColor);
			this.yellowColor = AppUtils.toGrayscale(this.yellowColor);
			
			this.coldColor = AppUtils.toGrayscale(this.coldColor);
			this.normalColor = AppUtils.toGrayscale(this.normalColor);
			this.warmColor = AppUtils.toGrayscale(this.warmColor);
			this.hotColor = AppUtils.toGrayscale(this.hotColor);
			this.overheatColor = AppUtils.toGrayscale(this.overheatColor);
			
			this.unitsColor = AppUtils.toGrayscale(this.unitsColor);
		}

		// levelColors is static, so this overwrites the table for all instances; indexes 3 and 4
		// become yellow and only 5 red.
		levelColors[0] = this.greenColor;
		levelColors[1] = this.greenColor;
		levelColors[2] = this.greenColor;
		levelColors[3] = this.yellowColor; 
		levelColors[4] = this.yellowColor; 
		levelColors[5] = this.redColor; 

		fillPaint.setColor(this.greenColor);

	}	
	/**
	 * The local scale comes from the measured size, while this.scale is the field (1.0 unless
	 * changed); text sizes multiply both.
	 */
	protected void applyTextPaint(Resources res) {
		float scale = this.computeScale(getMeasuredWidth(), getMeasuredHeight());
		//----- Set stroke paint
		strokePaint.setColor(greenColor);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(6.0f * scale);
		//----- Set fill paint
		fillPaint.setColor(greenColor);
		// Uses the field this.scale, not the local measured scale, unlike the stroke paint above.
		fillPaint.setStrokeWidth(1.0f * this.scale);
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		// typeface
		if (typeface == null) {
			typeface = Typeface.create("sans", Typeface.BOLD);
		}
		
		//----- Set paint for digits
		textPaint.setTypeface(typeface);
		textPaint.setColor(unitsColor);
		// With this.scale 1.0 and a measured scale of 1.6, digits get 38.4 px and units 30.4 px.
		digitSize = 24.0f * this.scale * scale;
		unitSize = 19.0f * this.scale * scale;
		textPaint.setTextSize(digitSize);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);


		// check measurements
		if ( measuredWidth > 0 && measuredHeight > 0) {
			//------ initialize resources
			
			this.alarmRadius = Math.min(measuredWidth, measuredHeight) / 2;
			
			// A zero width or height is excluded above, so the ratio test in computeScale never
			// divides by zero here.
			this.scaleFactor = this.computeScale(measuredWidth, measuredHeight);

			this.batteryWidth = 71.0f * scaleFactor;
			// For a 400 by 100 view scale is about 1.739, so the 191.3 px icon starts at 104.3 and
			// the body at 104.3 + 67.8 = 172.1.
			this.batteryLeft = (measuredWidth - 110.0f * this.scaleFactor) / 2 + 39.0f * this.scaleFactor;
			
			// force path rebuild
			resetBatteryPath();
			
			resetChargingPath();
			
			resetCutoutPath();
			
			buildBoltPath();
			
			buildTerminalPath();

			// Transform all paths according to desired size and position
			Matrix matr = this.createScaleMatrix(measuredWidth, measuredHeight);
			

			// transform() edits each path in place, which is why all were refilled from the
			// templates above; skipping that would compound scaling on every measure.
			batteryPath.transform(matr);
			chargingPath.transform(matr);
			boltPath.transform(matr);
			terminalPath.transform(matr);
			cutoutPath.transform(matr);
			
			// An existing mask bitmap is only erased and redrawn, never resized, until refresh()
			// releases it.
			renderMask(batteryPath, measuredWidth, measuredHeight);
			
			renderCache(measuredWidth, measuredHeight);

			Resources res = this.getResources();
			
			// applyColors must precede applyTextPaint, and applyTextPaint must precede
			// measureLabels, which reads digitSize.
			applyColors(res);
			
			applyTextPaint(res);
			
			// Baseline placed 0.35 of the text size below the centre so the digits sit roughly
			// centred vertically; the halving is integer division.
			digitY = measuredHeight / 2 + digitSize * 0.35f;
			// Works out to centre minus 32 scale units: 23 reaches the top edge of the 46-unit
			// body and 9 more lifts the temperature above it.
			unitY = measuredHeight / 2 - 46.0f * scaleFactor / 2 - 6.0f * scaleFactor * 3 / 2;
			
			measureLabels();
		}	
	}
	

	
	/**
	 * Scales the template uniformly, then centres its 110 by 46 box: for 400 by 100 with scale
	 * 1.739 the shift is 104.3 horizontally and 10 vertically.
	 */
	protected Matrix createScaleMatrix(int measuredWidth, int measuredHeight) {
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.reset();
		
		float scale = this.computeScale(measuredWidth, measuredHeight);
		
		// arrange transform matrix to scale path
		scaleMatrix.postScale(scale, scale);
		// translate path to final place
		scaleMatrix.postTranslate((measuredWidth - 110.0f * scale) / 2, (measuredHeight - 46.0f * scale) / 2);
		
		return scaleMatrix;
	}
	
	/**
	 * Fits the template to whichever side limits it at 80% of that side: 400 by 100 (ratio 4) uses
	 * height, 100 / 46 * 0.8 = 1.739; 220 by 200 uses width, 220 / 110 * 0.8 = 1.6.
	 */
	protected float computeScale(float measuredWidth, float measuredHeight) {
		float scale = 0.0f;
		// battery icon proportions = 110/46 = 2.3913
		if ( 2.3913043f < measuredWidth / measuredHeight ) {
			// use height
			// in addition to the full battery we must provide space for additional elements
			// so the scale is only 80%
			scale = measuredHeight / 46.0f * 0.8f;
		}
		else {
			// use width
			scale = measuredWidth / 110.0f * 0.8f;
		}
		
		return scale;
	}
	
    /**
     * Called with each battery reading; temperature arrives in tenths of a degree Celsius and
     * voltage in millivolts.
     */
    public void update(int level, int status, int plugged, long timestamp, int temperature, int voltage) {

    	if ( this.updatesPaused )
    		return;
    	
    	// Any nonzero plugged value counts as charging.
    	this.charging = plugged > 0;
    	
    	this.timestamp = timestamp;
    	this.voltage = voltage;
    	
    	// Only changes in level, status or temperature mark the cache dirty; voltage and timestamp
    	// changes alone do not.
    	if ( this.level != level || 
    		 this.status != status ||
    		 this.temperature != temperature ) {

    		dirty = true;
    		this.level = level;
    	}
    	
    	this.status = status;
    	this.temperature = temperature;
    	
    	// Values at or below -1000 leave the previous temperature text and band in place.
    	if ( temperature > -1000 ) {
    		// temperature is passed in tenths of Celsius
    		final int temp = this.temperature / 10;
    		
    		// Integer division truncates toward zero, so 287 tenths gives 28 degrees and
    		// Fahrenheit shows (int)(28 * 1.8 + 32) = 82.
    		if ( this.celsius )
    			this.temperatureText = String.format("%d\u00b0", temp);
    		else
    			this.temperatureText = String.format("%d\u00b0", (int)(temp * fahrenheitFactor + 32.0f));

    		// check temperature and set proper color
			if ( temp <= this.lowTemp ) {
				// With the defaults 15/25/35/50, 28 degrees fails the first two tests and lands in
				// the warm band, index 2.
				this.gradientColor = this.coldColor;
				this.levelIndex = 0; 
			}
			else if ( temp <= this.normalTemp ) { 
				this.gradientColor = this.normalColor;
				this.levelIndex = 1; 
			}
			else if ( temp <= this.warmTemp ) { 
				this.gradientColor = this.warmColor;
				this.levelIndex = 2; 
			}
			else if ( temp <= this.highTemp ) { 
				this.gradientColor = this.hotColor;
				this.levelIndex = 3; 
			}
			else { 
				this.gradientColor = this.overheatColor;
				this.levelIndex = 4; 
			}
    	}
    	
    	// 4123 mV becomes 4.12; String.format without a locale uses the default locale's decimal
    	// separator.
    	if ( voltage > -100 ) {
    		// voltage is passed in milliVolts
    		this.voltageText = String.format("%.2f", this.voltage/1000.0f);
    	}
    	
    	invalidate();
    }
    
    
    /**
     * Fraction of the body left unfilled: level 75 gives 0.25, level 100 gives 0.
     */
    protected float levelFraction(int level) {
    	return (100 - level) / 100.0f;
    }
    
    /**
     * Level 50 gives green (index 2), 20 yellow (index 3), 10 yellow (index 4), 3 red (index 5); 0
     * or -1 exceed no threshold and keep the red default.
     */
    protected int colorForLevel(int level) {
    	int color = redColor;
    	for ( int i=0; i < levelThresholds.length; i++ ) {
    		if ( level > levelThresholds[i] ) {
    			color = levelColors[i];
    			break;
    		}
    	}
    	
    	return color;
    }
    
    /**
     * True above 30 and also for 0 or below, where no threshold is exceeded; false for 1 to 30.
     */
    protected boolean showBoltForLevel(int level) {
    	boolean show = true;
    	for ( int i=0; i < levelThresholds.length; i++ ) {
    		if ( level > levelThresholds[i] ) {
    			show = levelCharging[i];
    			break;
    		}
    	}
    	
    	return show;
    }

	@Override
	protected void drawFrame(Canvas canvas) {
		drawStatic(canvas);
	}
	
	/**
	 * Layers the cached body, shading and bands under the live outline, bolt, terminal and labels,
	 * which are drawn fresh each frame.
	 */
	@Override
	protected void drawStatic(Canvas canvas) {

		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
	
		// The cache holds the level fill and temperature bands, so it must be rebuilt whenever
		// update or reset changed them.
		if ( this.dirty || this.cacheBitmap == null ) {
			// recreate cache 
			renderCache(width, height);
			this.dirty = false;
		}
		
		// Draw cache bitmap
		if ( this.cacheBitmap != null ) {
			canvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, null);
		}
		
    	// determine percent color
		strokePaint.setColor(colorForLevel(level));
        
		// Charging draws the open outline copy with the filled bolt; any other status draws the
		// closed outline.
		if ( status == BatteryManager.BATTERY_STATUS_CHARGING ) {
			// draw lightning bolt on battery
			// draw body
			canvas.drawPath(chargingPath, strokePaint);					
			// draw bolt
			canvas.drawPath(boltPath, fillPaint);
		}
		else {
			// draw simple battery body
			canvas.drawPath(batteryPath, strokePaint);
		}
		
		// Draw terminal if no scroll indicator was drawn and:
		// - battery is full
		// - or we are discharging and level is 100%
		if ( sdkVersion < 14 || !AppGlobals.ActivityTransitions.getInstance().getDelegate().isCanvasAccelerated(canvas) ) {
			// The terminal is painted only on pre-14 platforms or unaccelerated canvases, and then
			// only for full status or discharging at exactly 100.
			if ( this.status == BatteryManager.BATTERY_STATUS_FULL || 
					(this.status == BatteryManager.BATTERY_STATUS_DISCHARGING && this.level == 100) ) {
	        	alertPaint.setColor(greenColor);
	        	alertPaint.setStrokeWidth(6.0f * scaleFactor);
	        	alertPaint.setStyle(Style.FILL_AND_STROKE);
	        	
	        	canvas.drawPath(this.terminalPath, alertPaint);
	        }			
		}
        
		drawLabels(canvas);
	}

	/**
	 * Full status shows 100 whatever the stored level is.
	 */
	private void drawLabels(Canvas canvas) {

		int lev = level;
		if (status == BatteryManager.BATTERY_STATUS_FULL) {
			lev = 100;
		}
		final String levelText = String.valueOf(lev);
		
		textPaint.setTextSize(digitSize);
		
		// Draw battery percentage
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// Digits end at digitX; the percent sign then starts 2 px to the right of it.
		textPaint.setColor(digitColor);
		canvas.drawText(levelText, digitX, digitY, textPaint);

		// Draw battery temperature
		if ( this.showTemperature ) {
			textPaint.setColor(dimDigitColor);
			canvas.drawText(temperatureText, unitX, unitY, textPaint);
		}

		// Draw units
		//----- Draw percent units
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(unitSize);
		textPaint.setColor(unitsColor);
		textPaint.setTextScaleX(0.8f);
		canvas.drawText(percentSign, digitX + 2, digitY, textPaint);

		if ( this.showTemperature ) {
			if ( this.celsius ) {
				canvas.drawText(this.celsiusUnit, unitX, unitY, textPaint);
			}
			else {
				canvas.drawText(this.fahrenheitUnit, unitX, unitY, textPaint);
			}
		}
		
		// textPaint is shared with measureLabels, so the narrowed scale must be undone here.
		textPaint.setTextScaleX(1.0f);
	}

	/**
	 * Centres "100%" on the body: if "100" measures 60 px and "%" 12 px, w is 72, a body centre of
	 * 200 gives x = 236 and digits end at 224.
	 */
	private void measureLabels() {
		final Rect r = new Rect();
		
		this.textPaint.setTextSize(digitSize);
		// measure digits on screen
		textPaint.getTextBounds("100", 0, 3, r);
		int w = r.width();
		
		textPaint.setTextSize(unitSize);
		textPaint.setTextScaleX(0.8f);
		// measure percent sign
		textPaint.getTextBounds(this.percentSign, 0, this.percentSign.length(), r);
		w += r.width();
		float x = batteryLeft + batteryWidth / 2 + w / 2;

		this.digitX = (int)(x - r.width());
		
		textPaint.setTextScaleX(1.0f);
		
		textPaint.setTextSize(digitSize);
		textPaint.getTextBounds("\u00B0", 0, 1, r);
		// The temperature text ends with a degree sign, so its right edge goes one degree-sign
		// width past the digits, where the unit letter then starts left-aligned.
		unitX = digitX + r.width();
	}
	
	
	/**
	 * Returns the cache or null when allocation fails; the local scale, batteryWidth and
	 * batteryLeft come from the arguments and shadow the fields.
	 */
	protected Bitmap renderCache(final int width, final int height) {
		
		final float scale = this.computeScale(width, height);
		final float batteryWidth = 71.0f * scale;
		final float batteryLeft = (width - 110.0f * scale) / 2 + 39.0f * scale;
		
		
		// create static portion cache bitmap
		if ( this.cacheBitmap == null || this.cacheBitmap.getWidth() != width || this.cacheBitmap.getHeight() != height ) {
	        // A new bitmap is allocated only when none exists or the size changed; otherwise the
	        // old one is cleared and reused.
	        try {
	        	this.cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} 
	        catch (OutOfMemoryError e) {
	        	this.cacheBitmap = null;
			}
		}
		else {
			// clear bitmap with transparent color
			this.cacheBitmap.eraseColor(0x00000000);
		}
		
        // With no bitmap, drawStatic simply skips the cached layer and still draws outline and
        // labels.
        if ( this.cacheBitmap == null )
        	return null;
        
        Canvas battCanvas = new Canvas(this.cacheBitmap);
        
		// 18 scale units; used as the bolt's shadow stroke and as the height of each temperature
		// band.
		float borderWidth = 6.0f * scale * 3;

		// draw shadow around
		if ( shadowEnabled ) {
        	shadowPaint.setStyle(Style.FILL_AND_STROKE);
        	shadowPaint.setStrokeJoin(Join.ROUND);
        	shadowPaint.setColor(shadowColor);
        	shadowPaint.setStrokeWidth(borderWidth);
        	
    		if ( status == BatteryManager.BATTERY_STATUS_CHARGING ) {
    			//draw bolt
    			battCanvas.drawPath(boltPath, shadowPaint);
    		}
        	
        	// The body shadow is wider still, 24 scale units, so it shows around the stroked
        	// outline.
        	shadowPaint.setStrokeWidth(6.0f * scale * 4);
        	battCanvas.drawPath(batteryPath, shadowPaint);	
		}

			
    	// draw temperature on battery sides
        // draw gradient on top
		if ( this.showTemperature && ( this.temperature >= warmTemp || this.dirty ) ) {

		 	// Draws two bands, 65 units wide ending 15 units from the right view edge, just above
		 	// and below the body, each fading from gradientColor at the body edge to black
		 	// outward.
		 	final int centerY = height / 2;
		 	
			final float stripeWidth = 65.0f * scale;
			final float rightPos = width - 6.0f * scale * 2.5f;
			shadowPaint.setStyle(Style.FILL);
			final float top = scale * 46.0f;
	        shadowPaint.setShader(new LinearGradient(0, centerY - top / 2,
	        		0, centerY - top / 2 - borderWidth,
	        		gradientColor, 
	        		Color.BLACK, 
	        		TileMode.CLAMP));
	        battCanvas.drawRect(rightPos - stripeWidth, centerY - top / 2,
	        			rightPos, centerY - top / 2 - borderWidth, shadowPaint);

	        shadowPaint.setShader(new LinearGradient(0, centerY + top / 2,
	        		0, centerY + top / 2 + borderWidth,
	        		gradientColor, 
	        		Color.BLACK, 
	        		TileMode.CLAMP));
	        battCanvas.drawRect(rightPos - stripeWidth, centerY + top / 2,
	        			rightPos, centerY + top / 2 + borderWidth, shadowPaint);
	        shadowPaint.setShader(null);
		}
			
		// A new Paint defaults to FILL style, so this fills the outline's interior rather than
		// stroking it.
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(greenColor);
		
		battCanvas.save();
		// The clip keeps only the part right of the empty fraction: level 40 gives 0.6, so filling
		// starts 42.6 units into the 71-unit body.
		if ( status != BatteryManager.BATTERY_STATUS_FULL && level < 100 ) {
			// clip appropriate level at battery
			final float levelFraction = levelFraction(level);
			// clip right part of battery
			
			final int v = colorForLevel(level);
			
			stroke.setColor(v);
			Rect rect = new Rect((int)(batteryLeft + levelFraction * batteryWidth), 0, width, height);
			battCanvas.clipRect(rect);
		}
        
		// draw battery body
        battCanvas.drawPath(batteryPath, stroke);
        
        // Recreated with the init sizes stored in the fields, not this call's width and height.
        if ( this.maskBitmap == null ) {
        	renderMask(batteryPath, this.width, this.height);
        }
        
        // draw shading mask over the battery body
        if ( this.maskBitmap != null && showBoltForLevel(level) ) {
        	// Skipped for levels 1 to 30, per showBoltForLevel; restore() below also removes the
        	// level clip.
        	battCanvas.drawBitmap(maskBitmap, 0.0f, 0.0f, null);
        }
        
        // Remove layers
        battCanvas.restore();

        return this.cacheBitmap;
	}
	
	/**
	 * Paints a vertical gradient through the given path: transparent at the top and bottom edges,
	 * fading to opaque black over the middle third of the 46-unit height.
	 */
	protected Bitmap renderMask(final Path path, final int width, final int height) {
		// Rejects sizes outside 1 to 1000 and returns null without touching an existing mask.
		if ( path == null || width <= 0 || height <= 0 || width > 1000 || height > 1000 )
			return null;
		
		try {
			// Allocated only once; later calls reuse the bitmap whatever its size.
			if ( this.maskBitmap == null ) {
				Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
				this.maskBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
			}
			else {
				this.maskBitmap.eraseColor(0x00000000);
			}
			
			Canvas maskCanvas = new Canvas(this.maskBitmap);
			
			// dark band across the middle of the battery
			float[] redStops = { 0.0f, 0.07f, 0.36666667f, 0.6333333f, 0.93f, 1.0f };

			final float blendH_fact = this.computeScale(width, height);

			Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			maskPaint.setColor(0xff000000);

			float top = 46.0f * blendH_fact;
			float blend = 71.0f * blendH_fact;

			// The six stops pair with maskColors: clear to 0.07, fading to black by 0.367, black
			// to 0.633, fading to clear by 0.93.
			maskPaint.setShader(new LinearGradient(
					0, (height - top) / 2, 
					0, (height + top) / 2, 
					maskColors, 
					redStops, 
					TileMode.CLAMP));

			maskCanvas.drawPath(path, maskPaint);

		} catch (OutOfMemoryError e) {
			// keep whatever mask exists
		} catch (Exception e) {
			// keep whatever mask exists
		}
		
		return maskBitmap;
	}
	/**
	 * Closed, unlike the charging copy, so the stroke joins the stub's ends when drawn.
	 */
	protected void resetBatteryPath() {
		
		batteryPath.rewind();

		if ( this.outlinePath != null) {
			batteryPath.set(this.outlinePath);
		}
		
		batteryPath.close();
	}
	
	protected void resetChargingPath() {
		
		chargingPath.rewind();
		if ( this.outlinePath != null) {
			chargingPath.set(this.outlinePath);
		}
	}
	
	protected void resetCutoutPath() {
		
		cutoutPath.rewind();
		if ( this.outlinePathScaled != null) {
			cutoutPath.set(this.outlinePathScaled);
		}
	}
	
	/**
	 * Lightning bolt in template units, spanning x 10 to 45 over the stub and left end of the
	 * body.
	 */
	protected void buildBoltPath () {
		
		boltPath.rewind();

		boltPath.setLastPoint(10, 21);
		boltPath.lineTo(21, 25);
		boltPath.lineTo(20, 13);
		boltPath.lineTo(45, 27);
		boltPath.lineTo(25, 21);
		boltPath.lineTo(26, 31);
		boltPath.lineTo(11, 29);
        
		boltPath.close();
	}
	
	/**
	 * Rectangle matching the stub at x 30 to 39, y 13 to 33 of the outline.
	 */
	protected void buildTerminalPath() {
        
		terminalPath.rewind();
		
		RectF r = new RectF();
		
		r.top = 13;
		r.left = 30;
		r.bottom = 33;
		r.right = 39;
		
		terminalPath.addRect(r, Direction.CW);
	}


	/**
	 * The outline starts at the stub's top, runs round the body's four rounded corners (radius 6)
	 * clockwise and ends at the stub's bottom, left open.
	 */
	protected void buildOutlinePath() {

		// templates are built only once
		if ( this.outlinePath == null ) {
			
			this.outlinePath = new Path();
			this.outlinePath.setLastPoint(30, 13);
			this.outlinePath.lineTo(39, 13);
			this.outlinePath.lineTo(39, 6);
			
			RectF r = new RectF();
			
			// top left corner
			r.left = 39;
			r.top = 0;
			r.right = 51;
			r.bottom = 12;
			this.outlinePath.arcTo(r, 180.0f, 90.0f);
			
			// top side
			this.outlinePath.lineTo(104, 0);
			
			// top right corner
			r.left = 98;
			r.top = 0;
			r.right = 110;
			r.bottom = 12;
			this.outlinePath.arcTo(r, 270.0f, 90.0f);
			
			// right side
			this.outlinePath.lineTo(110, 40);
			
			// bottom right corner
			r.left = 98;
			r.top = 34;
			r.right = 110;
			r.bottom = 46;
			this.outlinePath.arcTo(r, 0.0f, 90.0f);
			
			// bottom side
			this.outlinePath.lineTo(45, 46);

			// bottom left corner
			r.left = 39;
			r.top = 34;
			r.right = 51;
			r.bottom = 46;
			this.outlinePath.arcTo(r, 90.0f, 90.0f);

			// left side
			this.outlinePath.lineTo(39, 33);

			// left stub 
			this.outlinePath.lineTo(30, 33);
			
			// scaled path representing battery cutout area
			this.outlinePathScaled = new Path();
			final Matrix m = new Matrix();
			m.reset();

			// Width grows by 1.15 and height by about 1.359 (1.15 + 46/220); the translation of
			// about -8.25 and -8.26 keeps it centred on the 110 by 46 box.
			final float scale = 1.15f;
			
			final float scaleY = scale + (46.0f / 220.0f);
			
			// arrange transform matrix to scale path
			m.postScale(scale, scaleY);
			// translate path to final place
			m.postTranslate((110.0f - 110.0f * scale) / 2, (46.0f - 46.0f * scaleY) / 2);
			
			this.outlinePathScaled.set(this.outlinePath);
			this.outlinePathScaled.transform(m);
			
		}
	}
	

	@Override
	protected void onLongPress() {
	}
	/**
	 * Consumes only a press landing inside the alarm circle while the alarm is enabled; other
	 * events return false.
	 */
	@Override
	protected boolean handleTouch(MotionEvent event) {
		int action = event.getAction();

        boolean processed = false;
        
        // check click position
        if ( action == MotionEvent.ACTION_DOWN ) {
        	float clickX = event.getX(); 
        	float clickY = event.getY();

        	// Squared offsets from the view centre; the centre uses integer halves of the measured
        	// size.
        	float distSqrt = clickX - getMeasuredWidth() / 2;
			clickX = distSqrt * distSqrt;        	

			distSqrt = clickY - getMeasuredHeight() / 2; 
			clickY = distSqrt * distSqrt;
        	
			distSqrt = (float)Math.sqrt(clickX + clickY);   				

			// In a 200 by 100 view the radius is 50, so a press at (130, 80) is 42.4 away and
			// triggers the alarm.
			if ( distSqrt < this.alarmRadius && alarmEnabled ) {
				Log.d(tag, "playAlarm");
	        	try {
        			// A press while the sound is already playing does not restart it.
        			if ( !alarmPlayer.isPlaying() ) {
        				alarmPlayer.play(alarmUri, alarmStreamType);
        			}
				} catch (IllegalArgumentException e) {
					Toast.makeText(this.context, illegalArgMsg, Toast.LENGTH_SHORT).show();
				} catch (IllegalStateException e) {
					Toast.makeText(this.context, illegalStateMsg, Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(this.context, ioErrorMsg, Toast.LENGTH_SHORT).show();
				}
				processed = true;
			}
        }
		return processed;
	}
	@Override
	public void setBorderWidth(float borderWidth) {
	}
	@Override
	public void setActive(boolean active) {
        // Passing true pauses update(); false resumes it.
        this.updatesPaused = active;
	}
	
	/**
	 * Releases both bitmaps; the next drawStatic sees no cache and re-renders it, which in turn
	 * rebuilds the mask.
	 */
	@Override
	public void refresh() {
		if ( this.maskBitmap != null ) 
			this.maskBitmap.recycle();
		this.maskBitmap = null;
		
		if ( this.cacheBitmap != null ) 
			this.cacheBitmap.recycle();
		this.cacheBitmap = null;
	}
	
	/**
	 * Night mode comes from the active preferences, every other setting from the current ones;
	 * either may be absent, keeping the previous values.
	 */
	@Override
	public void reset() {
		super.reset();
		
		// retrieve preferences
		boolean prevNightMode = this.nightMode;
		
		SharedPreferences prefs = ProfileManager.getActivePrefs(context);
		if ( prefs != null ) {
			this.nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
		}
		
		prefs = ProfileManager.getCurrentPrefs(context);
		if ( prefs != null ) {
			digitColor =  prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
			// Secondary digit color is derived from the digit color with factor 0.2, before any
			// night dimming.
			dimDigitColor = AppUtils.darkenColor(digitColor, 0.2f); 
			
			baseUnitsColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
			unitsColor = baseUnitsColor;
			
			nightDimFactor = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			
			// Thresholds are stored as strings; a value that is not an integer makes parseInt
			// throw out of reset.
			this.lowTemp = Integer.parseInt(prefs.getString("PREF_TEMP_LOW", "15"));
			this.normalTemp = Integer.parseInt(prefs.getString("PREF_TEMP_NORMAL", "25"));
			this.warmTemp = Integer.parseInt(prefs.getString("PREF_TEMP_WARM", "35"));
			this.highTemp = Integer.parseInt(prefs.getString("PREF_TEMP_HIGH", "50"));
			
			if ( this.nightMode ) {
				// dim digit and dim colors again
				digitColor = AppUtils.darkenColor(digitColor, nightDimFactor);
				dimDigitColor = AppUtils.darkenColor(dimDigitColor, nightDimFactor);
			}
			
			// Only a night-mode switch forces a rebuild here; the other preference changes take
			// effect on the next dirty redraw.
			if ( prevNightMode != this.nightMode ) {
				dirty = true;
			}
			
			this.grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);

			this.celsius = prefs.getBoolean("PREF_TEMP_CELSIUS", false);
			
			this.showTemperature = prefs.getBoolean("PREF_SHOW_BATT_TEMP", false);
			
			// Load alarm preference
			this.alarmStreamType = prefs.getInt("PREF_BATT_CLING_SOUND_rp", alarmStreamType);
			String sound = prefs.getString("PREF_BATT_CLING_SOUND_sound", "silent");
			// Choosing "silent" or no stream type disables the alarm.
			if ( !"silent".equals(sound) && alarmStreamType != 0 ) {
				// The alarm is armed only when a sound other than "silent" is chosen and the
				// stream type is nonzero.
				alarmEnabled = true;
				alarmUri = Uri.parse(sound);
				if (alarmUri == null) {
					alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				}
			}
			else {
				alarmEnabled = false;
			}
		}
		
		
		Resources res = this.getResources();
		
		applyColors(res);
		
		applyTextPaint(res);

		// applyColors just replaced the temperature colors, so the band chosen by update is mapped
		// to its freshly dimmed or grayed color.
		if ( this.dirty ) {
			
			if ( levelIndex == 0 ) 
				this.gradientColor = this.coldColor;
			else if ( levelIndex == 1 ) 
				this.gradientColor = this.normalColor;
			else if ( levelIndex == 2 ) 
				this.gradientColor = this.warmColor;
			else if ( levelIndex == 3 ) 
				this.gradientColor = this.hotColor;
			else 
				this.gradientColor = this.overheatColor; 
		}

		if ( this.dirty ) 
			invalidate();
		
	}
	/**
	 * reset() re-reads the night-mode preference when active preferences exist, so this argument
	 * lasts only when they are absent or agree.
	 */
	@Override
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		
		reset();
	}
	

}
