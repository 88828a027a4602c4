/*
 * Derives a five-color palette from one base color. The base is converted to HSV, then the accent,
 * minor and two additional colors are made by adding a hue offset and multiplying saturation and
 * value by per-index numbers from the tables of the selected rule. setBase does this work and
 * stores the results in the public color fields; the constructors and setRule call it, so changing
 * the rule recomputes the palette from the current base. The static helpers adjust one color's
 * hue, value or saturation.
 */
package com.valnozo.lib;

import android.graphics.Color;

public class Kuler
{

	/**
	 * Each rule uses three five-entry tables indexed by the INDEX_ constants: hue offset in
	 * degrees, saturation factor and value factor; entry 0 stands for the base and setBase never
	 * reads it.
	 */
	private static final float[] defH = new float[] {0.0f, 156.0f, 176.0f, 192.0f, 238.0f};    // +0 const
	private static final float[] defS = new float[] {1.0f, 0.8309859f, 1.1830986f, 1.1408451f, 1.0422535f};
	private static final float[] defV = new float[] {1.0f, 0.9710145f, 1.3913044f, 1.3623189f, 1.3333334f};
        
	private static final float[] anlH = new float[] {0.0f, 17.0f, 9.0f, -9.0f, -17.0f};				// +0 const
	private static final float[] anlS = new float[] {1.0f, 0.95f, 0.95f, 0.95f, 0.95f};
	private static final float[] anlV = new float[] {1.0f, 1.0f, 0.91f, 0.91f, 1.0f};
        
