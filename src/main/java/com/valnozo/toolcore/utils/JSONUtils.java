/*
 * Wraps org.json getters so that a missing key or a wrong type yields a fallback instead of a
 * JSONException: null for objects and strings, -1000 for numbers. A null jObj still throws a
 * NullPointerException, which is not caught.
 */
package com.valnozo.toolcore.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	private static final String TAG = "JSONUtils";

	public static JSONObject getObject(String tagName, JSONObject jObj) {
		JSONObject subObj = null;
		try {
			subObj = jObj.getJSONObject(tagName);
		} catch (JSONException e) {
		}
		return subObj;
	}

	public static String getString(String tagName, JSONObject jObj) {
		String s = null;
		try {
			s = jObj.getString(tagName);
		} catch (JSONException e) {
		}
		return s;
	}

	public static float getFloat(String tagName, JSONObject jObj) {
		// A stored value of -1000 cannot be told apart from the failure fallback.
		float f = -1000;
		try {
			f = (float)jObj.getDouble(tagName);
		} catch (JSONException e) {
		}
		return f;
	}

	public static int getInt(String tagName, JSONObject jObj) {
		int i = -1000;
		
		try {
			i = jObj.getInt(tagName);
		} catch (JSONException e) {
		}
		return i;
	}

	public static long getLong(String tagName, JSONObject jObj) {
		long i = -1000;
		try {
			i = jObj.getLong(tagName);
		} catch (JSONException e) {
		}
		return i;
	}

}
