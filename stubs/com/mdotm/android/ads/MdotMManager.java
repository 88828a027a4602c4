// Stand-in for the MdotM ad SDK settings (not served by Maven Central): it keeps what it is given.
package com.mdotm.android.ads;

public final class MdotMManager {
	static String publisherId;
	static String mediationLayerName;
	static int mediationLayerVersion;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static void setMediationLayerName(String name) {
		mediationLayerName = name;
	}

	public static void setMediationLayerVersion(int version) {
		mediationLayerVersion = version;
	}
}
