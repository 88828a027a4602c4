/*
 * Declares the app's color-scheme contract. It supplies default colors and dimming fractions, plus
 * the SharedPreferences key names that updateColors reads from. The getters expose the resulting
 * colors. The nested onColorChangedListener type is what the add and remove listener methods
 * accept, and setDayMode and setNightMode pair with the isNightMode query.
 */
package com.valnozo.toolcore.config;

import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Interface for color scheme of the app.
 *
 */
public interface IUIColors {

	/**
	 * Each default comes from Color.rgb, so it is a fully opaque packed ARGB int.
	 */
	public static final int DEF_PRIMARY_COLOR = Color.rgb( 0, 152, 214);
	public static final int DEF_PRIMARY_SELECTION_COLOR = Color.rgb(255, 122, 23);
	public static final int DEF_UNITS_COLOR	= Color.rgb(255,153,0);
	public static final int DEF_DIGITS_COLOR = Color.rgb(255,255,255);
	public static final int DEF_PRIMARY_TEXT_COLOR = Color.rgb(255, 255, 255);
	public static final int DEF_SECONDARY_TEXT_COLOR = Color.rgb(160, 160, 160);
	public static final int DEF_TERTIARY_TEXT_COLOR = Color.rgb(136, 136, 136);
	public static final int DEF_STATUS_OK_COLOR = Color.rgb(0, 204, 0);
	/**
	 * Same RGB as DEF_UNITS_COLOR (255, 153, 0).
	 */
	public static final int DEF_STATUS_WARNING_COLOR = Color.rgb(255, 153, 0);
	public static final int DEF_STATUS_ALARM_COLOR = Color.rgb(238, 0, 0);
	
	public static final int DEF_HUD_COLOR = Color.rgb(255, 255, 255);		// white
	
	/**
	 * The float defaults are fractions between 0 and 1 (0.2f, 0.4f), unlike the int color defaults
	 * above.
	 */
	public static final boolean DEF_REDUCTION_DIR = false;
	public static final float DEF_PRIMARY_COLOR_REDUCTION = 0.2f;
	public static final float DEF_DIGITS_COLOR_REDUCTION = 0.2f;
	public static final float DEF_NIGHT_COLOR_DIM = 0.4f;
	
	/**
	 * Each key string equals its constant's name. Changing a value would leave settings already
	 * saved under the old key unread.
	 */
	public static final String PREF_PRIMARY_COLOR = 		"PREF_PRIMARY_COLOR";
	public static final String PREF_PRIMARY_SELECTION_COLOR = 	"PREF_PRIMARY_SELECTION_COLOR";
	public static final String PREF_UNITS_COLOR = 			"PREF_UNITS_COLOR";
	public static final String PREF_DIGITS_COLOR = 			"PREF_DIGITS_COLOR";
	public static final String PREF_PRIM_TEXT_COLOR = 		"PREF_PRIM_TEXT_COLOR";
	public static final String PREF_SEC_TEXT_COLOR = 		"PREF_SEC_TEXT_COLOR";
	public static final String PREF_TERT_TEXT_COLOR = 		"PREF_TERT_TEXT_COLOR";
	public static final String PREF_STATUS_OK_COLOR = 		"PREF_STATUS_OK_COLOR";
	public static final String PREF_STATUS_WARNING_COLOR = 	"PREF_STATUS_WARNING_COLOR";
	public static final String PREF_STATUS_ALARM_COLOR = 	"PREF_STATUS_ALARM_COLOR";
	public static final String PREF_HUD_COLOR = 			"PREF_HUD_COLOR";
	
	public static final String PREF_PRIMARY_REDUCTION =	"PREF_PRIMARY_REDUCTION";
	public static final String PREF_DIGITS_REDUCTION =	"PREF_DIGITS_REDUCTION";
	public static final String PREF_REDUCTION_DIR	= "PREF_REDUCTION_DIR";
	public static final String PREF_NIGHT_COLOR_DIM	= "PREF_NIGHT_COLOR_DIM";
	/**
	 * These night keys and the HSV and alpha keys below have no DEF_ counterpart in this
	 * interface.
	 */
	public static final String PREF_BASE_UI_COLOR_NIGHT	= "PREF_BASE_UI_COLOR_NIGHT";
	public static final String PREF_UI_DIGIT_COLOR_NIGHT = "PREF_UI_DIGIT_COLOR_NIGHT";
	
	public static final String PREF_UI_COLOR_HSV	= "PREF_UI_COLOR_HSV";
	public static final String PREF_DIGIT_COLOR_HSV	= "PREF_DIGIT_COLOR_HSV";
	public static final String PREF_HUD_COLOR_HSV	= "PREF_HUD_COLOR_HSV";
	public static final String PREF_HUD_ALPHA = "PREF_HUD_ALPHA";
	
	
	/**
	 * onColorChanged carries no arguments, so a receiver learns the new colors through the
	 * getters.
	 */
	public static interface onColorChangedListener {
		public void onColorChanged();
	}
	
	public int getPrimaryColor();
	public int getSelectionColor();
	public int getUnitsColor();
	public int getDigitsColor();
	public int getTextColor();
	public int getSecondaryTextColor();
	public int getTertiaryTextColor();
	
	public int getStatusOkColor();
	public int getStatusWarningColor();
	public int getStatusAlarmColor();
	
	public int getHUDColor();
	
	public boolean isNightMode();
	
	public int getSecondaryColor(int nDim);
	
	/**
	 * Updates colors from preferences.
	 * @param sp
	 */
	public void updateColors(SharedPreferences sp);
	/**
	 * Removal takes the same listener reference that was added, so a caller must keep that
	 * reference to unregister.
	 */
	public void addOnColorChangeListener(onColorChangedListener l);
	public void removeOnColorChangeListener(onColorChangedListener l);
	public void setDayMode();
	public void setNightMode();
}
