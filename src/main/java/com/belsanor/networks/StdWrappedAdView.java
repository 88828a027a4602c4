package com.belsanor.networks;

import android.view.View;

/**
 * A wrapped banner that needs nothing done when it is shown.
 */
public class StdWrappedAdView extends WrappedAdView {

	public StdWrappedAdView(final View adView) {
		super(adView);
	}

	@Override
	public void onAdViewShown() {
	}
}
