// Stand-in for the MdotM banner (not served by Maven Central): an empty banner that asks for an ad
// once it is attached and tells its listener the request failed, so it never pays.
package com.mdotm.android.ads;

import android.content.Context;
import android.view.View;

public class MdotMView extends View {

	public interface MdotMActionListener {
		void adRequestCompletedSuccessfully(MdotMView view);

		void adRequestFailed(MdotMView view);
	}

	private MdotMActionListener listener;

	public MdotMView(Context context, MdotMActionListener listener) {
		super(context);
		this.listener = listener;
	}

	public void setListener(MdotMActionListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			listener.adRequestFailed(this);
		}
	}
}
