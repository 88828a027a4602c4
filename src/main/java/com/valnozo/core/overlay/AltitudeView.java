/*
 * Draws a circular overlay gauge that shows an altitude reading as a whole number, with a unit
 * label below it and a title above it. Callers push a reading through setSpeed, and each refresh
 * runs onDraw, which picks between a mode-1 text layout, a trial notice and the normal value.
 * setSize derives every text size from the view's width and height. loadPreferences picks feet or
 * meters and the factor that drawValue multiplies the stored reading by.
 */
package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.compat.ActivityTransitions;

public class AltitudeView extends BaseOverlayView {
    
    Paint strokePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint valuePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    
    /**
     * Used in onDraw as density-scaled pixels: half of it is taken off the radius so fitted text
     * stays inside the stroke.
     */
    float strokeWidthDp = 6; // stroke width in DP
    
    Typeface valueTypeface = null;
    Typeface labelTypeface = null;
    /**
     * These four defaults only hold until applyPaints replaces them with sizes scaled to the view.
     */
    protected float valueTextSize = 23; // altitude value text size
    protected float altitudeTextSize = 15; // altitude title text size
    protected float unitTextSize = 23; // units text size
    protected float subUnitTextSize = 23; // subunits text size
    /**
     * Multiplied by density in applyPaints to size labelPaint, which draws the value and the trial
     * lines; drawValue and the trial branch then set it again to their own sizes.
     */
    int baseTextSize = 23;
    
    protected float textScale = 0.87f;
    protected int decimalPlaces = 1;

    protected int primaryColor;
    protected int unitColor; // main units text color
    private double speedValue = 0.0f; // current value

    PointF textAnchor = new PointF();
    PointF unitAnchor = new PointF();
    
    private int pendingMode = -1;
    
    /**
     * Computed from radius when the object is built, and again in setSize after the base class has
     * set the new size.
     */
    float paddingPx = radius*0.1f;
    
    protected int state = -1;
    
    private int elevationUnitsMode = 0;
    
	/**
	 * Meters with a factor of 1 until loadPreferences reads a unit setting; if no preferences are
	 * found these values stay as they are.
	 */
	String unitLabel = "m";
	private double unitFactor = 1;
	
	private float maxSpeed = 240.0f;
	private String altitudeTitle = "ELEVATION";
    
    public AltitudeView(Context ctx) {
		super(ctx);
		
		context = ctx;
		
		licensed = AppUtils.isInProcess(context, "speedometerpro");
		
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);

        valuePaint.setColor(Color.BLACK);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(48);
   		
