/*
 * Derives four companion colors (accent, shadow, border and highlight) from one base color by
 * converting it to HSV and applying a hue offset, a saturation scale and a value scale for each
 * slot. A mode picks one of eight table sets. Mode 7 uses adjustable tables that setAdjustment
 * fills from pairs of colors, and every instance shares them. setBaseColor is the one place where
 * the derived colors are recomputed, so the constructor and setMode both go through it. Static
 * helpers shift the hue or scale the saturation of any color.
 */
package com.valnozo.util;

import android.graphics.Color;

public class ColorScheme {

	/**
	 * Each table has five slots: setBaseColor reads slots 1 to 4 for accent, shadow, border and
	 * highlight, and never reads slot 0.
	 */
	private static final float[] defaultHueOffsets = { 0, 156, 176, 192, 238 };
	private static final float[] defaultSaturationScales = { 1.0f, 0.8309859f,
			1.1830986f, 1.1408451f, 1.0422535f };
	private static final float[] defaultValueScales = { 1.0f, 0.9710145f,
			1.3913044f, 1.3623189f, 1.3333334f };

	private static final float[] mode1HueOffsets = { 0, 17, 9, -9, -17 };
	private static final float[] mode1SaturationScales = { 1.0f, 0.95f, 0.95f, 0.95f, 0.95f };
	private static final float[] mode1ValueScales = { 1.0f, 1.0f, 0.91f, 0.91f, 1.0f };

	private static final float[] mode2HueOffsets = { 0, 0, 0, 0, 0 };
	private static final float[] mode2SaturationScales = { 1.0f, 1.0f, 0.7f, 0.7f, 1.0f };
	private static final float[] mode2ValueScales = { 1.0f, 0.5f, 1.0f, 0.5f, 0.8f };

	private static final float[] mode3HueOffsets = { 0, 0, 59, 203, 203 };
	private static final float[] mode3SaturationScales = { 1.0f, 0.9f, 0.9f, 0.9f, 0.95f };
	private static final float[] mode3ValueScales = { 1.0f, 0.7f, 1.0f, 0.8f, 0.7f };

	private static final float[] mode4HueOffsets = { 0, 0, 0, 137, 137 };
	private static final float[] mode4SaturationScales = { 1.0f, 1.0f, 0.9f, 1.0f, 1.0f };
	private static final float[] mode4ValueScales = { 1.0f, 0.7f, 1.0f, 0.7f, 1.0f };

	private static final float[] mode5HueOffsets = { 0, 17, 17, 120, 99 };
	private static final float[] mode5SaturationScales = { 1.0f, 0.9f, 0.69f, 0.75f, 0.9f };
	private static final float[] mode5ValueScales = { 1.0f, 0.8f, 0.6f, 1.0f, 0.8f };

	private static final float[] mode6HueOffsets = { 0, 0, 0, 0, 0 };
	private static final float[] mode6SaturationScales = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
	private static final float[] mode6ValueScales = { 1.0f, 0.75f, 0.5f, 0.25f, 0.9f };

	// custom palette
	private static float[] mode7HueAdjustments = { 0, 0, 0, 0, 0 };
	/**
	 * These are static and mutable, so setAdjustment changes the custom palette for every
	 * ColorScheme, and each one picks it up on its next setBaseColor while in mode 7.
	 */
	private static float[] mode7SaturationAdjustments = { 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f };
	private static float[] mode7ValueAdjustments = { 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f };

	/**
	 * These fields are public, but assigning baseColor directly does not refresh the derived
	 * colors; only setBaseColor does.
	 */
	public int baseColor = ToolColors.colorBlue;
	public int highlightColor = 0;
	public int borderColor = 0;
	public int shadowColor = 0;
	public int accentColor = 0;

	private final float[] baseHsv = new float[3];
	private final float[] highlightHsv = new float[3];
	private final float[] borderHsv = new float[3];
	private final float[] shadowHsv = new float[3];
	private final float[] accentHsv = new float[3];

	private int mode = 0;

	public ColorScheme() {
		setBaseColor(baseColor);
	}

	public void setMode(int m) {
		// Values above 7 are ignored and the current mode is kept; values below 0 are stored and
		// fall to the default tables in setBaseColor.
		if (m <= 7) {
			mode = m;
			setBaseColor(baseColor);
		}
	}

