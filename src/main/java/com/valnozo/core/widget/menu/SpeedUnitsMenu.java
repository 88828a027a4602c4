/*
 * Builds a hex menu for choosing the speed unit, and adds the speed-limit and sound toggles when
 * alarms are shown. Every state change, whether from preferences, orientation or showAlarms,
 * reruns intUpdateMenu. That method reloads labels, resets the grid and places items from the
 * current profile's preferences.
 */
package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

public class SpeedUnitsMenu extends HexMenu {
	private String mUnitsKm = "km/h";
	private String mUnitsMile = "mph";
	private String mUnitsKnots = "knots";
	private String mBack = "BACK";
	private String mSpeedLimits = "Speed Limits";
	private String mSound = "Sound";
	private String mOn = "ON";
	private String mOff = "OFF";
	private boolean layoutVertical = true;
	protected boolean isAlarms = false;

	public SpeedUnitsMenu(Context context) {
		super(context);

		intUpdateMenu();
	}

	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		intUpdateMenu();
	}

	/**
	 * Orientation also sets alarm visibility: vertical shows the alarm items and horizontal hides
	 * them.
	 */
	public void setOrientation(boolean vertical) {
		layoutVertical = vertical;
		isAlarms = vertical;
		intUpdateMenu();
	}

	public void showAlarms(boolean val) {
		// XOR is true only when the value changes, so false to true rebuilds the menu while true
		// to true does nothing.
		boolean update = (isAlarms ^ val);

		isAlarms = val;

		if (update)
			intUpdateMenu();
	}

	private void intUpdateMenu() {

		Resources r = mContext.getResources();
		mUnitsKm = r.getString(R.string.speed_units_km).toUpperCase();
		mUnitsMile = r.getString(R.string.speed_units_ml).toUpperCase();
		mUnitsKnots = r.getString(R.string.speed_units_knots).toUpperCase();
		mBack = r.getString(R.string.back_menu);
		mSpeedLimits = r.getString(R.string.menu_speed_limits);
		mSound = r.getString(R.string.sound);

		reset();

		int startIndex = layoutVertical ? 5 : 4;

		boolean kmph = false;
		boolean mph = false;
		boolean knots = false;
		boolean bSound = true;
		boolean bSpeedEdge = true;

		SharedPreferences pref = ProfileManager
				.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			// Units are stored as a string: "1", the default, selects mph, "2" knots and any other
			// number km/h. Non-numeric text makes parseInt throw NumberFormatException.
			int units = Integer.parseInt(pref.getString("PREF_SPEED_UNITS",
					"1"));

			switch (units) {
			case 1:
				mph = true;
				break;
			case 2:
				knots = true;
				break;
			default:
				kmph = true;
				break;
			}

			bSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			bSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
		}

		// Start 5 puts km/h, mph and knots on slots 5, 0 and 1, with speed limits on 4 and sound
		// on 2; start 4 shifts each one slot down. The last-but-one argument is 1 for the unit
		// read from preferences and 0 for the others.
		setMenuItem(startIndex, 1, mUnitsKm, null, HexMenu.UNITS_KM,
				Color.BLUE, kmph ? 1 : 0, null);
		setMenuItem((startIndex + 1) % 6, 0, mUnitsMile, null,
				HexMenu.UNITS_MPH, Color.BLUE, mph ? 1 : 0, null);
		setMenuItem((startIndex + 2) % 6, 0, mUnitsKnots, null,
				HexMenu.UNITS_KNOTS, Color.BLUE, knots ? 1 : 0, null);

		if (isAlarms) {
			if (bSpeedEdge)
			{
				setMenuItem((startIndex - 1) % 6, 0, mSpeedLimits, mOff,
						HexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
				if (bSound) {
					setMenuItem((startIndex + 3) % 6, 0, mSound, mOff,
							HexMenu.SOUND_ID, Color.BLUE, 0, null);
				} else {
					setMenuItem((startIndex + 3) % 6, 0, mSound, mOn,
							HexMenu.SOUND_ID, Color.BLUE, 0, null);
				}
			}
			else
			{
				setMenuItem((startIndex - 1) % 6, 0, mSpeedLimits, mOn,
						HexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
			}
		}
	}

}
