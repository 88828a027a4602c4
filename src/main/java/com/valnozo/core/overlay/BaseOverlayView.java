package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.util.AppUtils;

/**
 * Round base overlay that draws the ring and the touch indicator, and holds the layout, unit and
 * trial state shared by subclasses.
 */
public class BaseOverlayView extends View {
	float density = 1.0f;

	protected String text = null;

	public boolean paused = false;

	// display mode: 0 - normal; 1 - service text
	protected int mode = 0;

	// view size measured in onMeasure()
	protected int measuredWidth = 0;
	protected int measuredHeight = 0;

	// view position (center point)
	protected int centerX = 0;
	protected int centerY = 0;

	/** View width */
	protected int width = 0;
	/** View height */
	protected int height = 0;
	/** View bounds. Used to measure center and radius. */
	public final Rect bounds = new Rect();
	/** Radius of this view. Used for positioning */
	protected int radius = 1;

	/** width of edge ring */
	protected float ringWidth = 6.0f;
	/** rect for ring around meter */
	RectF dialRect = new RectF();
	/** ring circle paint */
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int alpha = 128;
	protected int ringColor = Color.BLACK;
	private RectF arcRect = new RectF();

	protected boolean hidden = false;

	// true if input data is reliable
	protected boolean reliable = false;
	/** when true, refresh() also makes the parent redraw */
	public boolean notifyParent = false;

	/** set by lock() */
	protected boolean locked = false;
	protected int lockLevel = 0;

	/** trial variables **/
	protected long trialState = 0;
	protected boolean licensed = false;

	/** anti burn variable */
	protected boolean antiBurn = false;

	/** speed units string */
	protected String speedUnits = "km/h";
	/** distance units string */
	protected String distanceUnits = "km";

	/** speed unit display mode */
	protected int speedUnitMode = 0;
	/** speed units conversion factor from m/s */
	protected double speedFactor = 3.6;

	/** distance unit display mode */
	protected int distanceUnitMode = 0;
	/** distance units conversion factor from meters */
	protected double distanceFactor = 0.001;

	protected Context context;
	
	/* view state variables */
	/** touch state */
	private boolean touchActive = false;
	private int touchMode = 0;
	private String touchIcon = "";

	public BaseOverlayView(Context context) {
		super(context);
		this.context = context;

		density = AppUtils.identity(context.getResources().getDimension(R.dimen.one_pixel_real));
		ringPaint.setTypeface(Fonts.FontLoader.getTypeface(this.context));
	}

	public void setText(String s) {
		text = s;
		invalidate();
	}

