/*
 * Defines the Stats table, a store keyed by name in which each row has a timestamp in two forms,
 * two text index fields and a value held as text, real or integer. Because Name is the primary
 * key, a second row with an existing name conflicts instead of adding a row. This contract does
 * not implement BaseColumns and has no _ID, so index 0 is the Name column.
 */
package com.fenronor.jedai.common.contracts;

public class StatsContract {
    public static final String TABLE_NAME = "Stats";

    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_TIMESTAMP = "Timestamp";
    public static final String COLUMN_TIMESTAMP_LOCAL = "TimestampLocal";
    public static final String COLUMN_INDEX1 = "Index1";
    public static final String COLUMN_INDEX2 = "Index2";
    public static final String COLUMN_STRING_VALUE = "StringValue";
    public static final String COLUMN_DECIMAL_VALUE = "DecimalValue";
    public static final String COLUMN_INTEGER_VALUE = "IntegerValue";


    public static final int COLUMN_ID_NAME = 0;
    public static final int COLUMN_ID_TIMESTAMP = 1;
    public static final int COLUMN_ID_TIMESTAMP_LOCAL = 2;
    public static final int COLUMN_ID_INDEX1 = 3;
    public static final int COLUMN_ID_INDEX2 = 4;
    public static final int COLUMN_ID_STRING_VALUE = 5;
    public static final int COLUMN_ID_DECIMAL_VALUE = 6;
    public static final int COLUMN_ID_INTEGER_VALUE = 7;

    /**
     * IF NOT EXISTS makes this a no-op on an existing table. NOT NULL on the key rejects rows
     * without a name.
     */
    public static final String CREATE_TABLE_32 = "CREATE TABLE IF NOT EXISTS " + StatsContract.TABLE_NAME + " (" + COLUMN_NAME + " TEXT PRIMARY KEY NOT NULL, " +
                    COLUMN_TIMESTAMP + " INTEGER, " +
                    COLUMN_TIMESTAMP_LOCAL + " INTEGER, " +
                    COLUMN_INDEX1 + " TEXT, " +
                    COLUMN_INDEX2 + " TEXT, " +
                    COLUMN_STRING_VALUE + " TEXT, " +
                    COLUMN_DECIMAL_VALUE + " REAL, " +
                    COLUMN_INTEGER_VALUE + " INTEGER)";

    /**
     * Drops the table and all its rows. After it runs, the table is gone until CREATE_TABLE_32
     * runs again.
     */
    public static final String UPGRADE_TABLE = "DROP TABLE IF EXISTS " + StatsContract.TABLE_NAME;

    /**
     * Same order as the COLUMN_ID indices above, so index 7 reads IntegerValue only through this
     * projection.
     */
    public static final String[] PROJECTION_ALL = {COLUMN_NAME, COLUMN_TIMESTAMP, COLUMN_TIMESTAMP_LOCAL, COLUMN_INDEX1, COLUMN_INDEX2, COLUMN_STRING_VALUE
            , COLUMN_DECIMAL_VALUE, COLUMN_INTEGER_VALUE};


}
