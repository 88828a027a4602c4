/*
 * Derives four related colours from a base colour in HSV space. Each scheme is a set of three
 * five-entry tables of hue offsets in degrees and saturation and value factors, where entry 0
 * belongs to the base. setBase picks the tables for the current scheme and computes accent, minor,
 * add2 and add1 from entries 1 to 4. setShader recomputes at once, while custom rules take effect
 * at the next setBase or setShader; the static helpers rotate or scale a single colour.
 */
package com.valnozo.toolcore.config;

import android.graphics.Color;

public class Chroma {
	public static final int SHADER_DEFAULT = 0;
	public static final int SHADER_ANALOGOUS = 1;
	public static final int SHADER_MONOCHROM = 2;
	public static final int SHADER_TRIAD = 3;
	public static final int SHADER_COMPLEMENTARY = 4;
	public static final int SHADER_COMPOUND = 5;
	public static final int SHADER_SHADES = 6;
	public static final int SHADER_CUSTOM = 7;

	private static final float[] defH = { 0f, 156f, 176f, 192f, 238f };
	private static final float[] defS = { 1f, .8309859f, 1.1830986f,
			1.1408451f, 1.0422535f };
	private static final float[] defV = { 1f, .9710145f, 1.3913044f,
			1.3623189f, 1.3333334f };

	private static final float[] anlH = { 0f, 17f, 9f, -9f, -17f };
	private static final float[] anlS = { 1f, .95f, .95f, .95f, .95f };
	private static final float[] anlV = { 1f, 1f, .91f, .91f, 1f };

	private static final float[] monoH = { 0f, 0f, 0f, 0f, 0f };
	private static final float[] monoS = { 1f, 1f, .7f, .7f, 1f };
	private static final float[] monoV = { 1f, .5f, 1f, .5f, .8f };

	private static final float[] triH = { 0f, 0f, 59f, 203f, 203f };
	private static final float[] triS = { 1f, .9f, .9f, .9f, .95f };
	private static final float[] triV = { 1f, .7f, 1f, .8f, .7f };

	private static final float[] cplH = { 0f, 0f, 0f, 137f, 137f };
	private static final float[] cplS = { 1f, 1f, .9f, 1f, 1f };
	private static final float[] cplV = { 1f, .7f, 1f, .7f, 1f };

	private static final float[] comH = { 0f, 17f, 17f, 120f, 99f };
	private static final float[] comS = { 1f, .9f, .69f, .75f, .9f };
	private static final float[] comV = { 1f, .8f, .6f, 1f, .8f };

	private static final float[] shdH = { 0f, 0f, 0f, 0f, 0f };
	private static final float[] shdS = { 1f, 1f, 1f, 1f, 1f };
	private static final float[] shdV = { 1f, .75f, .5f, .25f, .9f };

	/**
	 * The custom tables are static, so a rule set through any instance applies to every instance
	 * that uses the custom scheme.
	 */
	private static float[] custH = { 0f, 0f, 0f, 0f, 0f };
	private static float[] custS = { 1f, 1f, 1f, 1f, 1f };
	private static float[] custV = { 1f, 1f, 1f, 1f, 1f };

	public static final int INDEX_ACCENT = 1;
	public static final int INDEX_MINOR = 2;
	public static final int INDEX_ADD1 = 3;
	public static final int INDEX_ADD2 = 4;

	/**
	 * Derived colours hold 0 only until the setBase call that every constructor makes fills them.
	 */
	private int clrBase = IUIColors.DEF_PRIMARY_COLOR;
	private int clrAdd1 = 0;
	private int clrAdd2 = 0;
	private int clrMinor = 0;
	private int clrAccent = 0;
	private final float[] hsvBase = new float[3];
	private final float[] hsvAdd1 = new float[3];
	private final float[] hsvAdd2 = new float[3];
	private final float[] hsvMinor = new float[3];
	private final float[] hsvAccent = new float[3];

	private int mShader = SHADER_DEFAULT;

	public Chroma() {
		// base constr
		setBase(IUIColors.DEF_PRIMARY_COLOR);
	}

	public Chroma(int clrBase) {
		setBase(clrBase);
	}

	public Chroma(int clrBase, int shader) {
		// Here SHADER_CUSTOM itself is rejected and falls back to the default scheme, unlike in
		// setShader; a negative value is stored and later handled by the default branch of
		// setBase.
		if (shader < SHADER_CUSTOM)
			mShader = shader;
		else
			mShader = SHADER_DEFAULT;

		setBase(clrBase);
	}

	public void setShader(int shader) {
		// An out-of-range scheme leaves the current scheme and colours unchanged; an accepted one
		// recomputes all derived colours at once.
		if (shader <= SHADER_CUSTOM)
			mShader = shader;
		else
			return;

		setBase(clrBase);
	}

