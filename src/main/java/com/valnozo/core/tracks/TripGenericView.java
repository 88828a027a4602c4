/*
 * Abstract base for rounded trip-data panels. It sizes text from the screen size and a one-pixel
 * unit, reads unit, clock and color settings from the current profile, and supplies the
 * background, title and touch handling that subclasses build on. onMeasure records the size and
 * calls updatePreferences, which sets units and clrUI, then initColors, then initGraphics, so
 * colors and text sizes are rebuilt on every measure pass. The inner TripDataCell lays out a
 * title, value and unit rectangle within a cell, using the outer view's radCorner and text sizes.
 * Touches go to the subclass's onTouchDetected; an accepted ACTION_DOWN arms a delayed long click,
 * and lifting before it fires reports a plain click.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

public abstract class TripGenericView extends View {
	private static final String TAG									= "TripGenericView";
		
	/**
	 * Reassigned from ViewConfiguration in every constructor and used as the delay for the
	 * long-click runnable.
	 */
	public static int LONG_PRESS_TIMEOUT;
	
	// static paint fields that used by all View instances
	protected static Typeface mFace = Typeface.create("sans", Typeface.BOLD);
	
	/**
	 * These paints are shared by all instances: initColors replaces panelPaint's shader, and
	 * several methods change headerPaint's size, alignment and color, so each user sets what it
	 * needs before measuring or drawing.
	 */
	static Paint panelPaint 										= new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint headerPaint 										= new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint navigatorPaint 									= new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		statInit();
	}
		
	// attributes
	protected Context mContext 										= null;
	protected TripStatus status 									= null;
		
	// style information
	protected int currStyle 										= 0;
	
	/**
	 * Unscaled sizes; the constructor lowers them on small screens, and initGraphics multiplies
	 * them by onePix to get the pixel sizes below.
	 */
	protected int valueSizeBase 									= 30;
	protected int unitSizeBase 										= 18;
	protected int titleSizeBase 									= 12;
	protected int secSizeBase 										= 24;
	
	/**
	 * Pixel sizes overwritten in initGraphics; these initial values apply only before the first
	 * measure.
	 */
	protected float valueTextSize 									= 24;
	protected float unitTextSize 									= 12;
	protected float titleTextSize 									= 12;
	protected float secondsTextSize 								= 14;
	
	/**
	 * Font metrics of textPaint divided by valueTextSize, so they are ratios that can be
	 * multiplied by any text size.
	 */
	float fmTop 													= 0.1f; 
	float fmAscent													= 0.1f; 
	float fmBottom 													= 0.1f; 
	float fmDescent 												= 0.1f; 
	float fmLeading 												= 0.1f; 
	
	float onePix 													= 1.0f;
	
	protected float radCorner 										= 0;
	
	protected RectF rcView 											= new RectF();
	
	int clrText 													= Color.WHITE;
	int clrSecondText 												= 0xFFAAAAAA;
	int clrUnit 													= Color.WHITE;
	int clrTimeStop 												= Color.WHITE;
	int clrTimeMove 												= 0xFFCCCCCC;
	int clrUI 														= UlysseConstants.DEF_UI_COLOR;
	LinearGradient shader 											= null;
	
	Paint textPaint 												= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint 												= new Paint(Paint.ANTI_ALIAS_FLAG); 
		
