/*
 * Draws a weather card on a ToolView: a rounded gradient background, pager dots, the temperature
 * with its minimum and maximum, a condition icon and a condition line. The constructor installs a
 * placeholder report and registers with WeatherFetcher. reset pulls colors and units from the
 * current profile preferences, and onMeasure derives padding, colors and paints. recalculateLayout
 * then splits the view into regions and fits the text sizes that every draw method reads.
 * setWeather swaps in a new report, lays out again and posts a redraw; the paints are shared, so
 * each draw step sets the size, alignment and color it needs.
 */
package com.valnozo.core.weather;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.toolcore.util.TextUtils2;
import com.valnozo.toolcore.weather.ForecastEntry;
import com.valnozo.toolcore.weather.WeatherFetcher;
import com.valnozo.toolcore.weather.WeatherInfo;
import com.valnozo.toolcore.weather.WeatherListener;
import com.valnozo.toolcore.weather.WeatherReport;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.ArrayList;

public class WeatherView extends ToolView implements WeatherListener {

	private static String TAG = "WeatherView";
	
	// for night mode
	private static float nightColorDim = 1f;
	
	/**
	 * Worked out in applyColors from resources and preferences, then dimmed for night mode and
	 * grayed when grayscale is on.
	 */
	int defaultUiColor;
	int textColor;
	int subtextColor;

	/**
	 * Set by recalculateLayout: the RectF regions divide the view, and the Rect boxes hold
	 * measured text bounds placed inside them.
	 */
	RectF chartRect = new RectF();
	RectF windRect = new RectF();
	RectF currentRect = new RectF();
	RectF forecastRect = new RectF();
	RectF bottomRect = new RectF();
	Rect	highLowRect = new Rect();
	Rect	dateRect = new Rect();
	Rect	tempRect = new Rect();
	Rect	currentTempRect = new Rect();
	Rect	windIconRect = new Rect();
	Rect	forecastTempRect = new Rect();

	boolean grayscale = false;

	private boolean nightMode = false;

	private String degreeSymbol = "\u00b0";

	private String celsiusLabel = "C";

	private String fahrenheitLabel = "F";

	private String hpaLabel = "hPa";

	private String barLabel = "bar";

	private String mmHgLabel = "mmHg";

	private String inHgLabel = "inHg";

	private String psiLabel = "psi";

	private String atmLabel = "atm";

	// speed units
	private String msLabel = "m/s";
	private String kmhLabel = "k/h";
	private String mphLabel = "mph";

	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Rebuilt by applyColors, because its end point depends on the measured height.
	 */
	LinearGradient backgroundGradient = null;
	
	/**
	 * Seven percent of the smaller measured side, set in onMeasure; it insets the background and
	 * places the dots.
	 */
	protected float padding = 0f;

	int baseUiColor = ToolColors.colorBlue;
	int digitColor = ToolColors.colorWhite;

	/**
	 * Reference radius that the dot sizes in recalculateLayout are scaled against.
	 */
	private float baseSize = 88f;

	// icons size
	private int baseIconSize = 24;

	private int activeDotScale = 12;

	private int dotScale = 12;
	
	private int windScale = 18;

	// main temperature label size
	private float tempTextSize = 24;

	private float smallTextSize = 12;

	private float activeDotSize = 12;

	private float dotSize = 12;

	private float subTextSize = 12;

	private float currentTextSize = 12;
	
	private float iconTextSize = 24;
	

	float scale = 1;

	/**
	 * Read on every frame by computeDotSpacing, which derives the dot radii and the gap from it.
	 */
	public float dotDiameter = 14;

	float borderWidth = 7;

	int unitColor = 0xFFFFFFFF;

	private Typeface typeface = null;

	public boolean highlighted = false;

	/**
	 * Sizes from the last onMeasure; recalculateLayout works from these and visibleWidth, not from
	 * the view's live size.
	 */
	int measuredWidth = 0;
	
	int measuredHeight = 0;

	/**
	 * Width that is actually laid out; it equals measuredWidth after onMeasure until
	 * setVisibleWidth narrows it.
	 */
	int visibleWidth = 0;
	
	/**
	 * Placeholder report shown until a fetch arrives; reset writes the unit preferences into it.
	 */
	private WeatherInfo emptyWeather = null;
	/**
	 * Report being drawn; it starts as the placeholder and is replaced by setWeather.
	 */
	private WeatherInfo weather = null;
	
