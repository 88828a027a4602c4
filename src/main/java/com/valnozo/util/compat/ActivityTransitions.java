/*
 * Picks one CompatApi adapter for the running platform level and hands it out through a lazily
 * created shared instance. The constructor checks the SDK level against Honeycomb, then Froyo,
 * then Eclair. It loads the matching adapter class by name through reflection. It falls back to
 * CupcakePlatformAdapter when the level is below Eclair or the load throws. Callers reach the
 * adapter through getInstance().getAdapter().
 */
package com.valnozo.util.compat;

import android.os.Build;
import android.util.Log;

/**
 * Singleton factory class decides which adapter must be chosen 
 * and provides default instance of the class
 */
public class ActivityTransitions {
	
	private static ActivityTransitions instance;
	/**
	 * Build.VERSION.SDK is a string, so it is parsed once when the class loads.
	 */
	public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	private CompatApi adapter;
	
	public static ActivityTransitions getInstance() {
		if(instance == null) instance = new ActivityTransitions();
		return instance;
	}

	// make constructor protected to force all objects of this class to be singletons
	protected ActivityTransitions() {
		if (getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Loading by name means the class is only resolved when this branch runs on a
				// device at that level.
				adapter = (CompatApi) Class.forName("com.valnozo.util.compat.PlatformCompat").newInstance();
			} catch (Exception e) {
				Log.i("ApiFeatures", "Unable to instantiate Honeycomb platform adapter",  e);
			}
		}
		else if (getSdkVersion() >= android.os.Build.VERSION_CODES.FROYO) {
			try {
				adapter = (CompatApi) Class.forName("com.valnozo.util.compat.FroyoPlatformAdapter").newInstance();
			} catch (Exception e) {
				Log.i("ApiFeatures", "Unable to instantiate Froyo platform adapter",  e);
			}
		}
		else if (getSdkVersion() >= android.os.Build.VERSION_CODES.ECLAIR) {
			try {
				adapter = (CompatApi) Class.forName("com.valnozo.util.compat.EclairPlatformAdapter").newInstance();
			} catch (Exception e) {
				Log.i("ApiFeatures", "Unable to instantiate Eclair platform adapter",  e);
			}
		} 
		// Adapter is still null here when the level is below Eclair or a reflective load failed.
		if(adapter == null) {
			Log.i("ApiFeatures", "ApiFeatures: Using default platform adapter");
			adapter = new CupcakePlatformAdapter();
		}
	}
	
	public CompatApi getAdapter() {
		return adapter;
	}
	
	/**
	 * The constructor calls this, so a subclass overriding it changes which adapter is chosen.
	 */
	protected int getSdkVersion() {
		return sdkVersion;
	}
}
