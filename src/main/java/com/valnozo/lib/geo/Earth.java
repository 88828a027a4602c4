package com.valnozo.lib.geo;

public class Earth extends SimpleEllipsoidalGlobe {

    /**
     * First eccentricity squared of the WGS84 ellipsoid, close to 1 - b²/a² from the two radii
     * below; the polar radius there is rounded to 0.1 m.
     */
    public static final double WGS84_ES = 0.00669437999013;

    /**
     * Default value for the Earth's equatorial radius WGS84 units
     */
    public static final double WGS84_EQUATORIAL_RADIUS = 6378137.0;
    /**
     * Default value for the Earth's polar radius WGS84 units
     */
    public static final double WGS84_POLAR_RADIUS = 6356752.3;

    /**
     * Allocates an Earth with radius values that are the WGS84 values for
     * the Earth.
     */
    public Earth() {
        super(WGS84_EQUATORIAL_RADIUS, WGS84_POLAR_RADIUS, WGS84_ES);
    }

    @Override
    public String toString() {
        return "Earth";
    }
}
