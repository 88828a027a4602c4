/*
 * Wraps a Google Maps MapView to implement MapController. It draws a recorded track as a polyline
 * with start and finish flag markers, keeps moving location and elevation markers, a course arrow
 * with an accuracy circle and connecting line, and fades in POI markers. The GoogleMap arrives
 * asynchronously in onMapReady, which registers the listeners once and draws any track stored
 * earlier, so setTrack works before or after the map is ready. Camera moves, map taps and marker
 * taps are forwarded to the single MapLayer given to addLayer. Marker icons are bitmaps drawn from
 * icon-font glyphs, using colors read from the current profile preferences in the constructor.
 */
package com.valnozo.core.map;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.valnozo.util.ToolColors;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.geo.BoundingBox;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.poi.PoiItem;
import com.valnozo.toolcore.theme.ColorScheme;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.toolcore.util.TextUtils2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own map-ready, camera, click and marker-click listener; every drawing method checks
 * googleMap, which stays null until onMapReady runs.
 */
public class TrackMapView implements MapController, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
	
    /**
     * These colors are static, so all instances share them; each constructor overwrites them from
     * the profile preferences, and the values here apply only when no preferences are available.
     */
    private static int					speedMarkColor = Color.WHITE;
    private static int					elevationMarkColor = Color.GREEN;
    private static int					trackColor = Color.RED;
    private static int					locationMarkColor = Color.CYAN;
    private static int					poiParkingColor = Color.BLUE;	
    private static int 					baseUiColor = Color.RED;	

	private MapView										mapView = null;
	private UiSettings									uiSettings = null;
	/**
	 * Keeps onMapReady from registering the listeners a second time if it is called again.
	 */
	private boolean										listenersSet = false;
	/**
	 * Location and elevation each use a pair of markers at the same spot, one with title only and
	 * one that also carries a snippet; the update*InfoWindow methods keep only one of each pair
	 * visible.
	 */
	private Marker 										locationMarker = null;
	private Marker 										locationInfoMarker = null;
	private Marker 										elevationMarker = null;
	private Marker 										elevationInfoMarker = null;
	private Marker 										trackStartMarker = null;
	private Marker 										trackEndMarker = null;
	private Marker 										courseMarker = null;
	/**
	 * Built once in the constructor and reused as the icon of every POI marker.
	 */
	private final Bitmap 								parkingBitmap;
	private final Bitmap 								arrowBitmap;
	private ColorScheme									mapSettings = new ColorScheme();
	private final Context 								context;
	/**
	 * Width and height in pixels of the label and flag bitmaps.
	 */
	private int											markerSize = 66;
	
	private GoogleMap 									googleMap = null;
	private NavigationSink 								overlay = null;
	private Track										track = null;
	/**
	 * Replaced on every drawTrack so only one track line is on the map.
	 */
	Polyline 											trackLine = null;
	/**
	 * Formatted times of the first and last track points, used as flag marker titles and snippets.
	 */
	String 												startDate = "";
	String 												startTime = "";
	String 												endDate = ""; 
	String 												endTime = "";
	boolean												autoCenter = true;
	
	/**
	 * Both maps are keyed by PoiItem key; onMarkerClick uses them to turn a tapped marker back
	 * into its item.
	 */
	private HashMap<Long, Marker>     					markersById    = new HashMap<Long, Marker>();  
    private HashMap<Long, PoiItem>  					pointsById = new HashMap<Long, PoiItem>();	
	private MapLayer 									mapListener = null;
	/**
	 * Reused list holding the two ends of the course line.
	 */
	private ArrayList<LatLng> 							pathPoints = new ArrayList<LatLng>();
	private Circle 										accuracyCircle = null;
	private Polyline 									courseLine = null;
	private PoiItem 									currentPoint = null;
	
	public TrackMapView(Context ctx) {
		context = ctx;
		// Initializes the Maps SDK so BitmapDescriptorFactory can be used before a map is ready.
		MapsInitializer.initialize(ctx);
		
		GoogleMapOptions	options = new GoogleMapOptions();
		// Zoom buttons and compass are turned off in the map options.
		options.zoomControlsEnabled(false);
		options.compassEnabled(false);
		mapView = new MapView(ctx, options);

		if(mapView != null) {
        	// The map is delivered later to onMapReady; until then googleMap is null and drawing
        	// is skipped or deferred.
        	mapView.getMapAsync( this );
        }
		
		// With no preferences, the static colors keep their defaults or whatever an earlier
		// instance stored.
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);		
		if(prefs != null) {
			trackColor = prefs.getInt("PREF_MAP_TRACK_COLOR", Color.RED);
			speedMarkColor = prefs.getInt("PREF_MAP_SPEED_MARK_COLOR", Color.WHITE);
			elevationMarkColor = prefs.getInt("PREF_MAP_ELEVATION_MARK_COLOR", Color.GREEN);
			
			// The base UI color is the default location mark color and also colors the accuracy
			// circle fill and the course line.
			final int baseUi = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			locationMarkColor = prefs.getInt("PREF_MAP_LOCATION_MARK_COLOR", baseUi);
			poiParkingColor = prefs.getInt("PREF_MAP_POI_PARKING_COLOR", ToolColors.colorDarkBlue);
			
			mapSettings.setBaseColor(baseUi);
			baseUiColor = baseUi;
		}
		
		// Built after the colors are read so the icons use the preference colors; the fill glyph
		// is drawn in white under the parking glyph.
		parkingBitmap = createLabelBitmap(
				poiParkingColor, 
				context.getResources().getString(R.string.map_parking), 
				context.getResources().getString(R.string.map_poi_fill), 
				Fonts.IconFont.getTypeface(context));
		arrowBitmap = createIconBitmap(locationMarkColor, context.getResources().getString(R.string.fa_arrow_up));
	}

	@Override
	public View getView() {
		return mapView;
	}
	
	@Override
	public void onMapReady(GoogleMap gmap) {
		googleMap = gmap;
		if ( googleMap != null ) {
			if (!listenersSet) {
				googleMap.setOnCameraChangeListener( this );
				googleMap.setOnMapClickListener( this );
				googleMap.setOnMarkerClickListener(this);
				listenersSet = true;
			}
			
	        // Draws a track that was passed to setTrack before the map existed.
	        if(track != null && track.size() > 0) {
		        drawTrack(track);
	        }
	        if(mapListener != null) {
	        	// Lets the layer start over now that a map is available.
	        	mapListener.reset();
	        }
		} 
	}

	@Override
	public NavigationSink getNavigator() {
		// Created lazily on first call and then reused.
		if(overlay == null) overlay = new MapCameraController(mapView, context);
		return overlay;
	}

	@Override
	public float getZoom() {
		if(googleMap != null) {
			CameraPosition camPos = googleMap.getCameraPosition();
			return camPos.zoom;
		}
		// Zero when the map is not ready yet.
		return 0;
	}

	@Override
	public int setTrack(Track track) {
		
		this.track = track;
		if(googleMap != null && track.size() > 0) {
			drawTrack(track);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Expects at least one point, since it reads points 0 and size-1. A null point ends the
	 * polyline early. For a 3-point track the line has 3 vertices, the start flag sits on point 0
	 * and the finish flag on point 2.
	 */
	private void drawTrack(Track track) {
        PolylineOptions options = new PolylineOptions();
        
        int nPoints = track.size();
        for(int i = 0; i < nPoints; i++) {
        	TrackPoint point = track.getPoint(i);
        	if(point == null) break;
        	LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
        	options.add(latLng);
        }
        
        options.color(trackColor);
        options.width(10.0f);
        options.geodesic(false);
        // Removing the old line first makes a redraw replace the track rather than stack a second
        // line.
        if(trackLine != null) trackLine.remove();
        this.trackLine = googleMap.addPolyline(options);
        
        updateTrackMarkers(track, googleMap);
        TrackPoint start = track.getPoint(0);
        TrackPoint finish = track.getPoint(nPoints - 1);
        GeoPoint startPoint = new GeoPoint(start.getLatitude(), start.getLongitude());
        GeoPoint finishPoint = new GeoPoint(finish.getLatitude(), finish.getLongitude());
        // Hands the first and last track points to the navigator as the route.
        overlay.setRoute(startPoint, finishPoint, false);
		
	}
	
	/**
	 * Flag markers are created on the first call and afterwards only moved and retitled;
	 * clearMarkers nulls them so the next call creates them again. Dates and times use the default
	 * locale formats.
	 */
	private void updateTrackMarkers(Track track, GoogleMap googleMap) {
		int trkLen = track.size();
        TrackPoint startPoint = track.getPoint(0);
        TrackPoint finishPoint = track.getPoint(trkLen-1);
    	DateFormat dfmt = DateFormat.getDateInstance();
    	DateFormat tfmt = DateFormat.getTimeInstance();
    	startDate = dfmt.format(new Date(startPoint.getTime()));
    	startTime = tfmt.format(new Date(startPoint.getTime()));
    	endDate = dfmt.format(new Date(finishPoint.getTime()));
    	endTime = tfmt.format(new Date(finishPoint.getTime()));

    	if(trackStartMarker == null) {
    		Bitmap bitmap = createFlagBitmap(true);
    		trackStartMarker = googleMap.addMarker(new MarkerOptions()
    	    .position( new LatLng(startPoint.getLatitude(), startPoint.getLongitude()) )
    	    .icon(BitmapDescriptorFactory.fromBitmap( bitmap ))
    	    .title(startDate)
    	    .snippet(startTime)
    	    .infoWindowAnchor(0.5f, 0f)
    	    .anchor(0.1f, 0.9f)
    	    );
    	} else {
    		trackStartMarker.setPosition( new LatLng(startPoint.getLatitude(), startPoint.getLongitude()) );
    		trackStartMarker.setTitle(startDate);
    		trackStartMarker.setSnippet(startTime);
    	}

    	if(trackEndMarker == null) {
    		Bitmap bitmap = createFlagBitmap(false);
    		trackEndMarker = googleMap.addMarker(new MarkerOptions()
    	    .position( new LatLng(finishPoint.getLatitude(), finishPoint.getLongitude()) )
    	    .icon(BitmapDescriptorFactory.fromBitmap( bitmap ))
    	    .title(endDate)
    	    .snippet(endTime)
    	    .infoWindowAnchor(0.5f, 0f)
    	    .anchor(0.1f, 0.9f)
    			);
    	} else {
    		trackEndMarker.setPosition( new LatLng(finishPoint.getLatitude(), finishPoint.getLongitude()) );
    		trackEndMarker.setTitle(endDate);
    		trackEndMarker.setSnippet(endTime);
    	}
		
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// Forwards MapView.onCreate; the MapView's other lifecycle methods are only meaningful
		// after this call.
		if(mapView != null) mapView.onCreate(savedInstanceState);	
	}

	@Override
	public void onDestroy() {
		if(mapView != null) mapView.onDestroy();
		// Dropping the layer stops forwarding camera, tap and marker events after destruction.
		mapListener = null;
	}

	@Override
	public void onLowMemory() {
		if(mapView != null) mapView.onLowMemory();
	}

	@Override
	public void onPause() {
		// Clears all markers and map contents before pausing; the nulled references make later
		// show calls build fresh markers.
		clearMarkers();
		if(mapView != null) mapView.onPause();
	}

	@Override
	public void onResume() {
		if(mapView != null) mapView.onResume();
	}

	@Override
	public void saveState(Bundle saveState) {
		if(mapView != null) mapView.onSaveInstanceState(saveState);
	}

	@Override
	public void setMapType(int mapType) {
		
        if ( googleMap != null ) {
            // Codes 0 to 4 select none, normal, satellite, terrain and hybrid; any other value
            // falls back to normal.
            switch ( mapType ) {
            case 0: googleMap.setMapType( GoogleMap.MAP_TYPE_NONE );
            	break;
            case 1: googleMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            	break;
            case 2: googleMap.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
            	break;
            case 3: googleMap.setMapType( GoogleMap.MAP_TYPE_TERRAIN );
            	break;
            case 4: googleMap.setMapType( GoogleMap.MAP_TYPE_HYBRID );
            	break;
            default: googleMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            	break;
            }
        }			
	}
	
	   @Override
		public void onCameraChange(CameraPosition arg0) {
			if(mapListener != null) {
				if(mapView != null && googleMap != null) {
		        	final LatLngBounds scrBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		        	final double north = scrBounds.northeast.latitude;
		        	final double east = scrBounds.northeast.longitude;
		        	final double south = scrBounds.southwest.latitude;
		        	final double west = scrBounds.southwest.longitude;
		        	BoundingBox bbox = new BoundingBox(north, east, south, west);
		        	mapListener.onBoundsChanged( bbox, googleMap.getCameraPosition().zoom);
				}
			}
		}
		
		
		/**
		 * Records every item in pointsById, where a repeated key replaces the earlier item. A
		 * marker is added only for keys that have none yet, so existing markers stay as they are.
		 * New markers start at alpha 0 and are faded in by animateMarkers.
		 */
		private void showPoints(List<PoiItem> items, GoogleMap gmap) {
			ArrayList<Marker> vanishingMarkers = new ArrayList<Marker>();
			ArrayList<Marker> appearingMarkers = new ArrayList<Marker>();
			
	        for(PoiItem item : items) {
	        	pointsById.put(item.getKey(), item);
	        	if(!markersById.containsKey(item.getKey())) {
	        		Marker newMarker = gmap.addMarker(createPointMarkerOptions(item));
	        		appearingMarkers.add(newMarker);
	        		markersById.put(item.getKey(), newMarker);
	        	}
	        }
	        // The animation runs only when a marker was added.
	        if(vanishingMarkers.size() != 0 || appearingMarkers.size() != 0) {
	        	animateMarkers(vanishingMarkers, appearingMarkers);
	        }
		}

		private void removeMarker(Marker m) {
			if(m != null) m.remove();
		}
		
		/**
		 * Removes each tracked marker, the course line and the circle, nulling their references.
		 * googleMap.clear then removes everything else, including the track line and the POI
		 * markers. Clearing markersById makes the next showPoints add every POI again.
		 */
		private void clearMarkers() {
			markersById.clear();
			removeMarker(locationMarker);	
			locationMarker = null;
			removeMarker(locationInfoMarker);	
			locationInfoMarker = null;
			removeMarker(elevationMarker);	
			elevationMarker = null;
			removeMarker(elevationInfoMarker);	
			elevationInfoMarker = null;
			removeMarker(trackStartMarker);	
			trackStartMarker = null;
			removeMarker(trackEndMarker);
			trackEndMarker = null;
			removeMarker(courseMarker);	
			courseMarker = null;
			if(courseLine != null) {
				courseLine.remove();
				courseLine = null;
			}
			if(accuracyCircle != null) {
				accuracyCircle.remove();
				accuracyCircle = null;
			}
			
	        if(mapView != null && googleMap != null) {
	        	googleMap.clear();
	        }			
		}

		@Override
		public void addLayer(MapLayer mapListener) {
			// Only one layer is kept; a later call replaces the earlier one.
			this.mapListener = mapListener;
		}

		@Override
		public void showLocation(Location location, String title, String content) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			
			MarkerOptions options;
			
			if(locationMarker == null) {
				if(googleMap != null) {
					// The location arrow is drawn in speedMarkColor.
					Bitmap bitmap = createIconBitmap(speedMarkColor, context.getResources().getString(R.string.fa_arrow_up));
		        	
					options = new MarkerOptions()
						.position( latLng )
				        .icon(	BitmapDescriptorFactory.fromBitmap( bitmap ) )
				        .title(title)
				    	.flat(true)
				    	.rotation( location.getBearing() )
				        .infoWindowAnchor(0.5f, 0.5f)
				        .anchor( 0.5f, 0.5f );
					
					if ( options != null ) {
			        	locationMarker = googleMap.addMarker( options );
			    	}
					
					options = new MarkerOptions()
					.position( latLng )
			        .icon(	BitmapDescriptorFactory.fromBitmap( bitmap ) )
			        .title(title)
			    	.flat(true)
			    	.rotation( location.getBearing() )
			    	.snippet(content)
			        .infoWindowAnchor(0.5f, 0.5f)
			        .anchor( 0.5f, 0.5f );				
					
					if ( options != null ) {
			        	locationInfoMarker = googleMap.addMarker( options );
			    	}
					
					updateLocationInfoWindow(content);
				}
			} else {
				// move mark
				locationMarker.setPosition(latLng);
				locationMarker.setTitle(title);
				locationMarker.setRotation( location.getBearing() );

				locationInfoMarker.setPosition(latLng);
				locationInfoMarker.setTitle(title);
				locationInfoMarker.setSnippet(content);
				locationInfoMarker.setRotation( location.getBearing() );

				updateLocationInfoWindow(content);
			}
		}
		
	/**
	 * Draws a single glyph with no fill layer, using the FontLoader typeface.
	 */
	private Bitmap createIconBitmap(int color, String text) {
		return createLabelBitmap(color, text, null, Fonts.FontLoader.getTypeface(context));
	}
		
	/**
	 * Draws on a square markerSize bitmap. Text size is side minus 12, and the baseline sits at
	 * center plus a third of the text size so the glyph appears centered. With 66: size 54 and
	 * baseline 33 + 17.82 = 50.82. The optional extra text is drawn first in white, then the main
	 * text in color on top at the same spot.
	 */
	private Bitmap createLabelBitmap( int color, String text, String aadditionalText, Typeface font ) {

		final int bitmapSize = markerSize; 

		Paint paint;

		Bitmap bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );

		paint = new Paint( Paint.ANTI_ALIAS_FLAG );		
		// Translucent black shadow offset 3 px downward.
		paint.setShadowLayer( 3, 0, 3, Color.argb(0x40, 0x00, 0x00, 0x00));
		paint.setStyle( Paint.Style.FILL );
		paint.setTypeface( font );
		paint.setTextAlign( Paint.Align.CENTER );

		float fontSize = bitmapSize - 12;
		paint.setTextSize( (int) fontSize );
		
		if ( aadditionalText != null ) {			
			paint.setColor( Color.WHITE );
			canvas.drawText( aadditionalText, bitmapSize / 2, bitmapSize / 2 + fontSize * 0.33f, paint );
		}

		paint.setColor(color);
		canvas.drawText( text, bitmapSize / 2, bitmapSize / 2 + fontSize * 0.33f, paint );
		
		return bitmap;
	}
	
	/**
	 * The side is the requested size plus 19 (10 + shadow 3 + pad 6), and the text size is side
	 * minus 4. A row height of 48 gives side 67 and size 63. The canvas is rotated about its
	 * center only when the rotation exceeds 0.01 degrees.
	 */
	private Bitmap createRotatedArrowBitmap( int color, String text, int aBitmapSize, float rotation ) {

		final float  shadowSize = 3f;
		final float  pad = 6f; 

		int bitmapSize = (int) ( aBitmapSize + 10 + shadowSize + pad );
		
		Paint paint;

		Bitmap bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );

		paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setShadowLayer( shadowSize, -shadowSize, shadowSize, Color.argb(0x80, 0x00, 0x00, 0x00));
		paint.setColor( color );
		
		paint.setStyle( Paint.Style.FILL );
		paint.setTypeface( (Fonts.FontLoader.getTypeface(context)) );
		paint.setTextAlign( Paint.Align.CENTER );

		float fontSize = (int) (bitmapSize - 9) + 5;
		paint.setTextSize( fontSize );
		
		if (rotation > 0.01 ) {
			Matrix	matrix = new Matrix();

	        matrix.setRotate( rotation, bitmapSize/2, bitmapSize/2);
	        // Saves the canvas so restore can undo the rotation after the glyph is drawn.
	        canvas.save();
	        canvas.setMatrix( matrix );
		}

		canvas.drawText( text, bitmapSize / 2, bitmapSize / 2 + fontSize * 0.33f, paint );
		if (rotation > 0.01 ) {
			
			canvas.restore();
		}
		return bitmap;
	}	
	
	/**
	 * Draws a filled flag glyph, green for start and white for finish, with a shadow. An outline
	 * flag (start) or checkered flag (finish) glyph is then drawn over it in black. With
	 * markerSize 66 the text size is 62.
	 */
	private Bitmap createFlagBitmap( final boolean start ) {

		final int bitmapSize = markerSize;

		float fontSize;
		Paint paint;

		Bitmap bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );

		fontSize = (int) (bitmapSize - 9) + 5;

		paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setShadowLayer( 3, 3, 3, Color.argb(0x80, 0x00, 0x00, 0x00));
		
		if ( start )
			paint.setColor( Color.GREEN );
		else
			paint.setColor( Color.WHITE );
		
		paint.setStyle( Paint.Style.FILL );
		paint.setTypeface( (Fonts.FontLoader.getTypeface(context)) );
		paint.setTextAlign( Paint.Align.CENTER );

		paint.setTextSize( fontSize );
		canvas.drawText( context.getResources().getString(R.string.fa_flag), bitmapSize / 2, bitmapSize / 2 + fontSize * 0.33f, paint );

		String content = start ? 
				context.getResources().getString(R.string.fa_flag_o) :
				context.getResources().getString(R.string.fa_flag_checkered);
		
		paint.setColor(Color.BLACK);
		// A zero shadow radius turns the shadow off so the black overlay casts no second shadow.
		paint.setShadowLayer( 0.0f, 0, 0, Color.argb(0x80, 0x00, 0x00, 0x00));
		canvas.drawText( content, bitmapSize / 2, bitmapSize / 2 + fontSize * 0.33f, paint );
		
		return bitmap;
	}	

	/**
	 * When content has text, the snippet marker is shown with its info window open and the plain
	 * one hidden. Otherwise the plain marker shows its title window and the snippet marker is
	 * hidden.
	 */
	private void updateLocationInfoWindow(String content) {
		if(TextUtils2.isNotEmpty(content)) {
			if(locationInfoMarker != null) {
				locationInfoMarker.setVisible(true);
				locationInfoMarker.showInfoWindow();
			}
			if(locationMarker != null) {
				locationMarker.hideInfoWindow();
				locationMarker.setVisible(false);
			}
		} else {
			if(locationMarker != null) {
				locationMarker.setVisible(true);
				locationMarker.showInfoWindow();
			}
			if(locationInfoMarker != null) {
				locationInfoMarker.hideInfoWindow();
				locationInfoMarker.setVisible(false);
			}
		}
	}

	@Override
	public void showInfo(Location location, String title, String content) {
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		if(elevationMarker == null) {
			if(googleMap != null) {
				Bitmap bitmap = createIconBitmap(elevationMarkColor, context.getResources().getString(R.string.fa_arrow_up));
		        	
				MarkerOptions	options = new MarkerOptions()
					.position( latLng )
			        .icon(	BitmapDescriptorFactory.fromBitmap( bitmap ) )
			        .title(title)
			    	.flat(true)
			    	.rotation( location.getBearing() )
			        .infoWindowAnchor(0.5f, 0.5f)
			        .anchor( 0.5f, 0.5f );
					
				if ( options != null ) {
					elevationMarker = googleMap.addMarker( options );
			    }
					
				options = new MarkerOptions()
					.position( latLng )
				    .icon(	BitmapDescriptorFactory.fromBitmap( bitmap ) )
			        .title(title)
			    	.flat(true)
			    	.rotation( location.getBearing() )
			    	.snippet(content)
			        .infoWindowAnchor(0.5f, 0.5f)
			        .anchor( 0.5f, 0.5f );				
					
				if ( options != null ) {
					elevationInfoMarker = googleMap.addMarker( options );
			    }
					
				updateElevationInfoWindow(content);
			}
		} else {
			// move mark
			elevationMarker.setPosition(latLng);
			elevationMarker.setTitle(title);
			elevationMarker.setRotation( location.getBearing() );

			elevationInfoMarker.setPosition(latLng);
			elevationInfoMarker.setTitle(title);
			elevationInfoMarker.setSnippet(content);
			elevationInfoMarker.setRotation( location.getBearing() );

			updateElevationInfoWindow(content);
		}
	
	}
	
	private void updateElevationInfoWindow(String content) {
		if(TextUtils2.isNotEmpty(content)) {
			if(elevationInfoMarker != null) {
				elevationInfoMarker.setVisible(true);
				elevationInfoMarker.showInfoWindow();
			}
			if(elevationMarker != null) {
				elevationMarker.hideInfoWindow();
				elevationMarker.setVisible(false);
			}
		} else {
			if(elevationMarker != null) {
				elevationMarker.setVisible(true);
				elevationMarker.showInfoWindow();
			}
			if(elevationInfoMarker != null) {
				elevationInfoMarker.hideInfoWindow();
				elevationInfoMarker.setVisible(false);
			}
		}
	}
	
	@Override
	public BoundingBox getVisibleBounds() {		
		BoundingBox bb = null;
		if(googleMap != null) {
			final LatLngBounds scrBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			final double north = scrBounds.northeast.latitude;
			final double east = scrBounds.northeast.longitude;
			final double south = scrBounds.southwest.latitude;
			final double west = scrBounds.southwest.longitude;
			bb = new BoundingBox(north, east, south, west);
		}
		return bb;
	}
	
	@Override
	public void centerOnLocation(Location location, boolean show) {
		LatLng 	latLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		if(courseMarker == null) {
			if(googleMap != null) {
				// Arrow size follows the theme row height, and the glyph is pre-rotated by 315
				// degrees.
				final int baseSize = ThemeManager.getInstance(context).rowHeight;
				Bitmap bitmap = createRotatedArrowBitmap(
						locationMarkColor, 
						context.getResources().getString(R.string.fa_location_arrow), baseSize, 315);
		        	
				final MarkerOptions options = new MarkerOptions()
					.position(latLng)
				    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
				    .flat(true)
				    .rotation(location.getBearing())
				    .infoWindowAnchor(0.5f, 0.5f)
				    .anchor( 0.5f, 0.5f);
					
				if (options != null)
					courseMarker = googleMap.addMarker( options );
			}
		} else {
			// move mark
			courseMarker.setPosition(latLng);
			courseMarker.setRotation(location.getBearing());
		}
		
		if(courseMarker != null)
			courseMarker.setVisible(show);
		
		// The course line exists only after updateAccuracyCircle; while visible, its ends are
		// reset to the circle center and the new location.
		if(courseLine != null && courseLine.isVisible()) {
			pathPoints.clear();
			pathPoints.add(accuracyCircle.getCenter());
			pathPoints.add(latLng);
			courseLine.setPoints(pathPoints);
		}
	}
	
	/**
	 * Alpha 0 makes a new POI start invisible until animateMarkers fades it in; the bottom-center
	 * anchor puts the pin's foot on the point.
	 */
	private MarkerOptions createPointMarkerOptions(PoiItem point) {
		MarkerOptions options;
		
		options = new MarkerOptions()
		.position( new LatLng(point.getLatitude(), point.getLongitude()) )
		.icon( BitmapDescriptorFactory.fromBitmap(parkingBitmap) )
		.flat(false)
		.rotation( 0 )
		.alpha(0)
		.infoWindowAnchor(0.5f, 0.5f)
		.anchor( 0.5f, 1.0f );
		
		return options;
	}
	
	/**
	 * Reruns every 16 ms on the calling thread's Handler for about one second. t is 1 minus the
	 * accelerated progress, clamped at 0. Appearing markers get alpha 1-t and anchor y 1+2t, so
	 * they drop from three heights above into place. At 500 ms the progress is 0.25, so t is 0.75,
	 * alpha 0.25 and anchor 2.5.
	 */
	private void animateMarkers(final ArrayList<Marker> vanishing, final ArrayList<Marker> appearing) {
        final Handler handler = new Handler();
        final long startTime = android.os.SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateInterpolator();
        final float durationInMs = 1000f;
 
        handler.post(new Runnable() {
            long elapsed;
            float t;
 
            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - startTime;
                float a = interpolator.getInterpolation( elapsed / durationInMs );
                t = Math.max( 1 - a, 0);
                if(vanishing != null) {
                	for(Marker m : vanishing) m.setAlpha(t);
                }
                if(appearing != null) {
                	for(Marker m : appearing) {
                		m.setAnchor(0.5f, (1.0f + t*2f));
                		m.setAlpha(1-t);
                	}
                }
                // Stops once t reaches 0.01 or less, near 995 ms. The final pass pins appearing
                // markers at full alpha and rest position, and removes vanishing ones.
                if (t > 0.01) {
                    // Post again 16ms later.
                	handler.postDelayed(this, 16);
                } else {
                	if(appearing != null) {
                		for(Marker m : appearing) {
                			m.setAnchor(0.5f, 1f);
                    		m.setAlpha(1f);                			
                		}
                	}
                	if(vanishing != null) {
                		for(Marker m : vanishing) m.remove();
                	}
                	handler.removeCallbacks(this);
                }
            }
        });
    }	
	

	@Override
	public void setMarkers(int poiType, List<PoiItem> points) {
		switch(poiType) {
		case 100: 
			if(mapView != null && googleMap != null) {
	        	LatLngBounds scrBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
	        	final double north = scrBounds.northeast.latitude;
	        	final double east = scrBounds.northeast.longitude;
	        	final double south = scrBounds.southwest.latitude;
	        	final double west = scrBounds.southwest.longitude;
		        if(points != null) {
		        	BoundingBox viewRect = new BoundingBox(north, east, south, west);
		        	viewRect.expand(1.2f);
		        	showPoints(points, googleMap);
		        }
		    }
			break;
		default:
			break;
		}
	}

	@Override
	public Point toScreenPoint(double lat, double lng) {

		if(googleMap != null) {
			LatLng latLng = new LatLng(lat, lng);
			return googleMap.getProjection().toScreenLocation(latLng);
		}
		return null;
	}
	
	@Override
	public void updateAccuracyCircle(PoiItem location) {
		if(googleMap != null) {
			if(accuracyCircle == null) {
				CircleOptions	options = new CircleOptions();
				options.center(new LatLng(location.getLatitude(), location.getLongitude()));
				options.fillColor(baseUiColor);
				options.radius(20);
				options.strokeColor(Color.RED);
				options.strokeWidth(7);
				accuracyCircle = googleMap.addCircle(options);
			} else {
				accuracyCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
				accuracyCircle.setVisible(true);
			}
			
			if(courseLine != null) {
				courseLine.remove();
			}
			
	        PolylineOptions options = new PolylineOptions();
	        options.add(new LatLng(location.getLatitude(), location.getLongitude()));
	        options.add(courseMarker.getPosition());
	        
	        options.color(baseUiColor);
	        options.width(7.0f);
	        options.geodesic(false);
	        this.courseLine = googleMap.addPolyline(options);
		}
	}

	@Override
	public void hideAccuracyCircle(PoiItem location) {
		if(accuracyCircle != null) {
			accuracyCircle.setVisible(false);
		}
		if(courseLine != null) {
			courseLine.setVisible(false);
		}
	}
		
    @Override
	public void onMapClick(LatLng point) {
		if(mapListener != null) {
			if(mapView != null && googleMap != null) {
				final GeoPoint center = new GeoPoint(point.latitude, point.longitude);
				Projection screenProjection = googleMap.getProjection();
				Point screenPoint = screenProjection.toScreenLocation(point);
				int dist = ThemeManager.getInstance(context).rowHeight; // radius of search area
				screenPoint.x += dist;
				LatLng bounds = screenProjection.fromScreenLocation(screenPoint);
				final float radius = GeoLocation.distanceBetween(point.latitude, point.longitude, bounds.latitude, bounds.longitude);
		    	mapListener.onMapTap(center, radius);
			}
		}
	}
    
    @Override
	    public boolean onMarkerClick(Marker marker) {
	    	if(mapListener != null) {
	    		LatLng mlatLng = marker.getPosition();
	    		Iterator<Map.Entry<Long, Marker>> iterator = markersById.entrySet().iterator();
	            while (iterator.hasNext()) {
	            	Map.Entry<Long, Marker> pairs = iterator.next();
	            	if(mlatLng.equals(pairs.getValue().getPosition())) {
	            		PoiItem item = pointsById.get(pairs.getKey());
	            		mapListener.onPoiSelected(item);
	            		break;
	            	}
	            } 	    		
	    		
	    	}
	    	// We return true to indicate that we have consumed the event and that we do not 
	    	// want the the default behavior to occur (which is for the camera to move such 
	    	// that the marker is centered and for the marker's info window to open, if it has one).
	    	return true;
	    }
		
}
