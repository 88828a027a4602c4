/*
 * Contract for a view-backed banner that a host can measure, lay out, show or hide, switch to
 * night mode and finish.
 */
package com.valnozo.core.views;

import android.view.View;

public interface IAdBanner {

	void onUpdatePreferences();

	void finish();

	void measure(int w, int h);

	View getCurrentView();

	void layout(int wc, int hc, int w, int h);

	void setVisibility(int position);

	int getMeasuredWidth();

	int getMeasuredHeight();

	void setNightMode(boolean night);

}
