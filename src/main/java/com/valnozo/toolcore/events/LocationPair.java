package com.valnozo.toolcore.events;

import com.valnozo.toolcore.location.GeoLocation;

/**
 * Event holding an optional first location, a second location and a weight.
 */

public class LocationPair {
	
    public final GeoLocation first;
    public final GeoLocation second;

    public final float weight;
    
    public LocationPair(GeoLocation first, GeoLocation second, float w) {
        // Both locations are stored as new GeoLocation objects built from the arguments. first
        // stays null when no first location is given.
        this.first = (first != null) ? new GeoLocation(first) : null;
        this.second = new GeoLocation(second);
        
        weight = w;
    }
}
