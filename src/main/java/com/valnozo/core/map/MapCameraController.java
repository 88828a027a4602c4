/*
 * Moves the Google Maps camera in response to navigation calls: fitting bounds or a route,
 * following location and bearing updates, and stepping the zoom. The constructor requests the map
 * asynchronously, and onMapReady stores it in map. Until then, location, bearing and zoom calls do
 * nothing. A bounds request is kept in bounds with its animate flag and applied once the map
 * arrives.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valnozo.toolcore.location.Coordinate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapCameraController implements NavigationSink, OnMapReadyCallback {
	private final MapView mapView;
	private final Context context;
	private GoogleMap map = null;
	/**
	 * Holds the requested bounds until applyBounds fits them successfully and clears them, so a
	 * non-null value in onMapReady means the request arrived before the map did.
	 */
	private LatLngBounds bounds = null;
	private boolean animateBounds = false;

	public MapCameraController(MapView mapView, Context context) {
		this.mapView = mapView;
        this.context = context;

        if (mapView != null) {
            mapView.getMapAsync(this);
        }
	}


    private boolean isMapReady() {
        return map != null;
    }

    @SuppressWarnings("deprecation")
	@Override
	public void setBounds(Coordinate southwest, Coordinate northeast, boolean animate) {
		animateBounds = animate;
		// Corners are normalised with min and max, so swapped corners still give valid bounds; for
		// example (10, 5) and (2, 8) become southwest (2, 5) and northeast (10, 8).
		bounds = new LatLngBounds(new LatLng(Math.min(southwest.getLatitude(), northeast.getLatitude()), Math.min(
				southwest.getLongitude(), northeast.getLongitude())), new LatLng(Math.max(southwest.getLatitude(), northeast.getLatitude()),
				Math.max(southwest.getLongitude(), northeast.getLongitude())));
		applyBounds(animate);
	}

	/**
	 * Brings both ends of the route into view.
	 */
	@Override
	public void setRoute(Coordinate start, Coordinate dest, boolean keepWaypoints) {
		// A route is fitted as plain bounds from start to destination, always without animation.
		setBounds(start, dest, false);
	}

	@SuppressWarnings("deprecation")
	private void applyBounds(boolean animate)
	{
        try {
            if (isMapReady()) {
                // The position is read before the fit so that the tilt and bearing from before the
                // move can be restored afterwards.
                CameraPosition cpos = map.getCameraPosition();
                LatLng target = bounds.getCenter();
                // The fit with 40 pixels of padding only serves to let the map choose a zoom; the
                // camera is then rebuilt at that zoom, centred on the bounds, with the earlier
                // tilt and bearing.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
                cpos = new CameraPosition.Builder()
                        .target(target)
                        .zoom(map.getCameraPosition().zoom)
                        .tilt(cpos.tilt)
                        .bearing(cpos.bearing)
                        .build();

                if (animate)
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cpos));
                else
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cpos));

                bounds = null;
            }
        }
        catch (IllegalStateException e)
        {
            // map view not laid out yet: fit the bounds using the screen size instead
            DisplayMetrics msize = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(msize);
            // The fallback fits the bounds into 90% of the screen; for example a 1080-pixel width
            // gives 1080 - 108 = 972.
            int w = msize.widthPixels - msize.widthPixels / 10;
            int h = msize.heightPixels - msize.heightPixels / 10;
            // On this path bounds is not cleared, so the request stays pending.
            if (isMapReady())
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, 40));
        }
	}

	@SuppressWarnings("deprecation")
	@Override
	public void updateLocationAccuracy(Location loc, float tilt, float radius) {
		if (isMapReady()) {
			LatLng target = new LatLng(loc.getLatitude(), loc.getLongitude());
			// The current zoom is multiplied by radius; for example zoom 15 with radius 0.9 gives
			// 13.5, while a radius above 1 zooms in.
			float zoomLevel = map.getCameraPosition().zoom * radius;
			CameraPosition cpos = new CameraPosition.Builder().target(target).zoom(zoomLevel).tilt(tilt).bearing(loc.getBearing()).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cpos));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void updateLocation(Location loc, float tilt) {
        if (isMapReady()) {
			LatLng target = new LatLng(loc.getLatitude(), loc.getLongitude());
			// Follows the location at the current zoom, taking the bearing from the Location
			// itself.
			CameraPosition cpos = new CameraPosition.Builder().target(target).zoom(map.getCameraPosition().zoom).tilt(tilt)
					.bearing(loc.getBearing()).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cpos));
		}
	}

	@Override
	public void updateBearing(Location loc, float bearing, float tilt) {
		if (isMapReady()) {
			LatLng target = new LatLng(loc.getLatitude(), loc.getLongitude());
			// Unlike updateLocation, the bearing comes from the argument rather than from loc.
			CameraPosition cpos = new CameraPosition.Builder().target(target).zoom(map.getCameraPosition().zoom).tilt(tilt).bearing(bearing).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cpos));
		}
	}

	@Override
	public boolean zoomIn() {
		// Returns true only when a zoom animation was issued, so the caller gets false before the
		// map is ready.
		boolean result = false;
		if (isMapReady()) {
			result = true;
			map.animateCamera(CameraUpdateFactory.zoomIn());
		}
		return result;
	}

	@Override
	public boolean zoomOut() {
		boolean result = false;
		if (isMapReady()) {
			result = true;
			map.animateCamera(CameraUpdateFactory.zoomOut());
		}
		return result;
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Replays a bounds request made before the map existed, using the animate flag stored with
        // it.
        if (bounds != null)
            applyBounds(animateBounds);
    }
}
