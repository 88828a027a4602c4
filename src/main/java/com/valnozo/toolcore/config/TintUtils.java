package com.valnozo.toolcore.config;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Colours icons such as menu item drawables.
 */
public class TintUtils {

	/**
	 * Draws the drawable in the given colour, keeping its shape and alpha; a null drawable is ignored.
	 */
	public static void tint(Drawable drawable, int color) {
		if (drawable == null) return;
		drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}
