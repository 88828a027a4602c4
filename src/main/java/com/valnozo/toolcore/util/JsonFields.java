package com.valnozo.toolcore.util;

import org.json.JSONObject;

/**
 * JSON getters that return the given default when the key is missing or has another type.
 */
public class JsonFields {

	public static String getString(String name, JSONObject obj, String def) {
		if (obj == null || !obj.has(name) || obj.isNull(name)) return def;
		return obj.optString(name, def);
	}

	public static long getLong(String name, JSONObject obj, long def) {
		if (obj == null) return def;
		return obj.optLong(name, def);
	}

	public static float getFloat(String name, JSONObject obj, float def) {
		if (obj == null) return def;
		return (float) obj.optDouble(name, def);
	}
}
