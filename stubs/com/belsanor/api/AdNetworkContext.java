// Stand-in for the ad mediation library's per-network settings (not served by Maven Central): the
// network's key as the host app sets it.
package com.belsanor.api;

public class AdNetworkContext {
	private final String networkApikey;

	public AdNetworkContext(String networkApikey) {
		this.networkApikey = networkApikey;
	}

	public String getNetworkApikey() {
		return networkApikey;
	}
}
