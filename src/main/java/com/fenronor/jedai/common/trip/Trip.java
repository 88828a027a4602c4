/*
 * Wraps a stored TripModel and adds on-demand loading of the trip's recorded positions. The
 * constructor builds the start and stop points once from the model's coordinates, and the other
 * getters read through to the model. getLocations asks the LocationsProvider for rows between the
 * model's start and stop timestamps and turns each row into a Point.
 */
package com.fenronor.jedai.common.trip;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fenronor.jedai.common.contracts.LocationHistoryContract;
import com.fenronor.jedai.common.poi.Point;

import java.util.ArrayList;
import java.util.List;

public class Trip {

    private final LocationsProvider mLocationsProvider;
    private final TripModel mTripModel;

    private final Point mStartLocation;

    private final Point mStopLocation;

    public Trip(@NonNull TripModel trip, @NonNull LocationsProvider locationsProvider) {

        mTripModel = trip;
        mLocationsProvider = locationsProvider;
        // Built once here, so getStartLocation and getStopLocation return the same instances on
        // every call.
        mStartLocation = new Point(trip.getStartLatitude(), trip.getStartLongitude());
        mStopLocation = new Point(trip.getStopLatitude(), trip.getStopLongitude());
    }

    public double getAvgSpeed() {

        return mTripModel.getAvgSpeed();
    }

    public double getDrivingDistance() {

        return mTripModel.getDrivingDistance();
    }

    public long getDrivingTime() {

        return mTripModel.getDrivingTime();
    }

    @WorkerThread
    @Nullable
    public List<Point> getLocations() {


        // Try-with-resources closes the cursor on every exit path, including the early return. A
        // null resource is simply not closed by the language, so the null case needs no extra
        // handling.
        try (final Cursor cursor = mLocationsProvider.getLocationsForTimespan(
                mTripModel.getStartTimestamp(), mTripModel.getStopTimestamp())) {

            // Null is passed on as null, not as an empty list, so callers must handle it
            // separately from a trip with no rows.
            if (cursor == null) {
                return null;
            }

            final List<Point> locations = new ArrayList<>();
            // Rows are read in the order the cursor gives them, and an empty cursor yields an
            // empty list.
            while (cursor.moveToNext()) {

                // columns 4 and 5 of a location row hold latitude and longitude
                locations.add(new Point(cursor.getDouble(LocationHistoryContract.COLUMN_ID_LATITUDE),
                        cursor.getDouble(LocationHistoryContract.COLUMN_ID_LONGITUDE)));
            }

            return locations;
        }
    }

    public Point getStartLocation() {

        return mStartLocation;
    }

    public long getStartTimestamp() {

        return mTripModel.getStartTimestamp();
    }

    public long getStartTimestampLocal() {

        return mTripModel.getStartTimestampLocal();
    }

    public Point getStopLocation() {

        return mStopLocation;
    }

    public long getStopTimestamp() {

        return mTripModel.getStopTimestamp();
    }

    public long getStopTimestampLocal() {

        return mTripModel.getStopTimestampLocal();
    }
}
