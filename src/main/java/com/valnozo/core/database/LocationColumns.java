/*
 * Describes the locations table: its content URI and MIME types, its column names, an array of
 * DataTypeIds codes, a default sort and the SQL that creates it. CREATE_TABLE reads names out of
 * COLUMNS by index, so reordering COLUMNS changes the generated statement as well.
 */
package com.valnozo.core.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class LocationColumns implements BaseColumns {
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.valnozo.speedometer/locations");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.location";

    public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.valnozo.location";

    public static final String TABLE_NAME = "locations";

    /**
     * Position in this array is the column index; _ID comes from BaseColumns and sits at index 0.
     */
    public static final String[] COLUMNS = { 
        _ID,			//0 LONG
        "longitude", 	//1 INT
        "latitude", 	//2 INT
        "time",			//3 LONG
        "mgrs",			//4 STRING
        "elevation",	//5 STRING
        "accuracy",		//6 INT
        "speed",		//7 INT
        "bearing",		//8 FLOAT
        "scale"			//9 INT
        };
    
    /**
     * Entry i pairs with COLUMNS[i] by position.
     */
    public static final byte[] COLUMN_TYPES = {
        DataTypeIds.LONG_TYPE_ID,		//0	_ID
        DataTypeIds.INT_TYPE_ID,		//1 longitude 
        DataTypeIds.INT_TYPE_ID, 		//2 latitude 
        DataTypeIds.LONG_TYPE_ID,		//3 time
        DataTypeIds.STRING_TYPE_ID,		//4 mgrs
        DataTypeIds.STRING_TYPE_ID,		//5 elevation
        DataTypeIds.INT_TYPE_ID,		//6 accuracy
        DataTypeIds.INT_TYPE_ID,		//7 speed
        DataTypeIds.FLOAT_TYPE_ID,		//8 bearing
        DataTypeIds.FLOAT_TYPE_ID,		//9 scale
        DataTypeIds.FLOAT_TYPE_ID,		//10 no matching column
        DataTypeIds.FLOAT_TYPE_ID,		//11 no matching column
        DataTypeIds.INT_TYPE_ID,		//12 no matching column
    };
    
    /**
     * Sorts by ascending row id; with AUTOINCREMENT, ids only grow, so this follows insertion
     * order.
     */
    public static final String DEFAULT_SORT_ORDER = "_id";
    
    /**
     * Built from COLUMNS by index, so entry 1 becomes "longitude INTEGER"; AUTOINCREMENT on _ID
     * stops SQLite from reusing the ids of deleted rows.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
                    + _ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMNS[1] 	+ " INTEGER, "
                    + COLUMNS[2] 	+ " INTEGER, "
                    + COLUMNS[3] 	+ " INTEGER, "
                    + COLUMNS[4] 	+ " TEXT, "
                    + COLUMNS[5]	+ " FLOAT, "
                    + COLUMNS[6] 		+ " FLOAT, "
                    + COLUMNS[7] 		+ " FLOAT, "
                    + COLUMNS[8] 		+ " FLOAT, "
                    + COLUMNS[9] 		+ " INTEGER" 
                    + ");";

}
