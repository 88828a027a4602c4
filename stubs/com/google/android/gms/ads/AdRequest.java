// Stand-in for the Google Mobile Ads AdRequest (not served by Maven Central): an empty request; the stand-in
// AdView never fills it.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
