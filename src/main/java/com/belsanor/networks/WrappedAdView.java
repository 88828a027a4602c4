package com.belsanor.networks;

import android.view.View;

/**
 * A network's banner view, told when it is shown.
 */
public abstract class WrappedAdView {

	private final View adView;

	public WrappedAdView(final View adView) {
		this.adView = adView;
	}

	public final View getAdView() {
		return this.adView;
	}

	public abstract void onAdViewShown();
}
