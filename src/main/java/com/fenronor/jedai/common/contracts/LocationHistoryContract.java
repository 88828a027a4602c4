/*
 * Names the columns of the Location table and gives each its index in a cursor read with
 * PROJECTION_ALL. A row carries the time in three forms (absolute, local and since boot),
 * latitude, longitude, accuracy, altitude, speed and bearing. It also holds the provider, the
 * network and SIM country codes, a barometer value and a step-count delta. The class defines names
 * and indices only, not column types.
 */
package com.fenronor.jedai.common.contracts;

import android.provider.BaseColumns;

public class LocationHistoryContract implements BaseColumns {
    public static final String TABLE_NAME = "Location";

    public static final String COLUMN_NAME_LOCATION_TIME = "LocationTime";
    public static final String COLUMN_NAME_LOCATION_TIME_LOCAL = "LocationTimeLocal";
    public static final String COLUMN_NAME_LOCATION_TIME_SINCE_BOOT = "LocationTimeSinceBoot";
    public static final String COLUMN_NAME_LATITUDE = "Latitude";
    public static final String COLUMN_NAME_LONGITUDE = "Longitude";
    public static final String COLUMN_NAME_ACCURACY = "Accuracy";
    public static final String COLUMN_NAME_ALTITUDE = "Altitude";
    public static final String COLUMN_NAME_SPEED = "Speed";
    public static final String COLUMN_NAME_BEARING = "Bearing";
    public static final String COLUMN_NAME_PROVIDER = "Provider";
    public static final String COLUMN_NAME_NETWORK_COUNTRY = "NetCountry";
    public static final String COLUMN_NAME_SIM_COUNTRY = "SimCountry";
    public static final String COLUMN_NAME_BAROMETER = "Barometer";
    public static final String COLUMN_NAME_DELTA_STEPS_COUNTED = "DeltaStepsCounted";

    /**
     * Indices run from 0 to 14 in the same order as PROJECTION_ALL. A new column needs a name, the
     * next index (15) and a place at the end of the projection.
     */
    public static final int COLUMN_ID_ID = 0;
    public static final int COLUMN_ID_LOCATION_TIME = 1;
    public static final int COLUMN_ID_LOCATION_TIME_LOCAL = 2;
    public static final int COLUMN_ID_LOCATION_TIME_SINCE_BOOT = 3;
    public static final int COLUMN_ID_LATITUDE = 4;
    public static final int COLUMN_ID_LONGITUDE = 5;
    public static final int COLUMN_ID_ACCURACY = 6;
    public static final int COLUMN_ID_ALTITUDE = 7;
    public static final int COLUMN_ID_SPEED = 8;
    public static final int COLUMN_ID_BEARING = 9;
    public static final int COLUMN_ID_PROVIDER = 10;
    public static final int COLUMN_ID_NETWORK_COUNTRY = 11;
    public static final int COLUMN_ID_SIM_COUNTRY = 12;
    public static final int COLUMN_ID_BAROMETER = 13;
    public static final int COLUMN_ID_DELTA_STEPS_COUNTED = 14;

    /**
     * cursor.getDouble(COLUMN_ID_LATITUDE) reads index 4 and gets Latitude only because Latitude
     * is fifth in this array, so reordering it silently breaks every index above.
     */
    public static final String[] PROJECTION_ALL = {_ID, COLUMN_NAME_LOCATION_TIME, COLUMN_NAME_LOCATION_TIME_LOCAL, COLUMN_NAME_LOCATION_TIME_SINCE_BOOT, COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE, COLUMN_NAME_ACCURACY, COLUMN_NAME_ALTITUDE, COLUMN_NAME_SPEED, COLUMN_NAME_BEARING, COLUMN_NAME_PROVIDER, COLUMN_NAME_NETWORK_COUNTRY, COLUMN_NAME_SIM_COUNTRY, COLUMN_NAME_BAROMETER, COLUMN_NAME_DELTA_STEPS_COUNTED};


}
