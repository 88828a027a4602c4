/*
 * Defines the Trip table: start and stop times in two forms, driving time, distance, average speed
 * and start and stop coordinates. Two create statements are kept, and they differ only in
 * DrivingDistance, which is INTEGER in CREATE_TABLE_29 and REAL in CREATE_TABLE_31. Both use IF
 * NOT EXISTS, so running either against an existing table leaves the old column types in place.
 * Changing schema needs UPGRADE_TABLE first, and that drops the table along with its rows. The
 * COLUMN_ID indices are positions in PROJECTION_ALL and do not depend on which create statement
 * built the table.
 */
package com.fenronor.jedai.common.contracts;

import android.provider.BaseColumns;

public class TripContract implements BaseColumns {
    public static final String TABLE_NAME = "Trip";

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
     * _ID is index 0, and the eleven named columns follow at 1 to 11 in the same order as
     * PROJECTION_ALL and both create statements.
     */
    public static final int COLUMN_ID_ID = 0;
    public static final int COLUMN_ID_START_TIMESTAMP = 1;
    public static final int COLUMN_ID_START_TIMESTAMP_LOCAL = 2;
    public static final int COLUMN_ID_STOP_TIMESTAMP = 3;
    public static final int COLUMN_ID_STOP_TIMESTAMP_LOCAL = 4;
    public static final int COLUMN_ID_DRIVING_TIME = 5;
    public static final int COLUMN_ID_DRIVING_DISTANCE = 6;
    public static final int COLUMN_ID_AVG_SPEED = 7;
    public static final int COLUMN_ID_START_LATITUDE = 8;
    public static final int COLUMN_ID_START_LONGITUDE = 9;
    public static final int COLUMN_ID_STOP_LATITUDE = 10;
    public static final int COLUMN_ID_STOP_LONGITUDE = 11;

    /**
     * _ID INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so an insert without an id
     * gets one assigned. With INTEGER affinity on DrivingDistance, a distance of 12.0 is stored as
     * the integer 12, while 12.5 stays REAL because it cannot convert without loss.
     */
    public static final String CREATE_TABLE_29 = "CREATE TABLE IF NOT EXISTS " + TripContract.TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY, " +
            COLUMN_START_TIMESTAMP + " INTEGER, " +
            COLUMN_START_TIMESTAMP_LOCAL + " INTEGER, " +
            COLUMN_STOP_TIMESTAMP + " INTEGER, " +
            COLUMN_STOP_TIMESTAMP_LOCAL + " INTEGER, " +
            COLUMN_DRIVING_TIME + " INTEGER, " +
            COLUMN_DRIVING_DISTANCE + " INTEGER, " +
            COLUMN_AVG_SPEED + " REAL," +
            COLUMN_START_LATITUDE + " REAL," +
            COLUMN_START_LONGITUDE + " REAL," +
            COLUMN_STOP_LATITUDE + " REAL," +
            COLUMN_STOP_LONGITUDE + " REAL )";

    /**
     * Identical to CREATE_TABLE_29 except DrivingDistance, whose REAL affinity stores 12 as 12.0,
     * so fractional distances read back the same way as whole ones.
     */
    public static final String CREATE_TABLE_31 = "CREATE TABLE IF NOT EXISTS " + TripContract.TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY, " +
            COLUMN_START_TIMESTAMP + " INTEGER, " +
            COLUMN_START_TIMESTAMP_LOCAL + " INTEGER, " +
            COLUMN_STOP_TIMESTAMP + " INTEGER, " +
            COLUMN_STOP_TIMESTAMP_LOCAL + " INTEGER, " +
            COLUMN_DRIVING_TIME + " INTEGER, " +
            COLUMN_DRIVING_DISTANCE + " REAL, " +
            COLUMN_AVG_SPEED + " REAL," +
            COLUMN_START_LATITUDE + " REAL," +
            COLUMN_START_LONGITUDE + " REAL," +
            COLUMN_STOP_LATITUDE + " REAL," +
            COLUMN_STOP_LONGITUDE + " REAL )";

    /**
     * Removes the table and every stored trip. One of the create statements must run afterwards
     * before Trip can be queried again.
     */
    public static final String UPGRADE_TABLE = "DROP TABLE IF EXISTS " + TripContract.TABLE_NAME;

    public static final String[] PROJECTION_ALL = {TripContract._ID, COLUMN_START_TIMESTAMP, COLUMN_START_TIMESTAMP_LOCAL, COLUMN_STOP_TIMESTAMP
            , COLUMN_STOP_TIMESTAMP_LOCAL, COLUMN_DRIVING_TIME, COLUMN_DRIVING_DISTANCE, COLUMN_AVG_SPEED,
                COLUMN_START_LATITUDE, COLUMN_START_LONGITUDE, COLUMN_STOP_LATITUDE, COLUMN_STOP_LONGITUDE};


}