	// characters to draw the wind direction from n to nw
	private final String[] windDirections = { "", "", "", "", "", "", "", "" };

	private boolean listening = false;

	/**
	 * Both are replaced from string resources by applyPaints; recalculateLayout fits the icon text
	 * size to stormIcon.
	 */
	private String stormIcon = "\uf001";

	private String barChartIcon = "\uf001";

	/**
	 * RIGHT anchors the background, dots and regions to the right edge; any other value anchors
	 * them to the left.
	 */
	private Paint.Align align = Paint.Align.LEFT;

	protected float dotsWidth = 0;
	
	/**
	 * Pager state from setDotState; with fewer than two dots none are drawn.
	 */
	private int dotCount = 0;
	private int selectedDot = 0;		// the selected dot

	
	/**
	 * Builds the placeholder report with -1000 in every numeric slot after the leading 0L and one
	 * forecast entry carrying the looking-for-weather text. drawFrame reads a -1000 temperature as
	 * having no reading.
	 */
	public WeatherView(Context context) {
		super(context);
		
		Resources resources = getResources();
		
		// set at first empty info.
		// Actual weather info will arrive on update
		windDirections[0] = resources.getString(R.string.wi_wind_north);
		windDirections[1] = resources.getString(R.string.wi_wind_north_east);
		windDirections[2] = resources.getString(R.string.wi_wind_east);
		windDirections[3] = resources.getString(R.string.wi_wind_south_east);
		windDirections[4] = resources.getString(R.string.wi_wind_south);
		windDirections[5] = resources.getString(R.string.wi_wind_south_west);
		windDirections[6] = resources.getString(R.string.wi_wind_west);
		windDirections[7] = resources.getString(R.string.wi_wind_north_west);
		
		ArrayList<ForecastEntry> forecasts = new ArrayList<ForecastEntry>();
		forecasts.add(new ForecastEntry(801, resources.getString(R.string.looking_for_weather)));
		emptyWeather = new WeatherReport(
				0L, -1000f, -1000f, -1000f, -1000f, -1000, -1000f,
				forecasts,
				-1000f, -1000f, -1000f, -1000f, -1000f, -1000f
			);
		weather = emptyWeather;
		
		enterAnimationMode();
		
		// Must follow the assignments above, because reset writes units into emptyWeather and its
		// layout pass reads weather.
		reset();
		
		WeatherFetcher.addListener(this);
	}

	public boolean onTouchAt(int x_dot, int y_dot, int x, int y) {
		return false;
	}

	/**
	 * Resolves colors in a fixed order: resource defaults, the preferred unit color, night
	 * dimming, then grayscale, so grayscale acts on colors that are already dimmed. digitColor and
	 * baseUiColor are only grayed here, since reset dims them. Each call rebuilds the background
	 * gradient from the current measured height, so the gradient spans the view only after
	 * measurement.
	 */
	protected void applyColors(Resources res) {
		defaultUiColor = res.getColor(R.color.def_ui_color);
		textColor = res.getColor(R.color.text_color);
		subtextColor = AppUtils.darkenColor(textColor, 0.3f);
		unitColor = res.getColor(R.color.unit_color);

		// Without current preferences the resource unit color is kept; otherwise the preference
		// wins, with orange as its default.
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		// sanity check
		unitColor = (prefs != null) ? prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange) : unitColor;
		
		if (nightMode) {
			defaultUiColor = AppUtils.darkenColor(defaultUiColor, nightColorDim);
			textColor = AppUtils.darkenColor(textColor, nightColorDim);
			unitColor = AppUtils.darkenColor(unitColor, nightColorDim);
			subtextColor = AppUtils.darkenColor(subtextColor, nightColorDim);
		}
		
		if (grayscale) {
			defaultUiColor = AppUtils.toGrayscale(defaultUiColor);
			textColor = AppUtils.toGrayscale(textColor);
			subtextColor = AppUtils.toGrayscale(subtextColor);
			unitColor = AppUtils.toGrayscale(unitColor);
			digitColor = AppUtils.toGrayscale(digitColor);
			baseUiColor = AppUtils.toGrayscale(baseUiColor);
		}
		
