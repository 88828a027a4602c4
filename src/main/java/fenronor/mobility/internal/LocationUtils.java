package fenronor.mobility.internal;

import fenronor.pd.service.api.common.Point;

import android.location.Location;

public final class LocationUtils {

	private LocationUtils() {
	}

	/** Distance in meters from a location to a point. */
	public static double distance(Location location, Point point) {
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), point.getLat(), point.getLon(), results);
		return results[0];
	}
}
