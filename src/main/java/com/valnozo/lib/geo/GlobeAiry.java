/*
 * Airy ellipsoid model, passed to SimpleEllipsoidalGlobe as equatorial radius, polar radius and
 * squared eccentricity.
 */
package com.valnozo.lib.geo;

public class GlobeAiry extends SimpleEllipsoidalGlobe {
    public static final double AIRY_EQUATORIAL_RADIUS = 6377563.396;
    public static final double AIRY_POLAR_RADIUS      = 6356256.91;
    /**
     * Derived from the two radii as 1 - b²/a².
     */
    public static final double AIRY_ES = 1.0 - (AIRY_POLAR_RADIUS * AIRY_POLAR_RADIUS)
            / (AIRY_EQUATORIAL_RADIUS * AIRY_EQUATORIAL_RADIUS);

    public GlobeAiry() {
        super(AIRY_EQUATORIAL_RADIUS, AIRY_POLAR_RADIUS, AIRY_ES);
    }

    @Override
    public String toString() {
        return "Airy";
    }
}
