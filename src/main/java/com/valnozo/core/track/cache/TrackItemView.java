/*
 * Draws one row of a track list: a framed card with the track's name and start date on a band
 * across the top, and four DigitalClockWidget cells below it for distance, duration, start time
 * and end time. Paints, labels, unit settings and colors are static and shared by every instance;
 * only the instance built with id 0 reloads them from preferences and resources, and the others
 * reuse them. onMeasure fixes the width and calls measureHeight and layoutTexts to place the
 * title, date and cells and derive the height. setItemIndex and onDraw fetch the track from
 * TrackStore by the index held in a BaseItemView. A track that is read-only or selected gets a
 * translucent overlay message drawn on top.
 */
package com.valnozo.core.track.cache;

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
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.BaseItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.core.widget.ItemView;
import com.valnozo.track.Track;
import com.valnozo.track.TrackInfo;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

import java.util.Calendar;

/**
 * Implements ItemView so a list can treat it as an item: getView returns the view itself, and
 * item-state listeners and the index are kept by the BaseItemView selector.
 */
public class TrackItemView extends View implements ItemView {
	
	/**
	 * Version holder passed to shouldUpdate; that method decides from viewId alone and does not
	 * read the counter.
	 */
	public static class UpdateToken {
		public int version = 0;
	}

	/**
	 * Paints shared by all instances and created once in the constructor; because every view
	 * reuses them, each draw step sets size, alignment, color, alpha or shader before drawing.
	 */
	protected static Paint fillPaint = null;
	protected static Paint textPaint = null;

	/**
	 * Guards the one-time creation of the shared paints and typeface when several views are
	 * constructed.
	 */
	protected static Object sharedLock = new Object(); 
	protected static int instanceCount = 0;

	protected static int textColor = Color.WHITE;
	protected static int dateColor = Color.LTGRAY;
	protected static int unitColor = Color.WHITE;
	protected static int timeStopColor = Color.WHITE;
	protected static int timeMovingColor = Color.LTGRAY;
	
	protected static int baseColor = ToolColors.colorBlue;
	protected static int altColor = ToolColors.colorDeepOrange;

	/**
	 * Density scale plus the frame margin and stroke derived from it in applyDimensions; for
	 * example a pixelScale of 2 gives margin 14 and strokeWidth about 9.33.
	 */
	protected static float pixelScale = 1.0f;
	protected static float margin = 1.0f;
	protected static float strokeWidth = 1.0f;
	
	/**
	 * Unit settings filled by loadPreferences; distanceFactor multiplies the track's raw distance
	 * before it is shown in the distance cell.
	 */
	protected static int distanceUnitIndex = 0;
	protected static int speedUnitIndex = 0;
	protected static double speedFactor = 0.0;
	protected static boolean use24Clock = true;
	protected static int coordinatesFormat = 0;
	
	protected static String distanceUnits = "km";
	protected static String speedUnits = "km/h";
	protected static double distanceFactor = 0.001;

	protected static String fromLabel = "FROM";
	protected static String toLabel = "TO";
	protected static String distanceLabel = "DISTANCE";
	protected static String timeLabel = "TIME";
	protected static String locLabel = "LOC";

	protected static String deleteMessage = "This track marked for delete. For undo, press UNDO button.";
	protected static String exportMessage = "This track marked for export. For undo, press UNDO button.";

	protected static LinearGradient topGradient   = null;
	protected static LinearGradient bottomGradient = null;

	protected int leftPadding = 0;

	protected int valueTextSize = 72;
	protected float endTextSize = 60;

	protected float captionSize = 18;
	protected int mode = 0;
	
	protected static Typeface titleTypeface = null;
	protected float titleSize = 39;
	protected float dateSize = 28;
	/**
	 * Ratio applied to the title and date sizes when they do not fit the width; 1.0 when they fit.
	 */
	protected float fitScale = 1.0f;

	protected Context context = null;
	protected String title = "---";
	protected String dateText = "---";
	
	protected boolean hapticFeedback = true;

