/*
 * Draws one trip as a rounded panel showing the trip name, its start and end date and time, its
 * total distance and its total time, plus a save icon at the side. Paints, text sizes, unit
 * settings and the layout of the four data cells are static and shared by every instance. Only the
 * view whose id is 0 recomputes them, through updatePreferences, initColors, initGraphics and
 * calculateGeometry, and the other views reuse the result. onMeasure must run on the id-0 view
 * before any view draws, because onDraw reads the cell rectangles that calculateGeometry builds. A
 * tap on the icon's rectangle sets a flag that callers read and clear through isOnButtonTouch.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.widget.Animator;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

import java.util.Calendar;
import java.util.Locale;

public class TripListView extends View implements Animator.OnAnimationFrameListener, View.OnTouchListener, TrackDialogReceiver {
	private static String TAG = "TripListView";

	/**
	 * Kept so that onMeasure and updatePreferences can reach the window service and the current
	 * preferences after construction.
	 */
	protected Context mContext = null;
    /**
     * Trip name drawn in the panel header. setStatus replaces it, and drawTitle draws "---" if it
     * is null.
     */
    protected String strTitle = "---";
    /**
     * Shared by every instance, created once in the constructor under the mAccess lock, and
     * configured by initGraphics.
     */
    protected static Paint panelPaint = null;
	protected static Paint textPaint = null;
	protected static Paint weekdayPaint = null;
    protected static Paint unitPaint = null;
	protected static Paint headerPaint = null;
	protected static Paint navigatorPaint = null;
 // Static explicity instantiated object for synchronization 
 	protected static Object mAccess = new Object();

	/**
	 * Counts the views built since the last one with id 0, because the constructor resets it to
	 * zero for id 0 before incrementing.
	 */
	protected static int mCounter = 0;
	protected static int clrText = Color.WHITE;
	protected static int clrSecondText = 0xffaaaaaa;
	protected static int clrUnit = Color.WHITE;
	protected static int clrTimeStop = Color.WHITE, clrTimeMove = Color.LTGRAY;
	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;
	
	/**
	 * Base text sizes before density scaling. initGraphics multiplies them by onePix, and also by
	 * expanding when the layout does not fit.
	 */
	protected static int valueSizeBase = 28;
	protected static int unitSizeBase = 15;
	protected static int titleSizeBase = 12;
	protected static int secSizeBase = 18;

	/**
	 * Effective sizes in pixels. They hold the base numbers until initGraphics runs for the first
	 * time.
	 */
	protected static float valueTextSize = valueSizeBase;
	protected static float unitTextSize = unitSizeBase;
	protected static float titleTextSize = titleSizeBase;
	protected static float secondsTextSize = secSizeBase;
	protected static float fractionTextSize = secondsTextSize;
	protected static int  fractionOffset = 0;
	
    /**
     * Ratio of available width to the width the laid-out cells need. Below 1 it shrinks every text
     * size and cell rectangle.
     */
    protected static float expanding = 1.0f;
	/**
	 * Font metrics divided by the value text size, so they can be multiplied by any other size.
	 * For example, fmBottom times monthSize gives the bottom offset at the weekday font size.
	 */
	protected static float fmTop = 0.1f;
	protected static float fmAscent = 0.1f;
	protected static float fmBottom = 0.1f;
	protected static float fmDescent = 0.1f;
	protected static float fmLeading = 0.1f;
	
	protected static Typeface mFace = null;
	
	protected TripStatus status = null;
	
	/**
	 * Pixels per base unit as returned by Utils.getOnePixel. radCorner becomes 7 times this value
	 * and also serves as the general padding.
	 */
	protected static float onePix = 1.0f;
	protected static float radCorner = 0; // Dynamically set
	
	/**
	 * Unit settings read by updatePreferences. distCoeff turns the trip distance into the
	 * displayed unit, and mSpeedCoeff turns a speed into the selected speed unit.
	 */
	protected static int  mDistUnits = 0;
	protected static int  mSpeedUnits = 0;
	protected static double  mSpeedCoeff = 0;
	protected static boolean use24 = true;
	protected static int coordFormat = 0;
	protected static String strDistanceUnits = "km";
	protected static String strSpeedUnits = "km/h";
	protected static double distCoeff = 0.001;
	protected static String strSaveReset = "Save";

	/**
	 * Bounds of the whole panel, reset to the measured size on each background draw.
	 */
	protected RectF rcView = new RectF();
	int measuredWidth = 0;
	
	protected boolean isTouchFeedback = true;

    /**
     * Vertical gradients for the normal and the selected background, rebuilt by initColors
     * whenever the measured height changes.
     */
    protected static LinearGradient shader = null;
    protected static LinearGradient shaderSel = null;
	protected static Bitmap bmButton = null;
	
    /**
     * True when the display is at least as tall as it is wide. It switches calculateGeometry
     * between one stacked column and two columns.
     */
    protected static boolean vertical = true;
    private static HexGlow circle = null;

	/**
	 * Mutable int holder. One instance exists for each group operation and is passed to
	 * isGroupOpPossible.
	 */
	public static class RefInt {
		public int val = 0;
	}
	static RefInt cntOrientation = new RefInt();
	static RefInt cntPref = new RefInt();
	protected static Kuler kuler = new Kuler();
	static RefInt cntColor = new RefInt();
	static RefInt cntGraphics = new RefInt();
	static RefInt cntGeometry = new RefInt();

	/**
	 * Header rectangle sized to seven digits at title size, inset by radCorner. The first row of
	 * cells starts at its bottom edge.
	 */
	private static Rect rcTitle = new Rect();
	Rect rcWork = new Rect();

	/**
	 * Layout of one labelled value: its title rectangle, the row rectangle (rcDataline), the
	 * number area (rcValue) and the area for units or the date text (rcUnits). The rectangles are
	 * computed with the row's top-left corner at 0,0 and then shifted by the given offsets.
	 */
	public static class TripDataCell {
		public final Rect rcTitle = new Rect();
		public String strTitle = "---";
		public String strLongestTitle = null;
		final Rect rcDataline = new Rect();
		final Rect rcValue = new Rect();
		final Rect rcUnits = new Rect();
		private final Rect rcWork = new Rect();
		protected int baseLine = 0;
		
		/**
		 * strLongestTitle starts as null, so each cell measures its own title until
		 * calculateGeometry assigns a shared one.
		 */
		public TripDataCell(String title) {
			strTitle = title;
		}
		
		/**
		 * Measures strLongestTitle when it is set, so all cells in a column get the same title
		 * width and their values start at the same x.
		 */
		private void calcTitleRect() {
			rcTitle.set(0, 0, 1, 1);
			headerPaint.setTextSize(titleTextSize);
			if(strLongestTitle == null) {
				headerPaint.getTextBounds(strTitle, 0, strTitle.length(), rcTitle);
			} else {
				headerPaint.getTextBounds(strLongestTitle, 0, strLongestTitle.length(), rcTitle);
			}
			rcTitle.offsetTo(0, 0);
		}
		
		/**
		 * Lays out a date row. The value area is the width of the 11-character sample at value
		 * size. The date area to its right is the width of the first five characters of the month
		 * sample, measured at 0.96 of the value size and placed 0.2 of the value height further
		 * right. The whole row then moves by xOffset and yOffset.
		 */
		public void calcDateGeometry(int width, int xOffset, int yOffset, Paint.Align titleAlign, boolean inlineTitle) {
			if(rcTitle != null && rcDataline != null && strTitle != null) {
				calcTitleRect();
				if(inlineTitle) {
					// Inline: the row begins radCorner/2 right of the title. Otherwise it begins
					// under the title.
					rcDataline.set(rcTitle.right + (int)(radCorner/2), (int)(radCorner/2), (int) (width - radCorner), (int)(radCorner/2 + valueTextSize * 1.05f));
				} else {
					rcDataline.set(rcTitle.left, (int)(rcTitle.bottom + radCorner/4), (int) (width - radCorner), (int)(rcTitle.bottom + radCorner/2 + valueTextSize * 1.05f));
				}
			
				textPaint.setTextSize(valueTextSize);
				textPaint.getTextBounds("888888888.8", 0, 11, rcValue);
				rcValue.offsetTo(rcDataline.left,(int) (rcDataline.top + radCorner));

				textPaint.setTextSize(valueTextSize * 0.96f);
				rcUnits.set(0, 0, 1, 1);
				textPaint.getTextBounds("MAR 2022", 0, 5, rcUnits);
				rcUnits.offsetTo((int)(rcValue.right + rcValue.height()*0.2f), rcValue.top);
				
				// The row's right edge grows or shrinks to end exactly at the units area, whatever
				// the width argument was.
				rcDataline.right = rcUnits.right;
				if(inlineTitle) {
					// Lowers the title so its bottom lines up with the baseline of the value, and
					// the row then starts at the title's left edge so it covers the label too.
					rcTitle.offset(0, rcValue.bottom - rcTitle.height());
					rcDataline.left = rcTitle.left;
					
				} else {
					if(titleAlign == Paint.Align.CENTER) {
						rcTitle.offset(rcDataline.width()/2 - rcTitle.width()/2, 0);
					} else if(titleAlign == Paint.Align.RIGHT) {
						rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
					}
				}
							
				rcDataline.offset(xOffset, yOffset);
				rcValue.offset(xOffset, yOffset);
				rcUnits.offset(xOffset, yOffset);
				
				if(inlineTitle) {
					rcTitle.offset(xOffset, yOffset);
				} else {
					// A title above the row ends up centred over the whole row at the row's top
					// offset.
					rcTitle.offsetTo(rcDataline.centerX() - rcTitle.width()/2, yOffset);
				}
			}	
		}
		
		/**
		 * Lays out a number row such as distance or duration. The value area holds 9 sample
		 * characters in portrait or 8 in landscape, and sUnits is measured with unitPaint and
		 * bottom-aligned to the value's right.
		 */
		public void calcTitledValueGeometry(int width, int xOffset, int yOffset, Paint.Align titleAlign, String sUnits, boolean inlineTitle) {
			calcTitleRect();

			if(inlineTitle) {
				rcDataline.set(rcTitle.right + (int)(radCorner/2), (int)(radCorner/2), (int) (width - radCorner), (int)(radCorner/2 + valueTextSize * 1.05f));
			} else {
				rcDataline.set(rcTitle.left, (int)(rcTitle.bottom + radCorner/4), (int) (width - radCorner), (int)(rcTitle.bottom + radCorner/2 + valueTextSize * 1.05f));
			}

			// fractionOffset is the width of ".0" at fraction size. drawDistance right-aligns the
			// integer part at rcValue.right minus this width and starts the decimal there, so the
			// decimal point stays in the same place.
			textPaint.setTextSize(fractionTextSize);
			textPaint.getTextBounds(".0", 0, 2, rcWork);				
			fractionOffset = rcWork.width();
			textPaint.setTextSize(valueTextSize);
			textPaint.getTextBounds("888888888.8", 0, vertical ? 9 : 8, rcValue);
			rcValue.offsetTo(rcDataline.left,(int) (rcDataline.top + radCorner));

			unitPaint.getTextBounds(sUnits, 0, sUnits.length(), rcUnits);
			rcUnits.offsetTo((int)(rcValue.right + rcValue.height()*0.2f), rcValue.bottom - rcUnits.height());
			
			rcDataline.right = rcUnits.right;
			if(inlineTitle) {
				rcTitle.offset(0, rcValue.bottom - rcTitle.height());
				rcDataline.left = rcTitle.left;
				
			} else {
				if(titleAlign == Paint.Align.CENTER) {
					rcTitle.offset(rcDataline.width()/2 - rcTitle.width()/2, 0);
				} else if(titleAlign == Paint.Align.RIGHT) {
					rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
				}
			}
		
			rcDataline.offset(xOffset, yOffset);
			rcValue.offset(xOffset, yOffset);
			rcUnits.offset(xOffset, yOffset);
			
			if(inlineTitle) {
				rcTitle.offset(xOffset, yOffset);
			} else {
				// A title above the row is centred over the units text here, not over the whole
				// row.
				rcTitle.offsetTo(rcUnits.centerX() - rcTitle.width()/2, yOffset);
			}
		}

		/**
		 * Multiplies every edge by coeff about the origin, so positions shrink as well as sizes.
		 * At coeff 0.8 a rect from 50 to 150 becomes 40 to 120, with each edge cut to an int.
		 */
		public void scaleGeometry(float coeff) {
			rcDataline.left = (int) (rcDataline.left * coeff);
			rcDataline.right = (int) (rcDataline.right * coeff);
			rcDataline.top = (int) (rcDataline.top * coeff);
			rcDataline.bottom = (int) (rcDataline.bottom * coeff);
			
			rcTitle.left = (int) (rcTitle.left * coeff);
			rcTitle.right = (int) (rcTitle.right * coeff);
			rcTitle.top = (int) (rcTitle.top * coeff);
			rcTitle.bottom = (int) (rcTitle.bottom * coeff);

			rcValue.left = (int) (rcValue.left * coeff);
			rcValue.right = (int) (rcValue.right * coeff);
			rcValue.top = (int) (rcValue.top * coeff);
			rcValue.bottom = (int) (rcValue.bottom * coeff);

			rcUnits.left = (int) (rcUnits.left * coeff);
			rcUnits.right = (int) (rcUnits.right * coeff);
			rcUnits.top = (int) (rcUnits.top * coeff);
			rcUnits.bottom = (int) (rcUnits.bottom * coeff);
		}

		public void offset(int x, int y) {
			rcDataline.offset(x, y);
			rcTitle.offset(x, y);
			rcValue.offset(x, y);
			rcUnits.offset(x, y);
		}
	}


	/**
	 * Cells 0 to 3 are begin, end, distance and duration. The array is built once by
	 * calculateGeometry on the id-0 view, and onDraw reads it without a null check.
	 */
	static TripDataCell[] dataCells = null;
	
	/**
	 * Titles
	 */
	static String strTitleBegin = "BEGIN";
	static String strTitleEnd = "END";
	static String strTitleMax = "MAX";
	static String strFromTime = "FROM";
	static String strToTime = "TO";
	static String strDistance = "DIST.";
	static String strDuration = "TIME";
	static String strLocation = "LOCATION";

    /**
     * Suffixes drawn after the time when the 12-hour clock is selected.
     */
    static String strAm = "am";
	static String strPm = "pm";

	
	/**
	 * The first view builds the shared paints, typeface, colour helper and icon bitmap under the
	 * lock. Every view then registers itself as its own touch listener.
	 */
	public TripListView(Context context, int id) {
		
		super(context);
		
		mContext = context;
		
		// Synchronized init of common Paints
		synchronized (mAccess) {
	    	// The null check inside the synchronized block means the shared paints are created
	    	// exactly once, even when views are constructed from several threads.
	    	if(panelPaint == null) {
	    		panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
	    		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    		weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    		unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    		headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    		navigatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	    		DisplayMetrics metrics = new DisplayMetrics();
	    	    WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
	    	    Display d = wm.getDefaultDisplay();
	    	    d.getMetrics(metrics);

		        mFace = Typeface.create("sans", Typeface.BOLD);
		        
		        // By default, create monochromatic accent
		        kuler.setBase(clrUI);
		        // Seeds the shared colour helper with the default UI colours. initColors later
		        // reads the accent for the selected background from it.
		        kuler.setRule(7);
		        kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
			    bmButton = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_save);
	    	}
		}
		
		this.id = id;

		if(id == 0) {
			mCounter = 0;
		}
		mCounter ++;

		
		this.setOnTouchListener(this);        

	}
	
	/**
	 * A null status keeps the previous title, and onDraw then draws only the background and the
	 * header.
	 */
	public void setStatus(TripStatus status) {
		this.status = status;
		if(status != null) {
			strTitle = status.getName();
		}
    }
	
	public TripStatus getStatus() {
		return status;
	}

	public int getListId() {
		return id;
	}
	
	/**
	 * Only the id-0 view re-reads the display size. A square display counts as vertical.
	 */
	private void detectOrientation(Context context) {
		if(isGroupOpPossible(cntOrientation)) {
		    WindowManager manager=(WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
		    DisplayMetrics metrics = new DisplayMetrics();
		    Display display = manager.getDefaultDisplay();
		    display.getMetrics(metrics);
		    
		    int w = metrics.widthPixels;
		    int h = metrics.heightPixels;
	        if(w>h) {
	        	vertical = false;
	        } else {
	        	vertical = true;
	        }
		}
	}
	
    // Return true if group operations are possible
    synchronized boolean isGroupOpPossible(RefInt counter) {
    	// True only for the view whose id is 0, so that exactly one instance rewrites the static
    	// layout, colours and preferences that all instances share.
    	return (id == 0);
    }	

	private int id = 0;
	
	/**
	 * Draws the background and the title first, then stops if there is no trip. Otherwise it draws
	 * each cell's title right-aligned to its title rectangle and fills the cell by index: begin
	 * date, end date, distance, duration.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		panelPaint.setShader(shader);
		drawBackground(canvas);
		
		drawTitle(canvas, Paint.Align.LEFT);

		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(Paint.Align.RIGHT);

		if(status == null) {
			return;
		}
		long tmBegin = status.getBeginTime();
		long tmEnd = status.getEndTime();
		// A begin or end time of zero or less is replaced with the current time, so a trip that
		// has not started or is still running shows now.
		if(tmBegin <= 0) tmBegin = System.currentTimeMillis();
		Calendar calBegin = Utils.getCalendar(tmBegin);

		if(tmEnd <= 0) tmEnd = System.currentTimeMillis();
		Calendar calEnd = Utils.getCalendar(tmEnd);

		int clrText = TripListView.clrText;
		int clrSecondText = TripListView.clrSecondText;

		int clrTimeLoc, clrDateLoc;
		// If the trip starts and ends on the same calendar day, the time is drawn in the main
		// colour and the date in the secondary colour. Otherwise the emphasis is swapped, because
		// the date is what tells the two apart.
		if((calBegin.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)) && (calBegin.get(Calendar.DAY_OF_YEAR) == calEnd.get(Calendar.DAY_OF_YEAR)) ) {
			clrTimeLoc = TripListView.clrText;
			clrDateLoc = TripListView.clrSecondText;
		} else {
			clrTimeLoc = TripListView.clrSecondText;
			clrDateLoc = TripListView.clrText;
		}

		for(int i = 0; i < 4; i ++) {
			headerPaint.setColor(Color.LTGRAY);
			canvas.drawText(dataCells[i].strTitle, dataCells[i].rcTitle.right, dataCells[i].rcTitle.bottom, headerPaint);

			switch(i) {
			case 0:
				// draw time and date
				drawDate(canvas, calBegin, dataCells[i].rcTitle, dataCells[i].rcValue, dataCells[i].rcUnits,
						clrTimeLoc, clrDateLoc, clrDateLoc);
				break;
			case 1:
				// draw end time and date
				drawDate(canvas, calEnd, dataCells[i].rcTitle, dataCells[i].rcValue, dataCells[i].rcUnits,
						clrTimeLoc, clrDateLoc, clrDateLoc);
				break;
			case 2:
				// draw distance
				drawDistance(canvas, dataCells[i].rcTitle, dataCells[i].rcValue, dataCells[i].rcUnits);
				break;
			case 3:
				// draw total time
				drawClockTime(canvas, status.getTotalTime(), dataCells[i].rcTitle, dataCells[i].rcValue, dataCells[i].rcUnits);
				break;
			}
		}




		if(bmButton != null) {
			canvas.drawBitmap(bmButton, rcButton.left, rcButton.top, null);
		}

	}

	/**
	 * Chooses the accent gradient when the view is selected, so this choice overrides the shader
	 * set just before the call in onDraw.
	 */
	protected void drawBackground(Canvas canvas) {

		rcView.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		if(selected) {
			panelPaint.setShader(shaderSel);
		} else {
			panelPaint.setShader(shader);
		}
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
		
	}
		
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Uses only the size from the width spec. The height comes from the cell layout, and colours
	 * are rebuilt afterwards because the gradients depend on the new measured height.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		detectOrientation(mContext);
		
		int workingWidth = measuredWidth;

		int  measuredHeight = calculateGeometry(workingWidth);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
		initColors(this.getResources());
	}
	
	// Rect of the save button
	private static Rect rcButton = new Rect();
	/**
	 * Height of the panel as computed by the id-0 view. Other views return it from
	 * calculateGeometry, and it is the starting height of the expand animation.
	 */
	private static int collapsedHeight = 0;
	private static int deltaHeight = 0;
	
	/**
	 * Only the id-0 view reloads settings into the shared statics, then refreshes colours and
	 * sizes. parseInt throws NumberFormatException if a stored unit or format value is not
	 * numeric.
	 */
	public void updatePreferences() {
		if(isGroupOpPossible(cntPref)) {
			Resources r = getResources();
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if(pref != null) {
		        isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			}
			pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if(pref != null) {
				
				coordFormat = Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));
				// The default "1" selects miles when the key is missing. The coefficients turn
				// metres into kilometres (0.001), statute miles (0.000621) or nautical miles
				// (0.00054).
				mDistUnits   = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));
				switch(mDistUnits) {
				case 1:
					strDistanceUnits = r.getString(R.string.dist_units_miles_f);
					distCoeff = 0.000621;
					break;
				case 2:
					strDistanceUnits = r.getString(R.string.dist_units_miles_y);
					distCoeff = 0.000621;
					break;
				case 3:
					strDistanceUnits = r.getString(R.string.dist_units_naval);
					distCoeff = 0.00054;
					break;
				default:
					strDistanceUnits = r.getString(R.string.dist_units_km);
					distCoeff = 0.001;
					break;
				}
				
				mSpeedUnits = TripListView.mSpeedUnits;
				// Factors that turn metres per second into mph (2.236936), knots (1.943844) or
				// km/h (3.6). The default is the mph case.
				mSpeedUnits   = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
				switch(mSpeedUnits) {
				case 1:
					strSpeedUnits = r.getString(R.string.speed_units_ml);
					mSpeedCoeff = 2.236936;
					break;
				case 2:
					strSpeedUnits = r.getString(R.string.speed_units_knots);
					mSpeedCoeff = 1.943844;
					break;
				default:
					strSpeedUnits = r.getString(R.string.speed_units_km);
					mSpeedCoeff = 3.6;
					break;
				}
								    
			    clrUI = Utils.reduceColorVal(pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR),    0.2f);
		        kuler.setBase(clrUI);

			    use24 	= pref.getBoolean("PREF_24_CLOCK", false);
			    strSaveReset = r.getString(R.string.dialog_save_title);
			}
			// The cells keep the titles they were built with, so new strings reach the data cells
			// only if dataCells is rebuilt.
			strTitleBegin	= r.getString(R.string.trip_location_begin);
			strTitleEnd		= r.getString(R.string.trip_location_end);
			strTitleMax		= r.getString(R.string.trip_location_max);
			strFromTime		= r.getString(R.string.trip_from);
			strToTime	= r.getString(R.string.trip_to);
			strDistance	= r.getString(R.string.trip_dist_short);
			strDuration	= r.getString(R.string.trip_location_time);
			strLocation	= r.getString(R.string.trip_location_loc);
			
			initColors(r);
			initGraphics(r);
		}
	}

	/**
	 * The gradient runs from the UI colour at the top to black at the measured height minus two
	 * corner radii. CLAMP keeps the rest black, so a zero measured height gives an almost flat
	 * black panel.
	 */
	protected void initColors(Resources r) {
		if(isGroupOpPossible(cntColor)) {

	        kuler.setBase(clrUI);
	        
			shader = null;
			shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner*2, clrUI, Color.BLACK, Shader.TileMode.CLAMP);
			panelPaint.setShader(shader);
			shaderSel = null;
			shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner*2, kuler.getAccent(), Color.BLACK, Shader.TileMode.CLAMP);
			
			clrUnit = r.getColor(R.color.unit_color);
			clrTimeStop = r.getColor(R.color.time_stop);
			clrTimeMove = r.getColor(R.color.time_moving);

		}
	}
	
	/**
	 * With expanding at 0.8 and onePix at 2, the value size becomes 28×2×0.8 = 44.8. Because the
	 * size always starts from the base number, repeated calls do not compound the shrink.
	 */
	protected void initGraphics(Resources r) {
		
		if(isGroupOpPossible(cntGraphics)) {
					
	    	onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
	    	if (expanding < 1.0) {
		        unitTextSize = unitSizeBase * onePix * expanding;
		        valueTextSize = valueSizeBase * onePix  * expanding;
		        titleTextSize = titleSizeBase * onePix  * expanding;
		        secondsTextSize = secSizeBase * onePix * expanding;
	    	} else {
		        unitTextSize = unitSizeBase * onePix;
		        valueTextSize = valueSizeBase * onePix;
		        titleTextSize = titleSizeBase * onePix;
		        secondsTextSize = secSizeBase * onePix;
	    	}
	        // The decimal digit of the distance is drawn at 80% of the value size.
	        fractionTextSize = 0.80f * valueTextSize;

	        panelPaint.setColor(Color.WHITE);
        	panelPaint.setStyle(Paint.Style.FILL);
        	panelPaint.setStrokeWidth(2);

	        navigatorPaint.setColor(clrUnit);
	        navigatorPaint.setStyle(Paint.Style.FILL);

	        
	        if (mFace == null)
		        mFace = Typeface.create("sans", Typeface.BOLD);
	        textPaint.setTypeface(mFace);
	        textPaint.setColor(Color.WHITE);
	    	textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(valueTextSize);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			fmTop = fm.top/valueTextSize;
			fmAscent = fm.ascent/valueTextSize;
			fmBottom = fm.bottom/valueTextSize;
			fmDescent = fm.descent/valueTextSize;
			fmLeading = fm.leading/valueTextSize;
				
			weekdayPaint.setStyle(Paint.Style.FILL);
			weekdayPaint.setColor(Color.WHITE);
			weekdayPaint.setTextScaleX(1.05f);
			weekdayPaint.setTextAlign(Paint.Align.LEFT);
			weekdayPaint.setTypeface(mFace);
	        
	        headerPaint.setTypeface(mFace);
			headerPaint.setStyle(Paint.Style.FILL);
			headerPaint.setTextSize(12*onePix);
			headerPaint.setColor(Color.LTGRAY);
			headerPaint.setTextAlign(Paint.Align.CENTER);
			headerPaint.setTextScaleX(0.90f);


			unitPaint.setStyle(Paint.Style.FILL);
	        unitPaint.setTextSize(unitTextSize);
	        unitPaint.setColor(clrUnit);
	        unitPaint.setTextAlign(Paint.Align.LEFT);
	        
	        radCorner = 7 * onePix;
	        
	        // Run last because the header rectangle depends on titleTextSize and radCorner, which
	        // are set above.
	        calcTitleRect();
		}	
	}
	
	protected void calcTitleRect() {
		rcTitle.set(0, 0, 1, 1);
		headerPaint.setTextSize(titleTextSize);
		headerPaint.getTextBounds("8888888", 0, 7, rcTitle);
		rcTitle.offsetTo((int)radCorner, (int)(radCorner/2));
	}
	
	/**
	 * RIGHT ends the text at the header rectangle's right edge. Any other alignment starts the
	 * text at its left edge, and both use the rectangle's bottom as the baseline.
	 */
	protected void drawTitle(Canvas canvas, Paint.Align align) {
		// draw title (name of the status)
		headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(align);
		headerPaint.setColor(Color.WHITE);
		if(align == Paint.Align.RIGHT) {
			if(strTitle == null) {
				canvas.drawText("---", rcTitle.right, rcTitle.bottom, headerPaint);
			} else {
				canvas.drawText(strTitle, rcTitle.right, rcTitle.bottom, headerPaint);
			}
		} else {
			if(strTitle == null) {
				canvas.drawText("---", rcTitle.left, rcTitle.bottom, headerPaint);
			} else {
				canvas.drawText(strTitle, rcTitle.left, rcTitle.bottom, headerPaint);
			}
		}
	}

	/**
	 * Returns 0 for a non-positive width. In portrait it stacks distance, duration, begin and end,
	 * each row radCorner/2 below the previous one. In landscape, distance and duration form the
	 * left column and the two dates the right column. If the laid-out rows are wider than the
	 * space, sizes and rects are shrunk by expanding.
	 */
	protected int calculateGeometry(int width) {
		
		int measuredHeight = 0;
		
		if(width <= 0) {
			return 0;
		} 
		if(!isGroupOpPossible(cntGeometry)) {
		 	return collapsedHeight;
		}
		
		int workingWidth = width;
		int iconWidth = 0;
		if(bmButton != null) {
			iconWidth = bmButton.getWidth();
			// Reserves the icon width plus two corner radii on the right for the save button.
			workingWidth = (int) (workingWidth - (iconWidth + radCorner*2f));
		 }
		
		calcTitleRect();
		
		if(dataCells == null) {
			
			dataCells = new TripDataCell[4];
			dataCells[0] = new TripDataCell(strFromTime);
			dataCells[1] = new TripDataCell(strToTime);
			dataCells[2] = new TripDataCell(strDistance);
			dataCells[3] = new TripDataCell(strDuration);

		}
		
		if(dataCells != null) {
			
			if(vertical) {
				// In portrait all four cells share the title that is widest in pixels, so the four
				// value columns start at the same x.
				String longestTitle = "";
				int widestTitle = 0;
				headerPaint.setTextSize(titleTextSize);
				for(int i = 0; i < 4; i ++) {
					headerPaint.getTextBounds(dataCells[i].strTitle, 0, dataCells[i].strTitle.length(), rcWork);
					if(rcWork.width() > widestTitle) {
						widestTitle = rcWork.width();
						longestTitle = dataCells[i].strTitle;
					}
				}
				
				dataCells[0].strLongestTitle = longestTitle;
				dataCells[1].strLongestTitle = longestTitle;
				dataCells[2].strLongestTitle = longestTitle;
				dataCells[3].strLongestTitle = longestTitle;
				
				dataCells[2].calcTitledValueGeometry(workingWidth, (int)radCorner, rcTitle.bottom, Paint.Align.LEFT, strDistanceUnits, true);
				dataCells[3].calcTitledValueGeometry(workingWidth, (int)radCorner, (int)(dataCells[2].rcDataline.bottom + radCorner/2), Paint.Align.LEFT, ":88", true);
				dataCells[0].calcDateGeometry(workingWidth, (int)radCorner, (int)(dataCells[3].rcDataline.bottom + radCorner/2), Paint.Align.RIGHT, true);
				dataCells[1].calcDateGeometry(workingWidth, (int)radCorner, (int)(dataCells[0].rcDataline.bottom + radCorner/2), Paint.Align.RIGHT, true);
			} else {
				// Locate columns
				// First column: distance and time
				if(dataCells[2].strTitle.length() > dataCells[3].strTitle.length()) {
					// In landscape each column shares the title with more characters, not the one
					// with more pixels.
					dataCells[2].strLongestTitle = dataCells[2].strTitle;
					dataCells[3].strLongestTitle = dataCells[2].strTitle;
				} else {
					dataCells[2].strLongestTitle = dataCells[3].strTitle;
					dataCells[3].strLongestTitle = dataCells[3].strTitle;
				}
				
				if(dataCells[0].strTitle.length() > dataCells[1].strTitle.length()) {
					dataCells[0].strLongestTitle = dataCells[0].strTitle;
					dataCells[1].strLongestTitle = dataCells[0].strTitle;
				} else {
					dataCells[0].strLongestTitle = dataCells[1].strTitle;
					dataCells[1].strLongestTitle = dataCells[1].strTitle;
				}
				
				dataCells[2].calcTitledValueGeometry((int) ((workingWidth - radCorner)/2), (int)radCorner, rcTitle.bottom, Paint.Align.RIGHT, strDistanceUnits, true);
				dataCells[3].calcTitledValueGeometry((int) ((workingWidth - radCorner)/2), (int)radCorner, (int)(dataCells[2].rcDataline.bottom + radCorner/2), Paint.Align.RIGHT, ":88", true);
				// The date column starts two corner radii right of the distance row's right edge,
				// so its position follows the actual width of the left column.
				dataCells[0].calcDateGeometry((int) ((workingWidth - radCorner)/2), dataCells[2].rcDataline.right + (int)radCorner*2, rcTitle.bottom, Paint.Align.RIGHT, true);
				dataCells[1].calcDateGeometry((int) ((workingWidth - radCorner)/2), dataCells[2].rcDataline.right + (int)radCorner*2, (int)(dataCells[2].rcDataline.bottom + radCorner/2), Paint.Align.RIGHT, true);
			}
			
			// For example, a working width of 600 with rows ending at 700 and radCorner 14 gives
			// 600/714 ≈ 0.84. The sizes are rebuilt at that scale and the existing rects are
			// scaled to match.
			expanding = workingWidth / (Math.max(dataCells[1].rcDataline.right, dataCells[3].rcDataline.right) + radCorner);
			
			if(expanding < 1.0f) {
				initGraphics(this.getResources());
				dataCells[0].scaleGeometry(expanding);
				dataCells[1].scaleGeometry(expanding);
				dataCells[2].scaleGeometry(expanding);
				dataCells[3].scaleGeometry(expanding);
			}
		}
		
		
		if(bmButton != null && !vertical) {
			// If more than 2.5 icon widths remain right of the end row, the date column is centred
			// between its own left edge and width minus two icon widths. With from 300, to 904 and
			// a row width of 400, delta is 302+300−200−300 = 102, which moves the row's centre to
			// 602.
			if(width - dataCells[1].rcDataline.right > bmButton.getWidth() * 2.5f) {
				int from = dataCells[1].rcDataline.left;
				int to = width - iconWidth * 2;
				
				int delta = (to - from) / 2 + from - dataCells[1].rcDataline.width()/2 - dataCells[1].rcDataline.left;
				dataCells[0].offset(delta, 0);
				dataCells[1].offset(delta, 0);
			}
		}
		
		
		// The end row (cell 1) is on the bottom line in both layouts, so its bottom plus two
		// corner radii gives the panel height.
		measuredHeight = (int) (dataCells[1].rcDataline.bottom + radCorner*2f);
		collapsedHeight = measuredHeight;
		
		if(bmButton != null) {

		if(vertical) {
			// In portrait the icon sits two corner radii from the right edge, centred vertically
			// on half of the duration row's bottom.
			rcButton.set ((int)(width - iconWidth - radCorner*2f), dataCells[3].rcDataline.bottom/2 - bmButton.getHeight() / 2, (int)(width - radCorner*2f), dataCells[3].rcDataline.bottom / 2 + bmButton.getHeight() / 2);
		} else {
			// In landscape the icon is centred horizontally in the space right of the end row and
			// vertically in the panel.
			int left = dataCells[1].rcDataline.right + (width - dataCells[1].rcDataline.right)/2 - iconWidth/2;
			rcButton.set ((int)(left), measuredHeight/2 - bmButton.getHeight() / 2, (int)(left + iconWidth), measuredHeight / 2 + bmButton.getHeight() / 2);
			}

		float off = Math.max(bmButton.getWidth(), bmButton.getHeight()) * 0.7f;
		}		
		
		// Dynamically adjust height
		deltaHeight = collapsedHeight;
		return measuredHeight;
	}

	
	
	/**
	 * Draws the time "h:mm" right-aligned at rcWork.right with smaller seconds after it, the day
	 * of month right-aligned at rcValue.right, and in rcUnits the weekday name above the
	 * abbreviated month and year.
	 */
	private void drawDate(Canvas canvas, Calendar cal, Rect rcTitle, Rect rcValue, Rect rcUnits, int clrTime, int clrDay, int clrDate) {
		String sDrawText;
		
		float bigTextSize = valueTextSize * 1.2f;
		textPaint.setTextSize(bigTextSize);
				
		// Measures three digits at 1.2 times the value size. Moving rcWork.right left by that
		// width from rcValue.right leaves space for the day of month to the right of the time.
		textPaint.getTextBounds("88888", 0, 3, rcWork);
		rcWork.offsetTo(rcValue.left, rcValue.bottom - rcWork.height());
		rcWork.right = rcValue.width() - rcWork.width() + rcValue.left;
		
		textPaint.setTextSize(valueTextSize);

		long sec = cal.get(Calendar.SECOND);
		long min = cal.get(Calendar.MINUTE);
		long hour = 0;
		if(use24) {
			hour = cal.get(Calendar.HOUR_OF_DAY);
		} else {
			// HOUR runs from 0 to 11.
			hour = cal.get(Calendar.HOUR);
			// 12-hour clock shows noon and midnight as 12
			if(hour == 0) hour = 12;
		}
		
		sDrawText = String.format(Locale.US, "%d:%02d", hour, min);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(clrTime);
		canvas.drawText(sDrawText, rcWork.right, rcWork.bottom, textPaint);
		
		sDrawText = String.format(Locale.US, ":%02d", sec);
		textPaint.setTextSize(secondsTextSize * 0.7f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Raises the seconds above the baseline. With value 28 and seconds 18, the offset is 28 −
		// 13.5 − 3.36 = 11.14 pixels up.
		canvas.drawText(sDrawText, rcWork.right, rcWork.bottom - (valueTextSize - secondsTextSize * 0.75f) + valueTextSize * 0.12f, textPaint);

		if(!use24) {
	    	String ampm = strPm;
	    	int amPm = cal.get(Calendar.AM_PM);
	    	if(amPm == Calendar.AM) ampm = strAm;
			// The am/pm mark starts where the seconds start but sits on the value baseline in the
			// unit paint.
			canvas.drawText(ampm, rcWork.right, rcValue.bottom, unitPaint);
		}
		
		textPaint.setColor(clrDay);
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		sDrawText =String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		canvas.drawText(sDrawText, rcValue.right, rcValue.bottom, textPaint);

	    // Keeps the weekday and month text no taller than the date area.
	    if(bigTextSize > rcUnits.height()) bigTextSize =  rcUnits.height();
	    textPaint.setColor(clrDate);
	    // Uses the default locale for the weekday name. Its font size comes from
	    // Utils.findFontSize, which is given the text, 0.45 of the capped big size and the width
	    // of the date area.
	    sDrawText = String.format("%tA", cal).toUpperCase();
	    float monthSize = Utils.findFontSize(sDrawText, bigTextSize*0.45f, rcUnits.width(), textPaint);
	    weekdayPaint.setTextSize(monthSize);
	    weekdayPaint.setColor(clrDate);
	    // Places the weekday at the top of the date area. Its baseline is one font size down from
	    // the top, raised by the bottom font metric scaled to that size.
	    canvas.drawText(sDrawText, rcUnits.left, rcUnits.top + monthSize - fmBottom*monthSize, weekdayPaint);

	    

	    sDrawText = String.format("%tb %tY", cal, cal).toUpperCase();
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setTextSize(0.8f * bigTextSize);
	    canvas.drawText(sDrawText, rcUnits.left, rcUnits.bottom, textPaint);
	}
	

    /**
     * Negative durations are drawn as zero, and hours are not wrapped. For example, 3,723,500 ms
     * gives 3723 s, drawn as "1:02" with ":03", and 25 hours is drawn as "25:00".
     */
    private void drawClockTime(Canvas canvas, long time, Rect rcTitle, Rect rcValue, Rect rcUnits) {
		String sDrawText;
		if(time < 0) time = 0;
		
		textPaint.setTextSize(valueTextSize);
		long timeInSec = time/1000;
		
		long sec = timeInSec % 60;
		long min = (timeInSec / 60) % 60;
		long hour = timeInSec / 3600;
	
		sDrawText = String.format(Locale.US, "%d:%02d", hour, min);
		
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(sDrawText, rcValue.right, rcValue.bottom, textPaint);
		
		sDrawText = String.format(Locale.US, ":%02d", sec);
		textPaint.setTextSize(secondsTextSize* 0.7f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(sDrawText, rcValue.right, rcValue.bottom - (valueTextSize - secondsTextSize* 0.75f)+ valueTextSize * 0.12f, textPaint);
	}

	
    /**
     * Keeps one decimal by truncation. 12,345 m with coefficient 0.001 gives (int)123.45 / 10 =
     * 12.3, drawn as "12" with ".3" and then the unit. Without a status it draws 0.0.
     */
    protected void drawDistance(Canvas canvas, Rect rcTitle, Rect rcValue, Rect rcUnits) {
    	String  sDist;
        
    	textPaint.setTextSize(valueTextSize);
    			
        textPaint.setTextAlign(Paint.Align.RIGHT); 
    	textPaint.setColor(clrText);
		float fDist = 0;
        if(status != null) fDist = (int)(status.getTotalDistance() * distCoeff * 10) / 10f;
    	sDist = String.format("%d", (int)fDist);
		canvas.drawText(sDist, rcValue.right - fractionOffset, rcValue.bottom, textPaint);
		
    	textPaint.setTextSize(fractionTextSize);
    	textPaint.setTextAlign(Paint.Align.LEFT);
		sDist = "." + String.valueOf((int)(fDist * 10 % 10));
		canvas.drawText(sDist, rcValue.right - fractionOffset, rcValue.bottom, textPaint);
		
        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(clrUnit);
        unitPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(strDistanceUnits, rcUnits.left, rcUnits.bottom, unitPaint);
    }

    private boolean selected = false;
    private float selection =  0;
    
    /**
     * Stores the state that drawBackground reads to pick the accent gradient, and passes it on to
     * View.
     */
    @Override
    public void setSelected(boolean selected) {
    	Log.d(TAG, "set selection:" + selected + ", id=" + id);
    	this.selected = selected;
    	super.setSelected(selected);
    }
    
    protected Animator animator = new Animator(200);
    private boolean collapsed = true;
    private float collapse = 0;
    
    /**
     * Each click adds this view as a frame listener again and starts the animator, which toggles
     * between collapsed and expanded.
     */
    public void onClickAction() {
		animator.addListener(this);
		animator.begin();
    }
    
	/**
	 * Each frame moves collapse by 0.1 and sets height to collapsedHeight plus deltaHeight times
	 * collapse. Since deltaHeight equals collapsedHeight, 200 px grows by about 20 px per frame
	 * toward 400. It returns false once the end is reached, and true while still stepping.
	 */
	@Override
	public boolean onAnimationFrame(long time) {
		
		boolean running = true;
		
		if(collapsed) {
			if(collapse < 1) {
				collapse += 0.1;
				Log.d(TAG, "increase to " + (collapsedHeight + deltaHeight * collapse));
				setMeasuredDimension(measuredWidth, (int) (collapsedHeight + deltaHeight * collapse));
				getParent().requestLayout();
			} else {
				collapsed = false;
				collapse = 1;
				running = false;
			}
		} else {
			if(collapse > 0.01) {
				collapse -= 0.10;
				Log.d(TAG, "decrease to " + (collapsedHeight + deltaHeight * collapse));
				setMeasuredDimension(measuredWidth, (int) (collapsedHeight + deltaHeight * collapse));
				getParent().requestLayout();
			} else {
				collapsed = true;
				collapse = 0;
				running = false;
			}
		}

		return running;
	}

	private boolean onButtonTouch = false;
	
	/**
	 * Returns the flag that was set before and replaces it with newVal, so a caller can read and
	 * clear a button press in one call.
	 */
	public boolean isOnButtonTouch(boolean newVal) {
		boolean ret = onButtonTouch;
		onButtonTouch = newVal;
		return ret;
	}
	
	/**
	 * Only ACTION_DOWN inside the save icon's rectangle is handled: it sets onButtonTouch and may
	 * give haptic feedback. Returning false leaves the event unconsumed.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent ev) {

	    boolean ret = false;
	    
	    int action = ev.getAction();
	    switch(action) {
	    case MotionEvent.ACTION_DOWN:
	    	float touchX = ev.getX();
	    	float touchY = ev.getY();
	    	if (rcButton.contains((int)touchX, (int) touchY)) {
		    	onButtonTouch = true;
		    	if(isTouchFeedback)
			    	this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	}
	    	break;
	    }

	    return ret;
	    
	}
	
	@Override
    public void onCommand(int commandID) {
		
	}
	
	@Override
    public void onReset() {
		
	}
	
	@Override
    public void onSaveReset() {
		
	}

	@Override
    public void onSaveCommand(String sFilePath) {
		
	}

	@Override
    public void onOpen() {
		
	}

	@Override
    public void onShare() {
		
	}

	@Override
    public void onSend() {
		
	}

	@Override
    public void onSet() {
		
	}
	
    /**
     * Recycles the shared glow drawable, if there is one, and drops the reference.
     */
    public void unbindDrawables() {
        if (circle != null) {
        	circle.recycle();
        }
    	circle = null;
	}
}
