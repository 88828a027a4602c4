package com.valnozo.core.map;

import com.valnozo.toolcore.location.INGeoPoint;

public interface INMapController {
	
	void setCenter(INGeoPoint centerPoint);

	/**
	 * 
	 * @param gpt1 - first corner of the rectangle
	 * @param gpt2 - oposite corner of the rectangle
	 */
	void scaleToRect(INGeoPoint gpt1, INGeoPoint gpt2, boolean inclusive);

	/**
	 * Animates map center to given geo point
	 * @param gpt - destination
	 */
	void animateTo(INGeoPoint gpt);

	/**
	 * setZoom returns an int and zoomIn/zoomOut return a boolean, as set by each implementing
	 * controller.
	 */
	int setZoom(int zoomLevel);

	boolean zoomIn();

	boolean zoomOut();

	void scrollBy(int dx, int dy);

	void stopAnimation(boolean jumpToFinish);

	void stopPanning();
}
