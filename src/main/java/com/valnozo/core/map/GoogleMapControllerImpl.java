/*
 * Implements INMapController on a Google Maps MapView by turning each call into a camera update.
 * Each method first fetches the GoogleMap lazily through getMap and does nothing, or returns 0 or
 * false, while the map is not yet available.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valnozo.toolcore.location.INGeoPoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GoogleMapControllerImpl implements INMapController {

    private static final int defPaddingPixels = 40;
    private final MapView mMapView;
    private final Context mContext;
    private GoogleMap mMap = null;

	public GoogleMapControllerImpl(MapView mapView, Context ctx) {
		mMapView = mapView;
		mContext = ctx;
	}
	
	/**
	 * Caches the map once it is obtained, and tries again on later calls while MapView still
	 * returns null.
	 */
	private boolean getMap() {
		if (mMap == null) {
			mMap = mMapView.getMap();
			if (mMap == null) {
				return false;
			}
		}		
		return true;
	}
	
	@Override
	public void scaleToRect(INGeoPoint pt1, INGeoPoint pt2, boolean animate) {
		// pt1 is taken as the north-west corner and pt2 as the south-east one: south-west uses
		// pt2's latitude with pt1's longitude.
		LatLng sw = new LatLng(pt2.getLatitude(), pt1.getLongitude());
		LatLng ne = new LatLng(pt1.getLatitude(), pt2.getLongitude());
		LatLngBounds latLngBounds = new LatLngBounds(sw, ne);
		try {
			if (getMap()) {
				if (animate)
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, defPaddingPixels));
				else
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, defPaddingPixels));
			}
		} catch (IllegalStateException e) {
			// newLatLngBounds without a size throws IllegalStateException before the map has been
			// laid out, so the fallback passes an explicit 90% of the screen, e.g. 1080x1920 gives
			// 972x1728, and moves without animation.
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels - metrics.widthPixels / 10;
			int height = metrics.heightPixels - metrics.heightPixels / 10;
			if (getMap())
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 
						width, 
						height, 
						defPaddingPixels));
		}
	}

	@Override
	public void animateTo(INGeoPoint geoPoint) {
		if (getMap()) {
			LatLng pt = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
			mMap.animateCamera(CameraUpdateFactory.newLatLng(pt));
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		if (getMap()) {
			mMap.animateCamera(CameraUpdateFactory.scrollBy(x, y));
		}
	}

	@Override
	public void setCenter(INGeoPoint point) {
		LatLng ll = new LatLng(point.getLatitude(), point.getLongitude());
		if (getMap())
			mMap.moveCamera(CameraUpdateFactory.newLatLng(ll));
	}

	@Override
	public int setZoom(int zoomLevel) {
		// Returns the zoom the camera reports after the move, truncated to int, so a clamped
		// request yields the clamped level; 0 when the map is missing.
		if (getMap()) {
			mMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			CameraPosition pos = mMap.getCameraPosition();
			return (int) pos.zoom;
		}
		return 0;
	}

	@Override
	public void stopAnimation(boolean jumpToFinish) {
		if (getMap())
			mMap.stopAnimation();
	}

	@Override
	public void stopPanning() {
		// Panning is stopped with the same call as animations, since scrollBy runs as a camera
		// animation.
		if (getMap())
			mMap.stopAnimation();
	}

	@Override
	public boolean zoomIn() {
		// True means the zoom animation was started, not that it finished.
		if (getMap()) {
			mMap.animateCamera(CameraUpdateFactory.zoomIn());
			return true;			
		}
		return false;
	}

	@Override
	public boolean zoomOut() {
		if (getMap()) {
			mMap.animateCamera(CameraUpdateFactory.zoomOut());
			return true;
		}
		return false;
	}
}
