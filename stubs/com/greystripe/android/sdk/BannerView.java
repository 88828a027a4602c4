// Stand-in for the Greystripe banner (not served by Maven Central): an empty banner; each refresh
// tells its listeners that no ad came, so it never pays.
package com.greystripe.android.sdk;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends View {
	private final List<BannerListener> listeners = new ArrayList<BannerListener>();

	public BannerView(Context context) {
		super(context);
	}

	public void addListener(BannerListener listener) {
		listeners.add(listener);
	}

	public void refresh() {
		for (BannerListener listener : listeners) {
			listener.onFailedToReceiveAd(this);
		}
	}
}
