/*
 * Callback contract for receiving a new width and height.
 */
package com.valnozo.util;

public interface SizeListener {
	void onSizeChanged(int w, int h);
}
