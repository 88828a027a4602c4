/*
 * Builds a hex menu of alarm toggles from the current profile's preferences: a speed-limits button
 * and, while limits are on, a sound button. The grid is rebuilt from scratch each time preferences
 * change or setOrientation is called.
 */
package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

public class AlarmMenu extends HexMenu {
	private String mSpeedLimits = "Speed Limits";
	private String mSound = "Sound";
	private String mOn = "ON";
	private String mOff = "OFF";
	private boolean layoutVertical = true;

	public AlarmMenu(Context context) {
		super(context);
	}

	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		intUpdateMenu();
	}

	public void setOrientation(boolean vertical) {
		layoutVertical = vertical;
		intUpdateMenu();
	}

	/**
	 * Labels are reloaded from resources on every rebuild, and reset() runs before any item is
	 * placed.
	 */
	private void intUpdateMenu() {

		Resources r = mContext.getResources();
		mSpeedLimits = r.getString(R.string.pref_speed_edge_title);
		mSound = r.getString(R.string.sound);
		mOn = r.getString(R.string.list_on).toUpperCase();
		mOff = r.getString(R.string.list_off).toUpperCase();

		reset();

		int itemIndex;
		boolean bSound = true;
		boolean bSpeedEdge = true;

		int startIndex = layoutVertical ? 2 : 2;

		SharedPreferences pref = ProfileManager
				.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			// Both flags stay true when no preferences object is available or the keys are absent.
			bSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			bSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
		}

		itemIndex = startIndex;

		// Each button's text names the opposite of the stored flag, so limits on shows OFF; the
		// sound item sits one slot before limits and exists only while limits are on.
		if (bSpeedEdge)
		{
			setMenuItem(itemIndex, 0, mSpeedLimits, mOff,
					HexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
			if (bSound) {
				setMenuItem(itemIndex - 1, 0, mSound, mOff, HexMenu.SOUND_ID,
						Color.BLUE, 0, null);
			} else {
				setMenuItem(itemIndex - 1, 0, mSound, mOn, HexMenu.SOUND_ID,
						Color.BLUE, 0, null);
			}
		}
		else
		{
			setMenuItem(itemIndex, 0, mSpeedLimits, mOn,
					HexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
		}
	}
}
