/*
 * Draws the date, time and either the coordinates or the geocoded address of one trip point
 * (begin, end or maximum, chosen by the mode) inside a rounded panel. onLayout decides between a
 * stacked and a side-by-side layout, and calculateGeometry sizes four data cells from it; onDraw
 * then reads the chosen point from the TripStatus into those cells. A tap inside the location area
 * flips a static flag, so every instance switches between coordinates and address. While the
 * status reports an address lookup in progress, a Handler-posted runnable spins and fades a
 * refresh sign; setActive and setStatus register the view as an address listener on queue 0 for
 * MODE_BEGIN and queue 1 otherwise, and pick up a lookup that is already running.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.RecycleSign;
import com.valnozo.lib.Utils;
import com.valnozo.lib.geo.GeoCoordConvertor;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TripLocationView extends TripGenericView implements TripStatus.IUpdateAddressListener {

	/**
	 * Suffixes drawn after the 12-hour time in drawTime; they are static, so all instances share
	 * them.
	 */
	static String strAm = "am";
	static String strPm = "pm";
	
	private final static String TAG = "TripLocationView";
	/**
	 * Static, so toggling it from one view changes what every TripLocationView draws on its next
	 * redraw.
	 */
	private static boolean showAddress = false;
	/**
	 * Milliseconds between frames posted by doAnimation.
	 */
	private static long animPeriod = 70;
	
	String strTitleBegin = "BEGIN";
	String strTitleEnd = "END";
	String strTitleMax = "MAX";
	
	String strDate = "DATE";
	String strTime = "TIME";
	String strLongitude = "LON";
	String strLatitude = "LAT";
	String strLocation = "LOCATION";
	String strUnknown = "UNKNOWN";
	
	// display mode: 
	public static final int MODE_BEGIN = 0;		// show data for the trip beginning
	public static final int MODE_END = 1;		// show data for the trip ending
	public static final int MODE_MAX = 2;		// show data for the trip maximum
	
	/**
	 * Selects which TripStatus getters onDraw reads; setActive and setStatus also derive the
	 * listener queue from it (0 for begin, 1 for end and max).
	 */
	private int mode = MODE_BEGIN;
	
	// threshold to distinguish user moves.
	protected  int moveSlope = 1;
	
	/**
	 * Union of the two coordinate cells: the tap target, the area the address text is centered in,
	 * and the centre of the refresh sign.
	 */
	protected Rect							rcLocation = new Rect();
	protected Rect							rcAddress = new Rect();
	
	
	/**
	 * The initial size is replaced in calculateGeometry by 90% of a coordinate cell's line height.
	 */
	private RecycleSign recycleSign = new RecycleSign(100);
	/**
	 * Scratch rectangle for the text bounds measured in drawAddressText.
	 */
	private Rect rcWork = new Rect();
	
	/**
	 * drawLocation calls convert and then copies the formatted strings it fills for the current
	 * coordFormat.
	 */
	GeoCoordConvertor						geoConvertor = new GeoCoordConvertor();
// UTM coordinates
	protected String				sUtmLatitudeBand = "";
	protected String				sUtmHemisphere = "";
	protected String				sUtmZone = "";
// MGRS coordinates
	protected String				sMGRSzone = "";
	protected String				sMGRSquare = "";
	
