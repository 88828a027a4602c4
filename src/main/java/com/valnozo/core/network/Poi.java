package com.valnozo.core.network;

import android.location.Location;

import com.valnozo.toolcore.location.GeoPoint;

/**
 * Point of interest: a place on the map.
 */
public class Poi {

	protected final GeoPoint point;

	public Poi(Location loc) {
		point = new GeoPoint(loc);
	}

	public Poi(GeoPoint point) {
		this.point = point;
	}

	public double getLatitude() {
		return point.getLatitude();
	}

	public double getLongitude() {
		return point.getLongitude();
	}
}