	private final DigitalClockWidget distanceCell = new DigitalClockWidget("DISTANCE", 6);
	private final DigitalClockWidget timeCell = new DigitalClockWidget("TIME", 5);
	private final DigitalClockWidget beginCell = new DigitalClockWidget("BEGIN", 0, 0);
	private final DigitalClockWidget endCell   = new DigitalClockWidget("END", 0, 0);
	
	/**
	 * Untruncated name last passed to setTitle; onDraw compares the track's current name with it
	 * to decide whether layout must be redone.
	 */
	private String lastTitle = "";
	
	/**
	 * Filled by layoutTexts: the title text box, the date text box, and the top band (trackBounds)
	 * below which measureHeight places the cells.
	 */
	private Rect titleBounds = new Rect();
	private Rect dateBounds = new Rect();
	private Rect trackBounds = new Rect();

	/**
	 * True while the shown track is active; raises the alpha of the frame and the title band from
	 * 128 to 255.
	 */
	private boolean highlighted = false;
	
	static protected boolean portrait = true;

	static protected ColorScheme colorTheme = new ColorScheme();

	/**
	 * One token per shared update area; each is passed to shouldUpdate before the matching statics
	 * are rewritten.
	 */
	static UpdateToken orientationToken = new UpdateToken();
	static UpdateToken gradientToken = new UpdateToken();
	static UpdateToken textToken = new UpdateToken();
	static UpdateToken themeToken = new UpdateToken();
	static UpdateToken prefsToken = new UpdateToken();

	protected RectF clipRect = new RectF();
	
	/**
	 * Size cached by the last onMeasure that saw a new nonzero width; drawing and layout use these
	 * fields.
	 */
	int viewWidth = 0;
	int viewHeight = 0;

	// parameter for onMeasure()
    float contentHeight;

	private BaseItemView selector = new BaseItemView(this);
	private long viewId = 0;

	/**
	 * Creates the shared paints on first use, records the id and loads preferences; an id of 0
	 * makes this instance the one that refreshes shared settings, and it also restarts
	 * instanceCount.
	 */
	public TrackItemView(Context context, long instanceId) {
        super(context);
        this.context = context;

        synchronized (sharedLock) {
			if (fillPaint == null) {
				fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				titleTypeface = Typeface.create("sans", Typeface.BOLD);
				
		        colorTheme.setBaseColor(baseColor);
				colorTheme.setMode(7);				
				colorTheme.setAdjustment(ToolColors.colorBlue, ToolColors.colorDeepOrange, 1);
			}
		}
		viewId = instanceId;
		if (instanceId == 0)
			instanceCount = 0;
		instanceCount++;
		
		distanceCell.align = Align.CENTER;
		timeCell.align = Align.CENTER;
		
		// Load data into common prefs
		loadPreferences();
	
	}

	public long getViewId() {
		return viewId;
	}
	
	/**
	 *  Sets the item index and loads the track's title, date and stats.
	 * 
	 */
	@Override
	public void setItemIndex(int index) {
		selector.setItemIndex(index);
		Track t = TrackStore.getTrack(index);
		if (t != null) {
			setTitle(t.getName());
			// Title layout needs a width, so it runs here only after onMeasure has set viewWidth;
			// before that, measureHeight does the layout.
			if (viewWidth > 0)
				layoutTexts((int)(viewWidth - margin * 2), (int)margin, (int)margin, (int)(margin/2));
			Calendar cal = AppUtils.getUtcCalendar(t.getStats().getStartTime());

			// The date line is the locale's medium date followed by the full weekday name from the
			// %tA conversion, for example a date plus ", Monday".
			dateText = DateFormat.getMediumDateFormat(context).format(cal.getTime()) + ", " + String.format("%tA", cal);

			loadTrackInfo();
		}
		invalidate();
	}
	
	private void setTitle(String name) {
		title = new String(name);
    	lastTitle = new String(name);
    	
    	// Names longer than 25 characters are cut to 22 plus "...", so a 30-character name becomes
    	// a 25-character title, while lastTitle keeps the full name.
    	if (title.length() > 25)
    		title = title.substring(0, 22) + "...";
	}
	
