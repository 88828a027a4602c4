/*
 * Pairs a latitude and longitude GeoAngle with value equality on both angles' degrees. The public
 * constructor logs and throws IllegalArgumentException on a null angle. The package-level one
 * builds both angles from degrees.
 */
package com.valnozo.geo;

import android.util.Log;

public class LatLon {

	public static final LatLon ORIGIN = new LatLon(GeoAngle.ZERO, GeoAngle.ZERO);

	public final GeoAngle latitude;
	public final GeoAngle longitude;

	/**
	 * Takes degrees; only code in this package can call it.
	 */
	LatLon(double latitude, double longitude) {
		this.latitude = GeoAngle.fromDegrees(latitude);
		this.longitude = GeoAngle.fromDegrees(longitude);
	}

	public LatLon(GeoAngle latitude, GeoAngle longitude) {
		if (latitude == null || longitude == null) {
			Log.d("LatLon", "LatLon.NullPointer: latitude or longitude");
			throw new IllegalArgumentException("LatLon.NullPointer: latitude or longitude");
		}
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final GeoAngle getLatitude() {
		return latitude;
	}

	public final GeoAngle getLongitude() {
		return longitude;
	}

	public String toString() {
		// Uses the default locale, so the decimal mark may vary; 51.5 prints as Lat 51.5000°.
		return "(" + String.format("Lat %7.4f\u00b0", getLatitude().getDegrees()) + ", " 
		+ String.format("Lon %7.4f\u00b0", getLongitude().getDegrees()) + ")";
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LatLon latLon = (LatLon) o;

		if (!latitude.equals(latLon.latitude)) return false;
		if (!longitude.equals(latLon.longitude)) return false;

		return true;
	}

	public int hashCode() {
		int result = latitude.hashCode();
		// Multiplying by 29 makes swapped latitude and longitude usually hash differently.
		result = 29*result + longitude.hashCode();
		return result;
	}
}