	public void setCustomRule(int clrBase, int clrCustom, int indx) {
		// Indexes 5 and up are ignored, and a negative index fails on the array access. The stored
		// rule is the hue difference and the saturation and value ratios, so base hue 200 and
		// custom hue 230 store +30. A base with zero saturation or value gives an infinite or NaN
		// factor.
		if (indx >= 5)
			return;

		float[] hsvB = new float[3];
		float[] hsvC = new float[3];

		Color.RGBToHSV(Color.red(clrBase), Color.green(clrBase),
				Color.blue(clrBase), hsvB);
		Color.RGBToHSV(Color.red(clrCustom), Color.green(clrCustom),
				Color.blue(clrCustom), hsvC);

		custH[indx] = hsvC[0] - hsvB[0];
		custS[indx] = hsvC[1] / hsvB[1];
		custV[indx] = hsvC[2] / hsvB[2];
	}

	public int getBase() {
		return clrBase;
	}

	public int getAdd1() {
		return clrAdd1;
	}

	public int getAdd2() {
		return clrAdd2;
	}

	public int getMinor() {
		return clrMinor;
	}

	public int getAccent() {
		return clrAccent;
	}

	public void setBase(int clrBase) {
		this.clrBase = clrBase;

		Color.RGBToHSV(Color.red(clrBase), Color.green(clrBase),
				Color.blue(clrBase), hsvBase);

		float[] algH;
		float[] algS;
		float[] algV;

		// Worked case with the default scheme: base hue 300 gives an accent hue of (300+156)%360 =
		// 96, with saturation scaled by about 0.83.
		switch (mShader) {
		case SHADER_ANALOGOUS:
			algH = anlH;
			algS = anlS;
			algV = anlV;
			break;
		case SHADER_MONOCHROM:
			algH = monoH;
			algS = monoS;
			algV = monoV;
			break;
		case SHADER_TRIAD:
			algH = triH;
			algS = triS;
			algV = triV;
			break;
		case SHADER_COMPLEMENTARY:
			algH = cplH;
			algS = cplS;
			algV = cplV;
			break;
		case SHADER_COMPOUND:
			algH = comH;
			algS = comS;
			algV = comV;
			break;
		case SHADER_SHADES:
			algH = shdH;
			algS = shdS;
			algV = shdV;
			break;
		case SHADER_CUSTOM:
			algH = custH;
			algS = custS;
			algV = custV;
			break;

		default:
		case SHADER_DEFAULT:
			algH = defH;
			algS = defS;
			algV = defV;
			break;
		}

		// The hue wraps with %; the two added colours, whose offsets can be negative, add 360 first,
		// so base 5 plus -9 gives 356. Saturation and value factors above 1, as in the default
		// scheme, are not clamped here.
		hsvAccent[0] = (hsvBase[0] + algH[1]) % 360.0f;
		hsvAccent[1] = hsvBase[1] * algS[1];
		hsvAccent[2] = hsvBase[2] * algV[1];

		hsvMinor[0] = (hsvBase[0] + algH[2]) % 360.0f;
		hsvMinor[1] = hsvBase[1] * algS[2];
		hsvMinor[2] = hsvBase[2] * algV[2];

		hsvAdd2[0] = (hsvBase[0] + algH[3] + 360.0f) % 360.0f;
		hsvAdd2[1] = hsvBase[1] * algS[3];
		hsvAdd2[2] = hsvBase[2] * algV[3];

		hsvAdd1[0] = (hsvBase[0] + algH[4] + 360.0f) % 360.0f;
		hsvAdd1[1] = hsvBase[1] * algS[4];
		hsvAdd1[2] = hsvBase[2] * algV[4];

		// HSVToColor yields fully opaque colours, so any alpha in the base is dropped from all
		// four results.
		clrAdd1 = Color.HSVToColor(hsvAdd1);
		clrAdd2 = Color.HSVToColor(hsvAdd2);
		clrMinor = Color.HSVToColor(hsvMinor);
		clrAccent = Color.HSVToColor(hsvAccent);
	}

	/**
	 * The result is opaque, and the hue is wrapped with % only, so 350 rotated by 20 gives 10.
	 */
	public static int rotateColor(int clrIn, float angle) {
		float[] hsv = new float[3];

		Color.RGBToHSV(Color.red(clrIn), Color.green(clrIn), Color.blue(clrIn),
				hsv);
		hsv[0] = (hsv[0] + angle) % 360.0f;

		return Color.HSVToColor(hsv);
	}

	public static int mulValue(int clrIn, float val) {
		float[] hsv = new float[3];

		Color.RGBToHSV(Color.red(clrIn), Color.green(clrIn), Color.blue(clrIn),
				hsv);

		// Value is clamped at 1 from above only, so a factor of 2 on value 0.7 gives 1.
		hsv[2] *= val;

		if (hsv[2] > 1.0f)
			hsv[2] = 1.0f;

		return Color.HSVToColor(hsv);
	}

	public static int mulSat(int clrIn, float val) {
		float[] hsv = new float[3];

		Color.RGBToHSV(Color.red(clrIn), Color.green(clrIn), Color.blue(clrIn),
				hsv);

		// Saturation is capped at 1 in the same way, and alpha is dropped as in the other helpers.
		hsv[1] *= val;

		if (hsv[1] > 1.0f)
			hsv[1] = 1.0f;

		return Color.HSVToColor(hsv);
	}
}
