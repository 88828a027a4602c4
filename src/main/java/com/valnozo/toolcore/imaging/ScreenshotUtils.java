package com.valnozo.toolcore.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws a view into a bitmap and names screenshots after their time.
 */
public class ScreenshotUtils {

	/**
	 * Reuses the given bitmap when it has the view's size; returns null for a view not laid out.
	 */
	public static Bitmap capture(View view, Bitmap reuse) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		Bitmap bitmap = reuse;
		if (bitmap == null || bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight())
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static String format(long timeMillis) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timeMillis));
	}
}