	private static final float[] monoH = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};			// +0 const
	private static final float[] monoS = new float[] {1.0f, 1.0f, 0.7f, 0.7f, 1.0f};
	private static final float[] monoV = new float[] {1.0f, 0.5f, 1.0f, 0.5f, 0.8f};
        
	private static final float[] triH = new float[] {0.0f, 0.0f, 59.0f, 203.0f, 203.0f};			// +0 const
	private static final float[] triS = new float[] {1.0f, 0.9f, 0.9f, 0.9f, 0.95f};
	private static final float[] triV = new float[] {1.0f, 0.7f, 1.0f, 0.8f, 0.7f};
        
	private static final float[] cplH = new float[] {0.0f, 0.0f, 0.0f, 137.0f, 137.0f};			// +0 const
	private static final float[] cplS = new float[] {1.0f, 1.0f, 0.9f, 1.0f, 1.0f};
	private static final float[] cplV = new float[] {1.0f, 0.7f, 1.0f, 0.7f, 1.0f};
        
	private static final float[] comH = new float[] {0.0f, 17.0f, 17.0f, 120.0f, 99.0f};			// +0 const
	private static final float[] comS = new float[] {1.0f, 0.9f, 0.69f, 0.75f, 0.9f};
	private static final float[] comV = new float[] {1.0f, 0.8f, 0.6f, 1.0f, 0.8f};
        
	private static final float[] shdH = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};			// +0 const
	private static final float[] shdS = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	private static final float[] shdV = new float[] {1.0f, 0.75f, 0.5f, 0.25f, 0.9f};
        
	/**
	 * These custom tables are static and not final, so setCustomRule changes them for every Kuler
	 * instance at once.
	 */
	private static float[] custH = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};			// +0 const
	private static float[] custS = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	private static float[] custV = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	
	public static final int ALGO_DEFAULT = 0;
	public static final int ALGO_ANALOGOUS = 1;
	public static final int ALGO_MONOCHROM = 2;
	public static final int ALGO_TRIAD = 3;
	public static final int ALGO_COMPLEMENTARY = 4;
	public static final int ALGO_COMPOUND = 5;
	public static final int ALGO_SHADES = 6;
	public static final int ALGO_CUSTOM = 7;
        
	public static final int INDEX_ACCENT = 1;
	public static final int INDEX_MINOR = 2;
	public static final int INDEX_ADD1 = 3;
	public static final int INDEX_ADD2 = 4;
        
       
	public int      clrBase = UlysseConstants.DEF_UI_COLOR;
	    
	public int      clrAdd1 = 0;
	public int      clrAdd2 = 0;
	public int      clrMinor = 0;
	public int      clrAccent = 0;
	    
	private final float[]  hsvBase = new float[3];
	private final float[]  hsvAdd1 = new float[3];
	private final float[]  hsvAdd2 = new float[3];
	private final float[]  hsvMinor = new float[3];
	private final float[]  hsvAccent = new float[3];
	    
	/**
	 * Selects the table set in setBase; a value matching no case there uses the default tables.
	 */
	private int algo = ALGO_DEFAULT;
        
	public Kuler()
	{
		super();
		setBase(clrBase);
	}
        
	public Kuler(int clrBase)
	{
		super();
		setBase(clrBase);
	}
        
	/**
	 * Rules above ALGO_CUSTOM are ignored and leave the palette as it is; accepted ones recompute
	 * all colors from clrBase.
	 */
	public void setRule(int rule)
	{
		if (rule <= ALGO_CUSTOM)
		{
			algo = rule;
			setBase(clrBase);
		}
	}
	
	/**
	 * Stores how _clrAdd relates to _clrBase at index indx as a hue difference plus saturation and
	 * value ratios, so the custom rule reproduces that relation from any base; example: base hue
	 * 30, saturation 0.5 and added hue 90, saturation 0.25 give custH 60 and custS 0.5. The
	 * palette is not recomputed here; setBase or setRule must follow.
	 */
	public void setCustomRule(int _clrBase, int _clrAdd, int indx)
	{
		if (indx < 5)
		{
			float[] hsvB = new float[3];
			float[] hsvA = new float[3];
			Color.RGBToHSV(Color.red(_clrBase), Color.green(_clrBase), Color.blue(_clrBase), hsvB);
			Color.RGBToHSV(Color.red(_clrAdd), Color.green(_clrAdd), Color.blue(_clrAdd), hsvA);
			custH[indx] = hsvA[0] - hsvB[0];
			custS[indx] = hsvA[1] / hsvB[1];
			custV[indx] = hsvA[2] / hsvB[2];
		}
	}
        
	public int getBase() {return clrBase;}
	public int getAdd1() {return clrAdd1;}
	public int getAdd2() {return clrAdd2;}
	public int getMinor() {return clrMinor;}
	public int getAccent() {return clrAccent;}
        
	public void setBase(int _clrBase) 
	{
		clrBase = _clrBase;
                
		// hsvBase receives hue in degrees from 0 to 360 and saturation and value between 0 and 1.
		Color.RGBToHSV(Color.red(clrBase), Color.green(clrBase), Color.blue(clrBase), hsvBase);
          
		float[] algH = defH;
		float[] algS = defS;
		float[] algV = defV;
		switch (algo)
		{
			case ALGO_ANALOGOUS: algH = anlH; algS = anlS; algV = anlV; break;
			case ALGO_MONOCHROM: algH = monoH; algS = monoS; algV = monoV; break;
			case ALGO_TRIAD: algH = triH; algS = triS; algV = triV; break;
			case ALGO_COMPLEMENTARY: algH = cplH; algS = cplS; algV = cplV; break;
			case ALGO_COMPOUND: algH = comH; algS = comS; algV = comV; break;
			case ALGO_SHADES: algH = shdH; algS = shdS; algV = shdV; break;
			case ALGO_CUSTOM: algH = custH; algS = custS; algV = custV; break;
		}
                
		// Example with base hue 200 and the analogous rule: accent hue 217 and minor hue 209, with
		// saturation scaled by 0.95.
		hsvAccent[0] = (hsvBase[0] + algH[INDEX_ACCENT]) % 360.f;
		hsvAccent[1] = hsvBase[1] * algS[INDEX_ACCENT];
		hsvAccent[2] = hsvBase[2] * algV[INDEX_ACCENT]; 
        
		hsvMinor[0] = (hsvBase[0] + algH[INDEX_MINOR]) % 360.f;
		hsvMinor[1] = hsvBase[1] * algS[INDEX_MINOR];
		hsvMinor[2] = hsvBase[2] * algV[INDEX_MINOR]; 
		    
		// Adding 360 before the modulo keeps results of negative offsets in range: with base hue 5
		// and the analogous offset -9, (5 - 9 + 360) % 360 gives 356.
		hsvAdd2[0] = (hsvBase[0] + algH[INDEX_ADD1] + 360.f) % 360.f;
		hsvAdd2[1] = hsvBase[1] * algS[INDEX_ADD1];
		hsvAdd2[2] = hsvBase[2] * algV[INDEX_ADD1]; 
		    
		hsvAdd1[0] = (hsvBase[0] + algH[INDEX_ADD2] + 360.f) % 360.f;
		hsvAdd1[1] = hsvBase[1] * algS[INDEX_ADD2];
		hsvAdd1[2] = hsvBase[2] * algV[INDEX_ADD2];
                
		// Color.HSVToColor with only an HSV array yields opaque colors, so no alpha of the base
		// reaches the palette.
		clrAdd1 = Color.HSVToColor(hsvAdd1);
		clrAdd2 = Color.HSVToColor(hsvAdd2);
		clrMinor = Color.HSVToColor(hsvMinor);
		clrAccent = Color.HSVToColor(hsvAccent);
	}
    
	/**
	 * Example: hue 350 rotated by 20 gives (350 + 20) % 360 = 10; saturation and value are kept
	 * and the result is opaque.
	 */
	public static int rotateColor(int clrIn, float angle)
	{
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(clrIn), Color.green(clrIn), Color.blue(clrIn), hsv);
		hsv[0] = (hsv[0] + angle) % 360.f;

		return Color.HSVToColor(hsv);
	}
    
	/**
	 * Scales the HSV value by val and caps it at 1, so value 0.8 times 1.5 gives 1.
	 */
	public static int mulValue(int clrIn, float val)
	{
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(clrIn), Color.green(clrIn), Color.blue(clrIn), hsv);
		hsv[2] = hsv[2] * val;
		if (hsv[2] > 1.f)
			hsv[2] = 1.f;
		return Color.HSVToColor(hsv);
	}
    
	/**
	 * Same as mulValue, but scales and caps the saturation instead.
	 */
	public static int mulSat(int clrIn, float val)
	{
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(clrIn), Color.green(clrIn), Color.blue(clrIn), hsv);
		hsv[1] = hsv[1] * val;
		if (hsv[1] > 1.f)
			hsv[1] = 1.f;
		return Color.HSVToColor(hsv);
	}
}
