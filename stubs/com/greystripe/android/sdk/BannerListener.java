// Stand-in for the Greystripe banner callback (not served by Maven Central).
package com.greystripe.android.sdk;

public interface BannerListener {
	void onFailedToReceiveAd(BannerView view);

	void onReceivedAd(BannerView view);
}
