/*
 * Holds a start and stop coordinate pair together with a list of Trip objects. The constructor
 * stores every value as given, and the getters return them unchanged.
 */
package com.fenronor.jedai.common.trip;

import java.util.List;

public class ClusteredTrip {

    private final double mStartLatitude,
                         mStartLongitude,
                         mStopLatitude,
                         mStopLongitude;

    private final List<Trip> mTrips;

    public ClusteredTrip(double startLatitude, double startLongitude,
            double stopLatitude, double stopLongitude, List<Trip> trips) {

        mStartLatitude = startLatitude;
        mStartLongitude = startLongitude;
        mStopLatitude = stopLatitude;
        mStopLongitude = stopLongitude;
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // through getTrips.
        mTrips = trips;
    }

    public double getStartLatitude() {
        return mStartLatitude;
    }

    public double getStartLongitude() {
        return mStartLongitude;
    }

    public double getStopLatitude() {
        return mStopLatitude;
    }

    public double getStopLongitude() {
        return mStopLongitude;
    }

    public List<Trip> getTrips() {
        return mTrips;
    }
}
