package com.valnozo.lib.util;

import android.os.Build;

/**
 * Singleton that picks the OsAdapter matching the platform level once, newest first.
 */
public class ApiFeatures {

	private static ApiFeatures instance;
	private final OsAdapter osAdapter;

	public static synchronized ApiFeatures getInstance() {
		if (instance == null) instance = new ApiFeatures();
		return instance;
	}

	protected ApiFeatures() {
		final int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
			osAdapter = new HoneycombOsAdapter();
		} else if (sdk >= Build.VERSION_CODES.FROYO) {
			osAdapter = new FroyoOsAdapter();
		} else if (sdk >= Build.VERSION_CODES.ECLAIR) {
			osAdapter = new EclairOsAdapter();
		} else {
			osAdapter = new CupcakeOsAdapter();
		}
	}

	public OsAdapter getOsAdapter() {
		return osAdapter;
	}
}
