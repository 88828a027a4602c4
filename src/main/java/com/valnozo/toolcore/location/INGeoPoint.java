package com.valnozo.toolcore.location;

/**
 * Point coordinates as degrees and as integer micro-degrees, e.g. 12.345678 degrees is 12345678.
 */
public interface INGeoPoint {

    /** Get the latitude, in degrees. */
    public double getLatitude();
    
    /** Get the longitude, in degrees. */
    public double getLongitude();

    /** Get the latitude, in 1E6 degrees. */
    public int getLatitudeE6();
    
    /** Get the longitude, in 1E6 degrees. */
    public int getLongitudeE6();

}
