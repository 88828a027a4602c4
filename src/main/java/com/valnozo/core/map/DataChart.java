/*
 * Draws a speed-over-track line chart as an Android view, with dashed speed gridlines, a movable
 * selection cursor and a max-speed marker. setSpeedSegments wraps each location list in a
 * SpeedSegment, finds the top speed, rounds the chart ceiling in updateMaxSpeed, then lays
 * segments side by side in proportion to their point counts; onMeasure repeats the layout and
 * recomputes marker positions whenever the size changes. onDraw paints the background, border or
 * baseline, title, segment polylines, gridlines and markers in that order. Touch down and move map
 * an x position back to a location and notify listeners, and up sends a deselect. Padding,
 * chartRect, the time-label and clock flags, and all label text metrics are static, so every chart
 * instance shares them.
 */
package com.valnozo.core.map;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.content.SpeedLimit;
import com.valnozo.core.preferences.AppPreferences;
import com.valnozo.core.tools.SpeedLimitLoader;
import com.valnozo.core.widget.ListenerList;
import com.valnozo.lib.ColorUtils;
import com.valnozo.lib.ThemeColors;
import com.valnozo.toolcore.utils.StreamUtils;

import java.util.ArrayList;

public class DataChart extends View {
	/**
	 * Static, so calling enableTimeLabels on any chart switches every chart to time text on the
	 * cursor and hides its configured gridlines; enableTimeLabels only ever sets it to true.
	 */
	private static boolean timeLabelsEnabled = false;
	/**
	 * Used as four insets rather than as a rectangle, and shared by all instances, so setPadding
	 * on one chart moves the drawing of every chart.
	 */
	private final static Rect paddingRect = new Rect();
	protected static Typeface chartTypeface;

	/**
	 * Text colour of the selection cursor label, taken from preferences in loadPreferences.
	 */
	protected int unitColor;
	
	protected int baseColor = ThemeColors.DEFAULT_BASE_COLOR;

	
	/**
	 * baseColor dimmed by 0.1 through ColorUtils; used as the gridline text colour.
	 */
	protected int dimBaseColor;

	private Context context;
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int backgroundAlpha = 255;
	private int backgroundColor = Color.BLACK;

	private boolean hasBorder = false;
	private int borderColor = Color.WHITE;
	private int borderWidth = 2;
	/**
	 * Besides the border drawing, layoutSegments shrinks chartRect by four times this inset when
	 * hasBorder is set.
	 */
	private int borderInset = 2;

	/**
	 * 0 draws a circle, 1 a rectangle and 2 a rounded rectangle; any other value draws no
	 * background.
	 */
	private int shape = 1;

	private RectF shapeRect = new RectF();

	/**
	 * Shared by every segment of every chart, so draw sets colour, width, style and join each time
	 * before use.
	 */
	protected final static Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * layoutSegments divides the width by this, so onMeasure skips layout while it is 0.
	 */
	private int totalPoints = 0; // number of all locations in all segments

	/**
	 * One unbroken list of locations, drawn as a polyline inside its own bounds; the chart places
	 * segments left to right.
	 */
	private static class SpeedSegment {
		private float maxSpeed = 0f;
		private float scale = 0;
		private Location maxLocation = new Location(LocationManager.GPS_PROVIDER);
		private Rect bounds = new Rect();
		private final ArrayList<Location> locations;
		/**
		 * Horizontal pixels per location, set by buildPoints; indexOf and locationAt use it to
		 * convert between list index and x pixel.
		 */
		float pixelsPerPoint = 1;

		Path path2 = new Path();
		
		/**
		 * Flat x,y array for Canvas.drawLines; pointCount counts pairs written. Sized for (n+4)*2
		 * pairs, while buildPoints writes at most 2n+2: a start pair, two pairs per location and a
		 * closing pair.
		 */
		float[] points = null;
		int pointCount = 0;
		
		private int color = Color.WHITE;

		public SpeedSegment(ArrayList<Location> locations) {
			this.locations = locations;
			points = new float[(locations.size() + 4)*4];
			
			maxSpeed = 0.0f;
			int index = 0;
			int r = 0;
			// The null check comes after locations.size() above, so a null list already fails on
			// that line; an empty list keeps the default maxLocation.
			if (this.locations != null && !this.locations.isEmpty()) {
				// Strict comparison keeps the first location on ties; if every speed is 0, r stays
				// 0 and the first location becomes maxLocation.
				for (Location l : this.locations) {
					float speed = l.getSpeed();
					if (speed > maxSpeed) {
						maxSpeed = speed;
						r = index;
					}
					index++;
				}
				maxLocation.set(this.locations.get(r));
			}
		}

