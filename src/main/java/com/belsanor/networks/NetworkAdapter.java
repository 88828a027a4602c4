package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.belsanor.api.AdNetworkContext;

/**
 * Base of the ad network adapters: holds the network's settings and the wrapped banner, and takes
 * the load results the adapters report.
 */
public abstract class NetworkAdapter {

	protected AdNetworkContext smartContext;

	private WrappedAdView wrappedAdView;

	protected abstract boolean isSdkAvailable();

	public abstract void start(Activity activity, Context applicationContext,
			AttributeSet attrs);

	protected final AdNetworkContext getSmartContext() {
		return this.smartContext;
	}

	protected final void setWrappedAdView(final WrappedAdView wrappedAdView) {
		this.wrappedAdView = wrappedAdView;
	}

	protected void onAdReceived(final AdNetworkContext context) {
		if (this.wrappedAdView != null) {
			this.wrappedAdView.onAdViewShown();
		}
	}

	protected void onAdFailedToLoad(final AdNetworkContext context) {
		Log.i("NetworkAdapter", "no ad from " + getClass().getSimpleName());
	}

	protected void onAdClicked(final AdNetworkContext context) {
		Log.i("NetworkAdapter", "ad clicked in " + getClass().getSimpleName());
	}
}
