package com.valnozo.core.map;

import com.valnozo.toolcore.location.INGeoPoint;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class OsmMapControllerImpl implements INMapController {

	private final IMapController mController;
	private final OsmMapViewImpl mMapView;
	
	public OsmMapControllerImpl(IMapController cntrl, OsmMapViewImpl map) {
		mController = cntrl;
		mMapView = map;
	}
	
	
	@Override
	public void scaleToRect(INGeoPoint pt1, INGeoPoint pt2, boolean animate) {
		
		// Centre is set first so the span comparison in zoomToSpan2 reads the bounding box around
		// the new centre.
		GeoPoint ptCenter = GeoPoint.fromCenterBetween(new GeoPoint(pt1.getLatitudeE6(), pt1.getLongitudeE6()), new GeoPoint(pt2.getLatitudeE6(), pt2.getLongitudeE6()));
		mController.setCenter(ptCenter);
		
		int latSpanE6 = Math.abs(pt1.getLatitudeE6() - pt2.getLatitudeE6());
		int lonSpanE6 = Math.abs(pt1.getLongitudeE6() - pt2.getLongitudeE6());
		
		zoomToSpan2(latSpanE6, lonSpanE6);
	}

	/*
	 * Zooms the map so that the given span fits into the visible area.
	 * If the current visible span is still zero, the request is handed
	 * to the map view for later.
	 */
	public void zoomToSpan2(final int latSpanE6, final int lonSpanE6) {
		// Zero span on either axis (e.g. both points equal) changes no zoom.
		if (latSpanE6 > 0 && lonSpanE6 > 0) {

			final BoundingBoxE6 bb = mMapView.getProjection().getBoundingBox();
			final int curZoomLevel = mMapView.getProjection().getZoomLevel();			
			
			final int curLatSpan = bb.getLatitudeSpanE6();
			final int curLonSpan = bb.getLongitudeSpanE6();
				
			// A zero current span means the projection has no size yet, so the request is stored
			// on the map view.
			if (curLatSpan != 0 && curLonSpan != 0) {
				final float diffNeededLat = (float)latSpanE6 / curLatSpan;
				final float diffNeededLon = (float)lonSpanE6 / curLonSpan;
				
				final float diffNeeded = Math.max(diffNeededLat, diffNeededLon);
				
				// Each zoom level halves the span. Needing 3x the current span gives exponent 2,
				// so zoom out two levels; between 0.5 and 1 the zoom is kept.
				if (diffNeeded > 1f) {
					mController.setZoom (curZoomLevel - getNextSquareNumberAbove(diffNeeded));
				} else if (diffNeeded < (0.5)) {
					// E.g. a factor of 0.2 gives 1/0.2 = 5, exponent 3, so zoom in by 3 - 1 = 2
					// levels.
					mController.setZoom(getNextSquareNumberAbove(1/diffNeeded) + curZoomLevel - 1);
				}
			} else {
				mMapView.delayedZoom(latSpanE6, lonSpanE6);
			}
		}
	}

	/**
	 * Returns the smallest exponent n for which 2^n is greater than the given factor.
	 * @param factor a float value
	 * @return the exponent of the next higher power of 2
	 */
	private static int getNextSquareNumberAbove(final float factor) {
		int out = 0;
		// E.g. factor 4 gives 3, since 2^2 equals 4 and is not above it.
		while (1 << out <= factor) {
			out++;
		}
		return out;
	}

	@Override
	public void animateTo(INGeoPoint geoPoint) {
		mController.animateTo(new GeoPoint(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6()));
	}

	
	@Override
	public void scrollBy(int x, int y) {
		mController.scrollBy(x, y);
	}

	@Override
	public void setCenter(INGeoPoint point) {
		mController.setCenter(new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6()));
	}

	@Override
	public int setZoom(int zoomLevel) {
		return mController.setZoom(zoomLevel);
	}

	@Override
	public void stopAnimation(boolean jumpToFinish) {
		mController.stopAnimation(jumpToFinish);		
	}

	@Override
	public void stopPanning() {
		mController.stopPanning();
	}

	@Override
	public boolean zoomIn() {
		return mController.zoomIn();
	}

	@Override
	public boolean zoomOut() {
		return mController.zoomOut();
	}

}