		/**
		 * Turns speeds into y values with y = top + h*(1 - speed/scale), so 0 lands on the bottom
		 * edge and speed equal to scale on the top edge. setScale must run before setBounds, since
		 * setBounds calls this. Each location's pair is written twice because drawLines draws
		 * separate lines from consecutive pairs of pairs: (start,p0),(p0,p1),(p1,p2)…(pn-1,end),
		 * which joins into one continuous trace.
		 */
		private void buildPoints() {
			ArrayList<Float> raw  = new ArrayList<Float>();
			
			pixelsPerPoint = (float)bounds.width() / locations.size();
			
			int h = bounds.height();
			float start_x = bounds.left;
			float current_x = start_x;
			
			// temp_x is the next pixel column to emit; starting at left+1 means the first column
			// written is bounds.left.
			int dx = bounds.left;

			int temp_x = dx + 1;
			pointCount = 0;
			points[0] = start_x;
			points[1] = bounds.top + h;
			pointCount++;
			try{
				// Fewer than one pixel per location: speeds are averaged per pixel column. With
				// pixelsPerPoint 1/3, locations a and b accumulate (current_x left+0.33,
				// left+0.67); at c current_x reaches left+1, so the average of a and b is written
				// twice at x=left, and the sum restarts with c. The first location always
				// accumulates, so nn is at least 1 when the first average is written.
				if (pixelsPerPoint < 1) {
					// several locations share one pixel column: draw their average speed
					float accum = 0;
					int nn = 0;
					for( Location l : locations) {
						float speed = l.getSpeed();
						current_x += pixelsPerPoint;
						if (temp_x <= (int)current_x) {
							points[pointCount*2] = temp_x - 1;
							points[pointCount*2+1] = ( bounds.top + h * (1 - (accum/nn)/scale));
							pointCount++;
							points[pointCount*2] = temp_x - 1;
							points[pointCount*2+1] = ( bounds.top + h * (1 - (accum/nn)/scale));
							pointCount++;
							accum = speed;
							nn = 1;
							temp_x++;
						} else {
							accum += speed;
							nn++;
						}
					}
					// The closing pair drops to the baseline at the last written column (temp_x
					// was already advanced, hence minus 2); speeds still accumulated for the final
					// column are not drawn.
					points[pointCount*2] = temp_x - 2;
					points[pointCount*2+1] = (bounds.top + h);
					pointCount++;
				} else {
					for (Location l : this.locations) {
						points[pointCount*2] = current_x;
						points[pointCount*2+1] = ( bounds.top + h * (1 - l.getSpeed()/scale));

						pointCount++;
						points[pointCount*2] = current_x;
						points[pointCount*2+1] = ( bounds.top + h * (1 - l.getSpeed()/scale));

						pointCount++;
						current_x += pixelsPerPoint;
					}
					points[pointCount*2] = current_x - pixelsPerPoint;
					points[pointCount*2+1] = (bounds.top + h);
					pointCount++;
				}

			}catch(ArrayIndexOutOfBoundsException ex){
				Log.e("SpeedChart", ex.getMessage() + " for " + locations.size() + "points");
			}
		}
		
		public void draw(Canvas canvas){
			if (bounds == null)
				return;
			
			if (points != null){
				segmentPaint.setColor(color);
				segmentPaint.setStrokeWidth(2);
				segmentPaint.setStyle(Style.STROKE);
				segmentPaint.setStrokeJoin(Join.ROUND);
				
				// The count is in floats, so pointCount pairs give pointCount/2 lines; an odd last
				// pair is not drawn.
				canvas.drawLines(points, 0, pointCount*2, segmentPaint);
			}
		}

		/**
		 * Matches by timestamp, not by object, and returns the x pixel of the first match or -1.
		 * Example: match at index 50, pixelsPerPoint 2.0, left 10: the compound multiply truncates
		 * to int giving 100, then 110.
		 */
		public int indexOf(Location current) {
			int r = -1;
			int idx_l = 0;
			for (Location l : locations) {
				if (l.getTime() == current.getTime()) {
					r = idx_l;
					break;
				}
				idx_l++;
			}
			if (r != -1) {
				r *= pixelsPerPoint;
			}
			if (r != -1) {
				r += bounds.left;
			}
			return r;
		}

		/**
		 * Inverse of indexOf: x=110 with left 10 and 2.0 pixels per point gives index 50. At the
		 * right edge the rounded index can equal the list size, which returns null; selectAt only
		 * passes x values inside these bounds.
		 */
		public Location locationAt(int x) {
			int index = Math.round((x - bounds.left)/pixelsPerPoint);
			
			if (index < locations.size())
				return locations.get(index);
			
			return null;
		}

		public float getMaxSpeed() {
			return maxSpeed;
		}

		public Location getMaxLocation() {
			return maxLocation;
		}

		public Rect getBounds() {
			return bounds;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		/**
		 * Copies the values, so the caller may reuse its Rect, then rebuilds the points for the
		 * new size.
		 */
		public void setBounds(Rect bounds) {
			this.bounds.set(bounds);
			buildPoints();
		}

		public int size() {
			if (locations == null)
				return 0;
			return locations.size();
		}
	}

	ArrayList<SpeedSegment> segments = null;

	/**
	 * Horizontal dashed line at a fixed speed with a right-aligned label; its paint and text
	 * metrics are static and shared by all gridlines, sized by setupTextSize.
	 */
	private static class SpeedGridline {
		private static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public static int lineColor = Color.CYAN;
		public static int textColor = Color.CYAN;
		public static int lineAlpha = 128;
		public static int lineWidth = 2;
		private static float textSize = 20;
		
