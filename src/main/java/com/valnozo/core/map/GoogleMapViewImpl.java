/*
 * Wraps a Google Maps MapView behind INMapView. It draws a recorded track as a polyline with flag
 * markers at its first and last points, and it shows speed and elevation arrow markers whose info
 * windows carry a title and an optional snippet. The map is fetched through getMap(), which
 * registers this object as camera listener the first time a map exists, so later pans and zooms
 * reach the IMapEvents listener as NGeoBounds. Marker icons are drawn at runtime from icon-font
 * glyphs onto bitmaps. The host must forward its lifecycle callbacks to the matching methods here,
 * because a MapView needs them to create, draw and release the map.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.toolcore.geometry.NGeoBounds;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.StringUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.Date;

public class GoogleMapViewImpl implements INMapView, GoogleMap.OnCameraChangeListener {

	private MapView mMapView = null;
	private UiSettings mUiSettings = null;
	
	/**
	 * Set once getMap() has registered this object as camera listener, so registration happens at
	 * most once per instance.
	 */
	private boolean mapListeneterSet = false;
	
	private final Context mContext;
	
	// marker for speed info
	private Marker mSpeedInfo = null;
	/**
	 * Speed arrows come as a pair at the same spot: mSpeedInfo carries only the title and
	 * mSpeedInfoTimed also the snippet; setSpeedInfoVisibility shows one and hides the other.
	 */
	private Marker mSpeedInfoTimed = null;
	
	// marker for elevation info
	private Marker mElevationInfo = null;
	private Marker mElevationInfoTimed = null;
	
    // begin/end marker
    private Marker mBeginTrack = null; 
    /**
     * Flags are created by the first addTrack and only moved and relabelled by later calls.
     */
    private Marker mEndTrack = null;
	
    // color for speed marker
	private static int mClrSpeed = 0xFFFFFFFF;
	// color for elevation marker
	private static int mClrElevation = 0xFF00FF00;
	// color for track
	private static int mColorTrack = 0xFFFF0000;
	
	/**
	 * Polyline width in screen pixels.
	 */
	private static final float TRACK_STROKE_WIDTH = 10f;
	/**
	 * Blur radius and offset, in pixels, of the drop shadow under marker glyphs.
	 */
	private static final float DEF_SHADOW_RADIUS = 3f;
	private static final int DEF_SHADOW_OFFSET = 3;
	/**
	 * Added to the computed radius to get the glyph text size, e.g. 30 + 5 = 35 for the arrow.
	 */
	private static final int DEF_MARKER_STROKE = 5;
	
	/**
	 * Polyline from the latest addTrack; each call adds a new one and this field keeps only the
	 * last.
	 */
	Polyline mTrackPoly = null;
	
	/**
	 * Formatted start and end date and time of the last track, used as flag marker titles and
	 * snippets.
	 */
	String mBeginDate = "";
	String mBeginTime = "";
	
	String mEndDate = "";
	String mEndTime = "";
	
	boolean firstCorrection = true;

	
	private IMapEvents mEventsListener = null;

	/**
	 * MapsInitializer must run before BitmapDescriptorFactory builds marker icons. The colours are
	 * static, so each new instance overwrites them for every instance from the current profile's
	 * preferences; with no preferences they keep their previous values.
	 */
	public GoogleMapViewImpl(Context context) {
		mContext = context;
		
		// create map view
		MapsInitializer.initialize(context);
		
		// Zoom buttons and compass are turned off on the created map.
		mMapView = new MapView(context, new GoogleMapOptions().zoomControlsEnabled(false).compassEnabled(false));
		
    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if (pref != null) {
            mColorTrack = pref.getInt("PREF_MAP_TRACK_COLOR", 0xFFFF0000);
 	  		mClrSpeed = pref.getInt("PREF_MAP_SPEED_MARK_COLOR", 0xFFFFFFFF);
 	  		mClrElevation = pref.getInt("PREF_MAP_ELEVATION_MARK_COLOR", 0xFF00FF00);
        }
	}
	
	/**
	 * Returns null when the map is not available yet. The camera listener is attached on the first
	 * call that sees a map, so no camera events arrive before some method here has called
	 * getMap().
	 */
	private GoogleMap getMap() {
		if (mMapView != null) {
			GoogleMap map = mMapView.getMap();
			
			if (map != null && !mapListeneterSet) {
				map.setOnCameraChangeListener(this);
				mapListeneterSet = true;
			}
		}
		if (mMapView != null) {
			return mMapView.getMap();
		}
		return null;
	}

	@Override
	public INMapController getNController() {
		// Each call returns a new controller; all of them drive the same MapView.
		return new GoogleMapControllerImpl(mMapView, mContext);
	}

	@Override
	public View getView() {
		return mMapView;
	}
	

	@Override
	public int getZoomLevel() {
		GoogleMap googleMap = getMap();
		if (googleMap != null) {
			CameraPosition cp = googleMap.getCameraPosition();
			// The fractional zoom is truncated, e.g. 14.7 becomes 14; 0 means there is no map yet.
			return (int)cp.zoom;
		}
		return 0;
	}

	@Override
	public int getMaxZoomLevel() {
		GoogleMap googleMap = getMap();
		if (googleMap != null) {
			return (int)googleMap.getMaxZoomLevel();
		}
		return 0;
	}

	@Override
	public int addTrack(Track track) {
		GoogleMap googleMap = getMap();
		// The track must not be null. An empty track or a missing map adds nothing and returns 0;
		// 1 means the polyline and flags were placed.
		if (googleMap != null && track.size() > 0) {
			PolylineOptions polyOpt = new PolylineOptions();
			int nPoints = track.size();
			
			for (int i = 0; i < nPoints; i++) {
				TrackPoint pt = track.get(i);
				// Points are added in track order, so the line follows the recorded path.
				polyOpt.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
			}
			polyOpt.color(mColorTrack);
			polyOpt.width(TRACK_STROKE_WIDTH);
			// Segments are drawn straight in the map projection rather than as great-circle arcs.
			polyOpt.geodesic(false);
			mTrackPoly = googleMap.addPolyline(polyOpt);

			// begin/end marker
			prepareMarkers(track, googleMap);
			
			return 1;
		}
		return 0;
	}
	
	/**
	 * Requires a non-empty track. Timestamps in milliseconds are formatted with the default
	 * locale's date and time styles. Each flag is created once and moved on later tracks, so there
	 * is at most one begin flag and one end flag.
	 */
	private void prepareMarkers(Track track, GoogleMap googleMap) {
		Bitmap bmp;
		
		TrackPoint ptBegin = track.get(0);
		TrackPoint ptEnd = track.get(track.size() - 1);
		
		DateFormat df = DateFormat.getDateInstance();
		DateFormat tf = DateFormat.getTimeInstance();
		
    	mBeginDate = df.format(new Date(ptBegin.getTime()));
    	mBeginTime = tf.format(new Date(ptBegin.getTime()));
    	mEndDate = df.format(new Date(ptEnd.getTime()));
    	mEndTime = tf.format(new Date(ptEnd.getTime()));
    	
    	if (mBeginTrack == null) {
    		bmp = prepareBeginEndMarkerBitmap(true);
			
			// Anchor (0.1, 0.9) places the flag's foot, near the icon's bottom left, on the point;
			// the info window opens at the icon's top centre.
			MarkerOptions opt = new MarkerOptions()
		        .position(new LatLng(ptBegin.getLatitude(), ptBegin.getLongitude()))
		        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
		        .title(mBeginDate)
		        .snippet(mBeginTime)
		        .infoWindowAnchor(0.5f, 0)
		        .anchor(0.1f, 0.9f);
			mBeginTrack = googleMap.addMarker(opt);
    	} else {
    		mBeginTrack.setPosition(new LatLng(ptBegin.getLatitude(), ptBegin.getLongitude()));
    		mBeginTrack.setTitle(mBeginDate);
    		mBeginTrack.setSnippet(mBeginTime);
    	}
		
    	if (mEndTrack == null) {
    		bmp = prepareBeginEndMarkerBitmap(false);
			
			MarkerOptions opt = new MarkerOptions()
		        .position(new LatLng(ptEnd.getLatitude(), ptEnd.getLongitude()))
		        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
		        .title(mEndDate)
		        .snippet(mEndTime)
		        .infoWindowAnchor(0.5f, 0)
		        .anchor(0.1f, 0.9f);
			mEndTrack = googleMap.addMarker(opt);
    	} else {
    		mEndTrack.setPosition(new LatLng(ptEnd.getLatitude(), ptEnd.getLongitude()));
    		mEndTrack.setTitle(mEndDate);
    		mEndTrack.setSnippet(mEndTime);
    	}
	}

	@Override
	public void removeTrack() {
		if (mTrackPoly != null) {
			// Only the latest polyline is hidden; the flags stay, and mTrackPoly keeps its
			// reference.
			mTrackPoly.setVisible(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mMapView != null) {
			// Calls are passed straight to the MapView.
			mMapView.onCreate(savedInstanceState);
		}		
	}

	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		// Dropping the listener stops camera events from reaching the owner after destruction.
		mEventsListener = null;
	}

	@Override
	public void onLowMemory() {
		if (mMapView != null) {
			mMapView.onLowMemory();
		}		
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}		
	}
	
	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void setMapType(int type) {
		GoogleMap googleMap = getMap();
		if (googleMap != null) {
			// Maps INMapView constants to GoogleMap types; any unknown value falls back to the
			// normal map.
			switch (type) {
			case MAP_NONE:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				break;
			case MAP_NORMAL:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case MAP_SATELLITE:
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case MAP_TERRAIN:
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case MAP_HYBRID:
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			default:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			}
		}
	}
	
	@Override
	public void setTrafficEnabled(boolean enabled) {
		GoogleMap googleMap = getMap();
		if (googleMap != null) {
			googleMap.setTrafficEnabled(enabled);
		}
	}

	// listener for camera change (pan/zoom) event
	// calculates map bounds and calls listener method if it was registered by owner
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Reads the map directly rather than through getMap(), because this callback only fires
		// after registration.
		if (mEventsListener != null && mMapView != null) {
			GoogleMap googleMap = mMapView.getMap();
			if (googleMap != null) {
				// Corners are passed as north-east latitude and longitude, then south-west, in the
				// same order as getViewBounds.
				LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
				
				mEventsListener.onCameraChange(new NGeoBounds(bounds.northeast.latitude, bounds.northeast.longitude,
						bounds.southwest.latitude, bounds.southwest.longitude));
			}
		}
	}
	
	@Override
	public void setMapEventsListener(IMapEvents listener) {
		mEventsListener = listener;
	}

	@Override
	public void removeMapEventsListener() {
		mEventsListener = null;
	}

	@Override
	public void showSpeedInfo(Location pt, String title, String snippet) {
        // pt must not be null. On the first call both markers are created, but only if the map
        // exists; otherwise nothing is made and a later call tries again. After that the markers
        // are only moved, retitled and rotated.
        LatLng latLng = new LatLng(pt.getLatitude(), pt.getLongitude());
        
        if (mSpeedInfo == null) {
			GoogleMap googleMap = getMap();
			if (googleMap != null) {
				// prepare arrow icon and add markers with the attached info
				Bitmap bmp = prepareMarkerBitmap(mClrSpeed);
				
				// Flat markers turn with the map, so the bearing, in degrees clockwise from north,
				// points the arrow along the direction of travel; both anchors sit at the icon's
				// centre.
				MarkerOptions opt = new MarkerOptions()
			        .position(latLng)
			        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
			        .title(title)
			        .flat(true)
			        .rotation(pt.getBearing())
			        .infoWindowAnchor(0.5f, 0.5f)
			        .anchor(0.5f, 0.5f);
				
				if (opt != null) 
					mSpeedInfo = googleMap.addMarker(opt);
				
				MarkerOptions optTimed = new MarkerOptions()
			        .position(latLng)
			        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
			        .title(title)
			        .flat(true)
			        .rotation(pt.getBearing())
		 	        .snippet(snippet)
			        .infoWindowAnchor(0.5f, 0.5f)
			        .anchor(0.5f, 0.5f);
				if (optTimed != null) 
					mSpeedInfoTimed = googleMap.addMarker(optTimed);
				
				// Chooses which of the two markers is visible, based on whether the snippet is
				// empty.
				setSpeedInfoVisibility(snippet);
			}
		} else {
        	mSpeedInfo.setPosition(latLng);
        	mSpeedInfo.setTitle(title);
        	mSpeedInfo.setRotation(pt.getBearing());
			
        	// The timed marker was added in the same step as mSpeedInfo, so both exist here.
        	mSpeedInfoTimed.setPosition(latLng);
        	mSpeedInfoTimed.setTitle(title);
	 	    mSpeedInfoTimed.setSnippet(snippet);
	 	    mSpeedInfoTimed.setRotation(pt.getBearing());
	 	    
	 	    setSpeedInfoVisibility(snippet);
		}
	}
	
	// prepare arrow marker bitmap in the given color with a drop shadow
	private Bitmap prepareMarkerBitmap(int color) {
		// On a 39-pixel square the radius is 30 and the text size 35. The glyph is centred at x =
		// 19 with its baseline at 19 + 35 × 0.33 ≈ 30.6, which lowers it toward the vertical
		// centre; the shadow falls 3 px below.
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		int sz = 39;
		Bitmap bmp = Bitmap.createBitmap(sz, sz, conf);
		Canvas c = new Canvas(bmp);

		int offset = DEF_SHADOW_OFFSET;
		int radius = (int)(sz - 9.0f);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShadowLayer(DEF_SHADOW_RADIUS, 0, offset, Color.argb(0x80, 0x00, 0x00, 0x00));
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// Glyphs come from the FontAwesome typeface; the string resource supplies the character.
		paint.setTypeface(FontUtils.FontAwesome.get(mContext));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius + DEF_MARKER_STROKE);
		
		String str_up = mContext.getResources().getString(R.string.fa_arrow_up);
		c.drawText(str_up, sz/2, sz/2 + (radius + DEF_MARKER_STROKE)*0.33f, paint);
		
		return bmp;
	}
	
	// prepare begin (green) or end (white) flag marker bitmap
	private Bitmap prepareBeginEndMarkerBitmap(boolean begin) {
		// On a 58-pixel square the radius is 49, the text size 54 and the baseline 29 + 54 × 0.33
		// ≈ 46.8. A filled flag is drawn first, with a shadow 3 px right and down, then a black
		// outline (begin) or checkered (end) glyph goes over it.
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		int sz = 58;
		Bitmap bmp = Bitmap.createBitmap(sz, sz, conf);
		Canvas c = new Canvas(bmp);

		int offset = DEF_SHADOW_OFFSET;
		int radius = (int)(sz - 9.0f);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShadowLayer(DEF_SHADOW_RADIUS, offset, offset, Color.argb(0x80, 0x00, 0x00, 0x00));
        if (begin) 
        	paint.setColor(Color.GREEN);
        else 
        	paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(FontUtils.FontAwesome.get(mContext));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius + DEF_MARKER_STROKE);
		
		String str_flag = mContext.getResources().getString(R.string.fa_flag);
		c.drawText(str_flag, sz/2, sz/2 + (radius + DEF_MARKER_STROKE)*0.33f, paint);
		
		if (begin)
			str_flag = mContext.getResources().getString(R.string.fa_flag_o);
		else 
			str_flag = mContext.getResources().getString(R.string.fa_flag_checkered);
		paint.setColor(Color.BLACK);
        // A zero radius turns the shadow off, so the overlay glyph casts none on the filled flag.
        paint.setShadowLayer(0, 0, 0, Color.argb(0x80, 0x00, 0x00, 0x00));

        c.drawText(str_flag, sz/2, sz/2 + (radius + DEF_MARKER_STROKE)*0.33f, paint);

        return bmp;
	}
	
	/**
	 * A non-empty snippet shows the timed marker with its info window open and hides the plain
	 * one; otherwise the reverse. The info window is closed before its marker is hidden. The null
	 * checks cover markers that were never created.
	 */
	private void setSpeedInfoVisibility(String snippet) {
 	    if (StringUtils.isNonEmpty(snippet)) {
 	    	if (mSpeedInfoTimed != null) {
 	    		mSpeedInfoTimed.setVisible(true);
 	    		mSpeedInfoTimed.showInfoWindow();
 	    	}
 	    	if (mSpeedInfo != null) {
 	    		mSpeedInfo.hideInfoWindow();
 	    		mSpeedInfo.setVisible(false);
 	    	}
 	    } else {
 	    	if (mSpeedInfo != null) {
 	    		mSpeedInfo.setVisible(true);
 	    		mSpeedInfo.showInfoWindow();
 	    	}
 	    	if (mSpeedInfoTimed != null) {
 	    		mSpeedInfoTimed.hideInfoWindow();
 	    		mSpeedInfoTimed.setVisible(false);
 	    	}
 	    }
	}

	@Override
	public void showElevationInfo(Location pt, String title, String snippet) {
        LatLng latLng = new LatLng(pt.getLatitude(), pt.getLongitude());
        if (mElevationInfo == null) {
			GoogleMap googleMap = getMap();
			if (googleMap != null) {
				// prepare arrow icon and add markers with the attached info
				Bitmap bmp = prepareMarkerBitmap(mClrElevation);
				
				MarkerOptions opt = new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromBitmap(bmp))
		 	    .title(title)
			    .flat(true)
		 	    .rotation(pt.getBearing())
		 	    .infoWindowAnchor(0.5f, 0.5f)
		 	    .anchor(0.5f, 0.5f);
				if (opt != null) 
					mElevationInfo = googleMap.addMarker(opt);
				
				MarkerOptions optTimed = new MarkerOptions()
					.position(latLng)
					.icon(BitmapDescriptorFactory.fromBitmap(bmp))
			 	    .title(title)
				    .flat(true)
			 	    .rotation(pt.getBearing())
			 	    .snippet(snippet)
			 	    .infoWindowAnchor(0.5f, 0.5f)
			 	    .anchor(0.5f, 0.5f);
				if (optTimed != null) 
					mElevationInfoTimed = googleMap.addMarker(optTimed);
				
				setElevationInfoVisibility(snippet);
			}
		} else {
 		    mElevationInfo.setPosition(latLng);
 		    mElevationInfo.setTitle(title);
 		    mElevationInfo.setRotation(pt.getBearing());
 		    
 		    mElevationInfoTimed.setPosition(latLng);
 		    mElevationInfoTimed.setTitle(title);
 		    mElevationInfoTimed.setSnippet(snippet);
 		    mElevationInfoTimed.setRotation(pt.getBearing());
 		    
 		    setElevationInfoVisibility(snippet);
		}
	}

	/**
	 * Mirrors setSpeedInfoVisibility for the elevation pair.
	 */
	private void setElevationInfoVisibility(String snippet) {
 	    if (StringUtils.isNonEmpty(snippet)) {
 	    	if (mElevationInfoTimed != null) {
 	    		mElevationInfoTimed.setVisible(true);
 	    		mElevationInfoTimed.showInfoWindow();
 	    	}
 	    	if (mElevationInfo != null) {
 	    		mElevationInfo.hideInfoWindow();
 	    		mElevationInfo.setVisible(false);
 	    	}
 	    } else {
 	    	if (mElevationInfo != null) {
 	    		mElevationInfo.setVisible(true);
 	    		mElevationInfo.showInfoWindow();
 	    	}
 	    	if (mElevationInfoTimed != null) {
 	    		mElevationInfoTimed.hideInfoWindow();
 	    		mElevationInfoTimed.setVisible(false);
 	    	}
 	    }
	}

	@Override
	public NGeoBounds getViewBounds() {
		GoogleMap googleMap = getMap();
		if (googleMap == null)
			return null;
		
		LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

		return new NGeoBounds(bounds.northeast.latitude, bounds.northeast.longitude,
					bounds.southwest.latitude, bounds.southwest.longitude);
	}
	
	/**
	 * Writes a marker's title and snippet into one view inflated from map_infowindow; that single
	 * view is refilled for every marker.
	 */
	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		 
	    private final View myContentsView;

	    MyInfoWindowAdapter(){
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        myContentsView = inflater.inflate(R.layout.map_infowindow, null);
	    }
	 
	    @Override
	    public View getInfoContents(Marker marker) {

	    	TextView tvTitle = ((TextView)myContentsView.findViewById(R.id.title));
	        tvTitle.setText(marker.getTitle());
	        TextView tvSnippet = ((TextView)myContentsView.findViewById(R.id.snippet));
	        tvSnippet.setText(marker.getSnippet());
	 
	        return myContentsView;
	    }
	 
	    @Override
	    public View getInfoWindow(Marker marker) {
	        // Returning null keeps the default window frame, so only getInfoContents supplies the
	        // content.
	        return null;
	    }
	}

}
