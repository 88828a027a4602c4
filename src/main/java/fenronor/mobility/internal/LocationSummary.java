package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.wifistationary.LocationsProvider;
import fenronor.pd.service.wifistationary.algorithms.Algorithm;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class LocationSummary {

	private static char key3 = '\u9968';
	private static char key0 = '\u25e8';
	private static char key2 = '\u515e';
	private static char key1 = '\u13c2';

	public static JSONObject summarizeDefault(LocationDatabase database) {

		ArrayList list = database.loadLocations(LocationsProvider.PRIMARY);

		return summarize(list, Algorithm.PRIMARY_LOCATIONS);
	}

	public static JSONObject summarizeAlternate(LocationDatabase database) {

		ArrayList list = database.loadLocations(LocationsProvider.SECONDARY);

		return summarize(list, Algorithm.SECONDARY_LOCATIONS);
	}

	private static JSONObject summarize(ArrayList list, Algorithm algorithm) {

		JSONObject summary = null;

		if (!list.isEmpty()) {

			if (list.size() == 1) {

				summary = LocationJson.toJson(((Location) list.get(0))
						.getLatitude(), ((Location) list.get(0)).getLongitude(),
						algorithm);
			} else {

				double[] latitudes = new double[list.size()];
				double[] longitudes = new double[list.size()];

				for (int i = 0; i < list.size(); i += 1) {

					latitudes[i] = ((Location) list.get(i)).getLatitude();
					longitudes[i] = ((Location) list.get(i)).getLongitude();

				}

				Arrays.sort(latitudes);
				Arrays.sort(longitudes);

				int middle = latitudes.length / 2;

				if (latitudes.length % 2 == 1) {
					summary = LocationJson.toJson(latitudes[middle],
							longitudes[middle], algorithm);
				} else {
					summary = LocationJson.toJson(LocationJson.midpoint(
							latitudes[middle - 1], latitudes[middle]),
							LocationJson.midpoint(longitudes[middle - 1],
									longitudes[middle]), algorithm);
				}
				LogManager.getInstance()
						.log(
								ServiceLoggingSettings.LogType.LOCATIONS,
								decode("").intern(),
								algorithm,
								decode("").intern(),
								latitudes.length, summary);
			}
		}
		return summary;
	}

	// Decrypts the string two characters at a time; the first decoded character holds the length
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		char[] decoded = new char[chars.length];
		char[] pair = new char[2];
		for (int i = 0; i < chars.length; i += 2) {
			pair[0] = chars[i];
			pair[1] = chars[i + 1];
			CharPairCipher.decrypt(pair, key0, key1, key2, key3);
			decoded[i] = pair[0];
			decoded[i + 1] = pair[1];
		}
		return new String(decoded, 1, decoded[0]);
	}

}
