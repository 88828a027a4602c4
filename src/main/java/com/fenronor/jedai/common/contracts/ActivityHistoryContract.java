/*
 * Describes the Activity table, which has every changed-activity column plus a trailing Changed
 * column.
 */
package com.fenronor.jedai.common.contracts;

public class ActivityHistoryContract extends ChangedActivityHistoryContract {
    public static final String TABLE_NAME = "Activity";

    public static final String COLUMN_NAME_CHANGED = "Changed";

    /**
     * Changed comes after the twelve inherited columns (indices 0 to 11), so its index is 12,
     * matching its last place in PROJECTION_ALL below.
     */
    public static final int COLUMN_ID_CHANGED = 12;
    public static final String[] PROJECTION_ALL = {ActivityHistoryContract._ID, COLUMN_NAME_START_TIMESTAMP, COLUMN_NAME_START_TIMESTAMP_LOCAL, COLUMN_NAME_STOP_TIMESTAMP
                , COLUMN_NAME_STOP_TIMESTAMP_LOCAL, COLUMN_NAME_ACTIVITY_TYPE, COLUMN_NAME_START_LOCATION_ID
                , COLUMN_NAME_STOP_LOCATION_ID, COLUMN_NAME_CONFIDENCE, COLUMN_NAME_VEHICLE_TYPE, COLUMN_NAME_ROLE, COLUMN_NAME_EXTENDED_INFO, COLUMN_NAME_CHANGED};
}
