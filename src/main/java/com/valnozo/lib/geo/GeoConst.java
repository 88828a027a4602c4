package com.valnozo.lib.geo;

/**
 * Constants for coordinate formats, coordinate types and line types.
 */
public interface GeoConst {
    /**
     * The latitude and longitude will be represented in degrees (54.0011)
     */
    public final static int LL_FORMAT_DEGREES = 0;

    /**
     * The latitude and longitude will be represented in minutes (54:30.66)
     */
    public final static int LL_FORMAT_MINUTES = 1;

    /**
     * The latitude and longitude will be represented in seconds (44:52:04.5)
     */
    public final static int LL_FORMAT_SECONDS = 3;

    /**
     * Coordinate type: latitude/longitude in degrees
     */
    public final static int COORD_TYPE_LATLONG_DEGREES = 0;

    /**
     * Coordinate type: latitude/longitude in minutes
     */
    public final static int COORD_TYPE_LATLONG_MINUTES = 1;

    /**
     * Coordinate type: latitude/longitude in seconds
     */
    public final static int COORD_TYPE_LATLONG_SECONDS = 2;

    /**
     * Coordinate type: MGRS
     */
    public final static int COORD_TYPE_MGRS = 3;

    /**
     * Coordinate type: UTM
     */
    public final static int COORD_TYPE_UTM = 4;

    /**
     * Coordinate type: OSGB
     */
    public final static int COORD_TYPE_OSGB = 5;

    /**
     * Signals the calculation type of "Great Circle"
     */
    public final static String GREAT_CIRCLE = "com.valnozo.geo.const.GreatCircle";

    /**
     * Signals the calculation type of "Rhumb Line"
     */
    public final static String RHUMB_LINE = "com.valnozo.geo.const.RhumbLine";

    /**
     * Signals the calculation type of "Loxodrome"
     */
    public final static String LOXODROME = "com.valnozo.geo.const.Loxodrome";

    /**
     * Hemisphere markers, kept as namespaced strings like the line-type signals above rather than
     * as int codes. They share one prefix and differ only in the last segment, so a check that
     * reads only the prefix cannot tell them apart.
     */
    public final static String SOUTH = "com.valnozo.geo.const.South";
    public final static String NORTH = "com.valnozo.geo.const.North";
}
