/*
 * Holds the app-wide UI colour palette in a lazily created singleton. updateColors reads eleven
 * colour values from a SharedPreferences object, falling back to the IUIColors defaults, and feeds
 * the primary colour into a shared Chroma that derives the secondary colour. Day or night mode is
 * a static flag shared by all callers, and colour-change listeners are kept in a list that callers
 * add to and remove from.
 */
package com.valnozo.toolcore.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.toolcore.events2.ListenerList;

public class AppConfig implements IUIColors {
	private static final String TAG = "AppConfig";
	public static final boolean DEBUG = false;

	public static final boolean PLAYER = false;
	public static final boolean PARKING = false;
	public static final boolean WEATHER = true;

	// singleton instance variable
	private static AppConfig mThis = null;
	/**
	 * Static and set only by the constructor, so it holds the context passed by the first caller
	 * of getInstance.
	 */
	private static Context mContext = null;
	private static boolean isNight = false;
	// custom colors engine
	private static Chroma mKuler = new Chroma(IUIColors.DEF_PRIMARY_COLOR,
			Chroma.SHADER_SHADES);

	// Main profile settings
	// User defined UI colors
	private int clrPrimary = IUIColors.DEF_PRIMARY_COLOR;
	private int clrSelection = IUIColors.DEF_PRIMARY_SELECTION_COLOR;
	private int clrUnits = IUIColors.DEF_UNITS_COLOR;
	private int clrDigits = IUIColors.DEF_DIGITS_COLOR;
	private int clrText = IUIColors.DEF_PRIMARY_TEXT_COLOR;
	private int clrText2 = IUIColors.DEF_SECONDARY_TEXT_COLOR;
	private int clrText3 = IUIColors.DEF_TERTIARY_TEXT_COLOR;
	private int clrOk = IUIColors.DEF_STATUS_OK_COLOR;
	private int clrWarning = IUIColors.DEF_STATUS_WARNING_COLOR;
	private int clrAlarm = IUIColors.DEF_STATUS_ALARM_COLOR;
	private int clrHUD = IUIColors.DEF_HUD_COLOR;

	ListenerList<onColorChangedListener> mColorListeners = new ListenerList<onColorChangedListener>();

	/**
	 * Private AppConfig constructor (singletone)
	 * 
	 * @param context
	 *            application's context
	 */
	private AppConfig(Context context) {
		mContext = context;
	}

	/**
	 * AppConfig instance
	 * 
	 * @param context
	 *            application's context
	 * @return AppConfig instance
	 */
	public static AppConfig getInstance(Context context) {
		// Double-checked locking: the unsynchronized read skips the lock once an instance exists.
		// The second read inside the lock stops two threads that both saw null from each creating
		// an instance. Context arguments on later calls are ignored.
		AppConfig result = mThis;
		if (result == null) {
			synchronized (AppConfig.class) {
				result = mThis;
				if (result == null) {
					mThis = result = new AppConfig(context);
				}
			}
		}
		return result;
	}

	// -- GLOBAL COLOR SETTINGS -- //
	public void addOnColorChangeListener(onColorChangedListener listener) {
		mColorListeners.add(listener);
	}

	public void removeOnColorChangeListener(onColorChangedListener listener) {
		mColorListeners.remove(listener);
	}

	public int getPrimaryColor() {
		return clrPrimary;
	}

	public int getSelectionColor() {
		return clrSelection;
	}

	public int getUnitsColor() {
		return clrUnits;
	}

	public int getDigitsColor() {
		return clrDigits;
	}

	public int getTextColor() {
		return clrText;
	}

	public int getSecondaryTextColor() {
		return clrText2;
	}

	public int getTertiaryTextColor() {
		return clrText3;
	}

	public int getStatusOkColor() {
		return clrOk;
	}

	public int getStatusWarningColor() {
		return clrWarning;
	}

	public int getStatusAlarmColor() {
		return clrAlarm;
	}

	public int getHUDColor() {
		return clrHUD;
	}

	public void updateColors(SharedPreferences pref) {
		updateUiColors(pref);
	}

	// returns the secondary color derived from the primary color;
	// step is not used
	public int getSecondaryColor(int step) {
		// Add1 comes from the last entry of the shades scheme, which keeps hue and saturation and
		// scales value by 0.9, so a primary of value 0.8 gives 0.72. Before the first
		// updateColors, it is derived from the default primary.
		return mKuler.getAdd1();
	}

	public void setNightMode() {
		isNight = true;
	}

	public void setDayMode() {
		isNight = false;
	}

	public boolean isNightMode() {
		return isNight;
	}

	// -- PRIVATE STUFF -- //
	private void updateUiColors(SharedPreferences pref) {
		// A null preferences object leaves every colour, and the derived secondary colour, as they
		// were.
		if (pref != null) {
			clrPrimary = pref.getInt("PREF_PRIMARY_COLOR",
					IUIColors.DEF_PRIMARY_COLOR);
			clrSelection = pref.getInt("PREF_PRIMARY_SELECTION_COLOR",
					IUIColors.DEF_PRIMARY_SELECTION_COLOR);
			clrUnits = pref.getInt("PREF_UNITS_COLOR",
					IUIColors.DEF_UNITS_COLOR);
			clrDigits = pref.getInt("PREF_DIGITS_COLOR",
					IUIColors.DEF_DIGITS_COLOR);
			clrText = pref.getInt("PREF_PRIM_TEXT_COLOR",
					IUIColors.DEF_PRIMARY_TEXT_COLOR);
			clrText2 = pref.getInt("PREF_SEC_TEXT_COLOR",
					IUIColors.DEF_SECONDARY_TEXT_COLOR);
			clrText3 = pref.getInt("PREF_TERT_TEXT_COLOR",
					IUIColors.DEF_TERTIARY_TEXT_COLOR);
			clrOk = pref.getInt("PREF_STATUS_OK_COLOR",
					IUIColors.DEF_STATUS_OK_COLOR);
			clrWarning = pref.getInt("PREF_STATUS_WARNING_COLOR",
					IUIColors.DEF_STATUS_WARNING_COLOR);
			clrAlarm = pref.getInt("PREF_STATUS_ALARM_COLOR",
					IUIColors.DEF_STATUS_ALARM_COLOR);
			clrHUD = pref.getInt("PREF_HUD_COLOR", IUIColors.DEF_HUD_COLOR);

			// Runs after clrPrimary is read, because the Chroma recomputes all derived colours
			// from the base it is given.
			mKuler.setBase(clrPrimary);
		}
	}
}
