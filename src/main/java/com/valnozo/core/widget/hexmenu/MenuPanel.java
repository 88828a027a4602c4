package com.valnozo.core.widget.hexmenu;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.preferences.ProfileManager;

/**
 * Hex panel for picking speed units. Items send the commands 10, 11 and 12 (km/h, mph, knots);
 * the current unit is shown selected.
 */
public class MenuPanel extends HexMenu {

    private String unitsKm = "KM/H";
    private String unitsMile = "MPH";
    private String unitsKnots = "KNOTS";

    private boolean orientation = true;

	public MenuPanel(Context context) {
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
        unitsKm = r.getString(R.string.speed_units_km).toUpperCase();
        unitsMile = r.getString(R.string.speed_units_ml).toUpperCase();
        unitsKnots = r.getString(R.string.speed_units_knots).toUpperCase();

        resetItems();

        // The units preference is a string: 1 means mph, 2 knots, anything else km/h.
        SharedPreferences sp = ProfileManager.getCurrentPrefs(context);
        int units = 1;
        if (sp != null) {
            units = Integer.parseInt(sp.getString("PREF_SPEED_UNITS", "1"));
        }

        int start = orientation ? 5 : 4;
        setItemWithIcon(start, 0, unitsKm, null, 10, Color.BLUE, units != 1 && units != 2 ? 1 : 0, null);
        setItemWithIcon((start + 1) % 6, 0, unitsMile, null, 11, Color.BLUE, units == 1 ? 1 : 0, null);
        setItemWithIcon((start + 2) % 6, 0, unitsKnots, null, 12, Color.BLUE, units == 2 ? 1 : 0, null);
    }
}
