package com.valnozo.core.views;

import android.content.Context;

import com.valnozo.util.ToolView;

/**
 * A tool view that can be handed from the screen's tools to the service's tools; the screen keeps
 * receiving its actions through setOnActionListener.
 */
public abstract class ExtendedToolView extends ToolView {

	public ExtendedToolView(Context context) {
		super(context);
	}
}
