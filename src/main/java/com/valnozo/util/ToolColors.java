/*
 * Shared color constants made with Color.rgb, so each is fully opaque. Interface fields are
 * implicitly static and final, so they read as plain constants.
 */
package com.valnozo.util;

import android.graphics.Color;

public interface ToolColors {
	final public int colorBlue = Color.rgb(0, 152, 214);
	final public int colorOrange = Color.rgb(255, 153, 0);                               
	final public int colorDeepOrange = Color.rgb(0xff, 0x7a, 0x17);
	final public int colorWhite = Color.rgb(0xff, 0xff, 0xff);
	final public int colorDarkBlue = Color.rgb(0, 78, 255);
	final public int mColorOnyx = Color.rgb(0x9e, 0x9e, 0x9e);
	
}
