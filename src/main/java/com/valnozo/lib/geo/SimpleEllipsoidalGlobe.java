package com.valnozo.lib.geo;

import com.valnozo.geo.Ellipsoid;

/**
 * An ellipsoid of revolution given by its equatorial and polar radii and eccentricity squared.
 */
public class SimpleEllipsoidalGlobe extends SimpleGlobe {
    protected final double equatorialRadius;
    protected final double polarRadius;
    protected final double es;

    public SimpleEllipsoidalGlobe(double equatorialRadius, double polarRadius, double es) {
        this.equatorialRadius = equatorialRadius;
        this.polarRadius = polarRadius;
        this.es = es;
    }

    @Override
    public double getEquatorialRadius() {
        return equatorialRadius;
    }

    @Override
    public double getPolarRadius() {
        return polarRadius;
    }

    @Override
    public double getEccentricitySquared() {
        return es;
    }

    /**
     * The same ellipsoid for the geo package's converters.
     */
    Ellipsoid toEllipsoid() {
        return new Ellipsoid(equatorialRadius, polarRadius, es) {
            @Override
            public String toString() {
                return SimpleEllipsoidalGlobe.this.toString();
            }
        };
    }

    static Ellipsoid ellipsoidOf(SimpleGlobe globe) {
        if (globe instanceof SimpleEllipsoidalGlobe)
            return ((SimpleEllipsoidalGlobe) globe).toEllipsoid();
        return new GlobeWGS84().toEllipsoid();
    }
}
