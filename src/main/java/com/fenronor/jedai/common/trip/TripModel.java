/*
 * Mutable record of one trip's timestamps, driving time, distance, average speed and end
 * coordinates, mapped to a table whose column names it declares. Values arrive either through the
 * full constructor or through the empty constructor followed by restore, which copies them from a
 * cursor by column position. toContentValues writes them back out keyed by those column names.
 * equals and hashCode cover all twelve fields, so two models are equal only when every stored
 * value matches.
 */
package com.fenronor.jedai.common.trip;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class TripModel {

    /**
     * These names are the keys used by toContentValues. restore reads by index instead, so a
     * query's column order must follow the order of these constants.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_START_TIMESTAMP = "StartTimestamp";
    public static final String COLUMN_START_TIMESTAMP_LOCAL = "StartTimestampLocal";
    public static final String COLUMN_STOP_TIMESTAMP = "StopTimestamp";
    public static final String COLUMN_STOP_TIMESTAMP_LOCAL = "StopTimestampLocal";
    public static final String COLUMN_DRIVING_TIME = "DrivingTime";
    public static final String COLUMN_DRIVING_DISTANCE = "DrivingDistance";
    public static final String COLUMN_AVG_SPEED = "AvgSpeed";
    public static final String COLUMN_START_LATITUDE = "StartLatitude";
    public static final String COLUMN_START_LONGITUDE = "StartLongitude";
    public static final String COLUMN_STOP_LATITUDE = "StopLatitude";
    public static final String COLUMN_STOP_LONGITUDE = "StopLongitude";

    /**
     * Zero unless set, and toContentValues writes it only when it is positive.
     */
    private long mId;

    private long mStartTimestamp;

    private long mStartTimestampLocal;

    private long mStopTimestamp;

    private long mStopTimestampLocal;

    private long mDrivingTime;

    private double mDrivingDistance;

    private double mAvgSpeed;

    private double mStartLatitude;

    private double mStartLongitude;

    private double mStopLatitude;

    private double mStopLongitude;

    /**
     * Arguments are stored without checks, so nothing here enforces that stop comes after start or
     * that coordinates are in range.
     */
    public TripModel(long id, long startTimestamp, long startTimestampLocal, long stopTimestamp,
            long stopTimestampLocal, long drivingTime, double drivingDistance, double avgSpeed,
            double startLatitude, double startLongitude, double stopLatitude,
            double stopLongitude) {

        mId = id;
        mStartTimestamp = startTimestamp;
        mStartTimestampLocal = startTimestampLocal;
        mStopTimestamp = stopTimestamp;
        mStopTimestampLocal = stopTimestampLocal;
        mDrivingTime = drivingTime;
        mDrivingDistance = drivingDistance;
        mAvgSpeed = avgSpeed;
        mStartLatitude = startLatitude;
        mStartLongitude = startLongitude;
        mStopLatitude = stopLatitude;
        mStopLongitude = stopLongitude;
    }

    /**
     * Leaves every field at zero until restore or setId assigns values.
     */
    public TripModel() {
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        // An exact class match rather than instanceof means a subclass instance never equals a
        // plain TripModel, which keeps equals symmetric.
        if (object == null || TripModel.class != object.getClass()) {
            return false;
        }

        final TripModel trip = (TripModel) object;

        if (mId != trip.getId()) {
            return false;
        }

        if (mStartTimestamp != trip.getStartTimestamp()) {
            return false;
        }

        if (mStartTimestampLocal != trip.getStartTimestampLocal()) {
            return false;
        }

        if (mStopTimestamp != trip.getStopTimestamp()) {
            return false;
        }

        if (mStopTimestampLocal != trip.getStopTimestampLocal()) {
            return false;
        }

        if (mDrivingTime != trip.getDrivingTime()) {
            return false;
        }

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the bit-based hashing that Arrays.hashCode applies to double arrays, so equal objects
        // still hash alike.
        if (Double.compare(mDrivingDistance, trip.getDrivingDistance()) != 0) {
            return false;
        }

        if (Double.compare(mAvgSpeed, trip.getAvgSpeed()) != 0) {
            return false;
        }

        if (Double.compare(mStartLatitude, trip.getStartLatitude()) != 0) {
            return false;
        }

        if (Double.compare(mStartLongitude, trip.getStartLongitude()) != 0) {
            return false;
        }

        if (Double.compare(mStopLatitude, trip.getStopLatitude()) != 0) {
            return false;
        }

        return Double.compare(mStopLongitude, trip.getStopLongitude()) == 0;
    }

    @Override
    public int hashCode() {

        // Every field that equals compares goes into one of the two arrays, so equal models always
        // produce equal hashes.
        int result = Arrays.hashCode(new long[]{mId, mStartTimestamp, mStartTimestampLocal,
                mStopTimestamp, mStopTimestampLocal, mDrivingTime});
        // The first hash is multiplied by 31 before the second is added, the same combining step
        // Arrays.hashCode uses for each element.
        result = 31 * result + Arrays.hashCode(new double[]{mDrivingDistance, mAvgSpeed,
                mStartLatitude, mStartLongitude, mStopLatitude, mStopLongitude});
        return result;
    }

    public double getAvgSpeed() {

        return mAvgSpeed;
    }

    public double getDrivingDistance() {

        return mDrivingDistance;
    }

    public long getDrivingTime() {

        return mDrivingTime;
    }

    /**
     * Represents the primary key
     *
     * @return trip ID
     */
    public long getId() {

        return mId;
    }

    public double getStartLatitude() {

        return mStartLatitude;
    }

    public double getStartLongitude() {

        return mStartLongitude;
    }

    public long getStartTimestamp() {

        return mStartTimestamp;
    }

    public long getStartTimestampLocal() {

        return mStartTimestampLocal;
    }

    public double getStopLatitude() {

        return mStopLatitude;
    }

    public double getStopLongitude() {

        return mStopLongitude;
    }

    public long getStopTimestamp() {

        return mStopTimestamp;
    }

    public long getStopTimestampLocal() {

        return mStopTimestampLocal;
    }

    /**
     * Reads columns 0 to 11 by fixed position in the order id, the four timestamps, driving time,
     * distance, speed, then start and stop coordinates, so the cursor's projection must list them
     * in that order. The cursor must already sit on a row, and it is neither moved nor closed
     * here.
     */
    public void restore(Cursor cursor) {

        mId = cursor.getLong(0);
        mStartTimestamp = cursor.getLong(1);
        mStartTimestampLocal = cursor.getLong(2);
        mStopTimestamp = cursor.getLong(3);
        mStopTimestampLocal = cursor.getLong(4);
        mDrivingTime = cursor.getLong(5);
        mDrivingDistance = cursor.getDouble(6);
        mAvgSpeed = cursor.getDouble(7);
        mStartLatitude = cursor.getDouble(8);
        mStartLongitude = cursor.getDouble(9);
        mStopLatitude = cursor.getDouble(10);
        mStopLongitude = cursor.getDouble(11);
    }

    /**
     * The only setter. The other fields change only through the constructor or restore.
     */
    public void setId(long id) {

        mId = id;
    }

    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();
        // A zero or negative ID is left out, so the values carry no _id entry in that case. For
        // example, mId 0 yields 11 entries, while mId 7 yields 12.
        if(mId > 0) {
            values.put(TripModel.COLUMN_ID, mId);
        }
        values.put(TripModel.COLUMN_START_TIMESTAMP, mStartTimestamp);
        values.put(TripModel.COLUMN_START_TIMESTAMP_LOCAL, mStartTimestampLocal);
        values.put(TripModel.COLUMN_STOP_TIMESTAMP, mStopTimestamp);
        values.put(TripModel.COLUMN_STOP_TIMESTAMP_LOCAL, mStopTimestampLocal);
        values.put(TripModel.COLUMN_DRIVING_TIME, mDrivingTime);
        values.put(TripModel.COLUMN_DRIVING_DISTANCE, mDrivingDistance);
        values.put(TripModel.COLUMN_AVG_SPEED, mAvgSpeed);
        values.put(TripModel.COLUMN_START_LATITUDE, mStartLatitude);
        values.put(TripModel.COLUMN_START_LONGITUDE, mStartLongitude);
        values.put(TripModel.COLUMN_STOP_LATITUDE, mStopLatitude);
        values.put(TripModel.COLUMN_STOP_LONGITUDE, mStopLongitude);

        return values;
    }

    @NonNull
    @Override
    public String toString() {

        // Labelled "Trip" rather than the class name, and lists every field in declaration order.
        return "Trip{" +
               "mId=" + mId +
               ", mStartTimestamp=" + mStartTimestamp +
               ", mStartTimestampLocal=" + mStartTimestampLocal +
               ", mStopTimestamp=" + mStopTimestamp +
               ", mStopTimestampLocal=" + mStopTimestampLocal +
               ", mDrivingTime=" + mDrivingTime +
               ", mDrivingDistance=" + mDrivingDistance +
               ", mAvgSpeed=" + mAvgSpeed +
               ", mStartLatitude=" + mStartLatitude +
               ", mStartLongitude=" + mStartLongitude +
               ", mStopLatitude=" + mStopLatitude +
               ", mStopLongitude=" + mStopLongitude +
               '}';
    }
}
