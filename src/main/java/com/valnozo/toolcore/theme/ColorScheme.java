/*
 * Derives four shade colors and a contrast color from one base color. The constructor picks a
 * level, which selects one set of tables of hue offsets, saturation factors and value factors.
 * setBaseColor converts the base to HSV, applies entries 1 to 4 of the chosen tables to produce
 * the four shades, and picks the contrast color from the base brightness. Each setBaseColor call
 * recomputes every derived color, so the level must be set before it runs.
 */
package com.valnozo.toolcore.theme;

import android.graphics.Color;

public class ColorScheme {
	/**
	 * Tables are indexed 0 to 4 and setBaseColor reads entries 1 to 4, shade N using entry N; hue
	 * entries are added in degrees, saturation and value entries multiply the base.
	 */
	private static final float[] defaultHueShift = {0f, 156f, 176f, 192f, 238f};	
	private static final float[] defaultSatScale = {1f, 0.8309859f, 1.1830986f, 1.1408451f, 1.0422535f};
	private static final float[] defaultValScale = {1f, 0.9710145f, 1.3913044f, 1.3623189f, 1.3333334f};

	private static final float[] level1HueShift = {0f, 17f, 9f, -9f, -17f};
	private static final float[] level1SatScale = {1f, 0.95f, 0.95f, 0.95f, 0.95f};
	private static final float[] level1ValScale = {1f, 1f, 0.91f, 0.91f, 1f};

	private static final float[] level2HueShift = {0f, 0f, 0f, 0f, 0f};
	private static final float[] level2SatScale = {1f, 1f, 0.7f, 0.7f, 1f};
	private static final float[] level2ValScale = {1f, 0.5f, 1f, 0.5f, 0.8f};

	private static final float[] level3HueShift = {0f, 0f, 59f, 203f, 203f};
	private static final float[] level3SatScale = {1f, 0.9f, 0.9f, 0.9f, 0.95f};
	private static final float[] level3ValScale = {1f, 0.7f, 1f, 0.8f, 0.7f};

	private static final float[] level4HueShift = {0f, 0f, 0f, 137f, 137f};
	private static final float[] level4SatScale = {1f, 1f, 0.9f, 1f, 1f};
	private static final float[] level4ValScale = {1f, 0.7f, 1f, 0.7f, 1f};

	private static final float[] level5HueShift = {0f, 17f, 17f, 120f,  99f};
	private static final float[] level5SatScale = {1f, 0.9f, 0.69f, 0.75f, 0.9f};
	private static final float[] level5ValScale = {1f, 0.8f, 0.6f, 1f, 0.8f};

	private static final float[] level6HueShift = {0f, 0f, 0f, 0f, 0f};
	private static final float[] level6SatScale = {1f, 1f, 1f, 1f, 1f};
	private static final float[] level6ValScale = {1f, 0.75f, 0.5f, 0.25f, 0.9f};
	
	private static float[] level7HueShift = {0f, 0f, 0f, 0f, 0f};
	private static float[] level7SatScale = {1f, 1f, 1f, 1f, 1f};
	private static float[] level7ValScale = {1f, 1f, 1f, 1f, 1f};
	
	private int baseColor = ThemeColors.PRIMARY_COLOR;
	private int shadeColor4 = 0, shadeColor3 = 0, shadeColor2 = 0, shadeColor1 = 0;
	
	private int contrastColor = 0; 
	
	/**
	 * Scratch HSV arrays, overwritten on each setBaseColor call.
	 */
	private final float[] baseHsv = new float[3];
	private final float[] shadeHsv4 = new float[3];
	private final float[] shadeHsv3 = new float[3];
	private final float[] shadeHsv2 = new float[3];
	private final float[] shadeHsv1 = new float[3];
	
	private int level = 0;
	
	public ColorScheme() {
		setBaseColor(ThemeColors.PRIMARY_COLOR);
	}
	
	public ColorScheme(int baseColor, int scheme) {
		// Levels of 7 or more fall back to 0, and any level not matched in setBaseColor, including
		// negatives, uses the default tables.
		if (scheme >= 7) {
			this.level = 0;
		} else {
			this.level = scheme;
		}
		
		setBaseColor(baseColor);
	}
	
	public int getContrastColor() {
		return contrastColor;
	}
	
	public void setBaseColor(int newBaseColor) {
		float[] hueShift;
		float[] satScale;
		float[] valScale;
		
		baseColor = newBaseColor;

		int r = Color.red(newBaseColor);
		int g = Color.green(newBaseColor);
		int b = Color.blue(newBaseColor);
		
		Color.RGBToHSV(r, g, b, baseHsv);
		
		// HSV value runs from 0 to 1, so a base brighter than half gets black as contrast and a
		// darker one gets near-white.
		if (baseHsv[2] > 0.5) {
			contrastColor = Color.rgb(0, 0, 0);
		} else {
			contrastColor = Color.rgb(250, 250, 250);
		}

		// update values based on scheme selected
		switch (level) {
		case 1: hueShift = level1HueShift; satScale = level1SatScale; valScale = level1ValScale; break;
		case 2: hueShift = level2HueShift; satScale = level2SatScale; valScale = level2ValScale; break;
		case 3: hueShift = level3HueShift; satScale = level3SatScale; valScale = level3ValScale; break;
		case 4: hueShift = level4HueShift; satScale = level4SatScale; valScale = level4ValScale; break;
		case 5: hueShift = level5HueShift; satScale = level5SatScale; valScale = level5ValScale; break;
		case 6: hueShift = level6HueShift; satScale = level6SatScale; valScale = level6ValScale; break;
		case 7: hueShift = level7HueShift; satScale = level7SatScale; valScale = level7ValScale; break;
		default: hueShift = defaultHueShift; satScale = defaultSatScale; valScale = defaultValScale; break;
		}
		
		// prepare hues for four new colors
		shadeHsv1[0] = (baseHsv[0] + hueShift[1]) % 360f;
		// Saturation and value are scaled, not shifted; with the default tables a base saturation
		// of 0.5 gives 0.5 * 0.8309859, about 0.415, for shade 1.
		shadeHsv1[1] = baseHsv[1] * satScale[1];
		shadeHsv1[2] = baseHsv[2] * valScale[1];

		shadeHsv2[0] = (baseHsv[0] + hueShift[2]) % 360f;
		shadeHsv2[1] = baseHsv[1] * satScale[2];
		shadeHsv2[2] = baseHsv[2] * valScale[2];

		shadeHsv3[0] = (baseHsv[0] + hueShift[3]) % 360f;
		shadeHsv3[1] = baseHsv[1] * satScale[3];
		shadeHsv3[2] = baseHsv[2] * valScale[3];

		// Hue wraps at 360: with the default tables a base hue of 200 plus shift 238 gives 438 %
		// 360 = 78 degrees for shade 4.
		shadeHsv4[0] = (baseHsv[0] + hueShift[4]) % 360f;
		shadeHsv4[1] = baseHsv[1] * satScale[4];
		shadeHsv4[2] = baseHsv[2] * valScale[4];
		
		// Conversion runs only after all four HSV arrays are filled.
		shadeColor4 = Color.HSVToColor(shadeHsv4);
		shadeColor3 = Color.HSVToColor(shadeHsv3);
		shadeColor2 = Color.HSVToColor(shadeHsv2);
		shadeColor1 = Color.HSVToColor(shadeHsv1);
	}
}