		ActivityTransitions.getInstance().getAdapter().setLayerType(this, 1);
		setDrawingCacheEnabled(true);
	}
    
    /**
     * Stores the raw reading, which is not yet converted to the display unit, and the notify flag
     * for the base class, then asks for a redraw.
     */
    public void setSpeed(double speed, boolean doNotify){
   		notifyParent = doNotify;
   		speedValue = speed;
   		refresh();
    }
    
	@Override
    protected void onDraw(Canvas c) {
    	
    	// Returns before super.onDraw, so a hidden view draws nothing at all.
    	if(hidden ) return;
    	
		super.onDraw(c);

		// Half the smaller side, i.e. a radius. Example: for 300x200 it
		// is 100.
		int viewRadius = Math.min(width / 2, height / 2);
		// Example: viewRadius 100, strokeWidthDp 6 and density 2 give 100 - 6 = 94, so text in
		// mode 1 may be up to 188 px wide.
		float paddingRad = viewRadius - strokeWidthDp * density / 2;


        if (mode == 1) {

            // center text vertically
            float textSize = altitudeTextSize;
            // Moves the baseline down by a quarter of the text size. Example: centerY 150 and size
            // 30 give 157.
            int vOffset = centerY + (int)(textSize / 2.0f / 2.0f);
            
            valuePaint.setTextSize(textSize);
            drawShadowedText(c, centerX, (float)(1.5 * textSize), "ALTITUDE", 255, valuePaint, Color.rgb(255, 152, 0));
            valuePaint.setTextSize(textSize);
            // The fitted text is limited to the diameter inside the stroke, so a long string is
            // scaled to fit.
            drawFittedText(c, centerX, vOffset, (int)(2 * paddingRad), text, valuePaint);
            
            // Puts the value size back on the shared paint so later draws start from it.
            valuePaint.setTextSize(valueTextSize);
        } else {
            // A trialState of 42 works here as a marker value for "draw the value normally".
            if (trialState == 42L) {
                drawValue(c, viewRadius);
            } else {
                float textSize = valueTextSize / 2;
                int vOffset = centerY + (int)(textSize / 2.0f);
                
                if (trialState == 0) {
                    labelPaint.setTextSize(textSize);
                    c.drawText("Pro", centerX, vOffset - textSize, labelPaint);
                    c.drawText("version", centerX, vOffset, labelPaint);
                    c.drawText("only", centerX, vOffset + textSize, labelPaint);
                } else if (trialState > 0 && lockLevel > 0) {
                    // Each frame drawn in this branch uses up one unit of lockLevel; once it
                    // reaches zero, the final else draws the value.
                    --lockLevel;
                    
                    labelPaint.setTextSize(textSize);
                    c.drawText(Long.toString(trialState), centerX, vOffset - textSize, labelPaint);
                    c.drawText("days", centerX, vOffset, labelPaint);
                    c.drawText("left", centerX, vOffset + textSize, labelPaint);
                } else {
                    drawValue(c, viewRadius);
                }
            }
        }
    }
	
	/**
	 * Shows the reading as a truncated whole number, or "---" while reliable is false. The unit
	 * label is drawn in the unit color near the bottom edge and the title near the top edge.
	 */
	private void drawValue(Canvas c, int viewRadius) {
		
		float textSize = valueTextSize;
		
			// The cast truncates toward zero. Example: 100 m in feet is 100 * 3.281 = 328.1, which
			// shows as 328.
			int speedLabel = (int) (speedValue * unitFactor);
			
        	if(reliable){
        		
        		
                labelPaint.setTextSize(textSize);
                c.drawText(String.valueOf(speedLabel), centerX, centerY + textSize / 3,  labelPaint);
            
        	}else{
                labelPaint.setTextSize(textSize);
                c.drawText("---", centerX, centerY + textSize / 3,  labelPaint);
        	}
        	
        	valuePaint.setColor(unitColor);
        	valuePaint.setTextSize(unitTextSize);
        	valuePaint.setTextAlign(Paint.Align.CENTER);
        	// Example: centerY 150, viewRadius 100 and text size 50 put the unit baseline at 200.
        	c.drawText(unitLabel, centerX, 
        		centerY  + viewRadius  -  textSize , valuePaint);
        	
        	// The title uses the value's color rather than the unit color, so valuePaint is
        	// recolored before the title is drawn.
        	valuePaint.setColor(labelPaint.getColor());
        	valuePaint.setTextSize(subUnitTextSize);
        	
        	// With the same numbers the title baseline sits at 150 - 100 + 60 = 110.
        	c.drawText(altitudeTitle, centerX, 
        			centerY  - viewRadius + 1.2f * textSize , valuePaint);
        	
	}

    @Override
    public void setSize(int newWidth, int newHeight) {
    	// Colors and paints are applied after the base resize, because applyPaints reads width and
    	// height to size the text.
    	super.setSize(newWidth, newHeight);
    	paddingPx = radius * 0.1f;
    	Resources r = getResources();
    	applyColors(r);
        applyPaints(r);
    }
    
	@Override
	public 	void updateLayout(int cw, int ch){
		centerX = cw;
    	centerY = ch;
    	// The dial rectangle is inset by 2 dp on each side, plus 1 px on the right and bottom.
    	// Example: center 100, radius 50, density 2 give left 54 and right 145.
    	int pad = (int)(2 * density);
    	dialRect.set(centerX-radius + pad,
    			centerY-radius + pad,
    			centerX+radius -1  - pad,
    			centerY+radius -1  - pad);
	}
	
	protected void applyColors(Resources r) {
		primaryColor = Color.WHITE;
    	unitColor = Color.rgb(255, 152, 0);
	}

	protected void applyPaints(Resources r) {

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);

        if (valueTypeface == null) {
            valueTypeface = Typeface.create("sans", Typeface.BOLD);
        }
        valuePaint.setTypeface(valueTypeface);
        valuePaint.setSubpixelText(true);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        // All sizes follow the shorter side. Example: 200x300 gives title 30, value 50, unit 24
        // and sub-unit 20.4.
        altitudeTextSize = Math.min(width, height) * 0.15f;
        valueTextSize = Math.min(width, height) * 0.25f;
        valuePaint.setTextSize(valueTextSize);
        unitTextSize = Math.min(width, height) * 0.12f;
        subUnitTextSize = unitTextSize * 0.85f;

        if (labelTypeface == null) {
            labelTypeface = Typeface.create("sans", Typeface.NORMAL);
        }
        labelPaint.setSubpixelText(true);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTypeface(labelTypeface);
        labelPaint.setTextSize(baseTextSize * density);
        labelPaint.setFakeBoldText(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
	}


    @Override
    public void loadPreferences(){
    	super.loadPreferences();
    	
    	SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
    	Resources res = getResources();
    	if(prefs != null){
    		// The setting is stored as a string, defaults to "1" (feet), and Integer.parseInt
    		// throws on text that is not a number.
    		elevationUnitsMode = Integer.parseInt(prefs.getString("PREF_ELEVATION_UNITS", "1"));
    		
    		switch(elevationUnitsMode){
    		case 1: // feet
    			unitLabel = res.getString(R.string.elevation_units_feet);
    			unitFactor = 3.281;
    			break;
    		// Every value other than 1, including 0, selects meters.
    		default:
    			unitLabel = res.getString(R.string.elevation_units_meters);
    			unitFactor = 1.0;
    		}

   		
    	}
    	// Set whether or not preferences were found.
    	altitudeTitle = res.getString(R.string.mt_altimeter_title);
    }
    
}
