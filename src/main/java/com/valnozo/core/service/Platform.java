/*
 * Holds integer codes for transport kinds from 0 to 5 and setters taking a location, a maximum
 * speed and a slow-speed flag.
 */
package com.valnozo.core.service;

import android.location.Location;

public class Platform {
	public final int UDEFINED = 0;
	public final int WALKER   = 1;
	public final int BICYCLE  = 2;
	public final int CAR      = 3;
	public final int TRAIN  = 4;
	public final int PLANE  = 5;
	
	
	public void setLocation(Location loc) {
		
	}
	
	public void setMaxSpeed(float maxSpeed) {
		
	}

	public void setSlowSpeed(boolean slowSpeed) {
		
	}
	
}
