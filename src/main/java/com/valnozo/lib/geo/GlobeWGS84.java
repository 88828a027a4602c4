/*
 * WGS84 ellipsoid model; unlike GlobeAiry, its squared eccentricity is a fixed literal rather than
 * computed from the radii.
 */
package com.valnozo.lib.geo;

public class GlobeWGS84 extends SimpleEllipsoidalGlobe {
    public static final double WGS84_EQUATORIAL_RADIUS = 6378137.0;
    public static final double WGS84_POLAR_RADIUS      = 6356752.3;
    public static final double WGS84_ES = 0.00669437999013;

    public GlobeWGS84() {
        super(WGS84_EQUATORIAL_RADIUS, WGS84_POLAR_RADIUS, WGS84_ES);
    }

    @Override
    public String toString() {
        return "WGS84";
    }
}
