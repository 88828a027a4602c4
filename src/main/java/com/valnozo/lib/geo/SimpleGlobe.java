package com.valnozo.lib.geo;

/**
 * A globe the coordinate converters project from: its equatorial and polar radii in metres.
 */
public abstract class SimpleGlobe {
    public abstract double getEquatorialRadius();

    public abstract double getPolarRadius();

    public abstract double getEccentricitySquared();
}
