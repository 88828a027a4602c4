package com.valnozo.toolcore.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap into the screenshot folder as "name.jpg" on a background thread.
 */
public class ImageWriter {

	public static void save(final Bitmap bitmap, final String name, final Bitmap.CompressFormat format,
			final int quality) {
		if (bitmap == null || name == null) return;
		new Thread(new Runnable() {
			public void run() {
				write(bitmap, name, format, quality);
			}
		}).start();
	}

	static File write(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality) {
		File dir = StorageUtils.screenshotDirectory();
		if (dir == null) return null;
		File file = new File(dir, name + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(format, quality, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("ImageWriter", "Unable to write " + file, e);
			return null;
		}
		return file;
	}
}