//	 from Settings
	String strDistanceUnits 										= "km";
	String strSpeedUnits 											= "km/h";
	
	/**
	 * Multiplies metres into the chosen distance unit, e.g. 1500 * 0.001 = 1.5 km.
	 */
	protected double distCoeff 										= 0.001;
	
	protected String strTitle 										= "---";
	
	/**
	 * Pixels a finger may drift before a pending long click is cancelled; set in the constructor.
	 */
	protected int moveSlope 										= 1;
	
	protected int mDistUnits 										= 0;
	protected int mSpeedUnits 										= 0;
	/**
	 * Multiplies metres per second into the chosen speed unit; it stays 0 until updatePreferences
	 * first runs.
	 */
	protected double mSpeedCoeff 									= 0;
		
	boolean use24 													= true;
	protected int coordFormat 										= 0;
		
	int mWidth 														= 0;
	int mHeight 													= 0;	

	final Rect rcTitle 												= new Rect();
	
	/**
	 * Layout of one cell: a title, a data line under or beside it, a value box and a unit box. All
	 * are computed in cell-local coordinates and then shifted by the offsets passed in.
	 */
	public class TripDataCell {
		public final Rect rcTitle 									= new Rect();
		public String strTitle 										= "---";
		public String strLongestTitle 								= null;
		
		final Rect rcDataline 										= new Rect();
		final Rect rcValue 											= new Rect();
		final Rect rcUnits 											= new Rect();
		
		/**
		 * Value baseline in cell-local coordinates; unlike the rectangles, it is not shifted by
		 * the offsets.
		 */
		protected int baseLine 										= 0;
		
		public TripDataCell(String title) {
			strTitle = title;
		}

		/**
		 * When strLongestTitle is set, it is measured instead of strTitle. The bounds are then
		 * moved to the origin so the later offsets place them.
		 */
		private void calcTitleRect() {
			rcTitle.set(0, 0, 1, 1); // reset title rect
			headerPaint.setTextSize(titleTextSize);
			if (strLongestTitle == null)
				headerPaint.getTextBounds(strTitle, 0, strTitle.length(), rcTitle);				
			else
				headerPaint.getTextBounds(strLongestTitle, 0, strLongestTitle.length(), rcTitle);
			rcTitle.offsetTo(0, 0);
		}

		/**
		 * unitPaint's text size must already be set, because the unit label is measured with it.
		 */
		public void calcTitledValueGeometry(int width, int height, int xOffset, int yOffset, String strUnits, Align titleAlign) {
			if ((rcTitle == null) || (rcDataline == null) || (strTitle==null)) return;
			calcTitleRect();

			rcDataline.set(rcTitle.left, 
					(int) (rcTitle.bottom + radCorner / 2),
					(int) (width - radCorner),
					(int) (height - radCorner / 2));

			// Centers the value vertically in the data line and lowers it by 0.35 of the text
			// size; e.g. a data line from 20 to 100 with valueTextSize 30 gives 100 - 40 + 10.5,
			// truncated to 70. The clamp keeps at least a full text height above the baseline.
			baseLine = (int) (rcDataline.bottom - rcDataline.height() / 2 + valueTextSize * 0.35f);
			if (baseLine < valueTextSize) baseLine = (int) (valueTextSize * 1.05f);
			
			unitPaint.getTextBounds(strUnits, 0, strUnits.length(), rcUnits);
			// The unit label sits flush with the data line's right edge, with its bottom on the
			// baseline.
			rcUnits.offsetTo(rcDataline.right - rcUnits.width(), baseLine - rcUnits.height());
			// The value box ends half a unit text size left of the units, leaving a gap after the
			// right-aligned value.
			rcValue.set(rcDataline.left, rcDataline.top, (int) (rcUnits.left - unitTextSize * 0.5f), baseLine);
			
			// Alignment is relative to the data line width; LEFT leaves the title at the origin.
			if (titleAlign == Align.CENTER) {
				rcTitle.offset(rcDataline.width()/2 - rcTitle.width()/2, 0);
			} else if (titleAlign == Align.RIGHT) {
				rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
			}

			// Everything is shifted last, so the alignment arithmetic above works in local
			// coordinates.
			rcTitle.offset(xOffset, yOffset);
			rcDataline.offset(xOffset, yOffset);
			rcValue.offset(xOffset, yOffset);
			rcUnits.offset(xOffset, yOffset);
		}

		/**
		 * Date layout: the value box is sized to a two-digit sample at 1.2 times the value text
		 * size, and the unit box fills the rest of the line to its right.
		 */
		public void calcDateGeometry(int width, int height, int xOffset, int yOffset, Align titleAlign) {
			if (height * 3 < width ) {
				// flat view
			}

			calcTitleRect();
			rcDataline.set(rcTitle.left, 
					(int) (rcTitle.bottom + radCorner / 2),
					(int) (width - radCorner),
					(int) (height - radCorner / 2));

			baseLine = (int) (rcDataline.bottom - rcDataline.height() / 2 + valueTextSize * 0.35f);
			if (baseLine < valueTextSize) baseLine = (int) (valueTextSize * 1.05f);
			
			// Leaves textPaint at this larger size after the call.
			textPaint.setTextSize(valueTextSize * 1.2f);
			textPaint.getTextBounds("30", 0, 2, rcValue);
			// Stretches the box to span from the data line's top to the baseline, then moves it so
			// its bottom rests on the baseline.
			rcValue.bottom = rcValue.top + (baseLine - rcDataline.top);
			rcValue.offsetTo(rcDataline.left, baseLine - rcValue.height());

			rcUnits.set(rcValue);
			// Leaves a gap of a fifth of the value height between the number and the unit text.
			rcUnits.left = (int) (rcUnits.right + rcValue.height() * 0.2f);
			rcUnits.right = rcDataline.right;
			
			if (titleAlign == Align.CENTER) {
				rcTitle.offset(rcDataline.width()/2 - rcTitle.width()/2, 0);
			} else if (titleAlign == Align.RIGHT) {
				rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
			}

			rcTitle.offset(xOffset, yOffset);
			rcDataline.offset(xOffset, yOffset);
			rcValue.offset(xOffset, yOffset);
			rcUnits.offset(xOffset, yOffset);
		}
		
		/**
		 * Coordinates get no unit box. With CENTER the title sits at the left and the value fills
		 * the rest of the row; otherwise the value goes below the title.
		 */
		public void calcCoordinateGeometry(int width, int height, int xOffset, int yOffset, Align titleAlign) {
			calcTitleRect();
			if (titleAlign == Align.CENTER) {
				rcDataline.set((int) (rcTitle.right + radCorner),
						rcTitle.top,
						(int) (width - radCorner),
						(int) (height - radCorner / 2));
			} else {
				rcDataline.set(rcTitle.left, 
						(int) (rcTitle.bottom + radCorner / 2),
						(int) (width - radCorner),
						(int) (height - radCorner / 2));
			}
			
			// The value box is the whole data line, so its bottom is the baseline.
			baseLine = rcDataline.bottom;
			if (baseLine < valueTextSize) baseLine = (int) (valueTextSize * 1.05f);

			rcValue.set(rcDataline);
			// rcUnits is left empty and, unlike the other rectangles, is not offset.
			rcUnits.setEmpty();
			
			if (titleAlign == Align.RIGHT) {
				rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
			} else if (titleAlign == Align.CENTER) {
				// Here CENTER centers the title vertically within the data line rather than
				// horizontally.
				rcTitle.offset(0, rcDataline.height() / 2 - rcTitle.height() / 2);
			}
			
			rcTitle.offset(xOffset, yOffset);
			rcDataline.offset(xOffset, yOffset);
			rcValue.offset(xOffset, yOffset);
		}
	}


	/**
	 * Fixed paint settings applied once from the static initializer; sizes and colors that depend
	 * on settings are set later, per instance.
	 */
	protected static void statInit() {
		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Style.FILL); 
	    panelPaint.setStrokeWidth(2);

	    navigatorPaint.setStyle(Style.FILL); 
 
	    headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Style.FILL);  
		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(Align.CENTER);
		headerPaint.setTextScaleX(0.9f);
	}
	
	public TripGenericView(Context context) {
		super(context);
		mContext = context;	

		// Twice the scaled scroll-bar size serves as the movement limit for cancelling long
		// clicks.
		ViewConfiguration vc = ViewConfiguration.get(context);
	    moveSlope = vc.getScaledScrollBarSize() * 2;
	    LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics); // get measured display size
		
	    // small screen (HVGA and lower)
	    if (Math.max(metrics.widthPixels, metrics.heightPixels) <= 480) {
	  	  // A longest screen side of at most 480 px scales the bases by 0.9, and at most 400 px by
	  	  // 0.77. With 0.77 the value base becomes (int)(30*0.77)=23, unit 13, title 10 and
	  	  // seconds 18; the title is scaled from 14, not the default 12.
	  	  float coeff = .9f;	  
			// QVGA and lower
			if (Math.max(metrics.widthPixels, metrics.heightPixels) <= 400)
				coeff = .77f;
		  
			valueSizeBase = (int)(30 * coeff);
			unitSizeBase = (int)(18 * coeff);
			titleSizeBase = (int)((float)14 * coeff);
			secSizeBase = (int)(24 * coeff);
	    }
	    
		
		mFace = Typeface.create("sans", Typeface.BOLD);
	}

	/**
	 * Only requests a redraw; the new status is read in onDraw.
	 */
	public void setStatus(TripStatus val) {
		status = val;
	    
		invalidate();
	}
	
	public void setStyle(int style) {
		currStyle = style;
	}
	
	public void setActive(boolean val) {
	
	}

	/**
	 * Turns the base sizes into pixels and captures the font-metric ratios. It must follow
	 * initColors because it copies clrUnit into the navigator and unit paints, and it sets the
	 * radCorner that initColors reads on the next pass.
	 */
	protected void initGraphics(Resources r) {
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		
		unitTextSize = unitSizeBase * onePix;
		valueTextSize = valueSizeBase * onePix;
		titleTextSize = titleSizeBase * onePix;
		// The seconds size is derived from the value size, not from secSizeBase.
		secondsTextSize = valueTextSize * 0.85f;
		
	    navigatorPaint.setColor(clrUnit);
    
	    textPaint.setTypeface(mFace);
	    textPaint.setColor(Color.WHITE);
	    textPaint.setStyle(Style.FILL);    
	    textPaint.setTextAlign(Align.CENTER);
	    textPaint.setTextSize(valueTextSize);
	    Paint.FontMetrics fm = textPaint.getFontMetrics();
	    fmTop = fm.top / valueTextSize;
	    fmAscent = fm.ascent / valueTextSize;
	    fmBottom = fm.bottom / valueTextSize;
	    fmDescent = fm.descent / valueTextSize;
	    fmLeading = fm.leading / valueTextSize;

	    // calcTitleRect below sets headerPaint back to titleTextSize before measuring.
	    headerPaint.setTextSize(12 * onePix);
	    
	    unitPaint.setStyle(Style.FILL); 
	    unitPaint.setTextSize(unitTextSize);
	    unitPaint.setColor(clrUnit);
	    unitPaint.setTextAlign(Align.LEFT);
	    
	    // radCorner also serves as the padding used by the title and cell layouts.
	    radCorner = 7 * onePix;
	    
	    // Recomputes the title box now that titleTextSize and radCorner have changed.
	    calcTitleRect();
	}
	
	/**
	 * Builds a vertical gradient from clrUI to black, spanning the measured height minus two
	 * corner radii. panelPaint is static, so its shader is whichever one any instance set most
	 * recently.
	 */
	protected void initColors(Resources r) {
		shader = null;
		// getMeasuredHeight is valid here because onMeasure calls setMeasuredDimension before
		// reaching this point.
		shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner * 2, 
	    		clrUI, Color.BLACK, Shader.TileMode.CLAMP);	    	
	    panelPaint.setShader(shader);
    	    
	    clrUnit = r.getColor(R.color.unit_color);
	    
	    clrTimeStop = r.getColor(R.color.time_stop);
	    clrTimeMove = r.getColor(R.color.time_moving);
	}

	/**
	 * Takes the spec sizes regardless of their mode and re-reads preferences on every measure
	 * pass.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    
		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	    
		mWidth = measuredWidth;
		mHeight = measuredHeight;
	    
	    updatePreferences();
	}
	
	public void updatePreferences() {
		// read preferences
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		
		// Without preferences, the unit and color fields keep their previous values, but colors
		// and graphics are still rebuilt below.
		if (pref != null) {
			// Settings are stored as strings and parsed. A missing distance or speed setting
			// defaults to 1, the mile-based unit.
			coordFormat = Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));
		    mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));    

		    switch (mDistUnits) {    
				case 1:// miles as feet
				    strDistanceUnits = getResources().getString(R.string.dist_units_miles_f);    
				    // Metres to miles; feet and yards differ here only in the label.
				    distCoeff = 0.000621;    
				    break;
				case 2:// miles as yards
				    strDistanceUnits = getResources().getString(R.string.dist_units_miles_y);    
				    distCoeff = 0.000621;    
				    break;
				case 3:// naval miles
				    strDistanceUnits = getResources().getString(R.string.dist_units_naval);    
				    // Metres to nautical miles.
				    distCoeff = 0.00054;    
				    break;
				case 0:// km
				default:    
				    strDistanceUnits = getResources().getString(R.string.dist_units_km);    
				    distCoeff = 0.001;    
			}		
			int oldSpeedUnits = mSpeedUnits;   
			
			mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
			Resources r = this.getResources();
			switch (mSpeedUnits) {
				case 1: // mi/h
					strSpeedUnits = r.getString(R.string.speed_units_ml);
					// m/s to mph; the other cases use 1.943844 for knots and 3.6 for km/h, e.g. 10
					// m/s becomes 36 km/h.
					mSpeedCoeff = 2.236936;
					break;
				case 2: // knots
					strSpeedUnits = r.getString(R.string.speed_units_knots);
					mSpeedCoeff = 1.943844;
					break;
				case 0: // km/h
				default:
					strSpeedUnits = r.getString(R.string.speed_units_km);
					mSpeedCoeff = 3.6;
			}		
		   
			// Stored before initColors, so the new gradient uses it.
			clrUI = Utils.reduceColorVal(pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR), 0.2f);
		    use24 = pref.getBoolean("PREF_24_CLOCK", false);
		}
		// initColors loads clrUnit, which initGraphics then copies into the unit paints.
		Resources r = getResources();    
		initColors(r);
		initGraphics(r);
	}

	protected abstract void calculateGeometry();

	public abstract float getBaseFontSize();
	
	/**
	 * Fills the whole view with panelPaint and its gradient, with corners rounded by radCorner.
	 */
	protected void drawBackground(Canvas canvas) {
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight()); 
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
	}
	
	/**
	 * Text bounds are measured relative to the baseline, so the box is shifted right to start at
	 * radCorner and down by its height plus half radCorner. E.g. bounds from -9 to 0 with
	 * radCorner 7 shift down by 12 to span 3..12, and drawTitle uses that bottom as the baseline.
	 */
	protected void calcTitleRect() {
		rcTitle.set(0, 0, 1, 1); // reset title rect
		headerPaint.setTextSize(titleTextSize);
		headerPaint.getTextBounds(strTitle, 0, strTitle.length(), rcTitle);						
		rcTitle.offset((int)radCorner - rcTitle.left, rcTitle.height() + (int)(radCorner / 2.0f));                		
	}
	
	/**
	 * Resets size, alignment and color every time because subclasses change the shared headerPaint
	 * while drawing their cells; a null title draws "---".
	 */
	protected void drawTitle(Canvas canvas) {
		
		headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(Align.LEFT);
		headerPaint.setColor(Color.LTGRAY);
		if (strTitle == null) {
			canvas.drawText("---", rcTitle.left, rcTitle.bottom, headerPaint);                		
		} else
			canvas.drawText(strTitle, rcTitle.left, rcTitle.bottom, headerPaint);                		
	}
	
	private float touchX = 0;
	private float touchY = 0;
	private boolean inTouch = false;
	/**
	 * Bound to the looper of the constructing thread, so the long-click runnable runs on that
	 * thread.
	 */
	private Handler mLongClickHandler = new Handler();
	/**
	 * Clearing inTouch before reporting stops the following ACTION_UP from also reporting a click.
	 */
	private Runnable doLongClick = new Runnable() {
		@Override
		public void run() {
			inTouch = false;
			onActionUpOrLongClick(true);
		}
    };

    protected void onLongClickDetected() {
    }

    protected void onClickDetected() {
    }

    public abstract boolean onTouchDetected(MotionEvent event);

    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Only presses that onTouchDetected accepts are tracked; if ACTION_DOWN returns false, no
	    // long click is armed.
	    boolean result = false;
	    switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				result = onTouchDetected(event);
				if (result) {
				    mLongClickHandler.removeCallbacks(doLongClick);
				    // A pending long click is removed before re-arming, so at most one is queued.
				    mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
				    touchX = event.getX();
				    touchY = event.getY();
				    inTouch = true;
				}
				break;
			}
			// Lifting before the timeout cancels the long click and reports a click only if the
			// press was still tracked; the subclass still receives the up event.
			case MotionEvent.ACTION_UP:
			    mLongClickHandler.removeCallbacks(doLongClick);    
		    	if (inTouch)
		    		onActionUpOrLongClick(false); // Action: normal click
		    	inTouch = false;
			    result = onTouchDetected(event);
			    break;
			case MotionEvent.ACTION_CANCEL:
			    mLongClickHandler.removeCallbacks(doLongClick);
			    inTouch = false;
			    break;
			// Moving farther than moveSlope on either axis ends the press as neither a click nor a
			// long click; e.g. with a slope of 20, a 25 px drag cancels it.
			case MotionEvent.ACTION_MOVE: {
			    if (Math.abs(touchX - event.getX()) > moveSlope ||
			    	Math.abs(touchY - event.getY()) > moveSlope) {// Cancel long click if distance great than moveSlope    
				    mLongClickHandler.removeCallbacks(doLongClick);    
				    inTouch = false;
				    result = onTouchDetected(event);
			    } else {
			    	// small moves keep the gesture consumed
			    	result = true;
			    }
			    break;
			}
	    }
		    
	    return result;
	}

    /**
     * Routes the flag to one of the two empty hooks that subclasses override.
     */
    private synchronized void onActionUpOrLongClick(boolean longClick) {
    	if (longClick) {
    		onLongClickDetected();
    	} else {
    		onClickDetected();
    	}
   }

    
    
}
