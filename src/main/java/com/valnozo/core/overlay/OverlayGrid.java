/*
 * GridLayout subclass adding no behavior beyond its context constructor.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.widget.GridLayout;

public class OverlayGrid extends GridLayout {

	public OverlayGrid(Context context) {
		super(context);
	}

}
