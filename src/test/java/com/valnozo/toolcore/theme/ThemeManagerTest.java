package com.valnozo.toolcore.theme;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.valnozo.toolcore.config.MDColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's theme colours come from the active profile's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

	@Test
	public void storedColoursReplaceTheDefaults() {
		ThemeManager tm = ThemeManager.getInstance(RuntimeEnvironment.getApplication());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0);
		tm.loadPreferences(prefs);
		assertEquals(ThemeColors.PRIMARY_COLOR, tm.getPrimaryColor());
		assertEquals(ThemeColors.UNITS_COLOR, tm.getUnitsColor());
		assertEquals(Color.BLACK, tm.getContrastColor());

		prefs.edit().putInt("PREF_PRIMARY_COLOR", Color.rgb(0, 0, 100)).putInt("PREF_DIGITS_COLOR", Color.YELLOW).commit();
		tm.loadPreferences(prefs);
		assertEquals(Color.rgb(0, 0, 100), tm.getPrimaryColor());
		assertEquals(Color.YELLOW, tm.getDigitsColor());
		// a dark primary colour takes light text
		assertEquals(Color.rgb(250, 250, 250), tm.getContrastColor());
		assertEquals(tm, ThemeManager.getInstance(null));
	}

	@Test
	public void materialColoursMatchTheirHexText() {
		assertEquals(Color.parseColor("#D32F2F"), MDColor.red_700.asColor());
		for (MDColor c : MDColor.values())
			assertEquals(c.name(), Color.parseColor(c.asString()), c.asColor());
	}
}
