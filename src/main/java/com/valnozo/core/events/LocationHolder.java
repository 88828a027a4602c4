/*
 * Event object that carries a single TripStatus, fixed at construction.
 */
package com.valnozo.core.events;

import com.valnozo.core.data.TripStatus;

public class LocationHolder {

	public final TripStatus track;
	
	public LocationHolder(TripStatus track) {
		this.track = track;
	}
}
