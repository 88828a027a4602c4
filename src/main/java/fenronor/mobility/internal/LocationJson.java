package fenronor.mobility.internal;

import fenronor.pd.service.wifistationary.algorithms.Algorithm;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationJson {

	private static long decodeKey = 6642924309254956717L;

	public static JSONObject toJson(double latitude, double longitude,
			Algorithm algorithm) {

		JSONObject json = new JSONObject();
		try {
			json.put(decode("").intern(), algorithm.name());
			json.put(decode("").intern(), latitude);
			json.put(decode("").intern(), longitude);
		} catch (JSONException exception) {
		}
		return json;
	}

	public static double midpoint(double a, double b) {
		return (a + b) / 2;
	}

	// The first character is the seed for the remaining ones
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		char seed = chars[0];
		char[] decoded = new char[chars.length - 1];
		for (int i = 1; i < chars.length; i++) {
			decoded[i - 1] = (char) (chars[i] ^ i * seed ^ decodeKey);
		}
		return new String(decoded);
	}
}
