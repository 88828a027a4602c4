/*
 * Single shared holder of screen-derived sizes and theme colors. The first getInstance call with a
 * non-null context builds the instance, reading display metrics to compute density, an estimated
 * diagonal size and a row height; later calls return that instance whatever their argument.
 * loadPreferences overwrites the colors from SharedPreferences, keeping the ThemeColors defaults
 * for absent keys, and then rebases the static ColorScheme on the primary color so
 * getContrastColor follows it.
 */
package com.valnozo.toolcore.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import com.valnozo.toolcore.events2.ListenerList;

public class ThemeManager implements ThemeColors {
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	public static boolean enabled = false;
	
	public final int rowHeight;
	public final float density;
	public final float screenSizeInches;
	public final float dpi;
	public final float dimAlpha = 0.7f;
	
	private static ThemeManager instance = null;
	private static Context context = null;
	private static boolean paused = false;
	private static boolean loaded = false;
	
	/**
	 * Static and shared by all callers; built with level 6 and the default primary color, so
	 * getContrastColor has a value before any preferences load.
	 */
	private static ColorScheme colorScheme = new ColorScheme(PRIMARY_COLOR, 6); 
	
	private int primaryColor = PRIMARY_COLOR;
	private int primarySelectionColor = PRIMARY_SELECTION_COLOR;
	private int unitsColor = UNITS_COLOR;
	private int digitsColor = DIGITS_COLOR;
	private int primaryTextColor = PRIM_TEXT_COLOR;
	private int secondaryTextColor = SEC_TEXT_COLOR;
	private int tertiaryTextColor = TERT_TEXT_COLOR;
	private int statusOkColor = STATUS_OK_COLOR;
	private int statusWarningColor = STATUS_WARNING_COLOR;
	private int statusAlarmColor = STATUS_ALARM_COLOR;
	private int hudColor = HUD_COLOR;
	private int needleColor = NEEDLE_COLOR;
	
	ListenerList<Object> listeners;
	
	public static ThemeManager getInstance(Context newcontext) {
		if (instance == null) {
            synchronized (ThemeManager.class){
            	if (instance == null) {
            		// With no instance yet and a null context this returns null, so the first call
            		// must pass a context.
            		if (newcontext != null) {
            			instance = new ThemeManager(newcontext);
            		}
            	}
            }
        }
        return instance;
	}
	
	public int getUnitsColor() {
		return unitsColor;
	}
	
	public int getPrimaryColor() {
		return primaryColor;
	}
	
	public int getUnitsColorValue() {
		return unitsColor;
	}
	
	public int getDigitsColor() {
		return digitsColor;
	}
	
    private ThemeManager(Context context) {
    	ThemeManager.context = context;
    	
    	listeners = new ListenerList<Object>();
    	
    	// read params
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		density = dm.density;
		// dpi is derived from density rather than read from the display, using 160 as the
		// density-1 baseline; the pixel width and height below are divided by it.
		dpi = density * 160.0f;
		
		// compute screen metrics
		final double shortSize = (double) width/dpi;
		final double longSize = (double) height/dpi;
		screenSizeInches = (float)Math.sqrt(Math.pow(shortSize, 2) + Math.pow(longSize, 2));	
		
		// Example: density 2 gives dpi 320; a 1080 by 1920 screen is 3.375 by 6.0 inches, a
		// diagonal of about 6.88, so the second branch gives (int)(320 * 0.2 * 1.2) = 76 pixels.
		if (screenSizeInches < 5.5) {
			rowHeight = (int)(dpi * 0.20f);
		} else if (screenSizeInches < 7.2) {
			rowHeight = (int)(dpi * 0.20f * 1.2);
		} else if (screenSizeInches < 8.8) {
			rowHeight = (int)(dpi * 0.20f * 1.35);
		} else {
			rowHeight = (int)(dpi * 0.20f * 1.5);
		}
	}
    
    public void loadPreferences(SharedPreferences prefs) {
    	readColors(prefs);
    }
    
    public int getContrastColor() {
    	return colorScheme.getContrastColor();
    }
		
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	/***
	 * Update all theme colors
	 */
	private void readColors(SharedPreferences prefs) {
		// A null preferences object leaves every color and the color scheme unchanged.
		if (prefs == null)
			return;

		primaryColor = prefs.getInt("PREF_PRIMARY_COLOR", PRIMARY_COLOR);
		primarySelectionColor = prefs.getInt("PREF_PRIMARY_SELECTION_COLOR", PRIMARY_SELECTION_COLOR);
		unitsColor = prefs.getInt("PREF_UNITS_COLOR", UNITS_COLOR);
		digitsColor = prefs.getInt("PREF_DIGITS_COLOR", DIGITS_COLOR);
		primaryTextColor = prefs.getInt("PREF_PRIM_TEXT_COLOR", PRIM_TEXT_COLOR);
		secondaryTextColor = prefs.getInt("PREF_SEC_TEXT_COLOR", SEC_TEXT_COLOR);
		tertiaryTextColor = prefs.getInt("PREF_TERT_TEXT_COLOR", TERT_TEXT_COLOR);
		statusOkColor = prefs.getInt("PREF_STATUS_OK_COLOR", STATUS_OK_COLOR);
		statusWarningColor = prefs.getInt("PREF_STATUS_WARNING_COLOR", STATUS_WARNING_COLOR);
		statusAlarmColor = prefs.getInt("PREF_STATUS_ALARM_COLOR", STATUS_ALARM_COLOR);
		hudColor = prefs.getInt("PREF_HUD_COLOR", HUD_COLOR);
		needleColor = prefs.getInt("PREF_NEEDLE_COLOR", NEEDLE_COLOR);
		
		// Runs after primaryColor is reassigned so the scheme and contrast color reflect the
		// loaded value.
		colorScheme.setBaseColor(primaryColor);
	}
}
