/*
 * Shared geodesy constants: factors that turn a pressure in pascals into other units by
 * multiplication, length ratios, the Earth radius in meters and latitude and longitude bounds in
 * radians.
 */
package com.valnozo.toolcore.utils;

public interface ConstGeo {
	static final double PRESS_PA_BAR = 1.0E-5;
	static final double PRESS_PA_HPA = 0.01;
	static final double PRESS_PA_MMHG = 0.0075006;
	static final double PRESS_PA_TORR = 0.0075006;
	static final double PRESS_PA_INCHHG = 0.002952992125984252;
	static final double PRESS_PA_ATM = 1.0 / 101325.0;
	static final double PRESS_PA_AT = 1.0197E-5;

	static final double FEET_PER_METER = 3.2808399;
	static final double METERS_PER_NAUTICAL_MILE = 1852.0;
	static final double METERS_PER_STATUTE_MILE = 1609.344;

	static final int 	RADIUS_EARTH_METERS = 6378137;
	static final double MIN_LAT = Math.toRadians(-90d);  // -PI/2
	static final double MAX_LAT = Math.toRadians(90d);   //  PI/2
	static final double MIN_LON = Math.toRadians(-180d); // -PI
	static final double MAX_LON = Math.toRadians(180d);  //  PI

	/**
	 * 2π times RADIUS_EARTH_METERS is about 40075016.7 meters.
	 */
	static final int EQUATORCIRCUMFENCE = 40075016;
}
