/*
 * Draws altitude profiles of location tracks as a line chart under a title, with dashed horizontal
 * reference lines, a touch cursor and a maximum marker. setDataSegments wraps each location list
 * in an ElevationSegment, finds the highest point, has applyScale round the vertical axis up, and
 * has layoutSegments split the width among segments by point count so that each segment builds its
 * own vertex array. Touches go through highlightAt, which maps x to a location, moves the cursor
 * and notifies listeners. loadPreferences sets units, unitScale and colours, and the constructor
 * calls it. The static padding, chartRect, unitScale and linePaint are shared by every instance
 * and by the nested label classes.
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
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;

import java.util.ArrayList;
import java.util.Iterator;

public class ElevationChart extends View {
		
	/**
	 * Callbacks sent through listeners: onLocationSelected from highlightAt while the finger is
	 * down and onTouchEnd on ACTION_UP; this class always passes 1 as the index.
	 */
	public interface ChartListener {
		void onLocationSelected(int index, Location location);
		void onTouchEnd(int index);
	}
	
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Static, so all charts and every ElevationSegment share it; ElevationSegment.draw resets its
     * colour and stroke on each call.
     */
    protected static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private int areaAlpha = 0xFF;
    private int areaColor = Color.BLACK;
    private boolean hasBorder = false;
    private int borderColor = Color.WHITE;
    private int borderWidth = 2;
    /**
     * Takes borderWidth's value once at construction.
     */
    private int borderInset = borderWidth;
    /**
     * Background shape chosen in onDraw: 0 circle, 1 rectangle, 2 rounded rectangle.
     */
    private int shape = 1;
    private RectF bounds = new RectF();
    
    /**
     * Static, so setPadding on one chart changes drawing in every chart and in both label classes.
     */
    private final static Rect padding = new Rect();
    /**
     * Static drawing area written by layoutSegments and read by onDraw and AltitudeLabel.draw.
     */
    static final Rect chartRect = new Rect();
    /**
     * Display units per metre: 1 for metres, 3.281 for feet, set by loadPreferences; static
     * because the label classes convert with it.
     */
    private static double unitScale = 0;
    
    private ArrayList<ArrayList<Location>> dataSegments = null;
    private int units = 0;
    
    private ArrayList<AltitudeLabel> altitudeLabels = new ArrayList<AltitudeLabel>();
    /**
     * Top of the vertical axis in metres, computed by applyScale.
     */
    private float scaleMax = 0;
    /**
     * Label text size, clamped to 20..42 px by layoutSegments.
     */
    private float labelSize = 20;

    private AltitudeLabel baseLabel = null;
    /**
     * Chooses between limits loaded from preferences and default limits in rebuildMarkers.
     */
    private boolean useLimits = true;
    
    /**
     * 0 builds reference lines from the limits in rebuildMarkers; 1 builds none.
     */
    protected final int chartType;
    
    private ListenerList<ChartListener> listeners = new ListenerList<ElevationChart.ChartListener>();
    
	private int defaultColor = Color.CYAN;
	private int defaultAlpha = 128;
	private int defaultStyle = 1;

	private ArrayList<AlertSettings> tracks = new ArrayList<AlertSettings>();
	/**
	 * Filled by SpeedLimitUtils in rebuildMarkers; each entry's edge becomes one reference line.
	 */
	private ArrayList<AlertSettings> history = new ArrayList<AlertSettings>();
	
	private float touchX = 0, touchY = 0;
    private final CursorLabel cursorMarker = new CursorLabel(0, units);
    /**
     * The constructor sets followsCursor to false on this marker, so its box stays vertically
     * centred.
     */
    private final CursorLabel maxMarker = new CursorLabel(0, units);
    private boolean cursorVisible = false;
    private int cursorX = 0;
    
    /**
     * Copy of the last selected point; a time of 0 means nothing was selected, which
     * setDataSegments checks before it restores the cursor.
     */
    private Location cursorLocation = new Location(LocationManager.GPS_PROVIDER);
    /**
     * Null until setDataSegments runs; layout, drawing and touch code return early while it is
     * null.
     */
    ArrayList<ElevationSegment> segments = null;
    private float maxElevation = 0;
    private Location maxLocation = new Location(LocationManager.GPS_PROVIDER);
    
    /**
     * Segment i gets segmentColors[i % 2], so neighbouring segments alternate colour.
     */
    private int[] segmentColors = new int[] {Color.WHITE, Color.CYAN};
    
	private Context context;
    
    private boolean showMaxMarker = true;
    private int maxMarkerX = 0;
    
    private boolean hapticFeedback = true;
    
    String unitsText = "m";
    String maxLabel = "Max";
    String titleText = "ELEVATION";
    String label = "";
    
    protected int unitColor;
    protected int baseColor = ToolColors.colorBlue;
    protected int baseColorFaint;

    /**
     * The typeface is created once and shared by later instances; loadPreferences must run here so
     * that unitScale and units are set before any data is scaled.
     */
    public ElevationChart(Context context, int chartType) {
		super(context);
		this.context = context;
		this.chartType = chartType;
		if (sharedTypeface == null)
			sharedTypeface = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(sharedTypeface);
		loadPreferences();
		maxMarker.followsCursor = false;
	}

    protected static Typeface sharedTypeface;

    public void addListener (ChartListener listener) {
    	listeners.add(listener);
    }
    
    private void notifyLocation(final Location location) {
    	listeners.dispatch(new ListenerList.ListenerCallback<ElevationChart.ChartListener>() {
			@Override
			public void call(ChartListener listener) {
				listener.onLocationSelected(1, location);
			}
		});
    }
    
    private void notifyTouchUp() {
    	listeners.dispatch(new ListenerList.ListenerCallback<ElevationChart.ChartListener>() {
			@Override
			public void call(ChartListener listener) {
				listener.onTouchEnd(1);
			}
		});
    }
    
    /**
     * Clears and refills altitudeLabels: for chart type 0 it fills history with limit settings and
     * turns each edge, given in display units, into a label.
     */
    private void rebuildMarkers() {
        altitudeLabels.clear();
        if (chartType == 0) {
    		SharedPreferences settings = ProfileManager.getActivePrefs(context);
    		if (useLimits)
    			SpeedLimitUtils.loadLimits(history, settings, units);
    		else
    			SpeedLimitUtils.fillDefaultLimits(history, units);
    		
    		// Whichever of this line or applyScale creates baseLabel first sets its initial value,
    		// and applyScale then overwrites its altitude with scaleMax.
    		if (baseLabel == null)
    			baseLabel = new AltitudeLabel(260, units); 

    		for (AlertSettings limit : history)
    			altitudeLabels.add(new AltitudeLabel(limit.edge, units));
        }
        else if (chartType == 1) {
        	
        }
     
    }
    
    public void setUnits(int unit) {
    	if (unit > 1)
    		units = 0;
    	else
    		units = unit;
    	
    	// The net mapping is that only 1 stays 1 and every other value, including negatives such
    	// as -1, becomes 0.
    	switch (unit) {
    		case 0: 	units = 0; 			break;
    		case 1:     units = 1;          break;
    		default: units = 0;
    	}
    	
    	// Rescaling updates scale values and rebuilds the paths with the new scale.
    	if (segments != null) {
    		applyScale (maxElevation, segments);
    		relayoutSegments();
    		invalidate();
    	}
    	
    	// The markers get the raw argument, but their text is computed from unitScale.
    	cursorMarker.setUnits3(unit);
    	maxMarker.setUnits3(unit);
    }

    public void setPadding(int all) {
    	padding.set(all, all, all, all);
    }
    
    /**
     * Does not call the View implementation, so only the static rect used by this class's drawing
     * changes.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
    	padding.set(left, top, right, bottom);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the offered width and one eighth of the offered height whatever the spec mode; a
        // 1080x1920 offer gives 1080x240.
        setMeasuredDimension(widthSize, heightSize / 8);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Segment bounds, paths and marker positions depend on the view size, so they are
        // recomputed here.
        relayoutSegments();
    }

    /**
     * Totals the points again, redistributes the width and then moves both markers to the new x of
     * their stored locations.
     */
    private void relayoutSegments() {
        if (segments == null)
            return;
        int count = 0;
        for (ElevationSegment segment : segments)
            count += segment.getPointCount();
        layoutSegments(segments, count);
        // the markers move with their locations
        maxMarkerX = positionOf(maxLocation);
        if (cursorVisible)
            cursorX = positionOf(cursorLocation);
    }

    /**
     * Returns segment left plus the pixel offset of the first point with the same timestamp, or -1
     * when no segment has one.
     */
    private int positionOf(Location location) {
        for (ElevationSegment segment : segments) {
            int index = segment.indexOf(location);
            if (index != -1)
                return segment.getBounds().left + index;
        }
        return -1;
    }

    /**
     * Draws in this order: background, border or baseline, title, segment lines, reference lines,
     * cursor and max marker, so later items cover earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int cx = width / 2;
        final int cy = height / 2;
        final int pw = width - padding.left - padding.right;
        final int ph = height - padding.top - padding.bottom;

        areaPaint.setColor(areaColor);
        areaPaint.setAlpha(areaAlpha);
        areaPaint.setStyle(Paint.Style.FILL);

        // Draw the background area
        if (shape == 0) { // Circle
            final float radius = Math.min(cx, cy);
            canvas.drawCircle(cx, cy, radius, areaPaint);
        } else if (shape == 1) { // Rectangle
            // The right edge is pw - padding.right; a 1000 px width with 10 px padding on each
            // side gives bounds 10..970.
            bounds.set(padding.left, padding.top, pw - padding.right, ph - padding.bottom);
            canvas.drawRect(bounds, areaPaint);
        } else if (shape == 2) { // Round corners
            bounds.set(padding.left, padding.top, 
            		pw - padding.right, ph - padding.bottom);
            // The corner radius is 15% of the shorter side.
            final float radius = Math.min(bounds.width(), bounds.height()) * 0.15f;
            canvas.drawRoundRect(bounds, radius, radius, areaPaint);
        }
        
        // Draw the border
        if (hasBorder) {
            areaPaint.setColor(borderColor);
            areaPaint.setAlpha(255);
            areaPaint.setStyle(Paint.Style.STROKE);
            // Half of the stroke falls on each side of the path, so doubling keeps borderWidth
            // inside it.
            areaPaint.setStrokeWidth(borderWidth * 2);
            
            if (shape == 0) {
                final float radius = Math.min(cx, cy) - borderInset * 2;
                canvas.drawCircle(cx, cy, radius, areaPaint);
            } else if (shape == 1) {
                bounds.set(borderInset, borderInset, 
                		pw - borderInset - 1, ph - borderInset - 1);
                canvas.drawRect(bounds, areaPaint);
            } else if (shape == 2) {
                bounds.set(borderInset, borderInset, 
                		pw - borderInset - 1, ph - borderInset - 1);
                float radius = Math.min(bounds.width(), bounds.height()) * 0.15f;
                canvas.drawRoundRect(bounds, radius, radius, areaPaint);
            }
        }
        else {
            // With no border, only a faint line along the bottom of bounds is drawn, using the
            // bounds set by the background branch; for the circle shape bounds keeps its previous
            // value.
            areaPaint.setColor(borderColor);
            areaPaint.setAlpha(128);
            areaPaint.setStyle(Paint.Style.STROKE);
            areaPaint.setStrokeWidth(borderWidth);
        	canvas.drawLine(bounds.left, bounds.bottom - borderWidth, 
        			bounds.right, bounds.bottom - borderWidth, areaPaint);
        }
        
        // Draw label
        textPaint.setColor(baseColor);
        textPaint.setAlpha(196);
        // The title text is 15% of the view height, e.g. 36 px for a 240 px view.
        final float textSize = height * 0.15f;
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, 10, ph - borderInset - textSize, textPaint);

        if (segments != null) {
        	for (ElevationSegment segment : segments) {
        		segment.draw(canvas);
        	}
        }

        // draw markers
        drawMarkers(canvas, chartRect.width(), chartRect.height());
        
        // Passes the chart height and padded view height as the label's width and height
        // arguments.
        if (cursorVisible)
        	cursorMarker.draw(canvas, cursorX, chartRect.height(), ph, scaleMax);
        
        if (showMaxMarker)
        	maxMarker.draw(canvas, maxMarkerX, chartRect.height(), ph, scaleMax);
    }
    
    
    /**
     * Only labels below scaleMax are drawn, and l counts just those, so they rotate through three
     * horizontal slots; the base label takes the next slot after them.
     */
    private void drawMarkers(Canvas canvas, int width, int height) {
    	int l = 0;
    	for (AltitudeLabel limitLabel : altitudeLabels) {
    		if (limitLabel.getAltitude2() < scaleMax) {
    	    	limitLabel.draw(canvas, width, height, scaleMax, l);
    			l++;
    		}
    	}
        if (baseLabel != null)
        	baseLabel.draw(canvas, width, height, scaleMax, l);
    }
    
    /**
     * Down and move both select the point under x; returning true keeps the move and up events
     * coming. The cursor stays visible after up, and other actions go to View.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                touchY = event.getY();
                highlightAt(touchX);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                event.getY();
                highlightAt(x);
                return true;
            }
            case MotionEvent.ACTION_UP: {
            	notifyTouchUp();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Finds the first segment whose bounds include the rounded x, both edges inclusive, so a
     * shared edge pixel goes to the earlier segment; a miss or null location changes nothing.
     */
    private void highlightAt(float x) {
    	if (segments == null)
    		return;
    	
    	int m = Math.round(x);
    	Location location = null;
    	for (ElevationSegment segment : segments) {
    		Rect bounds = segment.getBounds();
    		if (bounds.left <= m && bounds.right >= m) {
    			location = segment.locationAt(m);
    			break;
    		}
    	}
    	
    	if (location != null) {
        	notifyLocation(location);
        	cursorVisible = true;
        	// Uses the raw touch x rather than the x of the chosen point.
        	cursorX = (int)x;
        	// Copied so that a later relayout or data reload can find the point again by
        	// timestamp.
        	cursorLocation.set(location);
        	cursorMarker.setAltitude((float) location.getAltitude());
        	invalidate(); // request to draw itself
        }
    }
    
    /**
     * Null data is ignored. Segments are scaled and laid out before they are stored, then the
     * cursor, markers and max marker are placed on them.
     */
    public void setDataSegments(ArrayList<ArrayList<Location>> data) {
    	Log.d("ElevationChart", "setDataSegments");
    	if (data == null)
    		return;
    	
        // Create elevation segments...
        Iterator<ArrayList<Location>> it = data.iterator();
        ArrayList<ElevationSegment> elevs = new ArrayList<ElevationSegment>();
        int i = 0; 
        while(it.hasNext()) {
        	ElevationSegment segment = new ElevationSegment(it.next());
        	segment.setColor(segmentColors[i % segmentColors.length]);
        	elevs.add(segment);
        	i++;
        }
        
        // Get scale max
        Iterator<ElevationSegment> segmentIt = elevs.iterator();
        float maxelv = 0;
        i = 0;
        int segmentCount = 0, maxSegment = 0;
        // Sums points across segments for the layout; the comparison is strictly greater, so ties
        // keep the first maximum, and if all altitudes are at most 0 the maximum stays 0 in
        // segment 0.
        while(segmentIt.hasNext()) {
        	ElevationSegment segment = segmentIt.next();
        	segmentCount += segment.getPointCount();
        	if (segment.getMaxAltitude() > maxelv) {
        		maxelv = segment.getMaxAltitude();
        		maxLocation.set(segment.getMaxLocation());
        		maxSegment = i;
        	}
        	i++;
        }

        // Must come before layoutSegments, because setBounds builds each path with the segment's
        // scale.
        applyScale(maxelv, elevs); 
        layoutSegments(elevs, segmentCount);

        dataSegments = data;
        maxElevation = maxelv;
        segments = elevs; 
        // The cursor is kept only if a point with the same timestamp exists in the new data.
        if (cursorLocation.getTime() != 0) {
        	int index = -1;
            for (ElevationSegment e : segments) {
                index = e.indexOf(cursorLocation);
                if (index != -1) {
                	cursorX = e.getBounds().left + index;
                	break;
                }
            }
            if (index == -1)
            	cursorVisible = false;
            else
            	cursorVisible = true;
        }
        rebuildMarkers();
        
        if (showMaxMarker) {
        	maxMarker.setAltitude(maxelv);
        	// indexOf may return -1 if the max location is not found, which puts the marker just
        	// left of that segment's left edge.
        	maxMarkerX = segments.get(maxSegment).getBounds().left
        			+ segments.get(maxSegment).indexOf(maxLocation);
        }
        
        invalidate(); // request to draw itself
	}

	/**
	 * chartRect is the whole view, or inset when there is a border; its top moves down by
	 * labelSize to leave room for text, and the width is shared by point count. For 1000 px and
	 * segments of 300 and 200 points, each point gets 2 px, giving 600 and 400 px.
	 */
	private void layoutSegments(ArrayList<ElevationSegment> elevs, int size) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        chartRect.set(0, 0, width, height);
        if (hasBorder) {
            // Shrinks the area by 4 * borderInset and starts it at 2 * borderInset; with
            // borderInset 2 that is 4 px.
            width -= 2 * borderInset * 2;
            height -= 2 * borderInset * 2;
            chartRect.set(borderInset * 2, borderInset * 2, width, height);
        }

        labelSize = height / 8;
        if (labelSize < 20)
        	labelSize = 20;
        if (labelSize > 42)
        	labelSize = 42;
        chartRect.top += labelSize; 
        
        float pixelsPerPoint = width / (float)size;
		int startPos = chartRect.left;

        Rect r = new Rect(chartRect);        
        for(ElevationSegment segment : elevs) {
        	r.left = startPos;
        	// Truncation to int can drop a fraction of a pixel per segment, but startPos moves by
        	// the actual width, so segments never overlap or leave gaps.
        	r.right = (int)(startPos + segment.getPointCount() * pixelsPerPoint);
        	startPos += r.width();
        	segment.setBounds(r);
        }
        
        // The measure methods are static and set text sizes for every label of each class.
        AltitudeLabel.measure(labelSize);
        CursorLabel.measure(labelSize);
	}

	/**
	 * Rounds the maximum up to the next multiple of 10 display units and converts it back to
	 * metres. 123.4 m in metres gives 123, then 130; in feet 123.4 * 3.281 = 404.87, truncated to
	 * 404, raised to 410, which is 124.96 m. An exact multiple such as 120 still goes up to 130.
	 */
	private void applyScale(float maxelv, ArrayList<ElevationSegment> elevs) {
		int elv = (int)(maxelv * unitScale);
		scaleMax = (float) ((elv + (10 - (elv % 10))) / unitScale); // Round max height up to the next 10 display units
		
		if (baseLabel == null)
			baseLabel = new AltitudeLabel(200, units);
		// The base label shows the top of the axis.
		baseLabel.setAltitude(scaleMax);
		
		for (ElevationSegment segment : elevs)
			segment.setScale(scaleMax);
	}
	
	/**
	 * Haptic feedback comes from the active prefs and the rest from the current prefs. A units
	 * value of "1", the default, selects feet and any other number selects metres; a non-numeric
	 * value makes Integer.parseInt throw NumberFormatException.
	 */
	public void loadPreferences() {
		Resources res = getResources();
		unitColor = res.getColor(R.color.unit_color);
		
		final SharedPreferences settings1 = ProfileManager.getActivePrefs(context);
    	if (settings1 != null) {
			hapticFeedback = settings1.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
		final SharedPreferences settings = ProfileManager.getCurrentPrefs(context);
		if (settings != null) {
			int oldUnits = units;
			units = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			switch (units) {
			case 1:
				unitsText = res.getString(R.string.elevation_units_feet);
				unitScale = 3.281;
				break;
			default:
				unitsText = res.getString(R.string.elevation_units_meters);
				unitScale = 1;
				break;
			}
			maxLabel = res.getString(R.string.max_speed_title);
			titleText = res.getString(R.string.elevation_title);
			
			label = titleText + ", " + unitsText; 

			showMaxMarker = settings.getBoolean("PREF_SHOW_MAX_SPEED_ON_MAP", true);

            settings.getInt("PREF_HUD_COLOR", Color.WHITE);
            settings.getInt("PREF_HUD_ALPHA", 0xFF);

            int oldBaseColor = baseColor;
            baseColor = settings.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
            unitColor = settings.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
		    baseColorFaint = AppUtils.darkenColor(baseColor, 0.1f);
            useLimits = settings.getBoolean("PREF_USE_LIMITS_FOR_CHART", true);

		    // These fields are static, so the colours apply to every AltitudeLabel in every chart.
		    AltitudeLabel.lineColor = baseColor;
		    AltitudeLabel.textColor = baseColorFaint;
            
		    cursorMarker.lineColor = baseColor;
		    cursorMarker.textColor = unitColor;
		    
		    maxMarker.lineColor = AppUtils.darkenColor(Color.RED, 0.2f);
		    maxMarker.textColor = Color.RED;
		    
		    // setUnits then reapplies scale and layout if data is already loaded.
		    rebuildMarkers();
		    setUnits(units);
		}

	}

	/**
	 * One track drawn with Canvas.drawLines, which joins vertices two at a time. Each point is
	 * stored twice, giving pairs (bottom, p0), (p0, p1), (p1, p2) and so on up to (last, bottom),
	 * so the separate lines form one continuous outline.
	 */
	private static class ElevationSegment {
		private final ArrayList<Location> locations;
		private float maxAltitude = 0;
		private float scale = 0;
		private Location maxLocation = new Location(LocationManager.GPS_PROVIDER);
		private int maxIndex = 0;
		
		private Rect bounds = new Rect();
		float pixelsPerPoint = 1;
		Path path = new Path();
		float[] points = null; 
		int vertexCount = 0;
		
		private int color = Color.WHITE;

		/**
		 * Picks the first highest altitude; if every altitude is at most 0, index 0 becomes the
		 * maximum point, and an empty list makes get(0) throw IndexOutOfBoundsException.
		 */
		public ElevationSegment(ArrayList<Location> locations) {
			this.locations = locations;
			// (n + 4) * 4 floats hold 2n + 8 vertices: two per point plus the start and end
			// vertices.
			points = new float[(this.locations.size() + 4) * 4];
			maxAltitude = 0;
			if (this.locations != null) {
				int i = 0, idx = 0;
				for (Location location : this.locations) {
					float elv = (float) location.getAltitude();
					if (elv > maxAltitude) {
						maxAltitude = elv;
						idx = i;
					}
					i++;
				}
				maxLocation.set(this.locations.get(idx));
			}
		}
		
		public int getPointCount() { return locations == null? 0 : locations.size(); }
		public float getMaxAltitude() { return maxAltitude; }
		public Location getMaxLocation() { return maxLocation; } 
		public Rect getBounds() { return bounds; }
		
		/**
		 * Copies the rect and rebuilds the path at once, so setScale must already have run.
		 */
		public void setBounds(Rect rect) {
			bounds.set(rect);
			buildPath();
		}
		
		/**
		 * Converts x to a point index by rounding. With left 600 and 2 px per point, x 611 gives
		 * 5.5, which rounds to 6; an index past the end returns null.
		 */
		public Location locationAt(int offset) {
			int m = Math.round((offset - bounds.left) / pixelsPerPoint);
			
			return m < locations.size()? locations.get(m) : null;
		}

		/**
		 * Matches points by timestamp and returns a pixel offset, not a list index: point 7 at 2.5
		 * px per point gives 17.
		 */
		public int indexOf(Location location) {
			int i = 0;
			for (Location l : locations) {
				if (l.getTime() == location.getTime())
					return (int) (i * pixelsPerPoint);
				i++;
			}
			return -1;
		}
		
		/**
		 * Maps altitude to y = top + (1 - altitude / scale) * h, so altitude equal to scale lands
		 * on the top and 0 on the bottom. For h 200, scale 130 and altitude 65, y is top + 100.
		 */
		private void buildPath() {
			float elv = 0;
			
			ArrayList<float[]> newPoints = new ArrayList<float[]>();
			pixelsPerPoint = bounds.width() / (float)locations.size();

			int h = bounds.height();
			float left = bounds.left;
			int px2 = bounds.left + 1;

			points[0] = left;
			points[1] = bounds.top + h;
			vertexCount = 1;
			
			try {
				// left advances by pixelsPerPoint per point. When it crosses the next pixel
				// column, the average of the points gathered so far is written at column px2 - 1,
				// and the current point starts the next average. Points after the last crossing
				// are not written.
				if (pixelsPerPoint < 1) {
					// several points share one pixel column: draw their average
					float ptCount = 0;
					for (Location location : locations) {
						float loc = (float) location.getAltitude();
						left += pixelsPerPoint;
						if (px2 <= (int) left) {
							points[vertexCount * 2 + 0] = px2 - 1;
							points[vertexCount * 2 + 1] = bounds.top + (1 - (elv / ptCount) / scale) * h;
							vertexCount++;
							
							points[vertexCount * 2 + 0] = px2 - 1;
							points[vertexCount * 2 + 1] = bounds.top + (1 - (elv / ptCount) / scale) * h;
							vertexCount++;
							
							px2++;
							elv = loc;
							ptCount = 1;
						}
						else {
							elv += loc;
							ptCount++;
						}
					}
					
					// Closes the outline back to the bottom edge.
					points[vertexCount * 2 + 0] = px2 - 2;
					points[vertexCount * 2 + 1] = bounds.top + h;
					vertexCount++;
				}
				else {
					for (Location location : locations) {
						points[vertexCount * 2 + 0] = left;
						points[vertexCount * 2 + 1] = (float)(bounds.top + (1 - (location.getAltitude() / scale)) * h);
						vertexCount++;
						points[vertexCount * 2 + 0] = left;
						points[vertexCount * 2 + 1] = (float)(bounds.top + (1 - (location.getAltitude() / scale)) * h);
						vertexCount++;
						
						left = pixelsPerPoint + left;
					}
					
					// left has already moved past the last point, so it is stepped back one point
					// for the closing vertex.
					points[vertexCount * 2 + 0] = left - pixelsPerPoint;
					points[vertexCount * 2 + 1] = bounds.top + h;
					vertexCount++;
				}
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				Log.e("ElevationChart", ex.getMessage() + " for " + locations.size() + "points");
			}
		}

		public void draw(Canvas canvas) {
			if (bounds == null)
				return;
			
			if (points == null)
				return;
			
			linePaint.setColor(color);
			linePaint.setStrokeWidth(2);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			
			// The count is in floats: two per vertex.
			canvas.drawLines(points, 0, vertexCount * 2, linePaint);
		}

		public void setScale(float newscale) {
			scale = newscale;
		}
		
		public void setColor(int newColor) {
			color = newColor;
		}
	}
	
	/**
	 * Dashed horizontal line at an altitude, broken around a boxed value; its sizes and colours
	 * are static and shared by every instance.
	 */
	private static class AltitudeLabel {
		private static final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public static int lineColor = Color.CYAN;
		public static int textColor = Color.CYAN;
		public static int lineAlpha = 128;
		public static int lineWidth = 2;
		
		private String text;
		private float altitude;
		private Rect labelBounds = new Rect();
		private static float textSize = 20;
		private static int labelWidth = 20;
		private static int shortLabelWidth = 20;
		private static int slotWidth = 20;
		private static int slotOffset = 20;
		/**
		 * Static, so the last label constructed decides which width measure uses.
		 */
		private static int units;

		private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 2, 2 }, 0);
		private static final Rect measureRect = new Rect(0,0,1,1);
		private static final Rect lRect = new Rect(0,0,1,1);
		private static final Rect sRect = new Rect(0,0,1,1);

		/**
		 * scale is in display units and the stored altitude is in metres: 500 with feet gives
		 * 152.4 m, and the text shows 500.
		 */
		public AltitudeLabel(int scale, int units) {
			AltitudeLabel.units = units;
			text = Integer.toString(scale);
			altitude = (float) (scale / unitScale);
		}

		public float getAltitude2() {
			return altitude;
		}

		/**
		 * Takes metres and shows the value rounded in display units.
		 */
		public void setAltitude(float speed) {
			altitude = speed;
			text = Long.toString(Math.round(altitude * unitScale));
		}

		/**
		 * Measures "0000" for metres or "00000" for feet as the long width and "000" as the short
		 * one, each box padded 5 px on every side.
		 */
		static public void measure(float tSize) {
			textSize = tSize;
			labelPaint.setTextSize(textSize);
			measureRect.set(0, 0, 1, 1);
			if (units == 0)
				labelPaint.getTextBounds("0000", 0, 4, measureRect);
			else
				labelPaint.getTextBounds("00000", 0, 5, measureRect);
			
			labelWidth = measureRect.width();
			lRect.set(measureRect);
			lRect.inset(-5, -5);
			slotWidth = lRect.width();
			labelPaint.getTextBounds("000", 0, 3, sRect);
			shortLabelWidth = sRect.width();
			sRect.inset(-5, -5);
		}
		
		/**
		 * Text longer than three characters uses the long box. count % 3 picks one of three slots
		 * stepping left from the right edge by slotWidth.
		 */
		public void draw(Canvas canvas, int width, int height, float maxscale, int count) {
			int w = labelWidth;
			if (text.length() > 3) {
				labelBounds.set(lRect);
				w = labelWidth;
			} else {
				labelBounds.set(sRect);
				w = shortLabelWidth;
			}
			
			int left = padding.left;
			// With height 200, padding.bottom 0, altitude 65, maxscale 130 and chartRect.top 30, y
			// is 200 - 100 + 30 = 130.
			int y = (int) (height - padding.bottom - (altitude / maxscale) * height + chartRect.top);
			int marginRight = width - padding.right;
			int centerX = width - padding.right - slotOffset - (count % 3) * slotWidth;
			
			labelPaint.setPathEffect(null);
			labelPaint.setStyle(Paint.Style.FILL);
			labelPaint.setColor(Color.BLACK);
			labelPaint.setAlpha(164);
			
			// The text is right-aligned at centerX, so the box ends 5 px past centerX.
			labelBounds.offsetTo(centerX - labelBounds.width() + 5, (int) (y - textSize * 0.7f));
			canvas.drawRect(labelBounds, labelPaint);
			
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			labelPaint.setColor(textColor);
			labelPaint.setAlpha(255);
			labelPaint.setTextSize(textSize);
			canvas.drawText(text, centerX, y + textSize * 0.3f, labelPaint);
			
			labelPaint.setColor(lineColor);
			labelPaint.setAlpha(lineAlpha);
			labelPaint.setStyle(Paint.Style.STROKE);
			labelPaint.setStrokeWidth(lineWidth);
			labelPaint.setPathEffect(dashEffect);
			// The two dashed pieces leave a gap from centerX - 1.1w to centerX + 0.1w for the
			// text.
			canvas.drawLine(left, y, centerX - w * 1.1f, y, labelPaint);
			canvas.drawLine(w * 0.1f + centerX, y, marginRight, y, labelPaint);
		}
	}

	/**
	 * Vertical line at x with a boxed altitude value; used for the touch cursor and the maximum
	 * marker.
	 */
	private static class CursorLabel {
		private static final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static float textSize = 20;
		private static int labelWidth = 20;
		private static int shortLabelWidth = 20;
		private static int paddedWidth = 20;
		private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 2, 2 }, 0);
		private static final Rect measureRect = new Rect(0,0,1,1);
		private static final Rect paddedRect = new Rect(0,0,1,1);
		private static final Rect shortMeasureRect = new Rect(0,0,1,1);
		
		public int lineColor = Color.CYAN;
		public int textColor = Color.CYAN;
		public int lineAlpha = 255;
		public int lineWidth = 3;
		public boolean followsCursor = true;
		 
		private String text;
		private float altitude;
		private float scaledAltitude;

		private Rect labelBounds =  new Rect();
		private boolean above = true;

		private int units;

		public CursorLabel (float initAltitude, int units) {
			this.units = units;
			altitude = initAltitude;
			updateText(initAltitude);
		}
		
		public void setAltitude(float newAltitude) {
			altitude = newAltitude;
			updateText(newAltitude);
		}
		
		public void setUnits3(int newUnits) {
			units = newUnits;
			updateText(altitude);
		}

		/**
		 * Shows metres converted with unitScale: 152.4 m in feet becomes 500.02, shown as "500".
		 */
		private void updateText(float altitude) {
			scaledAltitude = (float) (altitude * unitScale);
			text = Long.toString(Math.round(scaledAltitude));
		}

		/**
		 * Measures "000" for the long box and "00" for the short one, each padded 5 px.
		 */
		static public void measure(float tSize) {
			textSize = tSize;
			labelPaint.setTextSize(textSize);
			measureRect.set(0, 0, 1, 1);
			labelPaint.getTextBounds("000", 0, 3, measureRect);
			labelWidth = measureRect.width();
			paddedRect.set(measureRect);
			paddedRect.inset(-5, -5);
			paddedWidth = paddedRect.width();
			labelPaint.getTextBounds("00", 0, 2, shortMeasureRect);
			shortLabelWidth = shortMeasureRect.width();
			shortMeasureRect.inset(-5, -5);
		}
		
		/**
		 * A ratio above 0.65 puts the box at 70% of the height and below 0.35 at 30%; between them
		 * the last choice is kept so the box does not flicker. With followsCursor false the box
		 * stays at half height.
		 */
		public void draw(Canvas canvas, int x, int width, int height, float maxscale) {
			int w = labelWidth;
			if (text.length() > 2) {
				labelBounds.set(paddedRect);
				w = labelWidth;
			} else {
				labelBounds.set(shortMeasureRect);
				w = shortLabelWidth;
			}
			
			int chartHeight = height - width;
			
			float ratio = altitude / maxscale;
			
			int top = padding.top;
			int bottom = padding.top + height - padding.bottom;
			int centerY = padding.top + height / 2; 
			
			if (followsCursor) {
				if (ratio > 0.65f)
					above = true;
				else if (ratio < 0.35f)
					above = false;
				
				if (above)
					centerY = (int) (padding.top + height * 0.7f);
				else
					centerY = (int) (padding.top + height * 0.3f);
			}

			labelPaint.setPathEffect(null);
			labelPaint.setStyle(Paint.Style.FILL);
			labelPaint.setColor(Color.BLACK);
			labelPaint.setAlpha(164);
			
			// Centres the box on x with a 5 px shift to the right.
			labelBounds.offsetTo(x - labelBounds.width() / 2 + 5, centerY - labelBounds.height() / 2);
			canvas.drawRect(labelBounds, labelPaint);
			
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setColor(textColor);
			labelPaint.setAlpha(255);
			labelPaint.setTextSize(textSize);
			canvas.drawText(text, x, centerY + textSize * 0.3f, labelPaint);
			
			labelPaint.setColor(lineColor);
			labelPaint.setAlpha(lineAlpha);
			labelPaint.setStyle(Paint.Style.STROKE);
			labelPaint.setStrokeWidth(lineWidth);

			// The line is split so it stops at the box edges.
			canvas.drawLine(x, top, x, centerY - labelBounds.height() / 2, labelPaint);
			canvas.drawLine(x, labelBounds.height() / 2 + centerY, x, bottom, labelPaint);
		}
		
	}
	
}
