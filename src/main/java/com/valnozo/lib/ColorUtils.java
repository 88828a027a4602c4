package com.valnozo.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Colour helpers, the screen's one-pixel size, feature checks and runtime permissions.
 */
public class ColorUtils {

	public static final int FEATURE_PRO = 1;
	public static final int FEATURE_EXPORT = 2;

	public static final String[] STORAGE_PERMISSIONS = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};

	private static float onePixel = 1.0f;

	public static float getOnePixel() {
		return onePixel;
	}

	/**
	 * Darkens a colour by the given fraction of its HSV value, keeping its alpha.
	 */
	public static int dimColor(int color, float reduce) {
		return Utils.reduceColorVal(color, reduce);
	}

	/**
	 * Pro and export features come with the pro version only.
	 */
	public static boolean hasFeature(Context context, int feature) {
		return Utils.isPro(context, Utils.speedoProPattern);
	}

	public static boolean isFeatureEnabled(Context context, int feature) {
		return hasFeature(context, feature);
	}

	/**
	 * Asks for the permissions that are not granted yet; true only when all are granted already.
	 */
	public static boolean hasPermissions(Activity activity, String[] permissions) {
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(permissions, 0);
				return false;
			}
		}
		return true;
	}
}
