/*
 * Fills a hex menu with localized labelled items, placing some at different slots depending on an
 * orientation flag and adding a purchase item only when AppUtils.isInProcess reports false for its
 * package name. Both loadPreferences and setOrientation end in rebuildMenu, which reloads every
 * label from resources and repopulates the items, so each call reflects the current resources,
 * profile and flag.
 */
package com.valnozo.core.widget;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.hexmenu.HexMenu;
import com.valnozo.util.AppUtils;

public class MainMenu extends HexMenu {

	/**
	 * Defaults used only until the first rebuildMenu, which overwrites every label from string
	 * resources.
	 */
	private String shotsLabel = "Screen\nShots"; 
	private String settingsLabel = "Settings";
	private String orientLabel = "Orient";
	private String metersLabel = "Meters";
	private String helpLabel = "Help";
	private String contactLabel = "Contact";
	private String purchaseLabel = "Purchase";
	private String resetMaxSpeedLabel = "reset\nMAX speed";
	private String tracksLabel = "TRACKS";
	private String exitLabel = "EXIT";
	private String onLabel = "ON";
	private String offLabel = "OFF";
	
	/**
	 * Selects between the two item layouts in rebuildMenu; true until setOrientation is called.
	 */
	private boolean orientation = true;
	
	public MainMenu(Context context) {
		super(context);
	}
	
	@Override
	public void loadPreferences() {
		super.loadPreferences();

		rebuildMenu();
	}
	
	public void setOrientation(boolean orientation) {
		this.orientation = orientation;

		rebuildMenu();
	}

	private void rebuildMenu() {

		Resources res = context.getResources();
		
		settingsLabel = res.getString(R.string.menu_setting_hex);
		shotsLabel = res.getString(R.string.menu_shots_hex);
		orientLabel = res.getString(R.string.menu_orient_hex);
		metersLabel = res.getString(R.string.menu_trip_meters_hex);
		helpLabel = res.getString(R.string.menu_help_hex);
		contactLabel = res.getString(R.string.menu_contact_hex);
		purchaseLabel = res.getString(R.string.menu_purchase_hex);
		resetMaxSpeedLabel = res.getString(R.string.reset_max_speed);
		tracksLabel = res.getString(R.string.menu_tracks_hex);
		exitLabel = res.getString(R.string.app_exit);
		// Upper-cased using the default locale.
		onLabel = res.getString(R.string.list_on).toUpperCase();
		offLabel = res.getString(R.string.list_off).toUpperCase();
		
		// Runs before any item is placed in this rebuild.
		resetItems();

		// first, preferences related items
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		boolean speedLimitsSound = false;
		boolean speedLimitsUse = false;
		// With no current profile prefs both flags stay false; otherwise a missing key reads as
		// true.
		if (prefs != null) {
			speedLimitsSound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			speedLimitsUse = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
		}
		
		// Help, contact, tracks, screenshots and exit take different slots per orientation; exit,
		// for example, is slot 14 when true and 7 when false.
		if (orientation) {
			setItemWithIcon(1, 0, helpLabel, null, 55, Color.BLUE, 0, null);
			setItemWithIcon(2, 0, contactLabel, null, 56, Color.BLUE, 0, null);
			setItemWithIcon(7, 0, tracksLabel, null, 58, Color.BLUE, 0, null);
			setItemWithIcon(9, 0, shotsLabel, null, 61, Color.BLUE, 0, null);
			
			setItemWithIcon(14, 0, exitLabel, null, 60, 4, 0, null);
		} else {
			setItemWithIcon(0, 0, shotsLabel, null, 61, Color.BLUE, 0, null);
			setItemWithIcon(7, 0, exitLabel, null, 60, 4, 0, null);
			setItemWithIcon(1, 0, helpLabel, null, 55, Color.BLUE, 0, null);
			setItemWithIcon(2, 0, contactLabel, null, 56, Color.BLUE, 0, null);
			
			setItemWithIcon(18, 0, tracksLabel, null, 58, Color.BLUE, 0, null);
		}
		

		// next, items independent from preferences
		
		setItemWithIcon(3, 0, resetMaxSpeedLabel, null, 54, Color.BLUE, 0, null);
		// These items, together with reset max speed above, go to slots 3, 4, 5 and 8 in both
		// orientations.
		setItemWithIcon(4, 0, metersLabel, null, 52, Color.BLUE, 0, null);
		setItemWithIcon(5, 0, settingsLabel, null, 51, Color.BLUE, 0, null);
		setItemWithIcon(8, 0, orientLabel, null, 53, Color.BLUE, 0, null);
		
		if (!AppUtils.isInProcess(context, AppUtils.packageName)) {
			// Slot 13 when orientation is true, 0 otherwise; in the second case the screenshots
			// item was placed at slot 0 earlier in this method.
			setItemWithIcon(orientation ? 13 : 0, 0, purchaseLabel, null, 59, 3, 0, null);
		}		
	}
}
