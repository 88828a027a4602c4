/*
 * Default colors for the theme, built with Color.rgb and so fully opaque. ThemeManager implements
 * this interface and uses them as initial values and as fallbacks when a preference key is absent.
 */
package com.valnozo.toolcore.theme;

import android.graphics.Color;

public interface ThemeColors {

	/**
	 * Also the base color of ThemeManager's shared ColorScheme.
	 */
	public static final int PRIMARY_COLOR = Color.rgb(0,152,214);
	public static final int PRIMARY_SELECTION_COLOR = Color.rgb(255,122,23);
	public static final int UNITS_COLOR = Color.rgb(255, 153, 0);
	public static final int DIGITS_COLOR = Color.rgb(255,255,255);
	public static final int PRIM_TEXT_COLOR = Color.rgb(255,255,255);
	public static final int SEC_TEXT_COLOR = Color.rgb(160,160,160);
	public static final int TERT_TEXT_COLOR = Color.rgb(136,136,136);
	public static final int STATUS_OK_COLOR = Color.rgb(0,204,0);
	public static final int STATUS_WARNING_COLOR = Color.rgb(255,153,0);
	public static final int STATUS_ALARM_COLOR = Color.rgb(238,0,0);
	public static final int HUD_COLOR = Color.rgb(255,255,255);
	public static final int NEEDLE_COLOR = Color.rgb(224,0,0);
}