		private static int labelTextWidth = 20;

		private static int shortTextWidth = 20;
		private static int wideLabelWidth = 20;
		private static int labelPadding = 20;
		
		private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 2, 2 }, 0);
		private static final Rect measureBounds = new Rect(0, 0, 1, 1);
		private static final Rect wideLabelBounds = new Rect(0, 0, 1, 1);
		private static final Rect shortLabelBounds = new Rect(0, 0, 1, 1);
		
		private String text;
		private float speed;
		private Rect labelBounds = new Rect();
		private int units = 0;

		/**
		 * sp is in display units and becomes the label text unchanged; speed is converted to
		 * metres per second by the factor for units 0 (km/h), 1 (mph) or 2 (knots), others as 0.
		 * Example: 50 with units 0 gives about 13.89.
		 */
		public SpeedGridline(int sp, int units) {
			this.units = units;
						
			text = Integer.toString(sp);
			switch(units){
			case 0:
				speed = (float)(sp/3.6);
				break;
			case 1:
				speed = (float)(sp/2.236936);
				break;
			case 2:
				speed = (float)(sp/1.943844);
				break;
				default:
					speed = (float)(sp/3.6);				
			}
		}

		/**
		 * Measures "000" and "00" at the new size; both label boxes are grown 5 px on every side,
		 * and wideLabelWidth is the grown three-digit width used to stagger labels.
		 */
		public static void setupTextSize(float sz) {
			textSize = sz;
			linePaint.setTextSize(textSize);
			measureBounds.set(0, 0, 1, 1);
			linePaint.getTextBounds("000", 0, 3, measureBounds);
			labelTextWidth = measureBounds.width();
			wideLabelBounds.set(measureBounds);
			wideLabelBounds.inset(-5, -5);
			wideLabelWidth = wideLabelBounds.width();
			linePaint.getTextBounds("00", 0, 2, shortLabelBounds);
			shortTextWidth  = shortLabelBounds.width();
			shortLabelBounds.inset(-5, -5);			
		}

		public void drawLabel(Canvas canvas, int measuredWidth, int measuredHeight, float max_speed, int labelIdx) {
			int tw = labelTextWidth;
			if (text.length() > 2)
				labelBounds.set(wideLabelBounds);
			else{
				labelBounds.set(shortLabelBounds);
				tw = shortTextWidth;
			}
			int left = paddingRect.left;

			// measuredHeight is chartRect's height here, and adding chartRect.top moves the line
			// below the title band.
			int rdx = (int) (measuredHeight - paddingRect.bottom - (speed/max_speed) * measuredHeight + DataChart.chartRect.top);
			int lx = measuredWidth - paddingRect.right;
			
			// Labels are staggered into three columns from the right by labelIdx % 3 so close
			// lines don't overlap. Example: width 400, no padding, labelPadding 20, wideLabelWidth
			// 50, index 4: 400-20-50 = 330.
			int txtPos = measuredWidth - paddingRect.right - labelPadding - (labelIdx % 3) * wideLabelWidth;

			linePaint.setPathEffect(null);
			linePaint.setStyle(Style.FILL);
			linePaint.setColor(Color.BLACK);
			linePaint.setAlpha(164);
			
			// Text is right-aligned at txtPos, so the box ends 5 px past it; box top sits 0.7 text
			// sizes above the line and the baseline 0.3 below.
			labelBounds.offsetTo(txtPos - labelBounds.width() + 5, (int)(rdx - textSize * 0.7f));
			canvas.drawRect(labelBounds, linePaint);
			
			linePaint.setTextAlign(Align.RIGHT);
			
			linePaint.setColor(textColor);
			linePaint.setAlpha(255);
			linePaint.setTextSize(textSize);
			canvas.drawText(text, txtPos, rdx + textSize * 0.3f, linePaint);
			
			linePaint.setColor(lineColor);
			linePaint.setAlpha(lineAlpha);
			linePaint.setStyle(Style.STROKE);
			linePaint.setStrokeWidth(lineWidth);
			linePaint.setPathEffect(dashEffect);

			// The dashed line is split around the label: it stops 1.1 text widths left of txtPos
			// and resumes 0.1 past it.
			canvas.drawLine(left, rdx, txtPos - 1.1f*tw, rdx, linePaint);
			canvas.drawLine(txtPos + 0.1f*tw, rdx, lx, rdx, linePaint);
		}

		public float getSpeed2() {
			return speed;
		}

