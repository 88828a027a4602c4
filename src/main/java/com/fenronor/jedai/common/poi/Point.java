package com.fenronor.jedai.common.poi;

import java.io.Serializable;

/**
 * A place on the earth: latitude and longitude in degrees.
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double mLatitude;
    private final double mLongitude;

    public Point(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public String toString() {
        return mLatitude + " " + mLongitude;
    }
}