	/**
	 * Set view's mode
	 * 
	 * @param mode
	 *            - display mode
	 */
	public void setMode(int mode) {
		// Any mode above 1 falls back to normal mode 0.
		this.mode =  (mode <= 1) ? mode : 0;
		invalidate();
	}
	/**
	 * Draws text centred at centerX, shrinking it to fit max_width. A newline at index 1 or later
	 * splits it into two lines placed half a text size above and below startY. The paint's text
	 * size is restored afterwards.
	 */
	protected void drawFittedText(Canvas c, int centerX, int startY, int max_width, String text, Paint paint) {

		
		if ((text == null) || (text.length() == 0))
			return;
		paint.setTextAlign(Paint.Align.CENTER);
		float base_size = paint.getTextSize();
		int lineBreak = text.indexOf('\n', 1);
		// measure and draw text position
		if (lineBreak == -1) {
			// draw text on one line
			float text_size = AppUtils.fitTextSize(text, base_size, max_width, paint);

			if (text_size < base_size)
				paint.setTextSize(text_size);

			// draw text on one line
			c.drawText(text, 0, text.length(), centerX, startY, paint);

			if (text_size < base_size)
				paint.setTextSize(base_size);
		} else {
			float text_size = AppUtils.fitTextSize(text, base_size, max_width, paint, 0, lineBreak);

			if (text_size < base_size)
				paint.setTextSize(text_size);

			// draw first line on upper text position
			c.drawText(text, 0, lineBreak, centerX, startY - base_size / 2, paint);
			// The second line starts from the first line's already reduced size, so it is never
			// larger than the first.
			text_size = AppUtils.fitTextSize(text, paint.getTextSize(), max_width, paint, lineBreak + 1, text.length());
			if (text_size < paint.getTextSize())
				paint.setTextSize(text_size);
			// draw second line on lower text position
			c.drawText(text, lineBreak + 1, text.length(), centerX, startY + base_size / 2, paint);
			paint.setTextSize(base_size);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		setSize(measuredWidth, measuredHeight);
	}

	/**
	 * Set width and height of this view
	 * 
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		if ((width > 0) && (height > 0)) {
			bounds.set(0, 0, this.width, this.height);
			centerX = bounds.centerX();
			centerY = bounds.centerY();
			// For example, 200x300 px at density 2 with a 6 ring width gives a radius of 100 - 12
			// = 88.
			radius = (int) (Math.min(this.width, this.height) / 2 - ringWidth
					* density);
			int margin = (int) (2f * density);
			dialRect.set(centerX - radius + margin, centerY - radius + margin, centerX + radius - 1 - margin, centerY + radius - 1 - margin);
		}
	}

	public void updateLayout(int dialX, int dialY) {

	}

	/** Draw once with the loaded preferences, before the first data arrives */
	public void prepare() {
		refresh();
	}

	/**
	 * Set ring color and alpha
	 * 
	 * @param color
	 *            - ring color
	 * @param alpha
	 *            - ring alpha
	 */
	public void setRingColor(int color, int alpha) {
		this.alpha = alpha;
		this.ringColor = color;
		refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (hidden)
			return;

		ringPaint.setColor(ringColor);
		ringPaint.setAlpha(alpha);
		ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		ringPaint.setStrokeWidth(ringWidth * density);

		int mRadius = Math.min(width / 2, height / 2); 
		
		// The stroke is half outside the drawn radius, so pulling the circle in by half the stroke
		// keeps the filled ring inside the view.
		canvas.drawCircle(centerX, centerY, mRadius - ringPaint.getStrokeWidth() / 2.0f, ringPaint);

		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(1.0f * density);
		float rad = mRadius - ringWidth * density / 2.0f;
		ringPaint.setTextSize(0.3f * rad);
		
		if (touchActive) {
			// draw touch indicator
			arcRect.set(centerX - rad, centerY - rad, centerX + rad, centerY + rad);

			// In anti-burn mode the white rings are skipped so that static bright pixels are not
			// left on screen.
			if (!antiBurn) { // draw empty ring only in common mode

				// first circle
				ringPaint.setColor(Color.WHITE);
				// These arcs span 110 to 430 degrees, which leaves a 40 degree gap at the bottom
				// for the touch icon.
				canvas.drawArc(arcRect, 110, 320, false, ringPaint);

				// second circle
				rad -= ringWidth * density / 2.0f;
				arcRect.set(centerX - rad, centerY - rad, centerX + rad, centerY + rad);
				canvas.drawArc(arcRect, 110, 320, false, ringPaint);
			}

			ringPaint.setStyle(Paint.Style.FILL);
			ringPaint.setTextAlign(Paint.Align.CENTER);
			// rad has already been reduced by half a ring width, so the icon baseline sits just
			// inside the ring.
			canvas.drawText(touchIcon, centerX, centerY + rad, ringPaint);
		} else {
			
			if (!antiBurn) { // draw empty ring only in common mode
				
				ringPaint.setColor(Color.WHITE);
				canvas.drawCircle(centerX, centerY, rad, ringPaint);
			}
		}

	}

	/** Hide ring from screen. Used for 'hidden' display mode */
	public void setHidden(boolean value) {
		hidden = value;
		if (!hidden)
			invalidate();
	}

	/** Set signal reliability */
	public void setRelability(boolean value) {
		// The view refreshes only on a real change, so repeated identical reports cost no redraws.
		boolean change = (reliable != value);
		reliable = value;
		if (change)
			refresh();
	}

	/** Refresh view after changing data */
	protected void refresh() {
		if (notifyParent) {
			((DraggableOverlayView) getParent()).forceRedraw();
			invalidate();
		} else {
			invalidate();
		}
	}

	/** Lock the view */
	public void lock() {
		lockLevel = 3; // global lock
		locked = true;
	}

	protected void drawShadowedText(Canvas canvas, float x, float y, String text, int alpha, Paint textPaint, int textColor) {
		int oldColor = textPaint.getColor();
		int oldAlpha = textPaint.getAlpha();

		// draw edge around text
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.BLACK);
		textPaint.setAlpha(alpha);

		textPaint.setShadowLayer(3.0f * density, 0.0f, 0.0f, Color.argb(alpha, 0, 0, 0));

		canvas.drawText(text, x, y, textPaint);
		textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);

