package com.valnozo.lib;

/**
 * 
 *         Abstract class for all drawable items of Ulysse
 */
public abstract class UlysseDrawable {
	/**
	 * Every concrete drawable must implement this.
	 */
	abstract public void recycle();
}
