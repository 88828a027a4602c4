package com.valnozo.lib;

import android.location.Location;

/**
 * A location fix handed to the tools, with the distance to another fix in meters.
 */
public class LocationEx extends Location {

	public LocationEx(Location l) {
		super(l);
	}

	public Location getLocation() {
		return this;
	}
}