	/**
	 * For the slot at index, records the hue difference and the saturation and value ratios that
	 * turn from into to. For example, from hue 100 and saturation 0.5 with to hue 130 and
	 * saturation 0.4 store offset 30 and scale 0.8.
	 */
	public void setAdjustment(int from, int to, int index) {
		if (index < 5) {
			float[] f = new float[3];
			float[] t = new float[3];
			Color.RGBToHSV(Color.red(from), Color.green(from),
					Color.blue(from), f);
			Color.RGBToHSV(Color.red(to), Color.green(to), Color.blue(to), t);

			mode7HueAdjustments[index] = t[0] - f[0];
			mode7SaturationAdjustments[index] = t[1] / f[1];
			mode7ValueAdjustments[index] = t[2] / f[2];
		}
	}

	public int getAccentColor() {
		return accentColor;
	}

	public void setBaseColor(int c) {
		baseColor = c;
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor),
				Color.blue(baseColor), baseHsv);

		float[] hueOffsets;
		float[] saturationScales;
		float[] valueScales;
		// The chosen tables feed the sums for each slot below, where hue wraps at 360: base hue
		// 200 with mode 3's border offset 203 gives 403 % 360 = 43. Saturation and value are
		// multiplied without clamping.
		switch (mode) {
			default:
			case 0:
				hueOffsets = defaultHueOffsets;
				saturationScales = defaultSaturationScales;
				valueScales = defaultValueScales;
				break;
			case 1:
				hueOffsets = mode1HueOffsets;
				saturationScales = mode1SaturationScales;
				valueScales = mode1ValueScales;
				break;
			case 2:
				hueOffsets = mode2HueOffsets;
				saturationScales = mode2SaturationScales;
				valueScales = mode2ValueScales;
				break;
			case 3:
				hueOffsets = mode3HueOffsets;
				saturationScales = mode3SaturationScales;
				valueScales = mode3ValueScales;
				break;
			case 4:
				hueOffsets = mode4HueOffsets;
				saturationScales = mode4SaturationScales;
				valueScales = mode4ValueScales;
				break;
			case 5:
				hueOffsets = mode5HueOffsets;
				saturationScales = mode5SaturationScales;
				valueScales = mode5ValueScales;
				break;
			case 6:
				hueOffsets = mode6HueOffsets;
				saturationScales = mode6SaturationScales;
				valueScales = mode6ValueScales;
				break;
			case 7:
				hueOffsets = mode7HueAdjustments;
				saturationScales = mode7SaturationAdjustments;
				valueScales = mode7ValueAdjustments;
				break;

		}

		// get accent
		accentHsv[0] = (baseHsv[0] + hueOffsets[1]) % 360;
		accentHsv[1] = baseHsv[1] * saturationScales[1];
		accentHsv[2] = baseHsv[2] * valueScales[1];
		// get shadow
		shadowHsv[0] = (baseHsv[0] + hueOffsets[2]) % 360;
		shadowHsv[1] = baseHsv[1] * saturationScales[2];
		shadowHsv[2] = baseHsv[2] * valueScales[2];
		// get border
		borderHsv[0] = (baseHsv[0] + hueOffsets[3]) % 360;
		borderHsv[1] = baseHsv[1] * saturationScales[3];
		borderHsv[2] = baseHsv[2] * valueScales[3];
		// highlight
		highlightHsv[0] = (baseHsv[0] + hueOffsets[4]) % 360;
		highlightHsv[1] = baseHsv[1] * saturationScales[4];
		highlightHsv[2] = baseHsv[2] * valueScales[4];

		// Conversion happens only after all four HSV arrays are filled, each from the same baseHsv
		// read once above.
		highlightColor = Color.HSVToColor(highlightHsv);
		borderColor = Color.HSVToColor(borderHsv);
		shadowColor = Color.HSVToColor(shadowHsv);
		accentColor = Color.HSVToColor(accentHsv);
	}

	public static int shiftHue(int color, float deltaHue) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color),
				hsv);
		// The hue wraps past 360, so 350 shifted by 20 becomes 10.
		hsv[0] = (hsv[0] + deltaHue) % 360;
		return Color.HSVToColor(hsv);
	}

	public static int adjustSaturation(int color, float sa) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color),
				hsv);
		hsv[1] = hsv[1] * sa;
		// Only the upper bound is clamped: a scale of 1.5 on saturation 0.8 gives 1.0.
		if (hsv[1] > 1.0f)
			hsv[1] = 1.0f;
		return Color.HSVToColor(hsv);
	}
}
