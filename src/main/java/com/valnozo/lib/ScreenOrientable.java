/*
 * Lets a component be told one of four screen orientations, given by the constants, returning an
 * int.
 */
package com.valnozo.lib;

public interface ScreenOrientable {
	public final static int ORIENTATION_LANDSCAPE_RIGHT = 0;
	public final static int ORIENTATION_PORTRATE_TOP = 1;
	public final static int ORIENTATION_LANDSCAPE_LEFT = 2;
	public final static int ORIENTATION_PORTRATE_BOTTOM = 3;
	
	public int setOrientation(int orientation);
}
