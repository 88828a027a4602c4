// Stand-in for the Greystripe ad SDK entry point (not served by Maven Central): it keeps the key and
// serves no ads.
package com.greystripe.android.sdk;

import android.content.Context;

public final class GSSDK {
	private static String appId;

	public static void initialize(Context context, String id) {
		appId = id;
	}
}