		/**
		 * Takes metres per second and rebuilds the label in display units; updateMaxSpeed uses it
		 * to relabel the top line.
		 */
		public void setSpeed(float speed) {
			this.speed = speed;
			switch(units){
			case 0:
				text = Long.toString(Math.round(speed*3.6));
				break;
			case 1:
				text = Long.toString(Math.round(speed*2.236936));
				break;
			case 2:
				text = Long.toString(Math.round(speed*1.943844));
				break;
			default:
				text = Long.toString(Math.round(speed*3.6));				
			}
		}
	}

	/**
	 * Speed in metres per second at the top of the plot area; gridlines at or above it are not
	 * drawn.
	 */
	private float chartMaxSpeed = 0f;
	
	private ArrayList<SpeedGridline> gridlines = new ArrayList<SpeedGridline>();
	
	private float labelHeight = 20f;
	
	/**
	 * Top gridline, drawn by drawGridlines even when time labels are on; updateMaxSpeed
	 * dereferences it, so setupGridlines must have run first.
	 */
	private SpeedGridline maxSpeedLine = null;
	
	private boolean useSpeedLimits = true; // use configured speed limits for gridlines

	private boolean showMaxSpeed = true; //шоу макс скорость
	/**
	 * Holds the x pixel of the max marker, as returned by indexOf, not a list index.
	 */
	private int maxSpeedIndex = 0;

	private ListenerList<ChartListener> listeners = new ListenerList<ChartListener>();
	
	/**
	 * Makes onLayoutReady fire once, on the first draw with width above 10 and height above 1.
	 */
	private boolean needsInit = true;

	private int speedUnits = 0;
	
	private static boolean use24HourClock = true;

    public static interface ChartListener {
        public void onSelected(int id, Location location);

        public void onDeselected(int id);
        
        public void onLayoutReady(int id);
	}

    /**
     * Instance field initializers run before this body, so cursor and maxMarker are built while
     * speedUnits is still 0; loadPreferences later applies the stored units through setUnits. A
     * non-numeric stored unit string makes parseInt throw.
     */
    public DataChart(Context context, int id) {
        super(context);
        this.context = context;

        if (chartTypeface == null)
            chartTypeface = Typeface.create("sans", Typeface.BOLD);

		textPaint.setTypeface(chartTypeface);

		SharedPreferences mPrefs = AppPreferences.getAppPreferences(this.context);
		if (mPrefs != null)
			speedUnits = Integer.parseInt(mPrefs.getString("PREF_SPEED_UNITS", "1"));

		setupGridlines(mPrefs);

		loadPreferences();
		
		// With visible false, drawMarker keeps the max label at mid height instead of moving it;
		// the marker itself is still drawn.
		maxMarker.visible = false;
    }

	/**
	 * Static and read by SpeedGridline.drawLabel, so the last chart laid out decides the top
	 * offset used by all gridlines.
	 */
	static final Rect chartRect = new Rect();
	
	/**
	 * With a border, left/top become 2*inset and the reduced w,h serve as right/bottom: 400 px
	 * with inset 2 gives 4..392. labelHeight is h/8 clamped to 20..42. Each segment's width is
	 * proportional to its point count, e.g. width 400 with segments of 100 and 300 points gives
	 * 0..100 and 100..400; int truncation can leave the last edge short.
	 */
	private void layoutSegments(ArrayList<SpeedSegment> segments, int totalPoints) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		chartRect.set(0, 0, w, h);
		
		if (hasBorder){
			w -= borderInset * 4;
			h -= borderInset * 4;
			chartRect.set(2*borderInset, 2*borderInset, w, h);
		}
		labelHeight = h/8;
		if (labelHeight < 20f)
			labelHeight = 20f;
		if (labelHeight > 42f)
			labelHeight = 42f;
		chartRect.top += labelHeight;
		float width_per_point = (float)w/totalPoints;
		
		int h_offset = chartRect.left;
		Rect temp_bounds = new Rect(chartRect);
		for(SpeedSegment s : segments){
			temp_bounds.left = h_offset;
			temp_bounds.right = (int) (h_offset + s.size() * width_per_point);
			h_offset += temp_bounds.width();
			s.setBounds(temp_bounds);
		}
		SpeedGridline.setupTextSize(labelHeight);
		SpeedMarker.setupTextSize(labelHeight);
	}

	/**
	 * idx counts only drawn labels so the stagger has no gaps, and the top line takes the next
	 * column.
	 */
	private void drawGridlines(final Canvas canvas, int measuredWidth, int measuredHeight){
		int idx = 0;
		if (! timeLabelsEnabled)
			for (SpeedGridline sl : gridlines) {
				float sp2 = sl.getSpeed2();
				if (sp2 < chartMaxSpeed) {
				sl.drawLabel(canvas, measuredWidth, measuredHeight, chartMaxSpeed, idx);
					idx++;
				}
			}
		if (maxSpeedLine != null)
			maxSpeedLine.drawLabel(canvas, measuredWidth, measuredHeight, chartMaxSpeed, idx);		
	}

	/**
	 * All notifications pass id 0.
	 */
	private void notifySelected(final Location location) {
		listeners.fireEvent(new ListenerList.FireHandler<ChartListener>() {
			public void fireEvent(ChartListener listener) {
				listener.onSelected(0, location);
			}
		});
	}

	private void notifyReleased()
	{
		listeners.fireEvent(new ListenerList.FireHandler<ChartListener>() {
			public void fireEvent(ChartListener listener)
			{
				listener.onDeselected(0);
			}
		});
	}

	private void notifyReady() {
		listeners.fireEvent(new ListenerList.FireHandler<ChartListener>() {
			public void fireEvent(ChartListener listener)
			{
				listener.onLayoutReady(0);
			}
		});
	}

	private float touchX = 0.0f;

	private final SpeedMarker cursor = new SpeedMarker(0, speedUnits);
	
	private final SpeedMarker maxMarker = new SpeedMarker(0, speedUnits);

	/**
	 * Location's timestamp starts at 0, which setSpeedSegments reads as nothing selected yet.
	 */
	private boolean hasSelection = false;
	private int selectionX = 0;

	private Location selectedLocation = new Location(LocationManager.GPS_PROVIDER);

	/**
	 * Vertical line at an x pixel with a boxed label; colours are per instance, text metrics
	 * static.
	 */
	private static class SpeedMarker {
		private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public int lineColor = Color.CYAN;
		public int textColor = Color.CYAN;
		public int lineAlpha = 255;
		public int lineWidth = 3;
		public boolean visible = true;
		
		private static float textSize = 20;
		
		private static int labelTextWidth = 20;

		private static int shortTextWidth = 20;

		private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 2, 2 }, 0);
		private static final Rect measureBounds = new Rect(0, 0, 1, 1);
		private static final Rect wideLabelBounds = new Rect(0, 0, 1, 1);
		private static final Rect shortLabelBounds = new Rect(0, 0, 1, 1);

		private String text;
		private float speed;
		private Rect bounds = new Rect();
		private int units = 0;
		/**
		 * Hysteresis for label placement: above 0.65 of full scale the label goes low (0.7 of
		 * height) and below 0.35 it goes high (0.3); in between it keeps its side, so a moving
		 * cursor does not flicker.
		 */
		private boolean upward = true;
		private float value; //значение

		public SpeedMarker(float speed, int units) {
			this.units = units;
			this.speed = speed;
			updateText(speed);
		}

		/**
		 * Converts metres per second to the display unit and rounds for the text.
		 */
		private void updateText(float speed) {
			switch(units){
			case 0:
				value = (float)(speed*3.6);
				break;
			case 1:
				value = (float)(speed * 2.236936);
				break;
			case 2:
				value = (float)(speed * 1.943844);
				break;
			default:
				value = (float)(speed*3.6);				
			}
			text = Long.toString(Math.round(value));
		}

		public static void setupTextSize(float sz) {
			textSize = sz;
			textPaint.setTextSize(textSize);
			measureBounds.set(0, 0, 1, 1);
			textPaint.getTextBounds("000", 0, 3, measureBounds);
			labelTextWidth = measureBounds.width();
			wideLabelBounds.set(measureBounds);
			wideLabelBounds.inset(-5, -5);
			int delta = wideLabelBounds.width();
			textPaint.getTextBounds("00", 0, 2, shortLabelBounds);
			shortTextWidth  = shortLabelBounds.width();
			shortLabelBounds.inset(-5, -5);			
		}

		/**
		 * Example: maxHeight 100, no padding, level 0.8 puts the label centre at y=70. The line
		 * runs from the top padding to the bottom and is broken around the label box.
		 */
		public void drawMarker(Canvas canvas, int shiftX, int height, int maxHeight, float maxSpeed) {
			if (text.length() > 2)
				bounds.set(wideLabelBounds);
			else
				bounds.set(shortLabelBounds);

			float level = speed/maxSpeed;
			
			int top = paddingRect.top;
			int bottom = paddingRect.top + maxHeight - paddingRect.bottom;
			int mid = paddingRect.top + maxHeight/2;
			if (visible) {
				if (level > 0.65f)
					upward = true;
				else
					if (level < 0.35f)
						upward = false;
					
				mid = (int) (paddingRect.top + (upward ? maxHeight * 0.7f: maxHeight * 0.3f));
			}
			
			textPaint.setPathEffect(null);
			textPaint.setStyle(Style.FILL);
			textPaint.setColor(Color.BLACK);
			textPaint.setAlpha(164);
			
			bounds.offsetTo(shiftX - bounds.width()/2 + 5, mid - bounds.height()/2);
			canvas.drawRect(bounds, textPaint);
			
			textPaint.setTextAlign(Align.CENTER);
			
			textPaint.setColor(textColor);
			textPaint.setAlpha(255);
			textPaint.setTextSize(textSize);
			canvas.drawText(text, shiftX, mid + textSize * 0.3f, textPaint);
			
			textPaint.setColor(lineColor);
			textPaint.setAlpha(lineAlpha);
			textPaint.setStyle(Style.STROKE);
			textPaint.setStrokeWidth(lineWidth);

			canvas.drawLine(shiftX, top, shiftX, mid - bounds.height()/2, textPaint);
			canvas.drawLine(shiftX, mid + bounds.height()/2, shiftX, bottom, textPaint);
		}

		public void setUnits2(int units) {
			this.units = units;
			updateText(speed);
		}

		public void setSpeed(float speed) {
			this.speed = speed;
			updateText(speed);
		}

		/**
		 * In time-label mode the text becomes the formatted time and the numeric value is left as
		 * it was.
		 */
		public void setLocation(Location location) {
			speed = location.getSpeed();
			if (timeLabelsEnabled)
				text = StreamUtils.formatTime(location.getTime(), use24HourClock);
			else
				updateText(speed);
		}
	}

	public void addListener(ChartListener listener) {
		listeners.add(listener);
	}

	/**
	 * Applies colours, unit label and title, then rebuilds gridlines before setUnits, so
	 * maxSpeedLine matches the units that updateMaxSpeed relabels.
	 */
	public void loadPreferences() {
		final Resources res = getResources();

		unitColor = res.getColor(R.color.unit_color);

		SharedPreferences mPrefs = null;

		mPrefs = AppPreferences.getDefaultPrefs(context);
		if (mPrefs != null) {
			mPrefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		mPrefs = AppPreferences.getAppPreferences(context);

		if (mPrefs != null) {
			use24HourClock = mPrefs.getBoolean("PREF_24_CLOCK", false);
			mPrefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
			speedUnits = Integer.parseInt(mPrefs.getString("PREF_SPEED_UNITS", "1"));
			switch(speedUnits){
			case 1:			
				speedUnitsLabel = res.getString(R.string.speed_units_ml);
				res.getString(R.string.dist_units_miles_f);
				break;
			case 2:
				speedUnitsLabel = res.getString(R.string.speed_units_knots);
				res.getString(R.string.dist_units_naval);
				break;
			default:
				speedUnitsLabel = res.getString(R.string.speed_units_km);
				res.getString(R.string.dist_units_km);
				break;
			}
			
			res.getString(R.string.max_speed_title);
			
			speedTitle = res.getString(R.string.speed_title);
			title = speedTitle + ", " + speedUnitsLabel;
			
			showMaxSpeed = mPrefs.getBoolean("PREF_SHOW_MAX_SPEED_ON_MAP", true);
			mPrefs.getInt("PREF_HUD_COLOR", Color.WHITE);
			mPrefs.getInt("PREF_HUD_ALPHA", 255);
			baseColor = mPrefs.getInt("PREF_BASE_UI_COLOR", ThemeColors.DEFAULT_BASE_COLOR);
			unitColor = mPrefs.getInt("PREF_UNITS_COLOR", ThemeColors.DEFAULT_UNITS_COLOR);
			
			dimBaseColor = ColorUtils.dimColor(baseColor, 0.1f);
			
			useSpeedLimits = mPrefs.getBoolean("PREF_USE_LIMITS_FOR_CHART", true);
			
			SpeedGridline.lineColor = baseColor;
			SpeedGridline.textColor = dimBaseColor;
			cursor.lineColor = baseColor;
			cursor.textColor = unitColor;
			maxMarker.lineColor = ColorUtils.dimColor(Color.RED, 0.2f);
			maxMarker.textColor = Color.RED;
			
			setupGridlines(mPrefs);
			
			setUnits(speedUnits);
		}
	}
	
	public void setMaxSpeedVisible(boolean bRequiringRedraw) {
		showMaxSpeed = bRequiringRedraw;
		invalidate();
	}

	public void enableTimeLabels() {
		timeLabelsEnabled  = true;
	}

	/**
	 * Reads only the measured size and current state; layout work happens in onMeasure and
	 * setSpeedSegments.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		int mw = getMeasuredWidth();
		int mh = getMeasuredHeight();

		if (mw > 10 && mh > 1 && needsInit) {
			notifyReady();
			needsInit = false;
		}

		final int midX = mw / 2;
		final int midY = mh / 2;

		int drawSpaceWidth = mw - paddingRect.left - paddingRect.right;
		int drawSpaceHeight = mh - paddingRect.top - paddingRect.bottom;

		// draw filled shape
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setAlpha(backgroundAlpha);

		backgroundPaint.setStyle(Style.FILL);

		if (shape == 0) {
			canvas.drawCircle(midX, midY, Math.min(midX, midY), backgroundPaint);
		} else if (shape == 1) {
			shapeRect.set(paddingRect.left, paddingRect.top, drawSpaceWidth - paddingRect.right,
			        drawSpaceHeight - paddingRect.bottom);
			canvas.drawRect(shapeRect, backgroundPaint);
		} else if (shape == 2) {
			shapeRect.set(paddingRect.left, paddingRect.top, drawSpaceWidth - paddingRect.right,
			        drawSpaceHeight - paddingRect.bottom);
			float rad = Math.min(shapeRect.width(), shapeRect.height()) * 0.15f;
			canvas.drawRoundRect(shapeRect, rad, rad, backgroundPaint);
		}

		// draw border
		if (hasBorder) {
			backgroundPaint.setColor(borderColor);
			backgroundPaint.setAlpha(255);
			backgroundPaint.setStyle(Style.STROKE);
			backgroundPaint.setStrokeWidth(borderWidth * 2);

			if (shape == 0) {
				canvas.drawCircle(midX, midY, Math.min(midX, midY) - borderInset * 2, backgroundPaint);
			} else if (shape == 1) {
				shapeRect.set(borderInset, borderInset, drawSpaceWidth - borderInset - 1, drawSpaceHeight - borderInset
				        - 1);
				canvas.drawRect(shapeRect, backgroundPaint);
			} else if (shape == 2) {
				shapeRect.set(borderInset, borderInset, drawSpaceWidth - borderInset - 1, drawSpaceHeight - borderInset
				        - 1);
				float rad = Math.min(shapeRect.width(), shapeRect.height()) * 0.15f;
				canvas.drawRoundRect(shapeRect, rad, rad, backgroundPaint);
			}
		} else {
			backgroundPaint.setColor(borderColor);
			backgroundPaint.setAlpha(128);
			backgroundPaint.setStyle(Style.STROKE);
			backgroundPaint.setStrokeWidth(borderWidth);

			canvas.drawLine(shapeRect.left, shapeRect.bottom - borderWidth, shapeRect.right, shapeRect.bottom
			        - borderWidth, backgroundPaint);
		}

		textPaint.setColor(baseColor);
		textPaint.setAlpha(196);
		// Title size is 15% of the view height: 120 px gives 18 px text with its baseline at 23.
		float textSize = mh * 0.15f;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.LEFT);

		canvas.drawText(title, 10, textSize + 5, textPaint);
		
		if (segments != null)
			for (SpeedSegment s : segments) {
				s.draw(canvas);
			}
		drawGridlines(canvas, chartRect.width(), chartRect.height());

		if (hasSelection) {
			cursor.drawMarker(canvas, selectionX, chartRect.height(), drawSpaceHeight, chartMaxSpeed);
		}
		if (showMaxSpeed) {
			maxMarker.drawMarker(canvas, maxSpeedIndex, chartRect.height(), drawSpaceHeight, chartMaxSpeed);			
		}
	}

	String speedUnitsLabel = "km/h"; //еденица измерения скорости
	String speedTitle = "SPEED";
	String title = "";

	/**
	 * The view takes one eighth of the offered height, e.g. 800 gives 100. setMeasuredDimension
	 * comes first because layoutSegments reads the measured size; marker pixels are recomputed
	 * since they depend on segment bounds.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		int hc = h / 8;
		setMeasuredDimension(w, hc);

		if (w > 0 && hc > 0 && segments != null && totalPoints != 0) {
			layoutSegments(segments, totalPoints);
			maxSpeedIndex = positionOf(maxSpeedLocation);
			if (hasSelection) {
				int position = positionOf(selectedLocation);
				if (position != -1)
					selectionX = position;
			}
		}
	}

	/**
	 * Returns the x pixel from the first segment holding that timestamp, or -1; segments must be
	 * non-null.
	 */
	private int positionOf(Location location) {
		for (SpeedSegment s : segments) {
			int position = s.indexOf(location);
			if (position != -1)
				return position;
		}
		return -1;
	}
	
	/**
	 * Returning true keeps move and up events coming; up notifies listeners but leaves the cursor
	 * drawn.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			float touchY = event.getY();
			selectAt(touchX);
			break;
		case MotionEvent.ACTION_UP:
			notifyReleased();
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX();
			touchY = event.getY();
			selectAt(moveX);
			break;
		default:
			return super.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Bounds are inclusive, so at a shared edge the earlier segment wins. selectionX keeps the raw
	 * touch x rather than snapping to the location, and listeners hear of the selection before the
	 * view state changes.
	 */
	private void selectAt(float position) {
		if (segments == null)
			return;
		int selX = Math.round(position);
		
		Location selected_loc = null;
		for (SpeedSegment s : segments) {
			Rect b = s.getBounds();
			if (b.left <= selX && b.right >= selX){
				selected_loc = s.locationAt(selX);
				break;
			}
		}
		
		if (selected_loc != null) {
			notifySelected(selected_loc);
			hasSelection = true;
			selectionX = (int) position;
			selectedLocation.set(selected_loc);
			cursor.setLocation(selected_loc);
			invalidate();
		}
	}

	/**
	 * Changes the shared static insets only; no layout or redraw is requested.
	 */
	public void setPadding(int padding) {
		paddingRect.set(padding, padding, padding, padding);
	}

	/**
	 * When no segment has the timestamp, hasSelection keeps its old value, yet the stored location
	 * and the cursor text still update.
	 */
	public void setSelection(Location selected) {
		
		if (segments == null)
			return;
		
		int position = 0;
		for(SpeedSegment s : segments){
			position = s.indexOf(selected);
			if (position != -1){
				selectionX = position;
				break;
			}
		}
		
		if (position != -1) {
			hasSelection = true;
		}
		selectedLocation.set(selected);
		cursor.setLocation(selected);
		invalidate();
	}

	/**
	 * Top speed in metres per second, kept so setUnits can recompute the chart ceiling.
	 */
	private float rawMaxSpeed = 0f;
	
	private Location maxSpeedLocation = new Location(LocationManager.GPS_PROVIDER);
	
	/**
	 * Adjacent segments alternate between these colours by index % 2.
	 */
	private int[] segmentColors = new int[] {Color.WHITE, Color.CYAN};

	/**
	 * Order matters: updateMaxSpeed sets each segment's scale before layoutSegments builds points
	 * from it. A null argument returns early and keeps the old data.
	 */
	public void setSpeedSegments(ArrayList<ArrayList<Location>> track_segments) {
		Log.d("SpeedChart", "setSpeedSegment");
		if (track_segments == null)
			return;
		
		ArrayList<SpeedSegment>newSegments = new ArrayList<SpeedSegment>();
		int index = 0;
		for (ArrayList<Location> ml : track_segments) {
			SpeedSegment s = new SpeedSegment(ml);
			s.setColor(segmentColors[index % segmentColors.length]);
			newSegments.add(s);
			index++;
		}
		
		totalPoints = 0;
		float maxspd = 0f;
		int sindex = 0;
		int m_sindex = 0;
		for(SpeedSegment s : newSegments){
			totalPoints += s.size();
			if (s.getMaxSpeed() > maxspd){
				maxspd = s.getMaxSpeed();
				maxSpeedLocation.set(s.getMaxLocation());
				m_sindex = sindex;
			}
			sindex++;
		}
		
		updateMaxSpeed(maxspd, newSegments);
		rawMaxSpeed = maxspd;
		
		segments = newSegments;
		layoutSegments(newSegments, totalPoints);
		
		// keep the cursor on the previously selected location
		if (selectedLocation.getTime() != 0) {
			int position = -1;
			for(SpeedSegment s : newSegments){
				position = s.indexOf(selectedLocation);
				if (position != -1){
					selectionX = position;
					break;
				}
			}
			
			if (position == -1) {
				hasSelection = false;
			} else {
				hasSelection = true;
			}
		}
		
		if (showMaxSpeed && !newSegments.isEmpty()) {
			maxMarker.setSpeed(maxspd);
			// m_sindex stays 0 when every speed is 0; an empty list skips this block.
			maxSpeedIndex = newSegments.get(m_sindex).indexOf(maxSpeedLocation);			
		}
		
		invalidate();
	}

	/**
	 * Values above 2 become 0; the markers receive the raw value and their own switch also treats
	 * unknown units like 0.
	 */
	public void setUnits(int units) {
		if (units > 2)
			speedUnits = 0;
		else
			speedUnits = units;
		
		switch(units){
		case 0:
			speedUnits = 0;
			break;
		case 1:
			speedUnits = 1;
			break;
		case 2:
			speedUnits = 2;
			break;
		default:
			speedUnits = 0;
			
		}
		
		if (segments != null)
			updateMaxSpeed(rawMaxSpeed, segments);
		
		cursor.setUnits2(units);	
		maxMarker.setUnits2(units);
	}

	/**
	 * An exact multiple still rises a full step: 25 m/s in km/h is 90, which becomes 100 (about
	 * 27.78 m/s); 99 also becomes 100. Then the top line is relabelled and every segment gets the
	 * new scale.
	 */
	private void updateMaxSpeed(float maxspd, ArrayList<SpeedSegment> newSegments) {
		// round the maximum up to the next multiple of ten in display units
		int currentMax = 0;
		switch(speedUnits){
			case 0:
				currentMax = (int)(maxspd*3.6);
				break;
			case 1:
				currentMax = (int)(maxspd*2.236936);
				break;
			case 2:
				currentMax = (int)(maxspd*1.943844);
				break;
		}
		int m90 = currentMax % 10;
		currentMax = currentMax + (10 - m90);
		chartMaxSpeed = 0f;
		switch(speedUnits){
			case 0:
				chartMaxSpeed = (float)(currentMax/3.6);
				break;
			case 1:
				chartMaxSpeed = (float)(currentMax/2.236936);
				break;
			case 2:
				chartMaxSpeed = (float)(currentMax/1.943844);
				break;
		}
		maxSpeedLine.setSpeed(chartMaxSpeed);
		for(SpeedSegment s : newSegments){
			s.setScale(chartMaxSpeed);
		}
	}

	private ArrayList<SpeedLimit> speedLimits = new ArrayList<SpeedLimit>();

	/**
	 * Fills speedLimits from SpeedLimitLoader, from preferences or defaults as useSpeedLimits
	 * says, and rebuilds every gridline in the current units.
	 */
	private void setupGridlines(SharedPreferences mPrefs) {
		if (useSpeedLimits)
			SpeedLimitLoader.loadLimits(speedLimits, mPrefs, speedUnits);
		else
			SpeedLimitLoader.loadDefaultLimits(speedLimits, speedUnits);

		// The top line is recreated when the units change; its 260 is replaced by updateMaxSpeed
		// through setSpeed.
		if (maxSpeedLine == null || maxSpeedLine.units != speedUnits)
			maxSpeedLine = new SpeedGridline(260, speedUnits);
		
		gridlines.clear();
		for(SpeedLimit sl : speedLimits){
			SpeedGridline sp_ln = new SpeedGridline(sl.speed, speedUnits);
			gridlines.add(sp_ln);
		}
			
	}

	/**
	 * Stores into the shared static insets without calling the View implementation, so the view's
	 * own padding is unchanged.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		paddingRect.set(left, top, right, bottom);
	}
}
