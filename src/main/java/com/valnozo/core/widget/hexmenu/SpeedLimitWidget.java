/*
 * Builds a hex menu with a speed-limit item and, when speed limits are on, a sound item, based on
 * the current profile's preferences. Each item's label shows the opposite of the stored setting.
 * Titles and labels come from localized resources. The menu is rebuilt whenever preferences are
 * loaded or the orientation is set.
 */
package com.valnozo.core.widget.hexmenu;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.preferences.ProfileManager;

public class SpeedLimitWidget extends HexMenu {

    /**
     * English defaults; reloadLabels replaces all four with resource strings.
     */
    private String speedLimitsTitle = "Speed Limits";
    private String soundTitle = "Sound";
    private String onLabel = "ON";
    private String offLabel = "OFF";

    private boolean orientation = true;

	public SpeedLimitWidget(Context context) {
		super(context);
	}

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        reloadLabels();
    }

    public void setOrientation(boolean isLandscape) {
        orientation = isLandscape;
        reloadLabels();
    }

    private void reloadLabels() {
        Resources r = context.getResources();
        speedLimitsTitle = r.getString(R.string.pref_speed_edge_title);
        soundTitle = r.getString(R.string.sound);
        onLabel = r.getString(R.string.list_on).toUpperCase();
        offLabel = r.getString(R.string.list_off).toUpperCase();

        resetItems();

        SharedPreferences sp = ProfileManager.getCurrentPrefs(context);
        // Both default to true when no profile prefs exist, so a null result shows both items
        // labelled OFF.
        boolean use_sound = true, use_speedlimit = true;
        if (sp != null) {
            use_sound = sp.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
            use_speedlimit = sp.getBoolean("PREF_USE_SPEED_LIMITS", true);
        }

        // The label is inverted: an enabled setting is labelled OFF and a disabled one ON.
        if (use_speedlimit) {
            setItemWithIcon(2, 0, speedLimitsTitle, offLabel, 14, Color.BLUE, 0, null);
            // The sound item (slot 1) is added only while speed limits are enabled.
            if (use_sound) {
                setItemWithIcon(1, 0, soundTitle, offLabel, 13, Color.BLUE, 0, null);
            } else {
                setItemWithIcon(1, 0, soundTitle, onLabel, 13, Color.BLUE, 0, null);
            }
        } else {
            setItemWithIcon(2, 0, speedLimitsTitle, onLabel, 14, Color.BLUE, 0, null);
        }
    }
}
