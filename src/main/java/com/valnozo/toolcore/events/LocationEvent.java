package com.valnozo.toolcore.events;

import android.location.Location;

/**
 * Event carrying the updated location. 
 */

public class LocationEvent {
    /**
     * Holds the Location reference as passed, without copying it.
     */
    public final Location location;
    
    public LocationEvent(Location loc) {
    	location = loc;
    }
}