		// draw text
		textPaint.setColor(textColor);
		textPaint.setAlpha(alpha);
		canvas.drawText(text, x, y, textPaint);
		textPaint.setColor(oldColor);
		textPaint.setAlpha(oldAlpha);
	}

	public void loadPreferences() {
		Resources resources = getResources();
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (null == prefs)
			return;

		antiBurn = prefs.getBoolean("PREF_ANTIBURN", antiBurn);
		if (!licensed) {
			// A stored 0 means no start time yet. The first load stores the current time and
			// grants full access (42).
			long n = prefs.getLong("PREF_TIMED_VAL_0", 0L);
			if (n == 0) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					n = System.currentTimeMillis();
					editor.putLong("PREF_TIMED_VAL_0", n);
					editor.commit();
				}
				trialState = 42L;
			} else {
				// 14 days is 1,209,600,000 ms, which still fits in an int before widening.
				long trial_period = 14 * 24 * 60 * 60 * 1000; // 2 weeks trial period
				long delta = System.currentTimeMillis() - n;
				if (delta < trial_period) {
					// With more than 3 days left the state is full access. Otherwise it is the
					// number of whole days left (0..3), and 0 draws the "Pro version only" text.
					// Once the period has passed, trialState keeps its earlier value.
					long leftDays = (trial_period - delta) / (24 * 60 * 60 * 1000);
					trialState = (leftDays > 3) ? 42L : leftDays;
				}
			}
		} else {
			trialState = 42L;
		}

		// read speed units
		String unitMode = prefs.getString("PREF_SPEED_UNITS", "1");
		// A value that is not a number throws NumberFormatException. An unknown number falls
		// through to default, which means km/h.
		speedUnitMode = Integer.parseInt(unitMode);
		// set speed units conversion factor and units string
		switch (speedUnitMode) {
		default:
		case 0: // km/h
			speedFactor = 3.6;
			speedUnits = resources.getString(R.string.speed_units_km);
			break;
		case 1: // in miles
			// The factors convert from m/s, for example 1 m/s is 3.6 km/h, about 2.237 mph or
			// about 1.944 knots.
			speedFactor = 2.236936;
			speedUnits = resources.getString(R.string.speed_units_ml);
			break;
		case 2: // in knots
			speedFactor = 1.943844;
			speedUnits = resources.getString(R.string.speed_units_knots);
			break;
		}

		// read distance units
		unitMode = prefs.getString("PREF_DISTANCE_UNITS", "1");
		distanceUnitMode = Integer.parseInt(unitMode);
		// set distance units conversion factor and units string
		switch (distanceUnitMode) {
		// Mode 2 has no case, so it and any unknown mode use kilometres.
		default:
		case 0: // km
			distanceFactor = 0.001;
			distanceUnits = resources.getString(R.string.dist_units_km);
			break;
		case 1: // in miles
			distanceFactor = 0.000621;
			distanceUnits = resources.getString(R.string.dist_units_miles_f);
			break;
		case 3: // in nautical miles
			distanceFactor = 0.00054;
			distanceUnits = resources.getString(R.string.dist_units_naval);
			break;
		}

	}

	/** Force view to redraw */
	public void refreshDisplay() {
		if (notifyParent) {
			((DraggableOverlayView) getParent()).forceRedraw();
			invalidate();
		} else {
			invalidate();
		}
	}

	/** 
	 * Set touch mode to display an icon at the bottom of the view
	 * @param mode
	 * 0 - none, 1 to 4 - icon to display
	 */
	public void setTouchMode(int mode) {
		touchMode = mode;
		touchActive = (touchMode != 0);

		switch(touchMode) {
		case 1:
			touchIcon = "\uf0e4";
			break;
		case 2:
			touchIcon = "\uf001";
			break;
		case 3:
			touchIcon = "\uf02c";
			break;
		case 4:
			touchIcon = "\uf095";
			break;
		default:
			touchIcon = "";
			break;
		}
		invalidate();
	}
	
	
}