	/**
	 * Copies the track's stats into the four cells; when the track or its stats are missing
	 * nothing changes, and the cells keep their earlier values.
	 */
	protected void loadTrackInfo() {
		int idx = selector.getItemIndex();
    	Track t = TrackStore.getTrack(idx);
    	if (t != null) {
    		TrackInfo stats = t.getStats();
    		if (stats != null) {
    			distanceCell.value = stats.getDistance() * distanceFactor;
    			timeCell.timeMillis = stats.getDuration();
    			beginCell.timeMillis = stats.getStartTime();
    			endCell.timeMillis = stats.getEndTime();
    		}
    	}
	}
	
	private void updateOrientation(Context context) {
		// Orientation is a shared static, so only view 0 recomputes it; landscape is chosen only
		// when the display is strictly wider than tall, so a square display counts as portrait.
		if (shouldUpdate(orientationToken)) {
			final DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			if (metrics.widthPixels > metrics.heightPixels)
				portrait = false;
			else
				portrait = true;
		}
	}
	
	/**
	 * Only the first instance of this class (view id 0) updates the shared data.
	 */
	synchronized boolean shouldUpdate(UpdateToken u) {
		return viewId == 0;
    }

	protected void applyColors(Resources res) {
		// Only view 0 rebuilds the gradients and reads the unit and time colors into the statics;
		// every view then copies the shared unitColor into its own cells' suffix color.
		if (shouldUpdate(gradientToken)) {
	        colorTheme.setBaseColor(baseColor);

	        topGradient = null;
    		// top gradient from base color to black
            topGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - margin * 2, baseColor, Color.BLACK, Shader.TileMode.CLAMP);
        	
            fillPaint.setShader(topGradient);

        	bottomGradient = null;
        	// bottom gradient from accent color to black
            bottomGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - margin * 2, colorTheme.getAccentColor(), Color.BLACK, Shader.TileMode.CLAMP);

