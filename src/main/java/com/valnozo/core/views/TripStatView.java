/*
 * Draws one trip's statistics as a rounded panel: a label line with the trip name and recording
 * state, the distance in the user's chosen units, and the time spent moving as h:mm with smaller
 * seconds. loadPreferences runs on every measure pass and then calls updateColors and
 * updateLayout, so the colours, text sizes and column widths are in place before onDraw hands off
 * to drawValues. When the view holds more than one page of trips, a row of dots shows the current
 * page. Taps open the tool menu, which offers new-trip, record on/off and rename only for
 * daily-reset trips. onSizeChanged carries out the chosen item.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.valnozo.core.data.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.sensors.TrackLogger;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.util.AppUtils;
import com.valnozo.util.IdLabel;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.Locale;

public class TripStatView extends ExtendedToolView {
	/**
	 * The menu labels are static, so updateLayout's localized text is shared by every instance;
	 * their ids 0 to 3 are the values onSizeChanged compares against.
	 */
	static final IdLabel MENU_NEW_TRIP    = new IdLabel(0, "New\nTrip");
	static final IdLabel MENU_RECORD_ON   = new IdLabel(1, "Record\nON");
	static final IdLabel MENU_RECORD_OFF  = new IdLabel(2, "Record\nOFF");
	static final IdLabel MENU_RENAME = new IdLabel(3, "Rename");

	private static String TAG = "TripStatView";

    float density = 1.0f;

    boolean grayscale = false;

    protected float margin = 0;
    protected RectF bounds = new RectF();

    int textColor       = 0xFFFFFFFF;
    int secondaryColor  = 0xFF888888;
    int unitColor       = 0xFFFFFFFF;
    int restColor       = 0xFFFFFFFF;
    int movingColor     = 0xFFCCCCCC;

	int backgroundColor = ToolColors.colorBlue;
    int digitColor      = ToolColors.colorWhite;
    int dimDigitColor   = ToolColors.colorWhite;
    int dimmerColor     = ToolColors.colorWhite;
    /**
     * Static, so a dim factor loaded by one instance also applies to the next colour update of
     * every other instance.
     */
    static private float nightColorDim = 1.0f;
    
    LinearGradient gradient= null;
    /**
     * Pixel width of "888888." at the digit size; distance and time digits are right-aligned to
     * this x offset.
     */
    protected int digitsWidth;
    /**
     * digitsWidth plus the width of ".8" at the small digit size.
     */
    protected int decimalX;
    /**
     * decimalX plus the width of the units label; right alignment uses it to place the value block
     * against the right edge.
     */
    protected int totalWidth;
    

    Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint digitPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint unitPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint labelPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint circlePaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    String	distanceLabel = "distance";
    String  unitsLabel = "km";
	/**
	 * Multiplier from the trip's raw distance to the shown unit; 0.001 gives kilometres if the raw
	 * value is metres.
	 */
	protected double distanceFactor = 0.001;


    // base sizes, reduced on small screens (480 and 400 pixels)
    private int baseDigitSize = 26;
    private int baseUnitSize = 18;
    private int baseLabelSize = 14;
    private int baseSpacing = 20;
    
    private int digitSize = 26;
    private int unitSize = 18;
    private int labelSize = 14;
    private int spacing = 20;
    
    private float digitTextSize = 24f;
    private float unitTextSize = 12f;
    public float labelTextSize = 14f;
    private float smallDigitTextSize = 14f;
    
	protected float contentWidth = 0f;

	private int longPressAction = 0;
    private boolean featureEnabled = false;

    /**
     * Reference box of 150 by 88 for which the base sizes were chosen; updateLayout scales every
     * size by the view's ratio to it.
     */
    private final float referenceHeight = 88;
    private final float referenceWidth = 150;
    private final float referenceSpacing = 7.04f;

    private int visibleWidth = 0;


	private boolean moving = false;
	
	Rect textBounds = new Rect();
	Rect boundsBuffer = new Rect();

    private Align align = Align.LEFT;
    
    private int distanceUnitsMode = 0;

	private StringBuilder labelBuilder = new StringBuilder();

	protected TripStatus trip = null;
	protected int tripIndex = -1;
	private int pageCount = 0;
	private int pageIndex = 0;

    boolean clickable = false;
    boolean touchEnabled = false;
    boolean longPressEnabled = false;
    private float touchDownX = 0f;
    private float touchDownY = 0f;

    /**
     * Only stored and returned by its getter here.
     */
    private String touchString = null;

    private boolean pressPending = false;

	private Handler handler = new Handler();
	/**
	 * Fires when a finger stays down for longPressTimeout. Clearing pressPending first stops the
	 * matching ACTION_UP from also counting as a tap.
	 */
	private Runnable longPressRunnable = new Runnable() {
	    public void run() {
	    	pressPending = false;
	    	onLongPress();
	    }
	};
	
	private boolean recordable = false;
	private boolean renameEnabled = false;	
	protected boolean recording = false;
	
    private String newTripText = "New\nTrip";
    private String recordOnText = "Record\nON";
    private String recordOffText = "Record\nOFF";
    private String recordingText = "RECORDING";
    private String recordStopText = "REC STOP";
    private String renameText = "RENAME";

    private boolean nightMode = false;
	protected Context context;
	
	private Typeface digitTypeface;
    
    public void setVisibleWidth(int w) {
    	visibleWidth = w;
    }
    
	/**
	 * Derives all text sizes from the smaller of the height and width ratios to the reference box.
	 * Example: a 450x176 view gives 176/88 = 2 and 450/150 = 3, so scale is 2, digitTextSize = 52,
	 * smallDigitTextSize = 44.2 and margin = 14.08. When visibleWidth is nonzero, it replaces the
	 * measured width for that ratio.
	 */
	protected void updateLayout(Resources res) {
		float viewHeight = getMeasuredHeight();
		float viewWidth = getMeasuredWidth();

		// Before the first real measure the sizes keep their defaults; scaling from a near-zero
		// size would give unusable text.
		if (viewHeight < 10 || viewWidth < 10)
			return;
		
		density = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));

		float scale = viewHeight/referenceHeight;
		float sx = viewWidth/referenceWidth;
		if(visibleWidth !=0 )
		    sx = visibleWidth/referenceWidth;
		
		if(scale > sx)
			scale = sx;

		digitTextSize = digitSize * scale;
		unitTextSize = unitSize * scale;
		labelTextSize = labelSize * scale;
    	smallDigitTextSize = digitTextSize * 0.85f;

    	margin = referenceSpacing * scale;
    	
		// setup paints
		backgroundPaint.setColor(0xFFFFFFFF);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setStrokeWidth(2);

		circlePaint.setColor(unitColor);
		circlePaint.setStyle(Paint.Style.FILL);
    	if(digitTypeface == null) {
    		digitTypeface = Typeface.create("sans", Typeface.BOLD);
    	}
    	
    	digitPaint.setTypeface(digitTypeface);
		digitPaint.setColor(0xFFFFFFFF);
		digitPaint.setStyle(Paint.Style.FILL);
		digitPaint.setTextAlign(Paint.Align.CENTER);
		digitPaint.setTextSize(digitTextSize); 

		labelPaint.setTypeface(digitTypeface);
		labelPaint.setStyle(Paint.Style.FILL);
		// Placeholder size only; drawValues resets the label size to labelTextSize before each
		// draw.
		labelPaint.setTextSize(12 * density); 
		labelPaint.setColor(0xFFCCCCCC);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextScaleX(0.85f);
		
		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setTextSize(unitTextSize); 
		unitPaint.setColor(unitColor);
		unitPaint.setTextAlign(Paint.Align.LEFT);

		// Measures six digits plus a point so the integer column is wide enough for values up to
		// 999999 regardless of the current value.
		digitPaint.getTextBounds("888888.", 0, 7, textBounds);
        digitsWidth = textBounds.width();
        decimalX = digitsWidth;
		
        // The decimal part and units are measured at the small size because drawValues draws them
        // that way.
        digitPaint.setTextSize(smallDigitTextSize);
        digitPaint.getTextBounds(".8", 0, 2, textBounds);
        
        decimalX += textBounds.width();                
        unitPaint.setTextSize(smallDigitTextSize);
        unitPaint.getTextBounds(unitsLabel, 0, unitsLabel.length(), textBounds);
        totalWidth = decimalX + textBounds.width();
        // End of metrics calculation
        
		newTripText = res.getString(R.string.trip_menu_new_trip);
	    recordOnText = res.getString(R.string.trip_menu_record_on);
	    recordOffText = res.getString(R.string.trip_menu_record_off);
	    recordingText = res.getString(R.string.trip_recording);
	    recordStopText = res.getString(R.string.trip_record_stop);
	    renameText = res.getString(R.string.trip_menu_rename);

	    // Writes into the static labels, so every instance's menu shows the strings of the last
	    // resources loaded.
	    MENU_NEW_TRIP.label = newTripText;
	    MENU_RECORD_ON.label = recordOnText;
	    MENU_RECORD_OFF.label = recordOffText;
	}
	
	public TripStatView(Context context) {
		super(context);
	    this.context = context;
        // viewMode 1 is the only mode handleTouch reacts to.
        viewMode = 1;

        DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		// Uses the longer screen side. Example: on an 800x480 screen the score is 800 and sizes
		// stay at base. At 480 the scaler 0.9 turns a digit size of 26 into (int)23.4 = 23. At 400
		// or less, 0.77 gives 20.
		int score = Math.max(dm.widthPixels, dm.heightPixels);
				
		if(score <= 480) {
		   float scaler = 0.90f;
		   if(score <= 400)
			   scaler = 0.77f;
		   digitSize = (int)(baseDigitSize * scaler);

		   unitSize = (int)(baseUnitSize * scaler);
		   labelSize = (int)(baseLabelSize * scaler);
		   spacing = (int)(baseSpacing * scaler);
		}	
		digitTypeface = Typeface.create("sans", Typeface.BOLD);
        
        featureEnabled = AppUtils.isInProcess(this.context, AppUtils.packageName);
	}
	
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	@Override
	protected void drawFrame(Canvas canvas) {
	}
	@Override
	protected void drawStatic(Canvas canvas) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // Insets the panel by margin on the side away from the alignment and at the top, so
        // adjacent tools keep a gap.
        bounds.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());

        if(align == Align.RIGHT) {
            bounds.left += margin;
        } else {
            bounds.right -= margin;
        }
        bounds.top += margin;
        
        canvas.drawRoundRect(bounds, margin, margin, backgroundPaint);

		int shiftX = (int)margin;
		int nameColor = restColor;
		if(moving)
			nameColor = movingColor;
		
		if(align == Paint.Align.LEFT) {
			drawValues(canvas, (int)margin, shiftX, textColor, nameColor);			
		} else {    			
			// draw the text anchored to the right, do alignment by switching the reference corner
			shiftX = (int) (bounds.width() - totalWidth);
			drawValues(canvas, shiftX, (int)margin, textColor, nameColor);			
		}
	}
	
    /**
     * Picks the units colour from resources, overridden by the profile value when one exists. It
     * then applies night dimming and grayscale, then rebuilds the vertical background gradient.
     * The gradient runs from backgroundColor at the top to black at height minus two margins;
     * CLAMP keeps the area below black.
     */
    protected void updateColors(Resources res) {
    	unitColor = res.getColor(R.color.unit_color);
    	
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
	    if(prefs != null) {
	    	unitColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
	    } 
        if(nightMode) {
            digitColor = AppUtils.darkenColor(digitColor, nightColorDim);
            unitColor = AppUtils.darkenColor(unitColor, nightColorDim);
        }

	    if(grayscale) {
	    	unitColor = AppUtils.toGrayscale(unitColor);
	    	digitColor = AppUtils.toGrayscale(digitColor);
	    	backgroundColor = AppUtils.toGrayscale(backgroundColor);
	    }    	
	    
		gradient = null;
		gradient = new LinearGradient(0f, 0f, 0f, getMeasuredHeight() - margin * 2f, backgroundColor, 0xFF000000, Shader.TileMode.CLAMP);
        backgroundPaint.setShader(gradient);	    
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  
	  // Reloading on every measure keeps colours, units and sizes in step with any profile change
	  // made since the last layout.
	  loadPreferences();
    }
    
    /**
     * Set the text alignment mode.
     * Alignment can be left (Align.LEFT) or right (Align.RIGHT)
     * @param a The alignment
     */
    public void setAlign(Align a) {
        align = a;
        
        invalidate();
    }

	@Override
	public void refresh() {
	}
    
    /**
     * Reads night mode and haptics from the active profile, and colours, grayscale and distance
     * units from the current profile. It derives two dimmer shades from the digit colour, each
     * darkened by 0.2, then maps them to text, resting and moving colours. When the current
     * profile is missing, the previous colours are kept, but colours and layout are still
     * recomputed.
     */
    public void loadPreferences() {
    	SharedPreferences pref = ProfileManager.getActivePrefs(context);
	    if(pref != null) {
	    	nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
	        hapticEnabled = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
	    }
    	
    	SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
	    if(prefs != null) {
        	digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite); 
        	dimDigitColor = AppUtils.darkenColor(digitColor, 0.2f);
            dimmerColor = AppUtils.darkenColor(dimDigitColor, 0.2f);	        	
        	grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
	        
	        int oldUnits = distanceUnitsMode;
			// The stored value must be a numeric string; Integer.parseInt throws otherwise. Value
			// 0 or any unlisted number falls to the default case, kilometres.
			distanceUnitsMode = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
			switch(distanceUnitsMode) {
				case 1:
				   unitsLabel = getResources().getString(R.string.dist_units_miles_f);
                   // Cases 1 and 2 share the miles factor and differ only in their label resource.
                   distanceFactor = 0.000621;
					break;
				case 2:
					unitsLabel = getResources().getString(R.string.dist_units_miles_y);					
                    distanceFactor = 0.000621;
					break;
				default:
					unitsLabel = getResources().getString(R.string.dist_units_km);					
                    distanceFactor = 0.001;
					break;
				case 3:
					unitsLabel = getResources().getString(R.string.dist_units_naval);					
                    distanceFactor = 0.00054;
					break;				
			}	        
	        
	        updateColors(getResources());
	        
	        
	        backgroundColor = AppUtils.darkenColor(prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);
	        nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
	        if(nightMode) {
	            digitColor = AppUtils.darkenColor(digitColor, nightColorDim);
	            dimDigitColor = AppUtils.darkenColor(dimDigitColor, nightColorDim);
	            dimmerColor = AppUtils.darkenColor(dimmerColor, nightColorDim);
	            backgroundColor = AppUtils.darkenColor(backgroundColor, nightColorDim);
	        }    		       
	        
	        if(grayscale) {
	        	dimDigitColor = AppUtils.toGrayscale(dimDigitColor);
	        	dimmerColor = AppUtils.toGrayscale(dimmerColor);
		    	unitColor = AppUtils.toGrayscale(unitColor);
		    	digitColor = AppUtils.toGrayscale(digitColor);		    	
		    	backgroundColor = AppUtils.toGrayscale(backgroundColor);
		    }
	        textColor = digitColor;
	        secondaryColor = dimDigitColor;
	        restColor = dimDigitColor;
	        movingColor = dimmerColor;	        
	    }
	    
	    Resources res = getResources();
	    updateColors(res);
	    updateLayout(res);
       
	}

    /**
     * Lays out three rows from y: the trip label, the distance, and the moving time. Each value is
     * right-aligned at x + digitsWidth, with its smaller trailing part left-aligned from the same
     * point. When a trip is set, the page dots are drawn at the top first.
     */
    public void drawValues(Canvas canvas, int x, int y, int textColor, int nameColor) {
        unitPaint.setColor(this.textColor);
		unitPaint.setTextAlign(Paint.Align.LEFT);

    	
       	labelPaint.setColor(dimDigitColor);
        labelPaint.setTextSize(labelTextSize); 
        labelPaint.setTextAlign(Paint.Align.LEFT);

        int labelX = x;
        if(align == Paint.Align.RIGHT) {
        	labelX = x + totalWidth;
        	labelPaint.setTextAlign(Paint.Align.RIGHT);
        }
        
        if(trip != null) {
        	updateTextMetrics();
        	int dotsX = x;
        	int dotsY = y;
        	
        	if(align == Paint.Align.RIGHT) {
        		
        		if(trip != null) {
        			labelPaint.getTextBounds(trip.getName(), 0, trip.getName().length(), textBounds);
        		    float labelWidth = textBounds.width() + labelPaint.getTextSize()*3;
        		}
        		// In right alignment the dots end three margins short of the right edge, using the
        		// contentWidth computed just before.
        		dotsX = getMeasuredWidth() - (int)(contentWidth + 3*margin);
        	}

        	drawPageDots(canvas, dotsX, dotsY, 1f);
        }

        int labelY = (int)(y + margin/2f);
    	drawLabel(canvas, labelY, labelX);

        // get the rounded values
        float distance = 0f;
        long time_in_sec = 0;
        if(trip != null) {
            // Idle time is subtracted so only moving time is shown; milliseconds become whole
            // seconds, and a negative result is clamped to zero.
            time_in_sec = (trip.getTotalTime() - trip.getIdleTime())/1000;
            if(time_in_sec < 0)
            	time_in_sec = 0;
        }
        
        unitPaint.setTextAlign(Paint.Align.LEFT);

        // Baseline of the distance row: one label height plus 1.2 digit heights below the label
        // line.
        int valueY = (int) (labelY + (labelTextSize + 1.2f * digitTextSize));
        
        digitPaint.setTextSize(digitTextSize);
        digitPaint.setTextAlign(Paint.Align.RIGHT);
        digitPaint.setColor(textColor);		    
        
        if(trip != null) {
            // Truncates rather than rounds to one decimal. Example: 12345 raw with factor 0.001
            // gives 12.345, then (int)123.45 = 123, so 12.3 shows as "12" and ".3".
            distance = (float)((int)(trip.getTotalDistance() * distanceFactor * 10.)) / 10f;
        }
        canvas.drawText(String.format("%d", (int)distance), x + digitsWidth, valueY, digitPaint);
        
        digitPaint.setTextSize(smallDigitTextSize);        
        digitPaint.setTextAlign(Paint.Align.LEFT);        
        canvas.drawText("." + String.valueOf((int)(distance * 10 % 10)), x + digitsWidth, valueY, digitPaint);

       	unitPaint.setTextSize(unitTextSize); 
		unitPaint.setColor(unitColor);
		unitPaint.setTextAlign(Paint.Align.LEFT);
        // 0.95 of the small digit size leaves room for the one decimal digit drawn before the
        // units.
        canvas.drawText(unitsLabel, x + digitsWidth + smallDigitTextSize*0.95f, valueY, unitPaint);

		unitPaint.setColor(nameColor);
		unitPaint.setTextSize(digitTextSize);
		unitPaint.setTextAlign(Paint.Align.RIGHT);
        int nameY = (int) (valueY + digitTextSize);
        
        digitPaint.setTextSize(digitTextSize);
        digitPaint.setColor(nameColor);		    
        digitPaint.setTextAlign(Paint.Align.RIGHT);
		// Example: 3725 seconds gives hours 1, mins 2 and seconds 5, drawn as "1:02" with a
		// smaller ":05". Hours are not wrapped, so 100 hours shows as "100:00".
		long seconds = time_in_sec % 60;
		long mins = (time_in_sec / 60) % 60;
		long hours = time_in_sec / 3600;

        canvas.drawText(String.format(Locale.US, "%d:%02d", hours, mins), x + digitsWidth, nameY, digitPaint);				            

        String seconds_str = String.format(Locale.US, ":%02d", seconds);
        digitPaint.setTextSize(smallDigitTextSize*0.7f);        
        digitPaint.setTextAlign(Paint.Align.LEFT);        
        // Raises the seconds toward the top of the large digits: the gap between the two sizes is
        // removed, and 0.12 of the digit size is added back.
        float yShift = nameY - (digitTextSize - smallDigitTextSize * 0.7f) + digitTextSize*0.12f;
		canvas.drawText(seconds_str, x + digitsWidth, yShift, digitPaint);				            
    }
    
    /**
     * Shows "empty" without a trip. For a recordable trip, it appends the recording or stopped
     * text, chosen from the track store state rather than the recording field.
     */
    private void drawLabel(Canvas canvas, int y, int labelX) {
    	if(trip == null) {
    		canvas.drawText("empty", labelX, y + labelTextSize + margin/2f, labelPaint);
    	} else {
	    	if(recordable) {
	    		labelBuilder.setLength(0);
	    		if(isRecording()) {
		    		labelBuilder.append(trip.getName()).append(" : ").append(recordingText);
	    		} else {
	    			labelBuilder.append(trip.getName()).append(" : ").append(recordStopText);	    			
	    		}
	    		canvas.drawText(labelBuilder.toString(), labelX, y + labelTextSize + margin/2f, labelPaint);
	    	} else {
	    		canvas.drawText(trip.getName(), labelX, y + labelTextSize + margin/2f, labelPaint);
	    	}
    	}
	}

    /**
     * Metrics are recomputed here because the dot sizes depend on the label paint size; invalidate
     * schedules the redraw.
     */
    public void setTrip(TripStatus t, int idx) {
    	trip = t;
    	tripIndex = idx;
    	
    	updateTextMetrics();
    	
    	this.invalidate();
    }
    
    private float selectedDotRadius;
    private float dotRadius;
    private float dotSpacing;
    /**
     * Sizes the page dots from half the label paint's current text size. Example: a size of 14
     * gives 7, so the selected radius is 3.5, other dots 2.8 and the spacing 2.1. For 3 pages,
     * contentWidth = 2*5.6 + 7 + 2*2.1 = 22.4.
     */
    private void updateTextMetrics() {
    	float labelSize = labelPaint.getTextSize()/2f;
    	
    	selectedDotRadius = 0.5f * labelSize;
    	dotRadius = 0.4f * labelSize;
    	dotSpacing = 0.3f * labelSize;
    	
    	contentWidth = (pageCount-1)*dotRadius*2f + selectedDotRadius*2f + (pageCount-1)*dotSpacing;
    }
    
    /**
     * Stores values only; the new page state appears on the next draw.
     */
    public void setPageInfo(int count, int index) {
    	pageCount = count;
    	pageIndex = index;    	
    }
    
    /**
     * Draws nothing for fewer than two pages. Each dot is a black disc of twice its radius with a
     * coloured disc of its radius on top: unitColor for the current page, dimDigitColor otherwise.
     * The pen then advances by 2.6 radii plus the spacing, times s.
     */
    private void drawPageDots(Canvas canvas, int dotsX, int dotsY, float s) {
    	if(pageCount < 2)
    		return;
    	
    	float x = dotsX;
    	float y = dotsY;
    	for (int i = 0; i < pageCount; i++) {
    		float r = i == pageIndex ? selectedDotRadius : dotRadius;
    		circlePaint.setColor(0xFF000000);
	        canvas.drawCircle(x + 1.3f*r, y + 0f, r*2f, circlePaint);
    	
	        if(i == pageIndex) {
    			r = selectedDotRadius;
	        	circlePaint.setColor(unitColor);	        	
	        } else {
	        	circlePaint.setColor(dimDigitColor);
	        }
	        canvas.drawCircle(x + 1.3f*r, y + 0f, r, circlePaint);
	        x += (r*1.3f*2 + dotSpacing)*s;
    	}
	}

	/**
	 * Has an effect only after setLongPressAction gave a nonzero action. It then dispatches action
	 * 2 with this view's trip index.
	 */
	@Override
    protected void onLongPress() {
		if(longPressAction != 0) {
	        if(hapticEnabled)
	        	performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);			
        	dispatchAction(2, tripIndex, 0, 0);			
        }
    }
    
    public void setTouchString(String tappableString) {
    	touchString = tappableString;
    }
    
    public String getTouchString() {
    	return touchString;
    }


    @Override
    protected boolean handleTouch(MotionEvent event) {
        boolean consumed = false;
    	
        final int action = event.getAction();

        if(viewMode == 1) {
            switch (action) {
            case MotionEvent.ACTION_DOWN: {
                handler.removeCallbacks(longPressRunnable);
                handler.postDelayed(longPressRunnable, longPressTimeout);
                touchDownX = event.getX();	touchDownY = event.getY();
                pressPending = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacks(longPressRunnable);
                pressPending = false;
                break;
            }

          case MotionEvent.ACTION_MOVE: {
        	  if (Math.abs(touchDownX - event.getX()) > scrollSlop || 
        		  Math.abs(touchDownY - event.getY()) > scrollSlop) {
        		  handler.removeCallbacks(longPressRunnable);
        	  }
        	  break;
          }
          
          case MotionEvent.ACTION_UP: {
        	  handler.removeCallbacks(longPressRunnable);
        	  if(pressPending) {
        		  handleTap(touchDownX, touchDownY);
        	  }
        	  pressPending = false;
        	  break;
          }
          default:
        	  break;
            }
        }
        return consumed;
    }
    
    protected void handleTap(float x, float y) {
    	confirmToolMenu(x, y);
    }
    
    /**
     * Set a long press action for this view
     * @param action id of the action  
     */
    public void setLongPressAction(int action) {
    	longPressAction = action;
    }

	/**
	 * Only daily-reset trips have a menu: new trip, plus record on/off when recordable, plus
	 * rename when enabled. Example: recordable with rename gives 3.
	 */
	@Override
	public int getMenuNumber() {
		int number = 0;
		if(trip != null && (trip.getResetMode() == TripStatus.RESET_DAILY)) {
			number = 1;
			if(recordable)
				number = 2;		
			if(renameEnabled)
				number ++;
		}
		return number;
	}
	
	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}
	
	public void setRenameFlag(boolean flag) {
		renameEnabled = flag;
	}

	public void setRecording(boolean rec) {
		recording = rec;
		invalidate();
	}
	
	public void setRecordingState(boolean isRecording, Activity activity) {
		recording = isRecording;
    	TrackStore.enableWithStorageCheck(isRecording, activity);
		invalidate();
	}
	
	public boolean isRecording() {
		return TrackStore.isEnabled();
	}

	@Override
	public IdLabel getMenuItem(int pos) {
		// Positions follow getMenuNumber's count. Without recording, position 1 is rename. With
		// recording, position 1 toggles on the track store state and position 2 is rename.
		if(trip == null || trip.getResetMode() != TripStatus.RESET_DAILY)
			return null;
		
		switch(pos) {
			case 0:
				return MENU_NEW_TRIP;
			case 1:
				// Without recording, the second item is rename.
				if(!recordable)
					return MENU_RENAME;
				return isRecording() ? MENU_RECORD_OFF : MENU_RECORD_ON; 
			case 2:
				return MENU_RENAME;
		}
		return null;
	}

	@Override
	public void onSizeChanged(int menuItem, int sz) {
		// Acts on the menu ids: 3 renames, 0 starts a new trip, 1 and 2 turn recording on and off.
		// Rename opens a dialog hinted with the current name; OK sets the typed text, even blank,
		// as the new name.
		if(trip != null && menuItem == 3) { // rename
			final EditText renameInput = new EditText(context);
			renameInput.setHint(trip.getName());
			new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_rename_trip_title)
            .setMessage(R.string.hint_trip_new_name)
            .setView(renameInput)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	trip.setName(renameInput.getText().toString());
                    dialog.dismiss();
                }})
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            .show();			
		}		
		
		if(trip != null && menuItem == 0) { // new trip
			// Closing the current track after a reset starts the new trip's recording in a
			// separate track.
			trip.reset();
			if(isRecording())
				TrackStore.closeCurrent();
		}
		
		if(recordable && (menuItem == 1 || menuItem == 2)) { // record on or off
			boolean doRecord = menuItem == 1;
			if(menuItem == 2)
				doRecord = false;
			
			// Requires the view's context to be an Activity; the cast fails otherwise.
			setRecordingState(doRecord, (Activity)context);
			TrackLogger.setRecordTrack(doRecord);
			// Record OFF writes out the points still buffered and closes the track, as a new trip does.
			if(!doRecord)
				TrackStore.closeCurrent();
			
			// Stores the choice in the active profile with a synchronous commit, so the recording
			// state is already saved when this returns.
			SharedPreferences prefs = ProfileManager.getActivePrefs(context);
			if(prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("PREF_RECORD_TRACK", doRecord);
    			editor.commit();
			}
		}
	}

	@Override
	public void setBorderWidth(float borderWidth) {
	}

    @Override
    public void setNightMode(boolean enabled) {
        // Stores the flag and calls reset.
        nightMode = enabled;
        reset();
    }
    
}
