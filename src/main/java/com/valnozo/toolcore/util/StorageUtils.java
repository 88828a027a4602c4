package com.valnozo.toolcore.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage: "valnozo/" and "valnozo/screenshots/".
 */
public class StorageUtils {

	/**
	 * Returns null unless external storage is mounted writable.
	 */
	public static File getStorageDir(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo");
		dir.mkdirs();
		return dir;
	}

	public static File getScreenshotDirectory(Context context) {
		return screenshotDirectory();
	}

	static File screenshotDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
		dir.mkdirs();
		return dir;
	}
}
