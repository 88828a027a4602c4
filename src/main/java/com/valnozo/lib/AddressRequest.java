/*
 * Bundles a location, a caller-chosen id echoed back to the listener, and that listener.
 */
package com.valnozo.lib;

import android.location.Location;

public class AddressRequest {
	public Location location;
	public int id;
	public AddressLookupTask.OnAddressListener listener;
	
	public AddressRequest(Location loc, int param, AddressLookupTask.OnAddressListener listener) {
		this.location = loc;
		this.id = param;
		this.listener = listener;
	}
	
}
