/*
 * Draws a speed chart for GPS location segments: each segment becomes a polyline of speed against
 * position across the view, overlaid with dashed gridlines at configured speed limits, a top line
 * at the rounded chart maximum, a touch-driven selection marker and a red maximum-speed marker.
 * The constructor reads preferences through setupGridlines and loadPreferences. setSpeedSegments
 * then wraps each location list in a SpeedSegment, finds the overall maximum, sets the vertical
 * scale with computeScale and assigns each segment a horizontal slice in layoutSegments, in that
 * order, because building a path needs the scale. onDraw paints the background, segments,
 * gridlines and markers, and touches map an x position back to a location that is reported to
 * listeners. Padding, plotRect, the frozen flag, the clock format and text sizes are static, so
 * they are shared by every chart instance and by the nested classes.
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
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.data.AlertSettings;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.sensors.SpeedLimitUtils;
import com.valnozo.core.widget.ListenerList;
import com.valnozo.toolcore.util.TextUtils2;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;

import java.util.ArrayList;

public class SpeedChart extends View {

	// ===========================================================
	// Inner class
	// ===========================================================
	/**
	 * listener for touch and readiness events of the chart
	 * 
	 */
	public interface SpeedChartListener {
		/**
		 * user finished to look at graph
		 */
		public void onTouchEnd(int chartId);

		/**
		 * called when the user selects a point on the chart
		 */
		public void onLocationSelected(int chartId, Location loc);

		/**
		 * called on the first draw with a usable size
		 */
		public void onReady(int chartId);
	}

	// ===========================================================
	// Fields
	// ===========================================================

	protected static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Created once in the first constructor call and then reused by every instance for the title
	 * text.
	 */
	protected static Typeface typeface = null;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Static, so setPadding on any chart changes the padding of all charts; gridlines and markers
	 * read it directly when drawing.
	 */
	private static final Rect padding = new Rect();

	/**
	 * Static and never reset: after freeze() every chart skips limit gridlines and shows the
	 * selected fix's clock time instead of its speed.
	 */
	private static boolean frozen = false;

	/**
	 * Shared plot area written by layoutSegments; its top is pushed down by labelSize, and
	 * gridlines add that top as a vertical offset.
	 */
	static final Rect plotRect = new Rect();
	private static boolean use24Clock = true;

	private int alpha = 255;

	private int color = Color.BLACK;

	private boolean highlighted = false;
	private int strokeColor = Color.WHITE;
	private int strokeWidth = 2;
	private int highlightWidth = 2;

	// 0 - circle, 1 - rectangle, 2 - rounded rectangle
	private int shape = 1;
	/**
	 * Reused across draws; when no outline is drawn, the bottom baseline takes its edges from
	 * whatever the fill step last set here.
	 */
	private RectF rect = new RectF();

	private ArrayList<ArrayList<Location>> segments = null;

	/**
	 * Sum of the sizes of all segments; layoutSegments divides the width by it, and onMeasure only
	 * lays out when it is non-zero.
	 */
	private int totalPoints = 0;

	/**
	 * 0 = km/h, 1 = mph, 2 = knots, matching the factors 3.6, 2.236936 and 1.943844 applied to
	 * speeds stored in m/s.
	 */
	private int units = 0;

	ArrayList<SpeedSegment> segmentList = null;

	private ArrayList<SpeedGridLine> gridLines = new ArrayList<SpeedGridLine>();

	/**
	 * Kept in m/s so it compares directly with Location speeds and gridline values.
	 */
	private float chartMax = 0.0f; // maximum value for Y axis

	/**
	 * Clamped to 20..42 px by layoutSegments; also used as the gap reserved above the plot.
	 */
	private float labelSize = 20.0f;

	/**
	 * Rebuilt when units change, because its label is formatted in the units it was created with.
	 */
	private SpeedGridLine limitLine = null;

	private boolean useLimits = true;

	private boolean showMax = true;
	/**
	 * Holds an x pixel coordinate returned by SpeedSegment.indexOf, not a list index.
	 */
	private int maxIndex = 0;

	private ListenerList<SpeedChartListener> listeners = 
			new ListenerList<SpeedChartListener>();

	/**
	 * Cleared on the first draw with a usable size, so onReady fires only once per chart.
	 */
	private boolean needsLayout = true;

	private int accentColor = Color.CYAN;

	private int gridAlpha = 0x80;

	private int lineWidth = 1;
	protected int unitColor;
	protected int dimColor;

	private ArrayList<AlertSettings> limits = new ArrayList<AlertSettings>();

	/**
	 * Filled by SpeedLimitUtils in setupGridlines; the edge of each entry becomes one gridline.
	 */
	private ArrayList<AlertSettings> limitSegments = new ArrayList<AlertSettings>();

	/**
	 * last positions for detecting selection gestures
	 */
	private float touchX = 0.0f;

	private float touchY = 0.0f;

	/**
	 * hold corresponding information if it needs to be displayed
	 */
	private final SpeedMarker speedMarker = new SpeedMarker(0.0f, units);
	private final SpeedMarker maxMarker = new SpeedMarker(0.0f, units);

	private boolean hasSelection = false; // do we have point to display
	/**
	 * An x pixel coordinate of the marker, set from indexOf or from the raw touch x.
	 */
	private int selectedIndex = 0;
	/**
	 * A time of 0 is treated as "nothing selected" when new segments arrive.
	 */
	private Location selectedLocation = new Location(LocationManager.GPS_PROVIDER);

	private float maxSpeed = 0.0f;

	private Location maxLocation = new Location(LocationManager.GPS_PROVIDER);
	protected final int chartMode;

	/**
	 * Segments alternate through these colors by position: even-indexed white, odd-indexed cyan.
	 */
	private int[] colors = new int[] { Color.WHITE, Color.CYAN };
	protected int baseColor = ToolColors.colorBlue;

	
	private boolean hapticFeedback = true;
	private boolean useSpeedLimits = true;
	String speedUnitLabel = "km/h";
	String maxTitle = "Max";

	String distUnitLabel = "km";
	String speedTitle = "SPEED";
	String label = "";

	private double speedFactor = 0.0;
	private double distFactor = 0.0;
	
	private Context context;

	// ===========================================================
	// Constructors
	// ===========================================================
	public SpeedChart(Context context, int mode) {
		super(context);
		this.context = context;
		this.chartMode = mode;

		if (typeface == null) {
			typeface = Typeface.create("sans", Typeface.BOLD);
		}
		textPaint.setTypeface(typeface);

		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs != null) {
			// Integer.parseInt throws NumberFormatException if the stored value is not numeric.
			units = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
		}
		setupGridlines(prefs);
		// loadPreferences reads units again, rebuilds the gridlines with the final settings and
		// ends in setUnits, which recomputes the scale.
		loadPreferences();
		// A disabled marker is always drawn at mid height instead of flipping above or below the
		// curve.
		maxMarker.enabled = false;

	}

	// ===========================================================
	// Listeners set/Notifiers
	// ===========================================================

	public void addListener(SpeedChartListener listener) {
		listeners.add(listener);
	}

	private void notifySelection(final Location location) {
		// Every notifier reports chart id 0 regardless of instance.
		listeners.dispatch(new ListenerList.ListenerCallback<SpeedChartListener>() {

			@Override
			public void call(SpeedChartListener listener) {
				listener.onLocationSelected(0, location);
			}
		});
	}

	private void notifyTouchEnd() {
		listeners.dispatch(new ListenerList.ListenerCallback<SpeedChartListener>() {

			@Override
			public void call(SpeedChartListener listener) {
				listener.onTouchEnd(0);
			}
		});
	}

	private void notifyReady() {
		listeners.dispatch(new ListenerList.ListenerCallback<SpeedChartListener>() {

			@Override
			public void call(SpeedChartListener listener) {
				listener.onReady(0);
			}
		});
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	private void setupGridlines(SharedPreferences settings) {
		// The branch depends on useLimits and units, so this must run after both are set.
		if (useLimits) {
			SpeedLimitUtils.loadLimits(limitSegments, settings, units);
		} else {
			SpeedLimitUtils.fillDefaultLimits(limitSegments, units);
		}

		// Starts at 260 in display units; computeScale overwrites its value with chartMax once
		// data arrives.
		if (null == limitLine || limitLine.units != units) {
			limitLine = new SpeedGridLine(260, units); // top line, its value is
														// set by computeScale
		}

		// Each limit edge is given in display units; the SpeedGridLine constructor converts it to
		// m/s.
		gridLines.clear();
		for (AlertSettings as : limitSegments) {
			SpeedGridLine line = new SpeedGridLine(as.edge, units);
			gridLines.add(line);
		}
	}

	public void setUnits(int value) {

		// Anything above 2 or below 0 ends as 0 (km/h); the markers receive the raw value, but
		// their conversion also defaults to km/h.
		if (value > 2) {
			units = 0;
		} else {
			units = value;
		}
		switch (value) {
		case 0:
			units = 0;
			break;
		case 1:
			units = 1;
			break;
		case 2:
			units = 2;
			break;
		default:
			units = 0;
			break;
		}

		// Only the scale is recomputed; bounds, paths and the view are not refreshed here.
		if (segmentList != null) computeScale(maxSpeed, segmentList);

		speedMarker.setUnits2(value);
		maxMarker.setUnits2(value);
	}

	public void setPadding(int padding_) {
		padding.set(padding_, padding_, padding_, padding_);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		padding.set(left, top, right, bottom);
	}

	public void setShowMax(boolean showMax_) {
		showMax = showMax_;
		invalidate();
	}

	public void setSelection(Location loc) {
		if (segmentList == null) return;
		int segmentIndex = 0;
		// The first segment whose timestamps contain loc wins; selectedIndex then holds that
		// point's x pixel position.
		for (SpeedSegment ss : segmentList) {
			segmentIndex = ss.indexOf(loc);
			if (segmentIndex != -1) {
				selectedIndex = segmentIndex;
				break;
			}
		}

		if (segmentIndex != -1) {
			hasSelection = true;
		}

		// Stored even when not found, so a later setSpeedSegments can match it by timestamp.
		selectedLocation.set(loc);

		speedMarker.setLocation(loc);

		invalidate();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The chart claims one eighth of the offered height; for example, 800 px gives 100 px.
		int h = MeasureSpec.getSize(heightMeasureSpec) / 8;

		setMeasuredDimension(w, h);

		// Relayout is needed because layoutSegments reads the measured size, which is zero before
		// the first measure.
		if (w > 0 && h > 0 && segmentList != null && totalPoints != 0) {
			layoutSegments(segmentList, totalPoints);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		if (w > 10 && h > 1 && needsLayout) {
			notifyReady();
			needsLayout = false;
		}
		int w1 = w / 2;
		int h1 = h / 2;

		int x1 = 0;
		int y1 = 0;
		// Example: w = 400 with padding 10 on every side gives x2 = 380, and the rect below spans
		// 10..370 because padding is subtracted again.
		int x2 = w - padding.left - padding.right;
		int y2 = h - padding.top - padding.bottom;

		fillPaint.setColor(color);
		fillPaint.setAlpha(alpha);
		fillPaint.setStyle(Paint.Style.FILL);

		if (shape == 0) {
			int r = Math.min(w1, h1);
			canvas.drawCircle(w1, h1, r, fillPaint);
		} else
			if (shape == 1) {
				rect.set(x1 + padding.left,
						y1 + padding.top,
						x2 - padding.right,
						y2 - padding.bottom);

				canvas.drawRect(rect, fillPaint);
			} else
				if (shape == 2) {
					rect.set(x1 + padding.left,
							y1 + padding.top,
							x2 - padding.right,
							y2 - padding.bottom);

					float f = Math.min(rect.width(), rect.height()) * 0.15f;
					canvas.drawRoundRect(rect, f, f, fillPaint);
				}

		if (highlighted) {
			fillPaint.setColor(strokeColor);
			fillPaint.setAlpha(255);
			fillPaint.setStyle(Paint.Style.STROKE);
			// The outline is drawn at double the stroke width, inset by highlightWidth.
			fillPaint.setStrokeWidth(strokeWidth * 2);
			if (shape == 0) {
				int r = Math.min(w1, h1) - highlightWidth * 2;
				canvas.drawCircle(w1, h1, r, fillPaint);
			} else
				if (shape == 1) {
					rect.set(x1 + highlightWidth,
							y1 + highlightWidth,
							x2 - highlightWidth - 1,
							y2 - highlightWidth - 1);

					canvas.drawRect(rect, fillPaint);
				} else
					if (shape == 2) {
						rect.set(x1 + highlightWidth,
								y1 + highlightWidth,
								x2 - highlightWidth - 1,
								y2 - highlightWidth - 1);
						float f = Math.min(rect.width(), rect.height()) * 0.15f;
						canvas.drawRoundRect(rect, f, f, fillPaint);
					}
		} else {
			// Without highlighting, only a faint half-alpha line is drawn along the bottom of the
			// fill rect.
			fillPaint.setColor(strokeColor);
			fillPaint.setAlpha(128);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setStrokeWidth(strokeWidth);

			canvas.drawLine(rect.left,
					rect.bottom - strokeWidth,
					rect.right,
					rect.bottom - strokeWidth,
					fillPaint);
		}

		// draw explicit text label at top left
		textPaint.setColor(baseColor);
		textPaint.setAlpha(196);
		// Title size scales with height: h = 100 gives 15 px text with its baseline at y = 20.
		float textSize = h * 0.15f;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(label, 10, 5 + textSize, textPaint);

		// Order matters: segment lines first, then gridlines over them, then markers on top.
		if (segmentList != null) {
			for (SpeedSegment seg : segmentList) {
				seg.draw(canvas);
			}
		}

		drawGridlines(canvas, plotRect.width(), plotRect.height());

		if (hasSelection) {
			// selectedIndex is the marker's x pixel; the plot height and padded height are passed
			// as the marker's vertical extents.
			speedMarker.draw(canvas, selectedIndex, plotRect.height(), y2, chartMax);
		}

		if (showMax) {
			maxMarker.draw(canvas, maxIndex, plotRect.height(), y2, chartMax);
		}

	}

	private void drawGridlines(Canvas canvas, int w, int h) {
		int nIndex = 0;
		// Only limits below chartMax are drawn, and nIndex counts drawn lines so labels stagger;
		// e.g. limits 50, 90, 130 with a 100 km/h scale draw 50 and 90 at indices 0 and 1, and the
		// top line at index 2.
		if (!frozen) {
			for (SpeedGridLine gl : gridLines) {
				if (gl.getValue() < chartMax) {
					gl.draw(canvas, w, h, chartMax, nIndex);
					nIndex++;
				}
			}
		}

		// The top line is drawn even when frozen, taking the next stagger index.
		if (limitLine != null) {
			limitLine.draw(canvas, w, h, chartMax, nIndex);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean hasConsumed = true;

		float nX, nY;

		// Returning true for DOWN keeps the MOVE and UP events of the same gesture coming to this
		// view.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();

			selectAtX(touchX);
			break;

		case MotionEvent.ACTION_UP:
			notifyTouchEnd();
			break;
		case MotionEvent.ACTION_MOVE:
			nX = event.getX();
			nY = event.getY();
			selectAtX(nX);
			break;
		default:
			hasConsumed = super.onTouchEvent(event);
			break;
		}
		return hasConsumed;
	}

	public void freeze() {
		frozen = true;
	}

	private void selectAtX(float x) {
		if (segmentList == null) return;

		int nX = Math.round(x);

		Rect bounds;
		Location loc = null;
		for (SpeedSegment ss : segmentList) {
			bounds = ss.getBounds();

			// Adjacent segments share an edge pixel; the earlier segment wins there.
			if (bounds.left <= nX && bounds.right >= nX) {
				loc = ss.getLocationAt(nX);
				break;
			}
		}
		if (loc != null) {
			notifySelection(loc);

			hasSelection = true;
			// Stores the truncated finger x rather than the snapped position of the chosen point.
			selectedIndex = (int) x;
			selectedLocation.set(loc);

			speedMarker.setLocation(loc);

			invalidate();
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * sets the segments to display, computes their colors, scale and layout
	 * 
	 * @param segments
	 */
	public void setSpeedSegments(ArrayList<ArrayList<Location>> segments) {
		Log.d("SpeedChart", "setSpeedSegment");

		// A null list leaves the current chart data untouched.
		if (segments == null) {
			return;
		}

		float curSpeed = 0.0f;
		ArrayList<SpeedSegment> list = new ArrayList<SpeedSegment>();
		SpeedSegment ss = null;
		int index = 0;
		for (ArrayList<Location> sl : segments) {
			ss = new SpeedSegment(sl);
			ss.setColor(colors[index % colors.length]);
			list.add(ss);
			index++;
		}

		totalPoints = 0;
		int i = 0;
		int j = 0;
		float maxVal = 0.0f;
		// Strict comparison keeps the first segment on ties; if every speed is 0, maxVal stays 0,
		// j stays 0 and maxLocation keeps its previous value.
		for (SpeedSegment seg : list) {
			totalPoints += seg.size();
			curSpeed = seg.getMaxSpeed();
			if (curSpeed > maxVal) {
				maxVal = curSpeed;
				maxLocation.set(seg.getMaxLocation());
				j = i;
			}
			i++;
		}

		// Must come before layoutSegments, because setBounds rebuilds each path and buildPath
		// divides by the segment scale.
		computeScale(maxVal, list);

		this.segments = segments; // save links
		this.maxSpeed = maxVal;
		this.segmentList = list;

		// Before the first measure the width is 0, giving zero-width bounds; onMeasure lays the
		// segments out again once a size is known.
		layoutSegments(segmentList, totalPoints);

		// find the same point in new segments
		if (selectedLocation.getTime() != 0) {

			int nSelectedIndex = -1;
			for (SpeedSegment seg : list) {
				nSelectedIndex = seg.indexOf(selectedLocation);
				if (nSelectedIndex != -1) {
					selectedIndex = nSelectedIndex;
					break;
				}
			}

			if (nSelectedIndex == -1) {
				hasSelection = false;
			} else {
				hasSelection = true;
			}
		}

		if (showMax) {
			maxMarker.setValue(maxVal);
			// This runs after layoutSegments so that indexOf uses current pixel positions.
			if (!list.isEmpty()) maxIndex = list.get(j).indexOf(maxLocation);
		}

		invalidate();
	}

	private void layoutSegments(ArrayList<SpeedSegment> segments, int npoints) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// Example with highlightWidth 2 and a 400 px width: the plot spans x = 4..392.
		plotRect.set(0, 0, w, h);

		if (highlighted) {
			w -= highlightWidth * 4;
			h -= highlightWidth * 4;

			plotRect.set(highlightWidth * 2,
					highlightWidth * 2,
					w,
					h);
		}

		// Integer division then clamp: h = 100 gives 12, raised to 20; h = 400 gives 50, lowered
		// to 42.
		labelSize = h / 8;
		if (labelSize < 20.0f) labelSize = 20.0f;
		if (labelSize > 42.0f) labelSize = 42.0f;

		plotRect.top += labelSize;

		// Pixels per location across all segments; each slice is truncated, so with w = 300 and
		// segments of 3 and 4 points the widths are 128 and 171, leaving 1 px unused.
		float step = (float) w / (float) npoints;

		int x = plotRect.left;

		Rect bounds = new Rect(plotRect);

		for (SpeedSegment segment : segments) {
			bounds.left = x;
			bounds.right = (int) (x + segment.size() * step);
			x += bounds.width();
			// setBounds copies the rect and rebuilds that segment's path at the new size.
			segment.setBounds(bounds);
		}

		// Static sizes, so every chart's gridline and marker labels follow the last layout.
		SpeedGridLine.updateTextSize(labelSize);
		SpeedMarker.updateTextSize(labelSize);
	}

	// compute scale for drawing
	private void computeScale(float maxVal, ArrayList<SpeedSegment> list) {
		// Converts the peak m/s to whole display units, rounds up to the next multiple of 10, then
		// converts back to m/s.
		int i = 0;

		switch (units) {
		case 0:
			i = (int) (maxVal * 3.6);
			break;
		case 1:
			i = (int) (maxVal * 2.236936);
			break;
		case 2:
			i = (int) (maxVal * 1.943844);
			break;
		}

		// Always adds 1..10: 87 becomes 90, 90 becomes 100, 0 becomes 10. Example: 25 m/s in km/h
		// is 90, so the scale tops at 100 km/h = 27.78 m/s.
		maxVal = (float) (10 - i % 10 + i);

		chartMax = 0;
		switch (units) {
		case 0:
			chartMax = (float) (maxVal / 3.6);
			break;
		case 1:
			chartMax = (float) (maxVal / 2.236936);
			break;
		case 2:
			chartMax = (float) (maxVal / 1.943844);
			break;
		}
		
		// The top line's label is re-derived from chartMax, so it shows the rounded value, e.g.
		// "100".
		limitLine.setValue(chartMax);

		for (SpeedSegment seg : list) {
			seg.setScale(chartMax);
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private static class SpeedSegment {
		private float maxSpeed = 0.0f;
		private float scale = 0.0f;
		private Location maxLocation = new Location(LocationManager.GPS_PROVIDER);
		@SuppressWarnings("unused")
		private int maxIndex = 0;
		private Rect bounds = new Rect();

		/**
		 * Pixels per location; below 1 the path averages several speeds into one pixel column.
		 */
		float xScale = 1.0f;
		private final ArrayList<Location> m_locationList;

		Path path = new Path();
		/**
		 * Flat x,y pairs for Canvas.drawLines, which draws one line per 4 floats; inner points are
		 * stored twice so consecutive pairs join into one polyline.
		 */
		float[] points = null;
		int npoints = 0;
		private int color = Color.WHITE; // segment color;

		public SpeedSegment(ArrayList<Location> locationList) {
			m_locationList = locationList;

			// Room for 2n + 8 points; the per-point branch uses 2n + 2: a start point, two per
			// location and an end point.
			points = new float[(m_locationList.size() + 4) * 4]; // starts with lower
																	// left and end
																	// with lower right

			maxSpeed = 0.0f;

			float curSpeed;
			int maxIndex = 0;
			int i = 0;
			if (m_locationList != null) {
				for (Location loc : m_locationList) {

					curSpeed = loc.getSpeed(); // speed in m/s
					// Strict comparison keeps the earliest fix at the peak speed.
					if (curSpeed > maxSpeed) {
						maxSpeed = curSpeed;
						maxIndex = i;
					}
					i++;
				}
				// An empty list keeps the default maxLocation.
				if (!m_locationList.isEmpty()) maxLocation.set(m_locationList.get(maxIndex));
			}
		}

		public int size() {
			if (m_locationList == null) {
				return 0;
			}

			return m_locationList.size();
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

		public void setBounds(Rect r) {
			bounds.set(r);
			buildPath();
		}

		public Location getLocationAt(int x) {
			// Inverse of indexOf: left 100, xScale 2.5 and x = 110 give index 4; the right edge
			// can round to size(), which returns null.
			int i = Math.round((x - bounds.left) / xScale);
			if (i < m_locationList.size()) {
				return m_locationList.get(i);
			} else {
				return null;
			}
		}

		// returns the x coordinate of the location on the chart or -1
		public int indexOf(Location loc) {
			boolean isFound = false;
			int i = 0;
			for (Location l : m_locationList) {
				// Locations are matched by timestamp only, so any fix with the same time counts as
				// equal.
				if (l.getTime() == loc.getTime()) {
					isFound = true;
					break;
				}
				i++;
			}

			int pos = -1;
			// Example: i = 4, xScale 2.5, left 100 gives 110.
			if (isFound) pos = (int) (i * xScale);
			if (pos != -1) pos += bounds.left;

			return pos;
		}

		private void buildPath() {
			// we'll compute average speed of xScale speeds
			float sum = 0.0f;
			float count = 0.0f;

			ArrayList<Float> vals = new ArrayList<Float>();

			float curSpeed;
			xScale = (float) bounds.width() / (float) m_locationList.size();

			int h = bounds.height();

			float cur_x = bounds.left;
			int next_x = bounds.left + 1;

			// The path starts at the bottom-left baseline so the curve rises from the axis.
			points[0] = bounds.left;
			points[1] = bounds.top + h;
			npoints = 1;

			try {

				// Example with xScale 0.4: cur_x passes left + 1 on the third location, so the
				// mean of the first two is written at x = left and the sum restarts from the third
				// speed.
				if (xScale < 1.0f) { // we need averaging
					for (Location loc : m_locationList) {
						curSpeed = loc.getSpeed(); // speed in m/s
						cur_x += xScale;
						if (next_x <= (int) cur_x) {
							points[npoints * 2] = next_x - 1;
							// Speed equal to scale maps to bounds.top, speed 0 to the bottom edge.
							points[npoints * 2 + 1] = bounds.top + h * (1.0f - (sum / count) / scale);
							npoints++;
							points[npoints * 2] = next_x - 1;
							points[npoints * 2 + 1] = bounds.top + h * (1.0f - (sum / count) / scale);
							npoints++;
							next_x++;
							sum = curSpeed;
							count = 1.0f;
						} else {
							sum += curSpeed;
							count += 1.0f;
						}
					}
					// Speeds gathered after the last pixel crossing are not written; the path
					// closes on the baseline at next_x - 2.
					points[npoints * 2] = next_x - 2;
					points[npoints * 2 + 1] = bounds.top + h;
					npoints++;
				} else { // we don't need to buffer speeds

					for (Location loc : m_locationList) {
						curSpeed = loc.getSpeed(); // speed in m/s
						// Each location yields the same point twice: once to end the previous line
						// and once to start the next.
						points[npoints * 2] = cur_x;
						points[npoints * 2 + 1] = bounds.top + h * (1 - curSpeed / scale);
						npoints++;

						points[npoints * 2] = cur_x;
						points[npoints * 2 + 1] = bounds.top + h * (1 - curSpeed / scale);
						npoints++;

						cur_x += xScale;
					}
					// Closes at the x of the last location, down on the baseline.
					points[npoints * 2] = cur_x - xScale;
					points[npoints * 2 + 1] = bounds.top + h;
					npoints++;
				}

			} catch (ArrayIndexOutOfBoundsException ex) {
				// On overflow the method returns with npoints at the count reached, so draw shows
				// the partial path.
				Log.e("SpeedChart", ex.getMessage() + " for " + m_locationList.size() + "points");
				return;
			}

		}

		public void draw(Canvas c) {
			if (bounds == null || points == null) {
				return;
			}

			// Uses the outer class's static paint shared by all segments.
			paint.setColor(color);
			paint.setStrokeWidth(2.0f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			// npoints is even in both branches, so npoints * 2 floats always form whole lines.
			c.drawLines(points, 0, npoints * 2, paint);
		}

		public void setScale(float scale_) {
			scale = scale_;
		}

		public void setColor(int cl) {
			color = cl;
		}
	}

	private static class SpeedGridLine {
		/**
		 * Constructed from display units and stored in m/s; the label text is left exactly as
		 * given.
		 */
		private float value; // value of gridline in m/s
		private String label; // label in selected units
		private int units;

		private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		/**
		 * Static, so loadPreferences on any chart recolors the gridlines of all charts.
		 */
		public static int lineColor = Color.CYAN;
		public static int textColor = Color.CYAN;

		public static int alpha = 0x80;
		public static int strokeWidth = 2;

		private static float textSize = 20.0f;

		private static int wideLabelWidth = 20;
		private static int narrowLabelWidth = 20;
		private static int wideBoxWidth = 20;

		private static int gapWidth = 20;

		private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 2.0f, 2.0f }, 0.0f);
		private static final Rect wideBounds = new Rect(0, 0, 1, 1);
		private static final Rect wideBoxBounds = new Rect(0, 0, 1, 1);
		private static final Rect narrowBounds = new Rect(0, 0, 1, 1);
		private Rect labelRect = new Rect();

		public SpeedGridLine(int value_, int units_) {

			units = units_;
			label = Integer.toString(value_);

			switch (units) {
			case 1:
				this.value = (float) (value_ / 2.236936);
				break;
			case 2:
				this.value = (float) (value_ / 1.943844);
				break;
			default:
				this.value = (float) (value_ / 3.6);
				break;
			}
		}

		public float getValue() {
			return value;
		}

		public void setValue(float value_) {
			value = value_;

			switch (units) {
			case 1:
				label = Long.toString(Math.round(value * 2.236936));
				break;
			case 2:
				label = Long.toString(Math.round(value * 1.943844));
				break;
			default:
				label = Long.toString(Math.round(value * 3.6));
				break;
			}
		}

		/**
		 * Label boxes are sized from "000" and "00" so they stay fixed width as values change;
		 * each is grown 5 px on every side after its text width is recorded.
		 */
		public static void updateTextSize(float sz) {
			textSize = sz;
			paint.setTextSize(textSize);
			wideBounds.set(0, 0, 1, 1);
			paint.getTextBounds("000", 0, 3, wideBounds);
			wideLabelWidth = wideBounds.width();

			wideBoxBounds.set(wideBounds);
			wideBoxBounds.inset(-5, -5);

			wideBoxWidth = wideBoxBounds.width();

			paint.getTextBounds("00", 0, 2, narrowBounds);
			narrowLabelWidth = narrowBounds.width();

			narrowBounds.inset(-5, -5);
		}

		public void draw(Canvas c, int w, int h, float max_val, int index) {

			int labelWidth = wideLabelWidth;

			// Three or more characters use the wide box, otherwise the narrow one.
			if (label.length() > 2) {
				labelRect.set(wideBoxBounds);
			} else {
				labelRect.set(narrowBounds);
				labelWidth = narrowLabelWidth;
			}

			// line position
			int line_left = padding.left;
			// y from the value's fraction of max: h = 200, value half of max, top 20 and no
			// padding give y = 120.
			int line_top = (int) (h - padding.bottom - value / max_val * h + plotRect.top);
			int line_right = w - padding.right;

			// labels are shifted left by index to avoid overlapping
			int label_left = w - padding.right - gapWidth - (index % 3) * wideBoxWidth;

			paint.setPathEffect(null);

			// draw grid text
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setAlpha(164);
			labelRect.offsetTo(label_left - labelRect.width() + 5, (int) (line_top - 0.7f * textSize));
			c.drawRect(labelRect, paint);

			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(textColor);
			paint.setAlpha(255);
			paint.setTextSize(textSize);

			// Baseline 0.3 × text size below the line so the text sits roughly centered on it.
			c.drawText(label, label_left, line_top + textSize * 0.3f, paint);

			paint.setColor(lineColor);
			paint.setAlpha(alpha);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setPathEffect(dashEffect);

			// The dashed line is split into two parts, leaving a gap from 1.1 label widths left of
			// the right-aligned text to 0.1 widths right of it.
			c.drawLine(line_left, line_top, label_left - 1.1f * labelWidth, line_top, paint);
			c.drawLine(label_left + 0.1f * labelWidth, line_top, line_right, line_top, paint);
		}
	}

	private static class SpeedMarker {

		private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static float textSize = 20.0f;

		private static int wideWidth = 20;
		private static int narrowWidth = 20;
		private static int paddedWidth = 20;
		private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 2.0f, 2.0f }, 0.0f);
		private static final Rect wideBounds = new Rect(0, 0, 1, 1);
		private static final Rect paddedBounds = new Rect(0, 0, 1, 1);
		private static final Rect narrowBounds = new Rect(0, 0, 1, 1);

		private float speed;
		private String text;
		private int units;
		private float scaledValue;

		public int lineColor = Color.CYAN;
		public int textColor = Color.CYAN;
		public int alpha = 255;
		public int strokeWidth = 3;
		public boolean enabled = true;
		private Rect rect = new Rect();
		private boolean up = true;

		public SpeedMarker(float speed_, int units_) {
			units = units_;
			speed = speed_;

			updateText(speed_);
		}

		public void setLocation(Location loc) {
			speed = loc.getSpeed();
			// While frozen, the marker shows the fix time via TextUtils2.formatClockTime instead
			// of the speed.
			if (frozen) {
				text = TextUtils2.formatClockTime(loc.getTime(), use24Clock);
			} else {
				updateText(speed);
			}
		}

		public void setValue(float value_) {
			speed = value_;
			updateText(speed);
		}

		public void setUnits2(int units_) {
			units = units_;
			updateText(speed);
		}

		/**
		 * Example: 25 m/s in units 0 is 90.0, shown as "90".
		 */
		private void updateText(float speed) {
			switch (units) {
			case 1:
				scaledValue = (float) (speed * 2.236936);
				break;
			case 2:
				scaledValue = (float) (speed * 1.943844);
				break;
			default:
				scaledValue = (float) (speed * 3.6);
				break;
			}
			text = Long.toString(Math.round(scaledValue));
		}

		public static void updateTextSize(float sz) {
			textSize = sz;
			paint.setTextSize(textSize);
			wideBounds.set(0, 0, 1, 1);
			paint.getTextBounds("000", 0, 3, wideBounds);
			wideWidth = wideBounds.width();

			paddedBounds.set(wideBounds);
			paddedBounds.inset(-5, -5);

			paddedWidth = paddedBounds.width();

			paint.getTextBounds("00", 0, 2, narrowBounds);
			narrowWidth = narrowBounds.width();

			narrowBounds.inset(-5, -5);
		}

		public void draw(Canvas c, int x, int top, int h, float max_val) {

			int labelWidth = wideWidth;
			int labelHeight;

			// Same sizing rule as gridline labels: three or more characters take the padded box.
			if (text.length() > 2) {
				rect.set(paddedBounds);
			} else {
				rect.set(narrowBounds);
				labelWidth = narrowWidth;
			}
			labelHeight = rect.height();

			int bottom = h - top;
			int line_left = x;
			float value = speed / max_val; // value [0..1]

			int line_top = padding.top;
			int line_bottom = padding.top + h - padding.bottom;
			int y = padding.top + h / 2;

			if (enabled) {
				// Hysteresis: above 65% of max the label moves low (0.7h), below 35% it moves high
				// (0.3h), and between them it keeps its last place so it does not jump while
				// dragging.
				if (value > 0.65f) {
					up = true;
				} else
					if (value < 0.35f) {
						up = false;
					}
				if (up) {
					y = (int) (padding.top + h * 0.7f);
				} else {
					y = (int) (padding.top + h * 0.3f);
				}
			}

			paint.setPathEffect(null);

			// draw marker text
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setAlpha(164);
			// Box centered on the marker's x (shifted 5 px) and on y.
			rect.offsetTo(x - rect.width() / 2 + 5, y - rect.height() / 2);
			c.drawRect(rect, paint);

			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(textColor);
			paint.setAlpha(255);
			paint.setTextSize(textSize);
			c.drawText(text, x, y + textSize * 0.3f, paint);

			paint.setColor(lineColor);
			paint.setAlpha(alpha);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			// The vertical line is drawn in two pieces, stopping above and below the label box.
			c.drawLine(line_left, line_top, line_left, y - labelHeight / 2, paint);
			c.drawLine(line_left, y + labelHeight / 2, line_left, line_bottom, paint);

		}
	}

	public void loadPreferences() {
		Resources res = getResources();

		// A default that the stored units color replaces when preferences are available.
		unitColor = res.getColor(R.color.unit_color);

		// Haptic feedback comes from the active profile; everything else comes from the current
		// profile.
		SharedPreferences settings = ProfileManager.getActivePrefs(context);
		if (settings != null) {
			hapticFeedback = settings.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		settings = ProfileManager.getCurrentPrefs(context);
		if (settings != null) {
			use24Clock = settings.getBoolean("PREF_24_CLOCK", false);

			useSpeedLimits = settings.getBoolean("PREF_USE_SPEED_LIMITS", true);
			int previousUnits = units;
			units = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			
			// default falls through to case 0, so unknown unit codes get km labels and factors.
			switch (units) {
			default:
			case 0:
				speedUnitLabel = res.getString(R.string.speed_units_km);
				distUnitLabel = res.getString(R.string.dist_units_km);
				speedFactor = 3.6;
				distFactor = 0.001;
				break;
			case 1:
				speedUnitLabel = res.getString(R.string.speed_units_ml);
				distUnitLabel = res.getString(R.string.dist_units_miles_f);
				speedFactor = 2.236936;
				distFactor = 0.000621;
				break;
			case 2:
				speedUnitLabel = res.getString(R.string.speed_units_knots);
				distUnitLabel = res.getString(R.string.dist_units_naval);
				speedFactor = 1.943844;
				distFactor = 0.00054;
				break;
			}
			maxTitle = res.getString(R.string.max_speed_title );
			speedTitle = res.getString(R.string.speed_title );
			// Title text is the speed title, a comma and the unit label.
			label = speedTitle + ", " + speedUnitLabel;
			
			showMax = settings.getBoolean("PREF_SHOW_MAX_SPEED_ON_MAP", true);

			int hudColor = settings.getInt("PREF_HUD_COLOR", Color.WHITE);
			int hudAlpha = settings.getInt("PREF_HUD_ALPHA", 255);
			int oldBaseColor = baseColor;
			baseColor = settings.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			unitColor = settings.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
			
			dimColor = AppUtils.darkenColor(baseColor, 0.1f);

			useLimits = settings.getBoolean("PREF_USE_LIMITS_FOR_CHART", true);

			// Gridline colors are static, so this changes them for every chart.
			SpeedGridLine.lineColor = baseColor;
			SpeedGridLine.textColor = dimColor;
			
			speedMarker.lineColor = baseColor; 
			speedMarker.textColor = unitColor;
			
			maxMarker.lineColor = AppUtils.darkenColor(Color.RED, 0.2f);
			maxMarker.textColor = Color.RED;

			// Must follow reading useLimits and units, since setupGridlines branches on both.
			setupGridlines(settings);
			
			// Runs after setupGridlines so limitLine exists when computeScale sets its value; also
			// clamps units and refreshes both marker texts.
			setUnits(units);
		}
	}

}
