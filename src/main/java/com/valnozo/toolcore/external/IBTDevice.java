/*
 * Contract wrapping a BluetoothDevice: send strings and connect or disconnect a listener.
 */
package com.valnozo.toolcore.external;

import android.bluetooth.BluetoothDevice;

public interface IBTDevice {
	public void send(String str);
	public void connect(IBTListener l);
	public void disconnect(IBTListener l);
	public BluetoothDevice get();
}
