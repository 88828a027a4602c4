/*
 * Connects the Greystripe banner SDK to NetworkAdapter. start initialises the SDK with the network
 * API key, builds a BannerView and registers this adapter as its listener. The SDK's success and
 * failure callbacks are passed to the base class's onAdReceived and onAdFailedToLoad.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;
import com.belsanor.api.AdNetworkContext;

import java.util.Timer;
import java.util.TimerTask;

public final class GreystripeAdapter extends NetworkAdapter implements
		BannerListener {

	@Override
	protected final boolean isSdkAvailable() {
		boolean available = false;
		try {
			// Loading the SDK entry class by name lets a missing Greystripe library report false,
			// because ClassNotFoundException falls into the generic catch.
			Class.forName("com.greystripe.android.sdk.GSSDK");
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
		GSSDK.initialize(applicationContext, apikey);
		final BannerView bannerview = new BannerView(applicationContext);
		bannerview.addListener(this);

		// refresh the banner shortly after the wrapped AdView is shown,
		// the timer is started from WrappedAdView.onAdViewShown()
		this.setWrappedAdView(new WrappedAdView(bannerview) {

			@Override
			public final void onAdViewShown() {
				// The Handler binds to the looper of the thread that calls onAdViewShown, so
				// refresh() runs there and not on the Timer thread.
				final Handler uiHandler = new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						final BannerView bannerview = (BannerView) getAdView();
						bannerview.refresh();
					}
				};

				final Timer refresh = new Timer("greystripe-refresh-timer");
				// Each call starts a new Timer thread that fires once, 800 ms later. The task only
				// posts a message and never touches the view.
				refresh.schedule(new TimerTask() {
					@Override
					public final void run() {
						Message m = Message.obtain(uiHandler, 0);
						uiHandler.sendMessage(m);
					}
				}, 800);
			}

		});

	}

	@Override
	public final void onFailedToReceiveAd(final BannerView view) {
		onAdFailedToLoad(this.smartContext);
	}

	@Override
	public final void onReceivedAd(final BannerView view) {
		onAdReceived(this.smartContext);
	}

}
