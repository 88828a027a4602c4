/*
 * Draws a rounded, gradient-filled panel that shows either an address (one or two lines, shrunk to
 * fit) or, in mode 2, two coordinate lines in the format chosen in preferences. A circular badge
 * on the left holds a mode letter and, while a refresh runs, a rotating arrow that fades in. reset
 * reads profile preferences and feeds applyColors and applyTextSizes, which precompute the paints,
 * sizes and coordinate rectangles that drawFrame and drawCoordinate use. setRefreshState starts a
 * self-reposting handler task that advances rotation and alpha until refreshing stops or the view
 * is paused or deactivated. Touches become a tap action or, after the long-press timeout, a
 * long-press action.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.geo.CoordinateConverter;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.concurrent.atomic.AtomicBoolean;

public class AddressView extends ToolView {

	private static String	LOG_TAG					= "AddressView";
	/**
	 * Delay between animation frames; 70 ms gives roughly 14 frames per second.
	 */
	private static long		REFRESH_INTERVAL_MS		= 70;
	/**
	 * Static, so the dim factor read in reset by any instance is shared by every instance; it
	 * stays 1.0 until a profile is read.
	 */
	private static float	nightColorDim			= 1.0f;

	/**
	 * Rotating refresh arrow; applyTextSizes replaces its size with 0.9 × textSize so it fits
	 * inside the badge ring.
	 */
	CompassArrow			refreshIndicator		= new CompassArrow(25);
	LinearGradient			gradient				= null;

	// Data fields
	private String			autoLabel				= "A";
	private String			manualLabel				= "M";
	private String			compassLabel			= "C";
	private String			noLocationText			= "";

	float					density					= 1;
	float					spacing					= 7;

	private Typeface		typeface				= null;

	private boolean			grayscale				= false;

	/**
	 * fillPaint carries the background gradient, textPaint the address and coordinate values,
	 * strokePaint the badge disc and ring, and hintPaint the smaller coordinate titles.
	 */
	Paint					fillPaint				= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint					textPaint				= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint					strokePaint				= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint					hintPaint				= new Paint(Paint.ANTI_ALIAS_FLAG);
	private float			baseTextSize			= 20f;
	private float			textSize				= 18f;

	protected int			unusedX					= 0;
	protected int			unusedY					= 0;
	protected float			cornerRadius			= 0f;
	protected RectF			bounds					= new RectF();

	int						baseColor				= ToolColors.colorBlue;
	int						digitColor				= Color.WHITE;
	int						secondaryColor			= 0xFF888888;
	int						unitsColor				= 0xFFCCCCCC;

	int						primaryColor			= Color.WHITE;

	/**
	 * Used first as scratch space for measuring text in applyTextSizes, then holds the two
	 * coordinate value rectangles (index 0 top, index 1 bottom) that drawCoordinate draws into.
	 */
	Rect[]					textBounds				= { new Rect(), new Rect() };

	private float			downX2					= 0;
	private float			downY2					= 0;
	private boolean			pressed					= false;
	/**
	 * Both handlers bind to the looper of the thread that builds the view, so touch and animation
	 * callbacks run there in posting order.
	 */
	private Handler			touchHandler			= new Handler();
	/**
	 * Fires once the press has lasted longPressTimeout; clearing pressed first keeps the following
	 * ACTION_UP from also reporting a tap.
	 */
	private Runnable		longPressTask			= new Runnable() {
														@Override
														public void run() {
															pressed = false;
															onLongPress();
														}
													};

	private long			pressTime				= 0;

	/**
	 * Width reserved left of the coordinate rectangles for the titles: the widest title plus half
	 * the text size.
	 */
	protected int			addressWidth			= 0;

	private float[]			hsvBuffer				= new float[3];

	private String			addressText				= "no address";
	private boolean			addressValid			= true;

	/**
	 * Rotation in degrees per second and fade in alpha units per second.
	 */
	private int				rotationSpeed			= 45;
	private int				fadeSpeed				= 300;
	private float			rotationAngle			= 0;
	private int				indicatorAlpha			= 0;
	/**
	 * +1 while fading in, -1 once refreshing has ended.
	 */
	private int				fadeDirection			= 0;

	public boolean			paused					= true;
	private boolean			refreshing				= false;
	/**
	 * True while the animation task is scheduled; getAndSet in startRefreshAnimation keeps a
	 * second start from posting a duplicate task.
	 */
	private AtomicBoolean	refreshActive			= new AtomicBoolean(false);
	private long			lastFrameTime			= 0;
	private Handler			animationHandler		= new Handler();

	/**
	 * Task to update the display
	 */
	private Runnable		animationTask			= new Runnable() {
														@Override
														public void run() {
															// Time of this frame
															long now = System.currentTimeMillis();

															// When refreshing has stopped, a fading-in indicator
															// is switched to fade out; otherwise the loop is
															// torn down and the badge state cleared.
															if (!refreshing) {
																// reverse fading direction if displaying in progress
																if (indicatorAlpha > 0 && fadeDirection > 0) {
																	fadeDirection = -1;
																	if (indicatorAlpha > 255)
																		indicatorAlpha = 255;
																} else {
																	synchronized (refreshActive) {
																		animationHandler.removeCallbacks(this);
																		refreshActive.set(false);
																		rotationAngle = 0;
																		indicatorAlpha = 0;
																	}
																}
															}

															// Frames keep being scheduled only while there is
															// something to show, the view is not paused and the
															// loop was not torn down above.
															if ((refreshing || indicatorAlpha > 0) && !paused
																	&& refreshActive.get()) {
																// Elapsed seconds since the last frame. For example,
																// a 70 ms gap gives 0.07, which turns the arrow 45 ×
																// 0.07 = 3.15° and raises alpha by 300 × 0.07 = 21.
																// Starting from 1, alpha reaches the 255 clamp after
																// about 13 frames.
																float deltaTime = (now - lastFrameTime) / 1000.0f;

																// Rotate the indicator
																rotationAngle += rotationSpeed * deltaTime;
																rotationAngle %= 360;

																// Fade the indicator
																indicatorAlpha += (deltaTime * fadeSpeed * fadeDirection);
																if (indicatorAlpha > 255)
																	indicatorAlpha = 255;
																if (indicatorAlpha < 0)
																	indicatorAlpha = 0;

																animationHandler.postDelayed(this,
																		REFRESH_INTERVAL_MS);
															}

															// Redraws on every run, including the final one that
															// clears the badge, and records this time as the
															// base for the next delta.
															invalidate();
															lastFrameTime = now;
														}
													};

	/**
	 * Mode 0, 1 or 2 selects the badge letter; mode 2 also swaps the address text for the
	 * coordinate lines and makes taps do nothing.
	 */
	private int				autoAddressMode			= 0;
	private boolean			bigAddress				= true;

	// LOCATION
	private Location		location				= null;

	/**
	 * Formats 0–2 share the latitude/longitude layout, and 3, 4 and 5 each have their own title
	 * pair and layout. Any other value falls to the degree-minute-second branch in drawCoordinate.
	 */
	protected int			coordFormat				= 0;
	CoordinateConverter		coordFormatter			= new CoordinateConverter();

	protected String		longitudeLabel			= "";
	protected String		latitudeLabel			= "";
	protected String		zoneLabel				= "";
	protected String		squareLabel				= "";
	protected String		gridLabel				= "";

	protected String		squareValue				= "";
	protected String		secondValue				= "00° 00' 00\"";
	protected String		firstValue				= "00° 00' 00\"";
	protected String		eastWestSuffix			= "W";
	protected String		northSouthSuffix		= "N";
	protected String		northLabel				= "";
	protected String		southLabel				= "";
	protected String		eastLabel				= "";
	protected String		westLabel				= "";

	protected String		longitudeTitle			= "LON";
	protected String		latitudeTitle			= "LAT";
	protected String		zoneSquareTitle			= "Zone,Square";
	protected String		zoneTitle				= "Zone";
	protected String		gridTitle				= "Grid";
	protected String		eastingTitle			= "Easting";
	protected String		northingTitle			= "Northing";

	protected String		outOfAreaText			= "out of area";
	protected String		addressTitle			= "ADDRESS";
	protected String		unknownText				= "UNKNOWN";

	protected StringBuilder	textBuilder				= new StringBuilder();

	/**
	 * Titles for the top and bottom coordinate lines, chosen by updateCoordinateLabels.
	 */
	protected String[]		coordTitles				= { "", "" };

	private boolean			nightMode				= false;

	public AddressView(Context context) {
		super(context);

		reset();

		// Movement beyond this many pixels in either axis cancels a pending tap and long press.
		scrollSlop = ViewConfiguration.get(context).getScaledScrollBarSize() * 4;
	}

	@Override
	protected void drawFrame(Canvas canvas) {

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int y = 0;
		int x = 0;

		// The background fills the whole view; its gradient comes from the shader that applyColors
		// puts on fillPaint.
		bounds.set(x, y, w, h);

		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);

		// Badge centre: one text size plus half the spacing from the left edge, and vertically
		// centred, or at 0.64 of the height in the small-address layout.
		int ax = (int) (x + textSize + spacing / 2);
		int ay = y + h / 2;

		if (!bigAddress) {
			ay = (int) (1.28f * h / 2);
		}

		float radius = textSize * 0.9f;
		// The black disc is 4 density units wider than the ring radius of 0.9 × textSize.
		float indicatorRadius = radius + 4 * density;

		int t = 0;

		if (autoAddressMode != 2) {
			// On views no wider than 6.5 times their height, t shifts two-line text right to clear
			// the badge. It works out to (2 × indicatorRadius + spacing / 2) / 2 after truncation;
			// for example, w = 300, indicatorRadius = 20 and spacing = 7 give (300 − 256) / 2 =
			// 22.
			if (w / (float) h <= 6.5) {
				t = (w - (int) (w - (2 * indicatorRadius + spacing / 2))) / 2;
			}

			textPaint.setTextAlign(Align.LEFT);

			// Valid addresses are drawn in the grey secondary colour, invalid ones in the digit
			// colour.
			if (addressValid) {
				textPaint.setColor(secondaryColor);
			} else {
				textPaint.setColor(digitColor);
			}
			x = w / 2;
			// Baseline of the first line; in the small-address layout it is pushed down by a
			// factor of 1.3.
			y = (int) (textSize + spacing / 2);

			if (!bigAddress) {
				y = (int) (y * 1.3f);
			}

			textPaint.setTextAlign(Align.CENTER);
			float textScaleW = textPaint.getTextSize();
			// The search starts at index 1, so a newline as the first character does not split the
			// text.
			int newLinePos = addressText.indexOf('\n', 1);
			float newScaleW;

			// Single line: the size is only ever reduced to fit the full width, and it is restored
			// after drawing so textPaint keeps its configured size for later draws.
			if (newLinePos == -1) {
				// check if the size of the text is too big
				newScaleW = AppUtils.fitTextSize(addressText, textScaleW, w, textPaint);
				if (newScaleW < textScaleW) {
					textPaint.setTextSize(newScaleW);
				}
				canvas.drawText(addressText, 0, addressText.length(), x, y, textPaint);
				if (newScaleW < textScaleW) {
					textPaint.setTextSize(textScaleW);
				}
			} else {
				// check if the size of the text is too big
				int mw = (int) (w - (2 * t + spacing / 2));
				newScaleW = AppUtils.fitTextSize(addressText, textScaleW, mw, textPaint, 0, newLinePos);
				if (newScaleW < textScaleW) {
					textPaint.setTextSize(newScaleW);
				}
				canvas.drawText(addressText, 0, newLinePos, x + t, y, textPaint);

				// The second baseline sits one text size plus a quarter of the spacing lower.
				y += (int) (textSize + spacing / 4);

				// The second line starts from the size already chosen for the first, so it is
				// never larger than the first line.
				newScaleW = AppUtils.fitTextSize(addressText, textPaint.getTextSize(), mw, textPaint, newLinePos + 1,
						addressText.length());
				if (newScaleW < textPaint.getTextSize()) {
					textPaint.setTextSize(newScaleW);
				}
				// Invalid addresses show the second line in the units colour.
				if (!addressValid) {
					textPaint.setColor(unitsColor);
				}
				canvas.drawText(addressText, newLinePos + 1, addressText.length(), x + t, y, textPaint);
				textPaint.setTextSize(textScaleW);
			}
		} else {
			// Mode 2 draws the two coordinate lines into the rectangles precomputed by
			// applyTextSizes.
			drawCoordinate(canvas, location, 0, textBounds[0]);
			drawCoordinate(canvas, location, 1, textBounds[1]);
		}

		// draw the indicator at the left side
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Style.FILL);

		// Black disc behind the badge.
		canvas.drawCircle(ax, ay, indicatorRadius, strokePaint);

		strokePaint.setStyle(Style.STROKE);
		// The ring fades out as the arrow fades in: at alpha 0 it is fully opaque, and at 255 it
		// is invisible.
		int argbColor = Color.argb(255 - indicatorAlpha, Color.red(primaryColor), Color.green(primaryColor),
				Color.blue(primaryColor));
		strokePaint.setColor(argbColor);

		canvas.drawCircle(ax, ay, radius - 2 * density, strokePaint);

		// The arrow is drawn only while refreshing is still set, so during the fade-out phase no
		// arrow shows even though the ring is still dimmed.
		if (refreshActive.get() && refreshing) {
			argbColor = Color.argb(indicatorAlpha, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
			refreshIndicator.draw(canvas, ax, ay, argbColor, rotationAngle);
		}

		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(primaryColor);

		// The letter's baseline is a third of the text size below the centre, so the glyph sits
		// roughly centred in the badge. Any other mode draws no letter. In mode 2, textPaint still
		// has the size left by drawCoordinate.
		switch (autoAddressMode) {
		case 0:
			canvas.drawText(autoLabel, ax, ay + textSize / 3, textPaint);
			break;
		case 1:
			canvas.drawText(manualLabel, ax, ay + textSize / 3, textPaint);
			break;
		case 2:
			canvas.drawText(compassLabel, ax, ay + textSize / 3, textPaint);
			break;
		}
	}

	@Override
	protected void drawStatic(Canvas canvas) {
		drawFrame(canvas);
	}

	/**
	 * Reloads density from the one_pixel_real dimension and resets the address to the default
	 * string; it always returns false.
	 */
	public boolean updateScale(int neww, int newh, int oldw, int oldh) {

		Resources res = getResources();
		density = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));

		addressText = res.getString(R.string.address_default);

		return false;
	}

	/**
	 * Long press: optional haptic feedback, then action 1 sent through dispatchAction.
	 */
	@Override
	protected void onLongPress() {
		if (hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		dispatchAction(1, 0, 0, 0);
	}

	/**
	 * Only presses shorter than longPressTimeout count, and in mode 2 taps are ignored. When
	 * dispatchAction for action 0 reports false, the address text is replaced by the no-location
	 * message.
	 */
	protected void onTap(float x2, float y2) {
		long tap_time = System.currentTimeMillis();

		if (tap_time - pressTime < longPressTimeout) {
			if (autoAddressMode != 2) {
				if (!dispatchAction(0, 0, 0, 0)) {
					addressText = noLocationText;
					invalidate();
				}
			}
		}
	}

	@Override
	protected boolean handleTouch(MotionEvent ev) {

		// ACTION_DOWN schedules the long-press task and records the press, and ACTION_UP cancels
		// it and reports a tap if no long press or move has cleared pressed. ACTION_CANCEL and a
		// move beyond scrollSlop drop both. The method returns false in every case.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Removing first keeps only one pending long-press task per gesture.
			touchHandler.removeCallbacks(longPressTask);
			touchHandler.postDelayed(longPressTask, longPressTimeout);
			downX2 = ev.getX();
			downY2 = ev.getY();
			pressed = true;
			pressTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			touchHandler.removeCallbacks(longPressTask);
			if (pressed) {
				onTap(downX2, downY2);
			}
			pressed = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			touchHandler.removeCallbacks(longPressTask);

			pressed = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(downX2 - ev.getX()) > scrollSlop || Math.abs(downY2 - ev.getY()) > scrollSlop) {
				touchHandler.removeCallbacks(longPressTask);
				pressed = false;
			}
			break;
		}

		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes depend on the measured width and height, so they are recomputed after
		// super.onMeasure has set them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Resources res = getResources();

		applyTextSizes(res);
	}

	protected void applyTextSizes(Resources res) {
		// mw is half the measured width, the horizontal centre used for the coordinate rectangles.
		int height = getMeasuredHeight();
		int mw = getMeasuredWidth() / 2;

		// Text size is height / 2.5 for the big layout and height / 3.2 otherwise, e.g. 40 or
		// 31.25 px for a 100 px view.
		if (bigAddress) {
			textSize = height / 2.5f;
		} else {
			textSize = height / 3.2f;
		}

		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(2.0f);

		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(4 * density);

		if (typeface == null) {
			typeface = Typeface.create("sans", Typeface.BOLD);
		}
		textPaint.setTypeface(typeface);

		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(0.92f);

		hintPaint.setColor(Color.LTGRAY);
		hintPaint.setTextAlign(Align.LEFT);
		hintPaint.setTextSize(textSize / 1.5f);
		hintPaint.setTextScaleX(0.92f);

		cornerRadius = 7 * density;
		spacing = 7 * density;

		// Matches the 0.9 × textSize ring radius used in drawFrame.
		refreshIndicator.setSize((int) (textSize * 0.9));

		viewMode = 1;

		// check the maximum width of the labels
		hintPaint.getTextBounds(coordTitles[0], 0, coordTitles[0].length(), textBounds[0]);
		hintPaint.getTextBounds(coordTitles[1], 0, coordTitles[1].length(), textBounds[1]);

		addressWidth = (int) (Math.max(textBounds[0].width(), textBounds[1].width()) + textSize / 2);

		// compute the bounds from the maximum coordinate string "180.88888888W"
		textPaint.getTextBounds("180.88888888W", 0, 13, textBounds[0]);
		textPaint.getTextBounds("180.88888888W", 0, 13, textBounds[1]);

		// Example: w = 400, h = 100, mw = 200, addressWidth = 50 and a sample width of 150 give
		// addrHalfWidth = 100. The value rectangles then span x 200–400, with titles drawn from x
		// 150.
		int addrHalfWidth = (Math.max(textBounds[0].width(), textBounds[1].width()) + addressWidth) / 2;

		if (bigAddress) {
			// Big layout: for h = 100, the rows are y 0–49 and 50–100.
			textBounds[0].set(mw - addrHalfWidth + addressWidth + height / 2, 0, mw + addrHalfWidth + height, height / 2 - 1);
			textBounds[1].set(mw - addrHalfWidth + addressWidth + height / 2, height / 2, mw + addrHalfWidth + height, height);
		} else {
			// Small layout: height / 2 is integer-divided, then × 1.3, so for h = 100 the bottom
			// row spans 65–100. The top row of equal height sits directly above it with a
			// one-pixel gap, at 29–64.
			textBounds[1].set(mw - addrHalfWidth + addressWidth + height / 2, (int) (height / 2 * 1.3f), mw + addrHalfWidth + height,
					height);

			textBounds[0].set(textBounds[1].left, textBounds[1].top - 1 - textBounds[1].height(), textBounds[1].right,
					textBounds[1].top - 1);
		}
	}

	/**
	 * The parameter becomes the badge and label colour. Secondary and units colours are reset to
	 * their defaults before night dimming and grayscale are applied. digitColor and baseColor are
	 * changed in place, so they rely on reset having reloaded them first.
	 */
	protected void applyColors(Resources res, int unitsColor) {

		primaryColor = unitsColor;

		secondaryColor = 0xFF888888;

		this.unitsColor = res.getColor(R.color.second_text_color);

		if (nightMode) {
			primaryColor = AppUtils.darkenColor(primaryColor, nightColorDim);
			digitColor = AppUtils.darkenColor(digitColor, nightColorDim);
			secondaryColor = AppUtils.darkenColor(secondaryColor, nightColorDim);
			this.unitsColor = AppUtils.darkenColor(this.unitsColor, nightColorDim);
		}

		if (grayscale) {
			primaryColor = AppUtils.toGrayscale(primaryColor);
			digitColor = AppUtils.toGrayscale(digitColor);
			secondaryColor = AppUtils.toGrayscale(secondaryColor);
			this.unitsColor = AppUtils.toGrayscale(this.unitsColor);
			baseColor = AppUtils.toGrayscale(baseColor);
		}

		// The gradient end colour is the base colour at 40% of its HSV brightness.
		gradient = null;

		// 1st step - convert RGB into HSV
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), hsvBuffer);
		// modify brightness
		hsvBuffer[2] *= 0.4;
		// create new color
		int endColor = Color.HSVToColor(hsvBuffer);

		// Vertical gradient from black at twice the corner radius down to that colour at the
		// bottom; CLAMP keeps the area above solid black. It uses the cornerRadius and measured
		// height current at call time.
		gradient = new LinearGradient(0f, cornerRadius * 2, 0, getMeasuredHeight(), 0xFF000000, endColor,
				Shader.TileMode.CLAMP);
		fillPaint.setShader(gradient);

		// Localized strings for the no-location message, titles and hemisphere labels.
		noLocationText = res.getString(R.string.address_no_location_yet);

		longitudeTitle = res.getString(R.string.info_longitude);
		latitudeTitle = res.getString(R.string.info_latitude);
		northLabel = res.getString(R.string.north_lat);
		southLabel = res.getString(R.string.south_lat);
		eastLabel = res.getString(R.string.east_lon);
		westLabel = res.getString(R.string.west_lon);

		outOfAreaText = res.getString(R.string.coord_out_of_area);
		zoneSquareTitle = res.getString(R.string.coord_zone_square);
		zoneTitle = res.getString(R.string.coord_zone);
		gridTitle = res.getString(R.string.coord_grid);
		eastingTitle = res.getString(R.string.coord_easting);
		northingTitle = res.getString(R.string.coord_northing);

		unknownText = res.getString(R.string.trip_location_unknown);
	}

	/**
	 * valid picks the text colours used in drawFrame.
	 */
	public void setAddress(String txt, boolean valid) {
		addressText = txt;
		addressValid = valid;
		invalidate();
	}

	/**
	 * Clearing the flag does not stop the loop directly; the running task notices it on its next
	 * frame.
	 */
	public void setRefreshState(boolean state) {
		refreshing = state;

		if (refreshing) {
			// Start the animation if we are showing the animation
			startRefreshAnimation();
		}
	}

	/**
	 * Does anything only when no loop is active.
	 */
	private synchronized void startRefreshAnimation() {
		if (!refreshActive.getAndSet(true)) {
			rotationAngle = 0;
			fadeDirection = 1;

			// A nonzero alpha makes the first frame take the fade-out branch, rather than stop at
			// once, if refreshing has already been cleared.
			if (indicatorAlpha == 0) {
				indicatorAlpha = 1;
			}
			// Sets the time base so the first frame's delta is near zero.
			lastFrameTime = System.currentTimeMillis();
			// Posting with zero delay starts the loop on the next handler turn.
			animationHandler.removeCallbacks(animationTask);
			animationHandler.postDelayed(animationTask, 0);
		}
	}

	public void setAutoaddress(int auto) {
		autoAddressMode = auto;
		invalidate();
	}

	@Override
	public void reset() {

		// Global flags come from the active profile, and colours, formats and layout from the
		// current profile. Either may be null, in which case its values keep their previous state.
		SharedPreferences prefs = ProfileManager.getActivePrefs(context);

		if (prefs != null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
		}

		prefs = ProfileManager.getCurrentPrefs(context);

		if (prefs != null) {

			baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			// The default dim of 0.4 replaces the initial 1.0 once a profile is read. Night mode
			// darkens the base colour here and the other colours in applyColors.
			nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
			if (nightMode) {
				baseColor = AppUtils.darkenColor(baseColor, nightColorDim);
			}

			// Integer.parseInt throws NumberFormatException if the stored string is not a number.
			coordFormat = Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));

			bigAddress = prefs.getBoolean("PREF_BIG_ADDRESS", false);

			Resources res = getResources();

			// Order matters: applyColors loads the title strings that updateCoordinateLabels
			// copies into coordTitles.
			applyColors(res, prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange));
			applyTextSizes(res);

			updateCoordinateLabels();
		}
	}

	@Override
	public void refresh() {
	}

	/**
	 * A null location makes drawCoordinate show the unknown text.
	 */
	public void setLocation(Location location) {
		this.location = location;
		invalidate();
	}

	// COORDINATES CALCULATION
	private String formatCoordinate(double value) {
		// The sign is dropped and the hemisphere comes from the labels instead. Example: 48.8584
		// gives 48 degrees, then 0.8584 × 60 ≈ 51.504 gives 51 minutes, then 0.504 × 60 ≈ 30.24
		// seconds, so the result is 48°51'30.24". String.format uses the default locale, so the
		// decimal separator can vary.
		value = Math.abs(value);

		int degrees = (int) Math.floor(value);
		int minutes = (int) Math.floor((value - degrees) * 60.0);

		double seconds = (value - degrees) * 60.0;
		seconds = (seconds - minutes) * 60.0;

		return String.format("%d°%d'%.2f\"", degrees, minutes, (float) seconds);
	}

	/**
	 * Formats 0–2 share the longitude/latitude titles; values outside 0–5 leave the titles
	 * unchanged.
	 */
	private void updateCoordinateLabels() {
		switch (coordFormat) {
		case 0:
		case 1:
		case 2:
			coordTitles[0] = longitudeTitle;
			coordTitles[1] = latitudeTitle;
			break;
		case 3:
			coordTitles[0] = zoneSquareTitle;
			coordTitles[1] = gridTitle;
			break;
		case 4:
			coordTitles[0] = eastingTitle;
			coordTitles[1] = northingTitle;
			break;
		case 5:
			coordTitles[0] = zoneTitle;
			coordTitles[1] = gridTitle;
			break;
		}
	}

	/**
	 * item 0 is the top line and item 1 the bottom; each call reruns the conversion for the same
	 * location.
	 */
	private void drawCoordinate(Canvas canvas, Location location, int item, Rect bounds) {

		boolean hasLocation = false;

		double latitude = 0.0, longitude = 0.0;
		double altitude = 0.0;

		if (location != null) {

			latitude = location.getLatitude();
			longitude = location.getLongitude();
			altitude = location.getAltitude();

			hasLocation = true;
		}

		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(digitColor);
		hintPaint.setColor(digitColor);

		final String maximumText = "180.88888888W";

		// check if the current size is suitable for drawing
		float preferredSize = textSize;
		// The starting size is the text size, or 1.2 × the row height for short rows. The widest
		// sample value is then fitted to the row width and capped at the row height, and titles
		// use two-thirds of that size.
		if (bounds.height() < textSize)
			preferredSize = 1.2f * bounds.height();

		float newSize = AppUtils.fitTextSize(maximumText, preferredSize, bounds.width(), textPaint);
		if (newSize > bounds.height()) {
			newSize = bounds.height();
		}
		textPaint.setTextSize(newSize);
		hintPaint.setTextSize(newSize / 1.5f);

		// The title sits addressWidth left of the value rectangle, on the same baseline.
		canvas.drawText(coordTitles[item], textBounds[item].left - addressWidth, textBounds[item].top + newSize, hintPaint);

		if (!hasLocation) {
			canvas.drawText(unknownText, bounds.centerX(), bounds.top + newSize, textPaint);
		} else {
			// The converter's display fields for the chosen format are read after this call.
			coordFormatter.convertCoordinates(latitude, longitude, altitude, coordFormat);

			switch (coordFormat) {
			case 0:
			case 1:
			case 2:
				firstValue = coordFormatter.latitudeDisplay;
				secondValue = coordFormatter.longitudeDisplay;
				northSouthSuffix = coordFormatter.latitudeHemisphere;
				eastWestSuffix = coordFormatter.longitudeHemisphere;

				// Formats 0 and 1 cut each value to 12 characters before the hemisphere is
				// appended; format 2 keeps the full string.
				if (coordFormat != 2) {
					if (firstValue.length() > 12)
						firstValue = firstValue.substring(0, 12);
					if (secondValue.length() > 12)
						secondValue = secondValue.substring(0, 12);
				}

				firstValue += northSouthSuffix;
				secondValue += eastWestSuffix;

				// The top line shows longitude and the bottom line latitude.
				if (item == 0)
					canvas.drawText(secondValue, bounds.centerX(), bounds.top + newSize, textPaint);
				else
					canvas.drawText(firstValue, bounds.centerX(), bounds.top + newSize, textPaint);
				break;
			case 3:
				// Zone / Square
				firstValue = coordFormatter.gridBand;
				secondValue = coordFormatter.gridLetters;
				squareLabel = coordFormatter.gridEasting;
				gridLabel = coordFormatter.gridNorthing;

				textBuilder.setLength(0);

				// Top line: easting then northing; bottom line: letters then band.
				if (item == 0) {
					textBuilder.append(squareLabel).append(" ").append(gridLabel);
					canvas.drawText(textBuilder.toString(), bounds.centerX(), bounds.top + newSize, textPaint);
				} else {
					textBuilder.append(secondValue).append(" ").append(firstValue);
					canvas.drawText(textBuilder.toString(), bounds.centerX(), bounds.top + newSize, textPaint);
				}
				break;
			case 4:
				firstValue = coordFormatter.utmLatitudeText + " " + coordFormatter.eastingText;
				secondValue = coordFormatter.utmLatitudeText + " " + coordFormatter.northingText;

				longitudeLabel = coordFormatter.latitudeText;
				latitudeLabel = coordFormatter.hemisphereLetter;
				zoneLabel = coordFormatter.utmLatitudeText;

				// The top line shows the northing value and the bottom the easting, each after the
				// utmLatitudeText prefix.
				if (item == 0)
					canvas.drawText(secondValue, bounds.centerX(), bounds.top + newSize, textPaint);
				else
					canvas.drawText(firstValue, bounds.centerX(), bounds.top + newSize, textPaint);

				break;
			case 5:
				firstValue = coordFormatter.mgrsDigits;
				secondValue = coordFormatter.mgrsText;
				squareValue = coordFormatter.mgrsSquareId;

				// An empty square id puts the out-of-area text on both lines.
				if (squareValue.length() > 0) {
					if (item == 0)
						canvas.drawText(squareValue, bounds.centerX(), bounds.top + newSize, textPaint);
					else {
						textBuilder.setLength(0);
						textBuilder.append(secondValue);
						textBuilder.append(" ");
						textBuilder.append(firstValue);
						canvas.drawText(textBuilder.toString(), bounds.centerX(), bounds.top + newSize, textPaint);
					}
				} else
					canvas.drawText(outOfAreaText, bounds.centerX(), bounds.top + newSize, textPaint);
				break;
			default:
				// Other formats get degree-minute-second text from formatCoordinate, anchored at
				// the row's left edge.
				if (latitude < 0)
					northSouthSuffix = southLabel;
				else
					northSouthSuffix = northLabel;
				if (longitude < 0)
					eastWestSuffix = westLabel;
				else
					eastWestSuffix = eastLabel;

				firstValue = formatCoordinate(latitude);
				secondValue = formatCoordinate(longitude);

				if (item == 0)
					canvas.drawText(secondValue, bounds.left, bounds.top + newSize, textPaint);
				else
					canvas.drawText(firstValue, bounds.left, bounds.top + newSize, textPaint);

				break;
			}
		}
	}

	@Override
	public void setNightMode(boolean nightMode) {
		// Only stores the flag; colours change when reset next runs applyColors.
		this.nightMode = nightMode;
	}

	@Override
	public void setBorderWidth(float borderWidth) {
	}

	@Override
	public void setPause(boolean pause) {
		// Pausing or resuming cancels the animation loop and clears the badge state; a later
		// setRefreshState(true) restarts it.
		super.setPause(pause);
		animationHandler.removeCallbacks(animationTask);

		refreshActive.set(false);
		rotationAngle = 0;
		indicatorAlpha = 0;
		refreshing = false;
	}

	@Override
	public void setActive(boolean active) {
		// Same teardown as setPause whenever the active state changes.
		super.setActive(active);
		animationHandler.removeCallbacks(animationTask);

		refreshActive.set(false);
		rotationAngle = 0;
		indicatorAlpha = 0;
		refreshing = false;
	}
}