// OSGB coordinates
	protected String				sOSGBzone = "";
	
	/**
	 * Display strings rebuilt on each drawLocation call for a known location; these initial values
	 * are only placeholders until then.
	 */
	protected String				sLongitude = "00° 00' 00\"";
	protected String				sLatitude = "00° 00' 00\"";
	protected String				sLngSuffix = "W";
	protected String				sLatSuffix = "N";
	
	/**
	 * Hemisphere suffixes loaded from resources and used only by the fallback branch of
	 * drawLocation.
	 */
	protected String					strNorthLat = "";
	protected String					strSouthLat = "";
	protected String					strEastLon = "";
	protected String					strWestLon = "";
	
	
	/**
	 * Titles for the coordinate cells; setupCoordTitles picks the pair that matches coordFormat.
	 */
	protected String					strZoneSquare = "Zone,Square";
	protected String					strZone = "Zone";
	protected String					strGrid = "Grid";
	protected String					strEasting = "Easting";
	protected String					strNorthing = "Northing";
	protected String					strOutOfArea = "out of area";

	protected String                    strAddress = "ADDRESS";
	
	
	/**
	 * Shared builder; each use starts with setLength(0).
	 */
	protected StringBuilder					sb = new StringBuilder();
	
	/**
	 * Set by onLayout when the view is narrower than it is tall; it switches both the layout and
	 * the title placement.
	 */
	boolean vertical = false;
	
	final Rect rcDataline = new Rect();
	final Rect rcValue = new Rect();
	final Rect rcUnits = new Rect();
	final Rect rcMap = new Rect();
	
	protected int baseLine = 0;
	
	/**
	 * Allocated with five slots, of which only indices 0 to 3 are filled: date, time and the two
	 * coordinate cells. onDraw dereferences them without a check, so calculateGeometry has to have
	 * run first.
	 */
	TripDataCell dataCells[] = null;
	
	/**
	 * Read from the PREF_HAPTIC_FEEDBACK preference in updatePreferences.
	 */
	protected boolean isTouchFeedback = true;
	
	// if a touch event comes, these vars store touch coordinates. Finger should not move more than moveSlope to call a click action
    private float touchX = 0;
    private float touchY = 0;
    
    /**
     * True from ACTION_DOWN until the finger moves past moveSlope, the long press fires or the
     * gesture ends; ACTION_UP counts as a click only while it is still true.
     */
    private boolean inTouch = false;


    /**
     * Fires doLongClick2 LONG_PRESS_TIMEOUT after ACTION_DOWN unless a move or ACTION_UP removes
     * it first.
     */
    private Handler		mLongClickHandler2 = new Handler();
    
    private Runnable doLongClick2 = new Runnable() {
        @Override
        public void run() {
            inTouch = false;    // inhibit action on button up and do long click action
            onActionUpOrLongClick2(true);
        }
    };


	private boolean isActive = false;
    
    private float trgSpeed = 0;
    private float currArrowSpeed = 0;

	// animation stuff
	private AtomicBoolean	animationRuns = new AtomicBoolean(false);
	/**
	 * At 60 degrees per second the sign turns once every 6 seconds.
	 */
	private int		refreshStep = 60;									// degrees per second
	/**
	 * At 300 per second a fade from 0 to 255 takes about 0.85 seconds.
	 */
	private int		alphaStep = 300;									// alpha/sec
	private float	currRefreshAngle = 0;
	private int		currRefreshAlpha = 0;	// opacity of a ring during refresh
	/**
	 * +1 while fading in, -1 while fading out; set to +1 by beginRefresh.
	 */
	private int		currRefreshAlphaDir = 0;	// current direction of ring opacity
	/**
	 * When true, doAnimation stops reposting itself.
	 */
	public boolean onPause = false;
	/**
	 * Mirrors whether an address lookup is in progress; only setRefreshState writes it.
	 */
	private boolean inRefresh = false;

	/**
	 * Time of the previous frame; each frame scales its angle and alpha steps by the time elapsed
	 * since then.
	 */
	private long    lastAnimationTime = 0;

	private float progress = 0;
	
	private int debugCounter = 0;
	/**
	 * Attempt count taken from the latest lookup state.
	 */
	private int updateCounter = 0;
	
	private Handler		mAnimationHandler = new Handler();
	
	/**
	 * One animation frame; it reposts itself every animPeriod until the lookup has ended and the
	 * sign has faded out.
	 */
	private Runnable doAnimation = new Runnable() {
		public void run() {
			long tm = (System.currentTimeMillis());
			
			// After the lookup ends, the first frame turns a fade-in into a fade-out; once alpha
			// reaches 0, a later frame stops the loop and resets angle and alpha.
			if (!inRefresh) {
				// if animation is stopping now
				if (currRefreshAlpha > 0 && currRefreshAlphaDir > 0) {
					currRefreshAlphaDir = -1;
					if (currRefreshAlpha > 255)
						currRefreshAlpha = 255;
				}
				else {
					synchronized (animationRuns) {
						mAnimationHandler.removeCallbacks(this);
						// Clearing the flag lets a later beginRefresh start a new loop.
						animationRuns.set(false);
						currRefreshAngle = 0; 
						currRefreshAlpha = 0;
					}
				}
			}
			
			// Without a repost the loop ends here, but invalidate below still runs once so the
			// last frame is redrawn.
			if ( (inRefresh || currRefreshAlpha > 0) && !onPause && animationRuns.get()) {
				// Example: a frame 70 ms after the last gives deltaT 0.07, so the angle grows by
				// 4.2 degrees.
				float deltaT = (float) (tm - lastAnimationTime) / 1000;
				currRefreshAngle += refreshStep * deltaT;					
				currRefreshAngle %= 360;
				progress = ((float) currRefreshAngle) / 360;

				// The compound assignment truncates to int: 300 * 0.07 adds 21 while fading in and
				// subtracts 21 while fading out.
				currRefreshAlpha += alphaStep * deltaT * currRefreshAlphaDir;
				if (currRefreshAlpha > 255)
					currRefreshAlpha = 255;
				if (currRefreshAlpha < 0)
					currRefreshAlpha = 0;
				
				mAnimationHandler.postDelayed(this, animPeriod);
			}
		    // Called on every run, including the one that stops the loop, so the sign is redrawn
		    // at its final alpha.
		    invalidate();		
	    	lastAnimationTime = tm;
		}
	};
	
	
	/**
	 * Loads the localized strings before setMode so that the title takes the localized begin, end
	 * or max text.
	 */
	public TripLocationView(Context context, int modeVal) {
		super(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
        // A finger that moves further than this, in pixels, between down and up no longer counts
        // as a tap.
        moveSlope = vc.getScaledScrollBarSize();
        
        updateStrings();
        
		// Shrinks the unit size, which drawTime also uses as the offset of the am/pm suffix.
		unitSizeBase *= 0.7f;
		unitPaint.setTypeface(mFace);
		
		// Remains the title only if modeVal matches none of the three modes.
		strTitle = "LOCATION";
		
		setMode(modeVal);
    }

	
	/**
	 * Only the title changes here; the listener queue is derived from mode when setActive or
	 * setStatus registers, so the mode should be set before those calls.
	 */
	public void setMode(int val) {
		mode = val;
		switch(mode) {
		case MODE_BEGIN:
			strTitle = strTitleBegin;
			break;
		case MODE_END:
			strTitle = strTitleEnd;
			break;
		case MODE_MAX:
			strTitle = strTitleMax;
			break;
		}
    }

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.RED);

		drawBackground(canvas);
		drawTitle(canvas);

		headerPaint.setColor(clrSecondText);

		// draw location or address title
		if (!vertical) {
			headerPaint.setTextAlign(Align.CENTER);
			canvas.drawText(showAddress ? strAddress : strLocation, rcLocation.centerX(), rcTitle.bottom, headerPaint);
			headerPaint.setTextAlign(Align.LEFT);
		}
		
		// Without a status, only the background, the panel title and the location/address heading
		// are drawn.
		if (status == null) return;		

		// Cells 0 and 1 draw date and time and continue; cells 2 and 3 drop to the coordinate
		// block after the switch.
		for (int i = 0; i < 4; i++) {
			if (i < 2) {
				// draw title for all fields above Location block
				if (!vertical && i <= 1) {
					canvas.drawText(dataCells[i].strTitle, dataCells[i].rcTitle.left, dataCells[i].rcTitle.top, headerPaint);
				} else {
					canvas.drawText(dataCells[i].strTitle, dataCells[i].rcTitle.left, dataCells[i].rcTitle.bottom, headerPaint);
				}
			}

			switch(i) {
			case 0: // Date
				switch(mode) {
				case MODE_BEGIN:
					drawDate(canvas, status.getBeginTime(), dataCells[i].rcValue, dataCells[i].rcUnits);
					break;
				case MODE_END:
					drawDate(canvas, status.getEndTime(), dataCells[i].rcValue, dataCells[i].rcUnits);
					break;
				case MODE_MAX:
					drawDate(canvas, status.getMaxTime(), dataCells[i].rcValue, dataCells[i].rcUnits);
					break;
				}
				continue;
			case 1: // Time
				switch(mode) {
				case MODE_BEGIN:
					drawTime(canvas, status.getBeginTime(), dataCells[i].rcValue.right, dataCells[i].rcValue.bottom, false);
					break;
				case MODE_END:
					// time is drawn gray while the trip is still moving
					drawTime(canvas, status.getEndTime(), dataCells[i].rcValue.right, dataCells[i].rcValue.bottom, status.getMovingFlag());
					break;
				case MODE_MAX:
					drawTime(canvas, status.getMaxTime(), dataCells[i].rcValue.right, dataCells[i].rcValue.bottom, false);
					break;
				}
				continue;
			// The address is drawn once, across all of rcLocation, for begin and end only; while
			// that lookup runs nothing is drawn and the refresh sign takes its place.
			case 2:
				if (showAddress) {

					if (vertical) {
						headerPaint.setTextAlign(Align.LEFT);
						canvas.drawText(strAddress, dataCells[2].rcTitle.left, dataCells[2].rcTitle.bottom, headerPaint);
					}
					switch(mode) {
					case MODE_BEGIN:
						if (!status.isBeginAddresUpdating()) {
							drawAddress(canvas, status.getBeginAddress(), status.startAddressError, rcLocation, dataCells[i].rcTitle, false);
						}
						break;
					case MODE_END:
						if (!status.isEndAddresUpdating()) {
							drawAddress(canvas, status.getEndAddress(), status.endAddressError, rcLocation, dataCells[i].rcTitle, status.getMovingFlag());
						}
						break;
					case MODE_MAX:
						break;
					}
				}
				break;
			case 3:
				break;
			default:
				continue;
			}

			// In coordinate mode each coordinate cell draws its own title and one value; i - 2
			// gives type 0 for cell 2 and type 1 for cell 3.
			if (!showAddress) {

				// draw title for all fields above Location block
				if (!vertical && i <= 1) {
					canvas.drawText(dataCells[i].strTitle, dataCells[i].rcTitle.left, dataCells[i].rcTitle.top, headerPaint);
				} else {
					canvas.drawText(dataCells[i].strTitle, dataCells[i].rcTitle.left, dataCells[i].rcTitle.bottom, headerPaint);
				}

				switch (mode) {
					case MODE_BEGIN:
						drawLocation(canvas, status.getBeginLocation(), i - 2, dataCells[i].rcValue, dataCells[i].rcUnits);
						break;
					case MODE_END:
						drawLocation(canvas, status.getEndLocation(), i - 2, dataCells[i].rcValue, dataCells[i].rcUnits);
						break;
					case MODE_MAX:
						drawLocation(canvas, status.getMaxLocation(), i - 2, dataCells[i].rcValue, dataCells[i].rcUnits);
						break;
				}
			}

		}
		
		// The sign appears only while refreshing and the lookup for this view reports updating;
		// MODE_MAX checks the begin lookup.
		if (showAddress) {
			if (inRefresh) {
				if (mode == MODE_END ? status.isEndAddresUpdating() : status.isBeginAddresUpdating())
					recycleSign.draw(canvas, rcLocation.centerX(), rcLocation.centerY(), 
						Color.argb(currRefreshAlpha, Color.red(clrUnit), Color.green(clrUnit), Color.blue(clrUnit)), currRefreshAngle);
			}
		}
	}

	/**
	 * A present address is drawn at 1.2 times the title size, in the normal or secondary colour;
	 * otherwise the error text is drawn at title size in the secondary colour; with both null
	 * nothing is drawn.
	 */
	private void drawAddress(Canvas canvas, String address, String error, Rect rcAddress, Rect rcTitle, boolean dark) {
		if (address != null) {
			float textSize = titleTextSize * 1.2f;
			drawAddressText(canvas, address, rcAddress, dark, textSize);
		}
		else {
			if (error != null) {
				float textSize = titleTextSize;
				drawAddressText(canvas, error, rcAddress, true, textSize);
			}
		}
	}

	/**
	 * Two passes over the '\n'-separated lines: the first finds the widest line, the second draws
	 * every line left-aligned from an x that centres that widest line.
	 */
	private void drawAddressText(Canvas canvas, String address, Rect rcAddress, boolean dark, float textSize) {
		headerPaint.setTextAlign(Align.LEFT);
		headerPaint.setTextSize(textSize);
		if (dark) {
			headerPaint.setColor(clrSecondText);
		}
		else {
			headerPaint.setColor(clrText);
		}
		int pos = 0, begin = 0;
		int left = rcAddress.left, top = (int)(rcAddress.top + titleTextSize);
		int textWidth = 0;					
		
		// find max line width
		do {
			// The search starts at pos + 1, so a '\n' at index 0 never counts as a line break.
			// Example "Main St\nTown": pos 7 measures [0,7), begin becomes 8, the next search
			// returns -1 and [8,12) is measured last.
			pos = address.indexOf('\n', pos+1);
			if (pos == -1) {
				headerPaint.getTextBounds(address, begin, address.length(), rcWork);
			}
			else {
				headerPaint.getTextBounds(address, begin, pos, rcWork);
			}
			if (textWidth < rcWork.width())
				textWidth = rcWork.width();
			begin = pos+1;
		} while (pos < address.length() && pos != -1);
		
		// The cap keeps the starting x from falling left of the rectangle.
		if (textWidth > rcAddress.width())
			textWidth = rcAddress.width();
		
		pos = 0;
		begin = 0;
		
		left = rcAddress.centerX() - textWidth / 2;
		top = (int) (rcAddress.top + titleTextSize);
		
		do {
			pos = address.indexOf('\n', pos+1);
			if (pos == -1) {
				canvas.drawText(address, begin, address.length(), left, top, headerPaint);
			}
			else {
				canvas.drawText(address, begin, pos, left, top, headerPaint);
			}
			// The first baseline is titleTextSize below the top, and each further line moves down
			// by textSize.
			top += textSize;
			begin = pos+1;
		} while (pos < address.length() && pos != -1);
	}
	
	/**
	 * Converts the absolute value to degrees, minutes and seconds; the sign is left to a
	 * hemisphere suffix. Example: 12.5125 gives 12 degrees, 0.5125 * 60 = 30.75 so 30 minutes,
	 * 0.75 * 60 gives 45.00 seconds. The default locale decides the decimal separator.
	 */
	private String coordConvertor(double coord) {
		double val = Math.abs(coord);
		int deg = (int)Math.floor(val);
		int min = (int)Math.floor((val-deg) * 60);
		float sec = (float)(((val-deg) * 60 - min) * 60);
		return String.format("%d°%d'%.2f\"", deg, min, sec);
	}
	
	/**
	 * Draws one coordinate line, longitude-like for type 0 and latitude-like for type 1, in the
	 * format set by coordFormat; a null location draws strUnknown.
	 */
	private void drawLocation(Canvas canvas, Location loc, int type, Rect rcValue, Rect rcUnits) {
		double lat = 0;
		double lng = 0;
		double alt = 0;
		boolean defined = false;
		if (loc != null) {
			lat = loc.getLatitude();
			lng = loc.getLongitude();
			alt = loc.getAltitude();
			defined = true;
		}

		float fontSize;

		textPaint.setTextAlign(Align.CENTER);
		fontSize = valueTextSize;
		// The size is fitted to a long sample string so that every format and both cells share one
		// size; a cell shorter than valueTextSize starts the search from 1.2 times its height.
		fontSize = Utils.findFontSize("180.88888888W", rcValue.height() < fontSize ? rcValue.height() * 1.2f : fontSize, rcValue.width(), textPaint);
		textPaint.setTextSize(fontSize);
		// The paint is already set, so this clamp only moves the baseline, which then stays inside
		// the cell.
		if (fontSize > rcValue.height()) fontSize = rcValue.height();

		if (defined) {
			geoConvertor.convert(lat, lng, alt, coordFormat);
			switch (coordFormat) {
				case 0:
				case 1:
				case 2:
					sLatitude = geoConvertor.latLonLatitude;
					sLongitude = geoConvertor.latLonLongtitude;
					sLatSuffix = geoConvertor.sLatSuffix;
					sLngSuffix = geoConvertor.sLngSuffix;
					// Formats 0 and 1 are cut to 12 characters before the suffix is added; format
					// 2 keeps its full length.
					if (coordFormat != 2) {
						if (sLatitude.length() > 12)
							sLatitude = sLatitude.substring(0, 12);
						if (sLongitude.length() > 12)
							sLongitude = sLongitude.substring(0, 12);
					}

					sLatitude += sLatSuffix;
					sLongitude += sLngSuffix;

					if (type == 0)
						canvas.drawText(sLongitude, rcValue.centerX(), rcValue.top + fontSize, textPaint);
					else
						canvas.drawText(sLatitude, rcValue.centerX(), rcValue.top + fontSize, textPaint);
					break;
				// MGRS: cell 2 shows zone and square, cell 3 northing then easting.
				case 3:
					sLatitude = geoConvertor.mgrsNorthing;
					sLongitude = geoConvertor.mgrsEasting;
					sMGRSzone = geoConvertor.mgrsZone;
					sMGRSquare = geoConvertor.mgrsSquare;

					sb.setLength(0);
					if (type == 0) {
						sb.append(sMGRSzone).append(" ").append(sMGRSquare);
						canvas.drawText(sb.toString(), rcValue.centerX(), rcValue.top + fontSize, textPaint);
					}
					else {
						sb.append(sLatitude).append(" ").append(sLongitude);
						canvas.drawText(sb.toString(), rcValue.centerX(), rcValue.top + fontSize, textPaint);
					}
					break;
				// UTM: each cell is prefixed with the zone, easting in cell 2 and northing in cell
				// 3; band and hemisphere are stored but not drawn.
				case 4:
					sLatitude = geoConvertor.utmZone + " " + geoConvertor.utmNorthing;
					sLongitude = geoConvertor.utmZone + " " + geoConvertor.utmEasting;
					sUtmLatitudeBand = geoConvertor.utmLatitudeBand;
					sUtmHemisphere = geoConvertor.utmHemisphere;
					sUtmZone = geoConvertor.utmZone;
					if (type == 0)
						canvas.drawText(sLongitude, rcValue.centerX(), rcValue.top + fontSize, textPaint);
					else
						canvas.drawText(sLatitude, rcValue.centerX(), rcValue.top + fontSize, textPaint);
					break;
				// OSGB: an empty zone means the point is outside the grid, and strOutOfArea is
				// drawn with headerPaint instead.
				case 5:
					sLatitude = geoConvertor.osgbNorthing;
					sLongitude = geoConvertor.osgbEasting;
					sOSGBzone = geoConvertor.osgbZone;
					if (sOSGBzone.length() > 0) {
						if (type == 0)
							canvas.drawText(sOSGBzone, rcValue.centerX(), rcValue.top + fontSize, textPaint);
						else {
							sb.setLength(0);
							sb.append(sLongitude).append(" ").append(sLatitude);
							canvas.drawText(sb.toString(), rcValue.centerX(), rcValue.top + fontSize, textPaint);
						}
					}
					else
						canvas.drawText(strOutOfArea, rcValue.centerX(), rcValue.top + fontSize, headerPaint);
					break;
				// Any other format uses coordConvertor; the sign picks a hemisphere suffix into
				// the suffix fields, while the drawn text is the bare DMS string placed at the
				// cell's left edge.
				default:
					if (lat < 0)
						sLatSuffix = strSouthLat;
					else
						sLatSuffix = strNorthLat;
					if (lng < 0)
						sLngSuffix = strWestLon;
					else
						sLngSuffix = strEastLon;

					sLatitude = coordConvertor(lat);
					sLongitude = coordConvertor(lng);
					if (type == 0)
						canvas.drawText(sLongitude, rcValue.left, rcValue.top + fontSize, textPaint);
					else
						canvas.drawText(sLatitude, rcValue.left, rcValue.top + fontSize, textPaint);
					break;
			}
		}
		else
			canvas.drawText(strUnknown, rcValue.centerX(), rcValue.top + fontSize, textPaint);
	}
	
	/**
	 * Draws the day of the month large and right-aligned in rcNum, with the weekday above the
	 * upper-cased "month year" in rcText; names follow the default locale.
	 */
	private void drawDate(Canvas canvas, long time, Rect rcNum, Rect rcText ) {
		Calendar cal;

		// display time of device system clock if time period is not defined
		if(time <= 0)
			cal = Utils.getCalendar(System.currentTimeMillis());
		else
			cal = Utils.getCalendar(time);
		
		textPaint.setColor(clrText);

		float textSize = valueTextSize * 1.15f;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.RIGHT);


        String sDrawText = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		canvas.drawText(sDrawText, rcNum.right, rcNum.bottom, textPaint);

		// Both sub-sizes derive from the clamped size: for 60, the weekday search starts at 23 and
		// the month line is 48.
		if(textSize> rcText.height())
            textSize = rcText.height();

		sDrawText = String.format("%tA", cal).toUpperCase();
		float monthSize = Utils.findFontSize(sDrawText, textSize/3 * 1.15f, rcText.width(), textPaint);
        textPaint.setTextSize(monthSize);
        textPaint.setTextAlign(Align.LEFT);
        // The baseline is raised by fmBottom times the size from the top of rcText.
        canvas.drawText(sDrawText, rcText.left, rcText.top + monthSize - fmBottom * monthSize, textPaint);

		sDrawText = String.format("%tb %tY", cal, cal).toUpperCase();
        textPaint.setTextSize(2.0f * textSize / 3 * 1.2f);
		canvas.drawText(sDrawText, rcText.left, rcText.bottom, textPaint);
	}

	/**
	 * The hours and minutes end at x, and the smaller seconds start at x; dark switches to the
	 * secondary colour.
	 */
	private void drawTime(Canvas canvas, long time, int x, int y, boolean dark) {
		long hour, min, sec;
		String sTime;
		String stm;
		textPaint.setTextSize(valueTextSize);

		if (dark)
			textPaint.setColor(clrSecondText);
		else
			textPaint.setColor(clrText);
		
		
		// No time yet: a placeholder, plus "am" in 12-hour mode so the layout keeps its width.
		if(time <= 0) {
			textPaint.setTextAlign(Align.RIGHT);
			canvas.drawText("--:--", x, y, textPaint);
			textPaint.setTextAlign(Align.LEFT);
			if (!use24)
				canvas.drawText(strAm, x+unitSizeBase*0.5f, y, unitPaint);
		}
		else {
			Calendar cal = Utils.getCalendar(time);
			sec = cal.get(Calendar.SECOND);
			min = cal.get(Calendar.MINUTE);
			if (use24) {
				hour = cal.get(Calendar.HOUR_OF_DAY);
				
				// Locale.US keeps the digits ASCII whatever the device locale.
				sTime = String.format(Locale.US, "%d:%02d", hour, min);
				textPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(sTime, x, y, textPaint);
				
				sTime = String.format(Locale.US, ":%02d", sec);
				textPaint.setTextSize(secondsTextSize*0.7f);
				textPaint.setTextAlign(Align.LEFT);
				// Raises the seconds so their top roughly matches the main digits: with
				// valueTextSize 100 and secondsTextSize 50 the baseline is y - 65 + 12 = y - 53.
				canvas.drawText(sTime, x, y - (valueTextSize - (secondsTextSize*0.7f)) + (valueTextSize*0.12f), textPaint);
			}
			else {
				hour = cal.get(Calendar.HOUR);
				// Calendar.HOUR is 0 at noon and midnight; the 12-hour clock shows 12.
				if (hour == 0) hour = 12;
				
				sTime = String.format(Locale.US, "%d:%02d", hour, min);		
				textPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(sTime, x, y, textPaint);
				
				sTime = String.format(Locale.US, ":%02d", sec);
				textPaint.setTextSize(secondsTextSize * 0.7f);
				textPaint.setTextAlign(Align.LEFT);
				canvas.drawText(sTime, x, y - (valueTextSize - (secondsTextSize * 0.7f)) + (valueTextSize * 0.12f), textPaint);
				stm = strPm;
				if (cal.get(Calendar.AM_PM) == Calendar.AM)
					stm = strAm;
				canvas.drawText(stm, x+unitSizeBase*0.5f, y, unitPaint);
			}
		}
		// Restores the normal colour so that dark does not carry over to later text drawn with
		// textPaint.
		textPaint.setColor(clrText);
	}

	@Override
	public float getBaseFontSize() {
		return 0;
	}
	
	/**
	 * A square view counts as horizontal.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mWidth = right-left;
		mHeight = bottom-top;
		if (mWidth < mHeight)
			vertical = true;
		else
			vertical = false;

		calculateGeometry();
	}
	
	/**
	 * On the first call, creates the cells with the current titles; each call then lays them out
	 * for the current orientation and rebuilds rcLocation.
	 */
	@Override
	protected void calculateGeometry() {
		
		// when cell is first created - calculate its variables
		if (dataCells == null) {
			dataCells = new TripDataCell[5];
			dataCells[0] = new TripDataCell(strDate);
			dataCells[1] = new TripDataCell(strTime);
			dataCells[2] = new TripDataCell(strLongitude);
			dataCells[3] = new TripDataCell(strLatitude);
			setupCoordTitles();
		}

		if (dataCells != null) {
			if (vertical) {

				dataCells[2].strLongestTitle = null;
				dataCells[3].strLongestTitle = null;
				
				// Example: mHeight 800, title top 10 and height 50, radCorner 20 give h 730, bands
				// starting at 70, 252, 435 and 617, each 172 high.
				int h = (int) ( mHeight - (rcTitle.height() + rcTitle.top + radCorner/2));

				dataCells[0].calcDateGeometry(mWidth - (int) radCorner, (int) (h / 4.0f - radCorner / 2), (int) radCorner,
						(int) (rcTitle.bottom + radCorner / 2), Align.LEFT);
				dataCells[1].calcTitledValueGeometry(mWidth - (int) radCorner, (int) (h / 4.0f - radCorner / 2), (int) radCorner,
						(int) (rcTitle.bottom + radCorner / 2 + h / 4), strSpeedUnits, Align.LEFT);
				dataCells[2].calcCoordinateGeometry(mWidth - (int) radCorner, (int) (h / 4.0f - radCorner / 2), (int) radCorner,
						(int) (rcTitle.bottom + radCorner / 2 + h / 2), Align.LEFT);
				dataCells[3].calcCoordinateGeometry(mWidth - (int) radCorner, (int) (h / 4.0f - radCorner / 2), (int) radCorner,
						(int) (rcTitle.bottom + radCorner / 2 + (h * 3) / 4), Align.LEFT);

				recycleSign.setSize( (int) (dataCells[2].rcDataline.height() * 0.9f));
			}
			else {

				// Both coordinate cells get the longer title as strLongestTitle so that they size
				// alike side by side.
				if (dataCells[2].strTitle.length() > dataCells[3].strTitle.length()) {
					dataCells[2].strLongestTitle = dataCells[2].strTitle;
					dataCells[3].strLongestTitle = dataCells[2].strTitle;
				} else {
					dataCells[2].strLongestTitle = dataCells[3].strTitle;
					dataCells[3].strLongestTitle = dataCells[3].strTitle;
				}


				// Horizontal: date takes 30% of the width, time 25%, and the coordinate cells
				// share the area from 55%, one above the other at half height each.
				int h = (int) (mHeight - radCorner);
				dataCells[0].calcDateGeometry((int) (mWidth * 0.3f), (int) (h - radCorner / 2), rcTitle.left, rcTitle.bottom, Align.CENTER);
				dataCells[1].calcTitledValueGeometry((int) (mWidth * 0.25f), (int) (h - radCorner / 2), rcTitle.left + (int) (mWidth * 0.3f),
						rcTitle.bottom, strSpeedUnits, Align.CENTER);
				dataCells[2].calcCoordinateGeometry((int) (mWidth * 0.45f - radCorner), (int) (h - radCorner / 2) / 2, rcTitle.left + (int) (mWidth * 0.55f), rcTitle.bottom,
						Align.CENTER);
				dataCells[3].calcCoordinateGeometry((int) (mWidth * 0.45f - radCorner), (int) (h - radCorner / 2) / 2, rcTitle.left + (int) (mWidth * 0.55f),
						rcTitle.bottom + (int) (h - radCorner / 2) / 2, Align.CENTER);

				recycleSign.setSize((int) (dataCells[2].rcDataline.height() * 0.9f));
			}
			
			// Horizontal layout extends the area left to the coordinate titles so that a tap on
			// them also toggles.
			rcLocation.set(dataCells[2].rcDataline);
			rcLocation.union(dataCells[3].rcDataline);
			if (!vertical)
				rcLocation.left = dataCells[2].rcTitle.left;
			
		}
		
	}

	/**
	 * Re-reads haptic feedback, strings and coordinate titles, then lays out again, since the
	 * horizontal layout depends on title lengths.
	 */
	@Override
	public void updatePreferences() {
		super.updatePreferences();
	
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if (pref != null) {
        	isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        }
        
        updateStrings();
        
        setupCoordTitles();
        
        calculateGeometry();
	}

	private void updateStrings() {
		Resources r = getResources();
	    
	    
		strLongitude = r.getString(R.string.info_longitude);
		strLatitude = r.getString(R.string.info_latitude);
		
		strNorthLat = r.getString(R.string.north_lat);
        strSouthLat = r.getString(R.string.south_lat);
        strEastLon = r.getString(R.string.east_lon);
        strWestLon = r.getString(R.string.west_lon);
		
		strOutOfArea = r.getString(R.string.coord_out_of_area);
        strZoneSquare = r.getString(R.string.coord_zone_square);
        strZone = r.getString(R.string.coord_zone);
        strGrid = r.getString(R.string.coord_grid);
        strEasting = r.getString(R.string.coord_easting);
        strNorthing= r.getString(R.string.coord_northing);
        
        strTitleBegin = r.getString(R.string.trip_location_begin);
        strTitleEnd = r.getString(R.string.trip_location_end);
        strTitleMax = r.getString(R.string.trip_location_max);
        
        strDate = r.getString(R.string.trip_location_date);
    	strTime = r.getString(R.string.trip_location_time);
    	strLocation = r.getString(R.string.trip_location_loc);
    	strUnknown = r.getString(R.string.trip_location_unknown);
	}
	
	/**
	 * Both coordinate cells are created together, so checking index 2 covers index 3; an unknown
	 * format keeps the previous titles.
	 */
	private void setupCoordTitles() {
		
		if (dataCells != null && dataCells[2] != null)
		switch(coordFormat) {
	    case 0:
	    case 1:
	    case 2:
	    	dataCells[2].strTitle = strLongitude;
	        dataCells[3].strTitle = strLatitude;
	        break;
	    case 3:
	    	dataCells[2].strTitle = strZoneSquare;
	        dataCells[3].strTitle = strGrid;
	        break;
	    case 4:
	    	dataCells[2].strTitle = strEasting;
	        dataCells[3].strTitle = strNorthing;
	        break;
	    case 5:
	    	dataCells[2].strTitle = strZone;
	        dataCells[3].strTitle = strGrid;
	        break;
	    default:
	        break;
	    }
	}
	
	/**
	 * Only this view is invalidated; other instances pick up the shared flag on their next redraw.
	 */
	private void switchAddressLocation() {
		Log.d(TAG, "switch location/address");
		showAddress = !showAddress;
		invalidate();
	}

    /**
     * Tracks a single tap or long press; it always returns false, so the event is not consumed.
     */
    @Override
	public boolean onTouchDetected(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Restarts the long-press timer for every new down event.
                mLongClickHandler2.removeCallbacks(doLongClick2);
                mLongClickHandler2.postDelayed(doLongClick2, LONG_PRESS_TIMEOUT);

                // Remember where the motion event started
                touchX = event.getX();
                touchY = event.getY();
                inTouch = true;

            // ACTION_DOWN falls through to here; the distance is zero then, so nothing is
            // cancelled.
            case MotionEvent.ACTION_MOVE:
                if ((Math.abs(touchX - event.getX()) > moveSlope ||
                        Math.abs(touchY - event.getY()) > moveSlope)) {
                    mLongClickHandler2.removeCallbacks(doLongClick2);
                    inTouch = false;
                }
                break;
            // A click fires only if no move or long press cleared inTouch first.
            case MotionEvent.ACTION_UP:
                mLongClickHandler2.removeCallbacks(doLongClick2);
                if (inTouch)
                    onClickDetected2();
                inTouch = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                inTouch = false;
                break;
        }

        return false;
    }
	
	
	/**
	 * The hit test uses the down coordinates, which are within moveSlope of the up position.
	 */
	protected void onClickDetected2() {
		
		if (rcLocation.contains((int)touchX, (int)touchY)) {
			if (isTouchFeedback)
	    		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			switchAddressLocation();
		}
	    
	}
	
	/**
	 * doLongClick2 is the only caller shown, and it passes true, handing the long press to
	 * onLongClickDetected.
	 */
	private synchronized void onActionUpOrLongClick2(boolean longClick) {
	    if (longClick) {
	        onLongClickDetected();
	    }
	    else {
	    	onClickDetected2();
	    }
	}

	/**
	 * Activation registers for address events and takes up any lookup already running;
	 * deactivation stops the animation loop and unregisters. MODE_MAX registers on queue 1 but
	 * reads no state.
	 */
	@Override
	public void setActive(boolean val) {
		if (val) {
			if (status != null) {
				status.addOnUpdateAddressListener(mode == MODE_BEGIN ? 0 : 1, this);

				int state = 0;
				if (mode == MODE_BEGIN)
					state = status.getCurrentAddressStatus(0);
				else
				if (mode == MODE_END)
					state = status.getCurrentAddressStatus(1);

				processTripState(state);
			}
		}
		else {
			mAnimationHandler.removeCallbacks(doAnimation);
			animationRuns.set(false);
			if (status != null)
				status.removeOnUpdateAddressListener(mode == MODE_BEGIN ? 0 : 1, this);
		}
		isActive = val;
	}

	/**
	 * The low 4 bits hold the address state and the rest the attempt count: 0x21 gives state 1 and
	 * attempt 2, which starts the refresh. Other states are ignored here.
	 */
	private void processTripState(int state)
	{
		if (state == 0) return;
		// low 4 bits hold the address state, the rest the attempt counter
		int tripStatus = state & 0x0000000F;
		if (tripStatus == 1) {
			updateCounter = state >> 4;
			setRefreshState(true);
		}
	}

	/**
	 * Only true starts anything; false lets doAnimation fade the sign out and stop by itself.
	 */
	public void setRefreshState(boolean refreshing) {
		inRefresh = refreshing;
		if (inRefresh) {
			beginRefresh();
		}
	}

	private synchronized void beginRefresh()
	{
		// getAndSet makes sure only one animation loop is posted at a time.
		if (!animationRuns.getAndSet(true)) {
			currRefreshAngle = 0;
			currRefreshAlphaDir = 1;
			// A nonzero alpha makes a lookup that ends before the first frame take the fade-out
			// path rather than stopping at once.
			if (currRefreshAlpha == 0)
				currRefreshAlpha = 1;
			lastAnimationTime = System.currentTimeMillis();
			mAnimationHandler.removeCallbacks(doAnimation);
			mAnimationHandler.postDelayed(doAnimation, 0);
		}
	}
	
	/**
	 * Serialises onUpdateAddressEvent calls.
	 */
	private Object lockUpdateCheck = new Object();
	@Override
	public void onUpdateAddressEvent(int queue, int state, int attempt) {
		synchronized(lockUpdateCheck) {
			switch (state) {
				case 0:
				case 2:
					setRefreshState(false);
					break;
				case 1:
					updateCounter = attempt;
					setRefreshState(true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Clearing the status unregisters from the old one and stops its lookup (begin for MODE_BEGIN,
	 * end otherwise); a new status is registered and checked for a running lookup before the
	 * parent stores it.
	 */
	@Override
	public void setStatus(TripStatus val) {
		if (status != null && val == null) {
			if (mode == MODE_BEGIN) {
				status.removeOnUpdateAddressListener(0, this);
				status.stopBeginAddressUpdate();
			}
			else {
				status.removeOnUpdateAddressListener(1, this);
				status.stopEndAddressUpdate();
			}
		}
		// If a NullPointerException is thrown here, super.setStatus is skipped and only the class
		// of val is logged.
		try {
			if (val != null) {
				val.addOnUpdateAddressListener(mode == MODE_BEGIN ? 0 : 1, this);

				int state = 0;
				if (mode == MODE_BEGIN)
					state = val.getCurrentAddressStatus(0);
				else
				if (mode == MODE_END)
					state = val.getCurrentAddressStatus(1);

				processTripState(state);
			}
			super.setStatus(val);
		}
		catch (NullPointerException e) {
			if (val != null)
				Log.e(TAG, "val class=" + val.getClass().toString());
		}
	}

}