		backgroundGradient = null;
		// Vertical gradient from baseUiColor at the top to opaque black at the measured height
		// minus two paddings; before the first measure that height is only -2 × padding.
		backgroundGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - padding*2, baseUiColor, 0xFF000000, Shader.TileMode.CLAMP);
		backgroundPaint.setShader(backgroundGradient);
	}

	/**
	 * Configures the shared paints and creates the typeface once. The icon strings load here, so a
	 * layout computed before the first onMeasure fits the initial glyph rather than the resource
	 * one.
	 */
	protected void applyPaints(Resources res) {

		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(2f);
		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD); 
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint.setTextSize(24 * scale);
		textPaint.setSubpixelText(true);

		iconPaint.setTypeface(Fonts.IconFontLoader.getTypeface(context));
		iconPaint.setStyle(Paint.Style.FILL);

		// drawDots sets this color again for each dot.
		dotPaint.setColor(unitColor);
		dotPaint.setStyle(Paint.Style.FILL);

		stormIcon = res.getString(R.string.wi_day_storm_showers);
		barChartIcon = res.getString(R.string.fa_bar_chart_o);
	}
	

	/**
	 * Draws in layers: background, pager dots, then data. When the report's temperature is -1000,
	 * as in the placeholder, only the condition text is drawn.
	 */
	@Override
	protected void drawFrame(Canvas canvas) {
		drawBackground(canvas);
		
		//new paging dots
		computeDotSpacing();
		int dotsTop = (int) padding;
		if (align == Paint.Align.RIGHT) {
			// Right-aligned dots start dotsWidth plus three paddings in from the right edge.
			drawDots(canvas, getMeasuredWidth() - (int)(dotsWidth + 3*padding), dotsTop, 1);
		} else {
			drawDots(canvas, (int)padding, dotsTop, 1);
		}

		if (weather != null) {
			strokePaint.setColor(baseUiColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(currentTextSize*0.1f);
			
			if (weather.getTemperature() != -1000f) {
				drawSummary(canvas);
				drawForecastTemp(canvas);
				if (isWideLayout()) {
					drawCurrentReadings(canvas);
					drawWind(canvas);
				}
			}
			
			drawCondition(canvas);
		}
	}
	
	@Override
	protected void drawStatic(Canvas canvas) {
		drawFrame(canvas);
	}

	@Override
	protected boolean handleTouch(MotionEvent ev) {
		return false;
	}

	@Override
	protected void onLongPress() {

	}

	/**
	 * Detaches the view from WeatherFetcher without changing the listening flag.
	 */
	@Override
	public void refresh() {
		WeatherFetcher.removeListener(this);
	}

	@Override
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		reset();
	}

	/**
	 * Reloads preferences in order: night mode and haptics, then colors with night dimming on
	 * baseUiColor and digitColor, then grayscale and the unit choices for the placeholder report,
	 * then applyColors and a layout pass. With no current preferences only super.reset runs and
	 * every field keeps its value.
	 */
	@Override
	public void reset() {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		
		if (prefs != null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		prefs = ProfileManager.getCurrentPrefs(context);
		
		if (prefs != null) {
			baseUiColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
			nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			
			if (nightMode) {
				baseUiColor = AppUtils.darkenColor(baseUiColor, nightColorDim);
				digitColor = AppUtils.darkenColor(digitColor, nightColorDim);
			}

			grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
			
			// Temperature units
			boolean isCelsius = prefs.getBoolean("PREF_TEMP_CELSIUS", false);
			// Unit index 0 goes with the Celsius label and 1 with Fahrenheit.
			if (isCelsius)
				emptyWeather.setTemperatureUnit(0, celsiusLabel);
			else
				emptyWeather.setTemperatureUnit(1, fahrenheitLabel);
			
			// Wind
			int pref = prefs.getInt("PREF_WIND_UNIT", 0);
			// Values outside 0 to 2 leave the previous speed unit in place.
			switch (pref) {
			case 0:
				emptyWeather.setSpeedUnit(pref, msLabel); break;
			case 1:
				emptyWeather.setSpeedUnit(pref, kmhLabel); break;
			case 2:
				emptyWeather.setSpeedUnit(pref, mphLabel); break;
			}

			// Pressure
			pref = prefs.getInt("PREF_PRESSURE_UNIT", 2);
			// Values outside 0 to 3 leave the pressure unit unchanged; the default of 2 selects
			// hPa.
			switch (pref) {
			case 0:
				emptyWeather.setPressureUnit(pref, mmHgLabel); break;
			case 1:
				emptyWeather.setPressureUnit(pref, inHgLabel); break;
			case 2:
				emptyWeather.setPressureUnit(pref, hpaLabel); break;
			case 3:
				emptyWeather.setPressureUnit(pref, barLabel); break;
			}
			

			applyColors(getResources());

			recalculateLayout();
		}
		super.reset();
	}

	@Override
	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;

	}
	

	/**
	 * Uses the spec sizes directly and skips setup when either is zero. Order matters: padding
	 * feeds the gradient in applyColors, applyPaints loads the glyphs that recalculateLayout fits,
	 * and visibleWidth is reset to the full width, dropping any earlier setVisibleWidth.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		if (measuredWidth <= 0 || measuredHeight <= 0) return;
		
		Resources res = getResources();

		float size = Math.min(measuredWidth, measuredHeight);
		// For a 400 by 300 spec, padding is 300 × 0.07 = 21.
		padding = size * 0.07f;
		
		applyColors(res);
		applyPaints(res);		
		visibleWidth = measuredWidth;
		
		recalculateLayout();
	}
	
	/**
	 * Keeps a quarter of the padding clear of the given bound: with padding 21, a bound of 300
	 * gives 300 − 5.25 = 294.75, truncated to 294.
	 */
	public void setVisibleWidth(int boundLeft) {
		visibleWidth = (int) (boundLeft - padding/4);
		
		recalculateLayout();
	}

	/**
	 * Returns false, which picks the stacked branch in recalculateLayout and skips the readings
	 * and wind in drawFrame.
	 */
	private boolean isWideLayout() {
		return false;
	}
	
	/**
	 * Splits the visible width 62/38 between the temperature area and the icon area, and the
	 * height between a top and a bottom band. It insets each region by 2, then fits text sizes to
	 * sample strings and places the text boxes. Weather must be non-null whenever this runs.
	 * Example: a height of 300 in the stacked layout gives topHeight 186, bottomHeight 114 and
	 * bigBottom 57.
	 */
	private void recalculateLayout() {
		float leftWidth = visibleWidth * 0.62f;	// chartWidth
		float topHeight = measuredHeight * 0.5f;
		if (!isWideLayout()) {
			topHeight = measuredHeight * 0.62f;
		}
		float bottomHeight = measuredHeight - topHeight;
		float bigBottom = bottomHeight * 0.5f;

		float left = (align == Paint.Align.RIGHT) ? measuredWidth - visibleWidth : 0;
		
		chartRect.set(
				left,
				padding,
				left + leftWidth,
				topHeight
		);
		windRect.set(
				left + leftWidth,
				0,
				left + visibleWidth,
				topHeight
		);
		if (isWideLayout()) {
			currentRect.set(
					left,
					measuredHeight - bottomHeight,
					left + leftWidth,
					topHeight + bigBottom
					);
			forecastRect.set(
					left + leftWidth,
					measuredHeight - bottomHeight,
					left + visibleWidth,
					topHeight + bigBottom
					);
			bottomRect.set(
					left,
					topHeight + bigBottom,
					left + visibleWidth,
					measuredHeight
					);
		} else {
			// In the stacked layout currentRect and forecastRect have zero height, since top and
			// bottom are both topHeight + bigBottom.
			currentRect.set(
					left,
					topHeight + bigBottom,
					left + leftWidth,
					topHeight + bigBottom
					);
			forecastRect.set(
					left + leftWidth,
					topHeight + bigBottom,
					left + visibleWidth,
					topHeight + bigBottom
					);
			// The bottom region covers the whole lower band, which holds the condition line.
			bottomRect.set(
					left,
					measuredHeight - bottomHeight,
					left + visibleWidth,
					measuredHeight
					);
		}
		
		chartRect.inset(2, 2);
		windRect.inset(2, 2);
		currentRect.inset(2, 2);
		forecastRect.inset(2, 2);
		bottomRect.inset(2, 2);
		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);

		// Sized so the sample string fits within 95% of the chart height and within its width.
		tempTextSize = TextUtils2.fitTextSize("-8881", chartRect.height() * 0.95f, (int)chartRect.width(), textPaint);
		subTextSize = tempTextSize * 0.33f;
		smallTextSize = tempTextSize * 0.6f;
		
		iconTextSize = TextUtils2.fitTextSize(stormIcon, windRect.height(), (int)windRect.width(), iconPaint);
		// The icon uses 65% of the size that would fill the wind area.
		iconTextSize *= 0.65f;
		
		currentTextSize = TextUtils2.fitTextSize("8888.88"+weather.getPressureUnit(), bottomRect.height(), (int)currentRect.width(), textPaint);
		
		textPaint.setTextSize(tempTextSize);
		tempRect.set(0, 0, 1, 1);
		textPaint.getTextBounds("-88", 0, 3, tempRect);
		// Places the box at the chart's left edge, centered vertically.
		tempRect.offsetTo((int)chartRect.left, (int)chartRect.top + (int)(chartRect.height()/2) - tempRect.height()/2);
		
		textPaint.setTextSize(subTextSize);
		highLowRect.set(0, 0, 1, 1);
		String str1 = weather.getTempMinText();
		String str2 = weather.getTempMaxText();
		// The longer of the min and max texts sizes one box shared by both, so they line up.
		if (str1.length() < str2.length())
			str1 = str2;
		textPaint.getTextBounds(str1, 0, str1.length(), highLowRect);
		// The negative inset widens the box by a quarter of the sub text size on each side.
		highLowRect.inset((int)(-subTextSize*0.25f), 0);
		dateRect.set(highLowRect);
		// The max text box (dateRect) sits at the top right of the temperature and the min box at
		// its bottom right.
		dateRect.offsetTo(tempRect.right, tempRect.top);
		highLowRect.offsetTo(tempRect.right, tempRect.bottom - highLowRect.height());
				
		
		currentTempRect.set(0, 0, 1, 1);
		textPaint.setTextSize(currentTextSize*0.7f);
		str2 = weather.getPressureUnit();
		textPaint.getTextBounds(str2, 0, str2.length(), currentTempRect);
		// Right-aligns the unit box in currentRect with a margin of a tenth of its width, centered
		// vertically.
		currentTempRect.offsetTo((int)(currentRect.right - currentTempRect.width()*1.1f), (int)currentRect.top + (int)(currentRect.height()/2) - currentTempRect.height()/2);

		forecastTempRect.set(0, 0, 1, 1);
		textPaint.setTextSize(currentTextSize);
		textPaint.getTextBounds("1188.8", 0, 6, forecastTempRect);
		forecastTempRect.offsetTo((int)forecastRect.left, (int)forecastRect.top + (int)(forecastRect.height()/2) - forecastTempRect.height()/2);
		
		// Square icon box whose side equals forecastRect's height, placed just above the forecast
		// text box.
		windIconRect.set(0, 0, (int)forecastRect.height(), (int)forecastRect.height());
		windIconRect.offsetTo((int)forecastRect.left, forecastTempRect.top - windIconRect.height());
		
		// Dots
		int diam = Math.min(visibleWidth, measuredHeight);
		// Example: diam 300 and borderWidth 7 give (150 − 7 + 1) / 88 = 1.636, × 1.5 = 2.45, so
		// dotSize is 12 × 2.45 ≈ 29.5; diam / 2 is integer division.
		float layoutScale = ((diam / 2 - borderWidth) + 1) / baseSize;
		layoutScale *= 1.5f;
		activeDotSize = layoutScale * activeDotScale;
		dotSize = layoutScale * dotScale;
		
		// Replaces the 0.33 × tempTextSize value set above; drawSummary sizes its min and max text
		// straight from tempTextSize.
		subTextSize = layoutScale * windScale;
		
		// Leaves the paint at the main temperature size.
		textPaint.setTextSize(tempTextSize);
	}
	
	@Override
	public void setActive ( boolean listening ) {
		boolean wasListening = this.listening;
		this.listening = listening;
		// Listening true removes the view from WeatherFetcher and false adds it, the reverse of
		// what the flag name suggests. False adds it only after a true, as the constructor has
		// added it already.
		if (listening)
			WeatherFetcher.removeListener(this);
		else if (wasListening)
			WeatherFetcher.addListener(this);
	}

	/**
	 * Lays out again because the text boxes depend on the report's unit and min and max strings,
	 * then posts a redraw, which may be called from a non-UI thread.
	 */
	@Override
	public void setWeather(WeatherInfo weather) {
		this.weather = weather;

		recalculateLayout();
		postInvalidate();
	}
	
	
	/**
	 * Makes a new rectangle each frame; the padding is cut from the top and from the side away
	 * from the alignment, and the corners are rounded by the padding.
	 */
	private void drawBackground(Canvas canvas) {
		RectF rec = new RectF();
		rec.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		if (align == Paint.Align.RIGHT)
			rec.left += padding;
		else 
			rec.right -= padding;
		rec.top += padding;
		
		canvas.drawRoundRect(rec, padding, padding, backgroundPaint);
	}

	/**
	 * Draws the icon for forecast entry 0 in the middle of the wind area, moved down by 30% of the
	 * icon size so the glyph sits near the vertical center.
	 */
	private void drawForecastTemp(Canvas canvas) {
		iconPaint.setTypeface(Fonts.IconFontLoader.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.CENTER);
		iconPaint.setTextSize(iconTextSize);
		iconPaint.setColor(textColor);
		canvas.drawText(weather.getWeatherIcon(weather.getForecastCode(0)), windRect.centerX(), windRect.centerY() + iconTextSize*0.3f, iconPaint);		

	}

	/**
	 * Sizes the description of forecast entry 0 with fitTextSize against currentTextSize and 90%
	 * of the bottom width; in the stacked layout it sits about one line below the top of the
	 * bottom area.
	 */
	private void drawCondition(Canvas canvas) {
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(subtextColor);
		String str = weather.getForecastDescription(0);
		float textSize = TextUtils2.fitTextSize(str, currentTextSize, (int)(bottomRect.width()*0.9f), textPaint);
		textPaint.setTextSize(textSize);
		if (isWideLayout())
			canvas.drawText(str, bottomRect.centerX(), bottomRect.centerY() + textSize*0.3f, textPaint);
		else 
			canvas.drawText(str, bottomRect.centerX(), bottomRect.top + textSize*1.1f, textPaint);
	}
	
	/**
	 * Draws a chart glyph, a rule along the top of the current area, and the pressure value
	 * right-aligned against the unit box, with the unit in unitColor at 70% size. It switches
	 * iconPaint to the regular font, which is why drawForecastTemp and drawWind set the icon
	 * typeface again on each call.
	 */
	private void drawCurrentReadings(Canvas canvas) {
		iconPaint.setTypeface(Fonts.FontLoader.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.LEFT);
		float textSize = currentTextSize * 0.9f;
		iconPaint.setTextSize(textSize);
		iconPaint.setColor(baseUiColor);
		canvas.drawText(barChartIcon, currentRect.left + textSize*0.25f, windIconRect.centerY() + 0.5f*textSize, iconPaint);
		
		float startX = textSize + currentRect.left;
		canvas.drawLine(startX + currentTextSize * 0.45f, currentRect.top, currentRect.right, currentRect.top, strokePaint);
		
		textPaint.setTextSize(currentTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(textColor);
		canvas.drawText(weather.getPressureText(), currentTempRect.left - currentTextSize * 0.1f, currentRect.centerY() + currentTextSize * 0.3f, textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(unitColor);
		textPaint.setTextSize(currentTextSize*0.7f);
		canvas.drawText(weather.getPressureUnit(), currentTempRect.left, currentRect.centerY() + currentTextSize * 0.3f, textPaint);
	}

	/**
	 * Passes the value from getWeatherCode to directionName as degrees; anything below 0 or above
	 * 360 falls back to north.
	 */
	private void drawWind(Canvas canvas) {
		iconPaint.setTypeface(Fonts.IconFontLoader.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.CENTER);
		float arrowTextSize = 0.8f * windIconRect.height();
		iconPaint.setTextSize(arrowTextSize);
		iconPaint.setColor(baseUiColor);
		int dir = weather.getWeatherCode();
		if (dir == -1000 || dir < 0 || dir > 360)
			dir = 0;
		canvas.drawText(directionName(dir), windIconRect.centerX(), windIconRect.centerY() + arrowTextSize*0.5f, iconPaint);

		canvas.drawLine(windIconRect.right, forecastRect.top, forecastRect.right, forecastRect.top, strokePaint);
		
		textPaint.setTextSize(currentTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(textColor);
		canvas.drawText(weather.getWindSpeedText(), forecastTempRect.right - currentTextSize * 0.1f, forecastTempRect.bottom, textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(unitColor);
		textPaint.setTextSize(currentTextSize*0.7f);
		canvas.drawText(weather.getSpeedUnit(), forecastTempRect.right, forecastTempRect.bottom, textPaint);
	}
	
	/**
	 * Shifts by half a sector so each 45-degree sector is centered on its direction: 350 becomes
	 * 372.5, which wraps to 0 (north), and 100 becomes 122.5, which is index 2 (east). Callers
	 * must pass values no lower than -22.5, because -100 would give index -1.
	 */
	private String directionName(float dir) {
		
		dir %= 360;
		dir += 22.5f;
		if (dir >= 360)
			dir = 0;
		
		int idx = (int) (dir / 45);
		return windDirections[idx];
	}

	/**
	 * Draws the temperature right-aligned in tempRect and the max and min texts right-aligned in
	 * the boxes to its right. The degree symbol and the unit then sit on the temperature baseline
	 * at the min box's right edge, the degree ending there and the unit starting there.
	 */
	private void drawSummary(Canvas canvas) {
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		textPaint.setTextSize(tempTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(textColor);
		canvas.drawText(weather.getTemperatureText(), tempRect.right, tempRect.bottom, textPaint);
		
		textPaint.setTextSize(tempTextSize*0.33f);
		textPaint.setColor(subtextColor);
		canvas.drawText(
				weather.getTempMinText(),
				highLowRect.right,
				highLowRect.bottom,
				textPaint);
		canvas.drawText(
				weather.getTempMaxText(),
				dateRect.right,
				dateRect.bottom,
				textPaint);
		
		textPaint.setTextSize(smallTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(unitColor);
		canvas.drawText(
				degreeSymbol,
				highLowRect.right,
				tempRect.bottom,
				textPaint);

		textPaint.setTextAlign(Paint.Align.LEFT);

		canvas.drawText(
				weather.getTemperatureUnit(),
				highLowRect.right,
				tempRect.bottom,
				textPaint);

		
	}

	/**
	 * Only invalidates, so the regions from recalculateLayout keep the old alignment until the
	 * next layout pass.
	 */
	public void setAlign(Paint.Align align) {
		this.align = align;
		invalidate();
	}

	
	/**
	 * Derived from dotDiameter by computeDotSpacing.
	 */
	private float dotRadius, activeDotRadius;
	private float dotGap;

	/**
	 * Example: dotDiameter 14 gives radius 7, an active radius of 3.5, a dot radius of 2.8 and a
	 * gap of 2.1; three dots then span 2 × 5.6 + 7 + 2 × 2.1 = 22.4. With fewer than two dots the
	 * width can be negative, but drawDots draws nothing then.
	 */
	private void computeDotSpacing() {

		float radius = dotDiameter / 2f;
		activeDotRadius = 0.5f * radius;
		dotRadius = 0.4f * radius;
		dotGap = 0.3f * radius;
		
		dotsWidth = (dotCount - 1) * dotRadius*2 + activeDotRadius*2 + (dotCount - 1) * dotGap;
	}

	/**
	 * Takes effect on the next frame, since nothing here invalidates the view.
	 */
	public void setDotState(int count, int activeDot) {
		dotCount = count;
		selectedDot = activeDot;
	}
	


	/**
	 * Draws pager dots
	 * @param canvas
	 * @param left
	 * @param top
	 * @param fade factor applied to the dot spacing
	 */
	private void drawDots(Canvas canvas, int left, int top, float fade) {
		// A single page shows no dots.
		if (dotCount < 2) return;
		
		float startX = left;
		float curRadius = 0;
		for (int i = 0; i < dotCount; i++) {
			curRadius = (i == selectedDot) ? activeDotRadius : dotRadius;
			
			dotPaint.setColor(0xFF000000); 
			// A black disc of twice the dot's radius goes behind each dot as an outline.
			canvas.drawCircle(startX + curRadius*1.3f, top + 0, curRadius*2, dotPaint);

			curRadius = (i == selectedDot) ? activeDotRadius : dotRadius;
			if (i == selectedDot) {
				curRadius = activeDotRadius;
				dotPaint.setColor(unitColor);
			} else {
				curRadius = dotRadius;
				dotPaint.setColor(subtextColor);
			}
			
			canvas.drawCircle(startX + curRadius*1.3f, top + 0, curRadius, dotPaint);
			// The advance uses the current dot's radius, so the selected dot pushes the next one
			// further: a normal dot advances 2.8 × 2.6 + 2.1 = 9.38 and the active one 3.5 × 2.6 +
			// 2.1 = 11.2.
			startX += (curRadius*2*1.3f + dotGap) * fade;
		}
	}
	
}
