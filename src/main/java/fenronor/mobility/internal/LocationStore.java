package fenronor.mobility.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;

/**
 * Stores the locations of the geofence alerts, one list per request id, in preferences.
 */
public final class LocationStore {

	private static final String PREFS = "fenronor_location_store";

	private LocationStore() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void storeLocation(Context context, double latitude, double longitude, double radius, int requestId) {
		String key = String.valueOf(requestId);
		String entry = latitude + "," + longitude + "," + radius + "," + System.currentTimeMillis();
		String old = prefs(context).getString(key, "");
		prefs(context).edit().putString(key, old.isEmpty() ? entry : old + ";" + entry).apply();
	}

	public static ArrayList<Location> loadEntries(Context context, int requestId) {
		ArrayList<Location> entries = new ArrayList<Location>();
		String stored = prefs(context).getString(String.valueOf(requestId), "");
		if (stored.isEmpty()) {
			return entries;
		}
		for (String entry : stored.split(";")) {
			String[] parts = entry.split(",");
			Location location = new Location("store");
			location.setLatitude(Double.parseDouble(parts[0]));
			location.setLongitude(Double.parseDouble(parts[1]));
			location.setAccuracy(Float.parseFloat(parts[2]));
			location.setTime(Long.parseLong(parts[3]));
			entries.add(location);
		}
		return entries;
	}

	public static void deleteByTime(Context context, int requestId) {
		prefs(context).edit().remove(String.valueOf(requestId)).apply();
	}
}
