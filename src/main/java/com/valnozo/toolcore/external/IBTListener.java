/*
 * Callbacks for connection changes and received strings, each passing the source IBTDevice.
 */
package com.valnozo.toolcore.external;

public interface IBTListener {
	public void onDeviceConnected(IBTDevice bt);
	public void onDeviceDisconnected(IBTDevice bt);
	public void onReceive(IBTDevice bt, String str);
}