			unitColor = res.getColor(R.color.unit_color);
	        timeStopColor = res.getColor(R.color.time_stop);
	        timeMovingColor = res.getColor(R.color.time_moving);
		}

		distanceCell.suffixColor = unitColor;
		beginCell.suffixColor = unitColor;
		endCell.suffixColor = unitColor;
		timeCell.suffixColor = unitColor;
	}

    protected void applyDimensions(Resources res) {
        // Shared sizes and paint setup happen in view 0 only; the cell scales, labels, suffix and
        // clock format below are set on every instance because the cells belong to each instance.
        if (shouldUpdate(textToken)) { 
			pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
		    margin = 7 * pixelScale;
		    strokeWidth = margin / 1.5f;
	
	        endTextSize = 60;
	        titleSize = 39;
	        dateSize = 28;
	        captionSize = 18f;

			fillPaint.setColor(Color.WHITE);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setStrokeWidth(2.0f);

			if (titleTypeface == null)
				titleTypeface = Typeface.create("sans", Typeface.BOLD);
			
			textPaint.setTypeface(titleTypeface);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.LTGRAY);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setTextScaleX(0.9f);

	    	// Spacing is a static of DigitalClockWidget, so this margin applies to every widget of
	    	// that class.
	    	DigitalClockWidget.spacing = (int) margin;
        }
    	
    	distanceCell.setScale(valueTextSize);
    	timeCell.setScale(valueTextSize);
    	beginCell.setScale(endTextSize);
    	endCell.setScale(endTextSize);

    	distanceCell.suffix = distanceUnits;
		distanceCell.label = distanceLabel;
		distanceCell.inline = false;

		beginCell.label = fromLabel;
		beginCell.use24Hour = use24Clock;
		endCell.label = toLabel;
		endCell.use24Hour = use24Clock;
		
		timeCell.label = timeLabel;
		timeCell.inline = false;
    }
    
	/**
	 * Define actual rectangle for text
	 */
	protected void layoutTexts(int width, int x, int y, int padding) {
		// The title is first measured at the full size of 39; a null title is measured with a
		// placeholder of digits so there is still a width to fit.
		titleBounds.set(0, 0, 1, 1);

		// layout title
		textPaint.setTextSize(39);
		String drawText = title;
		if (drawText == null)
			drawText = "8888-88-88-888888";
		textPaint.getTextBounds(drawText, 0, drawText.length(), titleBounds);
		titleBounds.offsetTo(0, 0);

		dateBounds.set(0, 0, 1, 1);
		textPaint.setTextSize(dateSize);
		String dateString = "888888888888888888888888";
		textPaint.getTextBounds(dateString, 0, dateString.length(), dateBounds);
		dateBounds.offsetTo(0, 0);
		
		// Title, a gap of two paddings and the date must fit; for example width 300, padding 3,
		// title 200 wide and date 150 wide give kW 356, so fitScale = 300 / 362.6 ≈ 0.83,
		// titleSize ≈ 32.3 and dateSize ≈ 23.2, and the title is measured again at the new size.
		float kW = titleBounds.width() + padding*2 + dateBounds.width(); 
		if (width < kW) {
			fitScale = (float) width / (kW + padding * 2.2f);
			titleSize = fitScale * 39;
			dateSize = fitScale * 28;
			textPaint.setTextSize(titleSize);
			textPaint.getTextBounds(drawText, 0, drawText.length(), titleBounds);
		}
		else {
			fitScale = 1.0f;
			titleSize = 39;
			dateSize = 28;
		}

		titleBounds.offsetTo(padding, padding);

		textPaint.setTextSize(dateSize);
		// The date box is sized from the first 25 digit characters at the final date size, placed
		// two paddings right of the title and given the title's height so both share a baseline.
		String proposeDateString = "888888888888888888888888888888888";
		textPaint.getTextBounds(proposeDateString, 0, 25, dateBounds);
		dateBounds.offsetTo(titleBounds.right + padding*2, titleBounds.top);
		dateBounds.bottom = dateBounds.top + titleBounds.height();
		
		// The band spans the full given width and ends one padding below the title.
		trackBounds.set(0, 0, width, titleBounds.bottom + padding);

		// move everything to the given position
		trackBounds.offset(x, y);
		// All boxes were built from origin 0 and are shifted together to (x, y), which every
		// caller sets to the frame margin.
		titleBounds.offset(x, y);
		dateBounds.offset(x, y);
	} // end layoutTexts

	protected void drawTitle(Canvas canvas, Align align) {
		int x = 0;

		// The band is filled first in the base color at alpha 128, or 255 for an active track; the
		// later setColor(textColor) also replaces the alpha, so the title is not drawn
		// translucent.
		textPaint.setTextSize(titleSize);
		textPaint.setTextAlign(align);
		
		textPaint.setColor(baseColor);

		int alpha = 128;
		if (highlighted)
			alpha = 255;
		
		textPaint.setAlpha(alpha);
		canvas.drawRect(trackBounds, textPaint);
		
		textPaint.setColor(textColor);
		if (align == Align.RIGHT) {
			x = titleBounds.right;
			if (title == null) {
				String tstr = "---";
				canvas.drawText(tstr, x, titleBounds.bottom, textPaint);
			} else {
				canvas.drawText(title, x, titleBounds.bottom, textPaint);
			}
		} else {
			x = titleBounds.left;
			if (title == null) {
				String tstr = "---";
				canvas.drawText(tstr, x, titleBounds.bottom, textPaint);
			} else {
				canvas.drawText(title, x, titleBounds.bottom, textPaint);
			}
		}

		// The date is drawn after the band so that it sits on top of it.
		drawDate(canvas);
	}
	
	protected void drawMessage(Canvas canvas, String message, int bgColor) {
		textPaint.setColor(bgColor);
		// Covers the whole view with bgColor, then draws the message centered and fitted to 90% of
		// the width with a black shadow.
		canvas.drawRect(0, 0, viewWidth, viewHeight, textPaint);
		
		textPaint.setColor(textColor);
		textPaint.setShadowLayer(titleSize / 4, 0, 0, Color.BLACK);
		textPaint.setTextSize(titleSize * 1.15f);
		textPaint.setTextAlign(Align.CENTER);
		AppUtils.drawFittedText(canvas, viewWidth / 2, viewHeight / 2, (int) (viewWidth * 0.9), message, textPaint);
		// The shadow is cleared because textPaint is shared and would otherwise shadow every later
		// title and date.
		textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
	}

	protected void drawDate(Canvas canvas) {
		textPaint.setTextSize(dateSize);
		// Alignment is reset to LEFT because drawTitle may have left it RIGHT, and the date starts
		// at dateBounds.left.
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setColor(dateColor);
		
		int x = dateBounds.left;
		if (dateText == null) {
			String tstr = "---";
			canvas.drawText(tstr, x, dateBounds.bottom, textPaint);
		} else {
			canvas.drawText(dateText, x, dateBounds.bottom, textPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		TrackInfo stats;
		// Nothing is drawn when TrackStore has no track at the selector's index. The order
		// matters: background, then title band and date, then the four cells, and last the overlay
		// message so it covers them.
		Track t = TrackStore.getTrack(selector.getItemIndex());
        if (t != null) {
        	highlighted = t.isActive();
        	
	    	// Layout is redone only when the track's name changed since setTitle, for example
	    	// after a rename while the item is shown.
	    	if (!t.getName().contentEquals(lastTitle)) {	
	        	// initialize data
	        	setTitle(t.getName());
	
	        	layoutTexts((int)(viewWidth - margin * 2), (int)margin, (int)margin, (int)(margin/2));
	        }
	
			// draw background and frame
			drawBackground(canvas);
			
			// draw track name
			drawTitle(canvas, Align.LEFT);
	
			textPaint.setColor(Color.LTGRAY);
	        textPaint.setTextAlign(Align.RIGHT);
	        
			if (t == null)
				return;
	
			int timeColor = textColor;
			int dateColor = TrackItemView.dateColor;
			stats = t.getStats();
			if (stats != null) {	
				// Cells are refreshed from the stats on every draw, so changes to the track appear
				// without a new setItemIndex.
				loadTrackInfo();
		        // get ref time
		        long refLongTime = stats.getStartTime();
		        long lastTime = stats.getEndTime();
		        // Missing start or end times (zero or negative) fall back to the current time.
		        if (refLongTime <= 0)
		        	refLongTime = System.currentTimeMillis();

		        if (lastTime <= 0)
		        	lastTime = System.currentTimeMillis();

		        Calendar refTime = AppUtils.getUtcCalendar(refLongTime);
		        Calendar lastTimeCal = AppUtils.getUtcCalendar(lastTime);

		        // When start and end fall on different calendar days (year or day-of-year differ),
		        // the two colors swap: the weekday gets the main text color and the time gets the
		        // dimmer date color.
		        if (refTime.get(Calendar.YEAR) != lastTimeCal.get(Calendar.YEAR) ||
		        		refTime.get(Calendar.DAY_OF_YEAR) != lastTimeCal.get(Calendar.DAY_OF_YEAR)) {
		        	dateColor = textColor;
		        	timeColor = TrackItemView.dateColor;
		        }
			}

			distanceCell.timeColor = timeColor;
			beginCell.timeColor = timeColor;
			endCell.timeColor = timeColor;
			timeCell.timeColor = timeColor;
			
			distanceCell.valueColor = textColor;
			beginCell.valueColor = textColor;
			endCell.valueColor = textColor;
			timeCell.valueColor = textColor;

			distanceCell.weekdayColor = dateColor;
			beginCell.weekdayColor = dateColor;
			endCell.weekdayColor = dateColor;
			timeCell.weekdayColor = dateColor;

			distanceCell.draw(canvas);
			beginCell.draw(canvas);
	        endCell.draw(canvas);
	        timeCell.draw(canvas);
			
	        // A read-only track shows the delete message on translucent black; otherwise a
	        // selected track shows the export message on the base color at alpha 190, passed
	        // through AppUtils.darkenColor. readOnly is checked first, so it wins when both flags
	        // are set.
	        if (t.readOnly) {
	        	int bgColor = Color.argb(160, 0, 0, 0);
				drawMessage(canvas, deleteMessage, bgColor);
			} else if (t.selected) {
				int bgColor = Color.argb(190, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
				bgColor = AppUtils.darkenColor(bgColor, 0.5f);
				// darken export background
				drawMessage(canvas, exportMessage, bgColor);
		    }
        }
	} // end onDraw
	
	
	/**
	 * Draws the black background and the rounded frame in the base color.
	 */
	protected void drawBackground(Canvas canvas) {
		int color = baseColor;
		int alpha = 128;
		if (highlighted)
			alpha = 255;
		
		// The shader is cleared so the fill is plain black and the frame strokes use the base
		// color.
		fillPaint.setShader(null);

		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Style.FILL);
		canvas.drawRect(0, 0, viewWidth, viewHeight, fillPaint);
		
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(strokeWidth);
		// setAlpha follows setColor because setColor would replace the alpha.
		fillPaint.setAlpha(alpha);
	
		// draw left-top corner
		RectF patternRect = new RectF();
		// The left arc sweeps from 180 to 270 degrees, and the right arc is the same box moved to
		// the right edge sweeping 270 to 360; the lines then join them along the top and run down
		// both sides to the bottom, with no bottom edge.
		patternRect.set(strokeWidth, strokeWidth, margin * 2, margin * 2);
		canvas.drawArc(patternRect, 180, 90f, false, fillPaint);
		
		// draw right-top corner
		patternRect.offsetTo((float)viewWidth - margin*2, strokeWidth);
		canvas.drawArc(patternRect, 270f, 90f, false, fillPaint);

		float corner = margin + strokeWidth / 2;
		canvas.drawLine(corner      	   , strokeWidth, viewWidth - corner      , strokeWidth, fillPaint);
		canvas.drawLine(strokeWidth        , corner, strokeWidth            , viewHeight, fillPaint);
		canvas.drawLine(viewWidth - strokeWidth, corner, viewWidth - strokeWidth, viewHeight, fillPaint);
	}
	
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Layout is redone only for a nonzero width that differs from the cached one; otherwise
		// the cached size is reported again, which is 0 x 0 before any nonzero width arrives.
		if (width != 0 && width != viewWidth) {
			viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			updateOrientation(context);
	
			// Adjust view height
			viewHeight = measureHeight(viewWidth);
	
			applyColors(getResources());
		}
		setMeasuredDimension(viewWidth, viewHeight);
    } // end onMeasure
	
	

	/**
	 * Lays out the title and cells for the given width and returns the view height.
	 */
	protected int measureHeight(int width) {
		int result = 0;
		
		if (width <= 0) {
			result = 0;
		} else {
			// The inner width excludes both margins; for example width 720 and margin 7 give inner
			// 706, kc ≈ 235.3, sw ≈ 211.8, minW 501 and cellWidth 208, while the distance and time
			// boxes are 231 wide at x 7 and x 242.
			width -= margin * 2;
			layoutTexts((int)width, (int)margin, (int)margin, (int)(margin/2));
			
			// Both time cells get the longer of the two labels as overrideText, so they are laid
			// out from the same text.
			if (beginCell.label.length() > endCell.label.length()) {
				beginCell.overrideText = beginCell.label;
				endCell.overrideText = beginCell.label; 
			} else {
				beginCell.overrideText = endCell.label;
				endCell.overrideText = endCell.label;
			}

			float kc = width / 3.0f;
			float sw = 0.9f * kc;
			int minW = (int)(width - sw + margin);
			int top = (int) (trackBounds.bottom + margin);
			int cellWidth = (int) (kc * 0.9f - margin / 2);
			beginCell.layoutWidth(cellWidth, minW, top);
			endCell.layoutWidth(cellWidth, minW, (int) (beginCell.bounds.bottom + margin));

			// The distance and time boxes take the combined height of the begin and end stack,
			// from begin's top to end's bottom.
			int cellHeight = endCell.bounds.bottom - beginCell.bounds.top;
			distanceCell.layoutBox((int)(kc - margin / 2), cellHeight, (int)margin, top);
			timeCell.layoutBox((int)(kc - margin / 2), cellHeight, (int) (kc + margin), top);
			// The view height ends two margins below the end cell.
			contentHeight = (int)(endCell.bounds.bottom + margin * 2);
			result = (int) contentHeight;				
		}

		return result;
	} // end measureHeight

	/**
	 * View 0 reads preferences and resource strings into the shared statics; every view then
	 * applies colors and dimensions to its own cells. Unit indexes are stored as strings and
	 * parsed, so a non-numeric value throws NumberFormatException.
	 */
	public void loadPreferences() {
        final Resources res = getResources();
		if (shouldUpdate(prefsToken)) {
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
			if (prefs != null) {
				hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			}
	
			prefs = ProfileManager.getCurrentPrefs(context);
			if (prefs != null) {
				coordinatesFormat = Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));

				// With nothing stored, index 1 selects the first miles label; indexes outside 1 to
				// 3 fall back to kilometers with factor 0.001.
				distanceUnitIndex = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
				switch (distanceUnitIndex) {
					case 1:
						distanceUnits = res.getString(R.string.dist_units_miles_f);
						distanceFactor = 0.000621;
					break;
					case 2:
						distanceUnits = res.getString(R.string.dist_units_miles_y);
						distanceFactor = 0.000621;
					break;
					case 3:
						distanceUnits = res.getString(R.string.dist_units_naval);
						distanceFactor = 0.000540;
					break;
					case 0:
					default:
						distanceUnits = res.getString(R.string.dist_units_km);
						distanceFactor = 0.001;
					break;
				}				
	
				// Speed also defaults to index 1; unknown indexes fall back to the kilometer label
				// and factor 3.6.
				speedUnitIndex = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
	
				switch (speedUnitIndex) {
					case 1:
						speedUnits = res.getString(R.string.speed_units_ml);
						speedFactor = 2.236936;
					break;
					case 2:
						speedUnits = res.getString(R.string.speed_units_knots);
						speedFactor = 1.943844;
					break;
					case 0:
					default:
						speedUnits = res.getString(R.string.speed_units_km);
						speedFactor = 3.6;
					break;
				}

				// The stored base color is passed through AppUtils.darkenColor with 0.2 before use
				// and is given to the shared color theme.
				baseColor = AppUtils.darkenColor(
						prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);
				colorTheme.setBaseColor(baseColor);

				use24Clock = prefs.getBoolean("PREF_24_CLOCK", false);
			}	

			// Labels and overlay messages are set from localized resource strings whether or not
			// preferences were found.
			fromLabel = res.getString(R.string.trip_from);
			toLabel = res.getString(R.string.trip_to);
			distanceLabel = res.getString(R.string.trip_dist_long);
			timeLabel = res.getString(R.string.trip_location_time);
			locLabel = res.getString(R.string.trip_location_loc);			
			
			deleteMessage = res.getString(R.string.trip_track_delete_track);
			exportMessage = res.getString(R.string.trip_track_export_track);
		}
		
    	applyColors(res);
    	applyDimensions(res);
    }

	@Override
	public void setSelected(boolean selected) {
		// This only triggers a redraw; the overlay in onDraw follows the track's own selected
		// flag, not this view state.
		super.setSelected(selected);
		invalidate();
	}
	
	@Override
	public void addListener(ItemStateListener is) {
		// Listeners are kept by the BaseItemView selector, which also holds the item index that
		// onDraw reads.
		selector.addListener(is);
	}

	public int getItemIndex() {
		return selector.getItemIndex();
	}

	@Override
	public View getView() {
		return this;
	}

}
