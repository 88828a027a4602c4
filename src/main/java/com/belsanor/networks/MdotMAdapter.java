/*
 * Connects the MdotM SDK to NetworkAdapter. start sets the publisher ID, mediation layer name and
 * version on the static MdotMManager, then wraps a new MdotMView in a StdWrappedAdView. Request
 * success, failure and the fakeOnClick hook are passed to the base class with the shared context.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mdotm.android.ads.MdotMManager;
import com.mdotm.android.ads.MdotMView;
import com.belsanor.api.AdNetworkContext;

public class MdotMAdapter extends NetworkAdapter implements MdotMView.MdotMActionListener {

	private static final int VERSION = 0x0106;

	private static final String ADWHIRL = "AdWhirl SDK";

	@Override
	protected final boolean isSdkAvailable() {
		boolean available = false;
		try {
			// A missing MdotM library makes Class.forName throw, which is caught, so the method
			// reports false.
			Class.forName("com.mdotm.android.ads.MdotMManager");
			available = true;
		} catch (Exception e) {
		}
		return available;
	}

	@SuppressWarnings("unused")
	@Override
	public final void start(Activity activity, Context applicationContext,
			AttributeSet attrs) {
		final AdNetworkContext smartContext = this.getSmartContext();
		final String apikey = smartContext.getNetworkApikey();

		MdotMManager.setPublisherId(apikey);
		MdotMManager.setMediationLayerName(ADWHIRL);
		MdotMManager.setMediationLayerVersion(VERSION);

		// An Activity context is used when one is given, otherwise the application context. This
		// adapter is passed to the constructor and also set as listener again below.
		final MdotMView adView = activity != null ? new MdotMView(activity,
				this) : new MdotMView(
				applicationContext, this);

		adView.setListener(this);

		this.setWrappedAdView(new StdWrappedAdView(adView));
	}

	@Override
	public final void adRequestCompletedSuccessfully(final MdotMView view) {
		onAdReceived(smartContext);

	}

	@Override
	public final void adRequestFailed(final MdotMView view) {
		onAdFailedToLoad(smartContext);
	}

	/**
	 * Fakes onClick() for MdotM to enable click tracking.
	 */
	public final void fakeOnClick(final View view) {
		onAdClicked(smartContext);
	}

}
