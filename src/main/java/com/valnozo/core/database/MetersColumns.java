/*
 * Describes the meters table as an interface of constants: its content URI and MIME types, thirty
 * column names, a matching array of DataTypeIds codes, a default sort and the CREATE TABLE
 * statement. Names, type codes and SQL declarations line up by index, so a column must be added or
 * moved in all three places together. Because this is an interface, every field is implicitly
 * public, static and final, and implementing classes inherit these constants along with
 * BaseColumns._ID.
 */
package com.valnozo.core.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface MetersColumns extends BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.valnozo.speedometer/meters");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.meter";

	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.valnozo.meter";

	public static final String TABLE_NAME = "meters";

	/**
	 * Position in this array is the index used by COLUMN_TYPES and CREATE_TABLE; for example,
	 * index 24 is track_id and index 29 is end_addr.
	 */
	public static final String[] COLUMNS = { 
		_ID,				//0
		"type",				//1
		"profile",			//2
		"name",				//3
		"finished",			//4
		"reset",			//5
		"reset_tm", 		//6
		"begin_tm", 		//7
		"end_tm",			//8
		"total_tm", 		//9
		"moving_tm",		//10
		"begin_dist",		//11
		"total_dist",		//12
		"max_dist",			//13
		"last_abs_dist",	//14
		"total_elevation",	//15
		"max_altitude",		//16
		"min_altitude",		//17
		"trackable",		//18
		"max_speed",		//19
		"max_speed_tm",		//20
		"last_speed",		//21
		"avrg_speed",		//22
		"track",			//23
		"track_id",			//24
		"start_loc_id",		//25
		"end_loc_id",		//26
		"max_loc_id",		//27
		"start_addr",		//28
		"end_addr"			//29
	};

	/**
	 * Filled once by buildColumnTypes when the interface is initialized; final fixes only the
	 * reference, so the elements of this shared array stay writable.
	 */
	public static final byte[] COLUMN_TYPES = buildColumnTypes();

	/**
	 * Returns a new 30-entry array with one code per COLUMNS entry in the same order, so index 12
	 * (total_dist) holds DOUBLE_TYPE_ID and index 4 (finished) holds BOOLEAN_TYPE_ID.
	 */
	static byte[] buildColumnTypes()
	{
		byte[] types = {
				DataTypeIds.LONG_TYPE_ID,		//_id
				DataTypeIds.INT_TYPE_ID,		//type
				DataTypeIds.INT_TYPE_ID, 		//profile
				DataTypeIds.STRING_TYPE_ID,		//name
				DataTypeIds.BOOLEAN_TYPE_ID,	//finished
				DataTypeIds.INT_TYPE_ID,		//reset
				DataTypeIds.LONG_TYPE_ID,		//reset_tm
				DataTypeIds.LONG_TYPE_ID,		//begin_tm
				DataTypeIds.LONG_TYPE_ID,		//end_tm
				DataTypeIds.LONG_TYPE_ID,		//total_tm
				DataTypeIds.LONG_TYPE_ID,		//moving_tm
				DataTypeIds.DOUBLE_TYPE_ID,		//begin_dist
				DataTypeIds.DOUBLE_TYPE_ID,		//total_dist
				DataTypeIds.DOUBLE_TYPE_ID,		//max_dist
				DataTypeIds.DOUBLE_TYPE_ID,		//last_abs_dist
				DataTypeIds.FLOAT_TYPE_ID,		//total_elevation
				DataTypeIds.FLOAT_TYPE_ID,		//max_altitude
				DataTypeIds.FLOAT_TYPE_ID,		//min_altitude
				DataTypeIds.BOOLEAN_TYPE_ID,	//trackable
				DataTypeIds.FLOAT_TYPE_ID,		//max_speed
				DataTypeIds.LONG_TYPE_ID,		//max_speed_tm
				DataTypeIds.FLOAT_TYPE_ID,		//last_speed
				DataTypeIds.FLOAT_TYPE_ID,		//avrg_speed
				DataTypeIds.LONG_TYPE_ID,		//track
				DataTypeIds.STRING_TYPE_ID,		//track_id
				DataTypeIds.LONG_TYPE_ID,		//start_loc_id
				DataTypeIds.LONG_TYPE_ID,		//end_loc_id
				DataTypeIds.LONG_TYPE_ID,		//max_loc_id
				DataTypeIds.STRING_TYPE_ID,		//start_addr
				DataTypeIds.STRING_TYPE_ID,		//end_addr		
			};
		return types;
	}
	
	public static final String DEFAULT_SORT_ORDER = _ID;

	/**
	 * Declares each column by index from COLUMNS; SQLite gives BOOLEAN columns numeric affinity
	 * and does not enforce the length in VARCHAR(255), so these are stored as numbers and
	 * unbounded text.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
	+ _ID 					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ COLUMNS[1] 		+ " INTEGER, "
	+ COLUMNS[2] 		+ " INTEGER, "
	+ COLUMNS[3] 		+ " TEXT, "
	+ COLUMNS[4] 		+ " BOOLEAN, "
	+ COLUMNS[5]		+ " INTEGER, "
	+ COLUMNS[6] 		+ " INTEGER, "
	+ COLUMNS[7] 		+ " INTEGER, "
	+ COLUMNS[8] 		+ " INTEGER, "
	+ COLUMNS[9] 		+ " INTEGER, "
	+ COLUMNS[10] 		+ " INTEGER, "
	+ COLUMNS[11] 		+ " DOUBLE, "
	+ COLUMNS[12] 		+ " DOUBLE, "
	+ COLUMNS[13] 		+ " DOUBLE, "
	+ COLUMNS[14] 		+ " DOUBLE, "
	+ COLUMNS[15] 		+ " DOUBLE, "
	+ COLUMNS[16] 		+ " DOUBLE, "
	+ COLUMNS[17] 		+ " DOUBLE, "
	+ COLUMNS[18] 		+ " BOOLEAN, "
	+ COLUMNS[19] 		+ " DOUBLE, "
	+ COLUMNS[20] 		+ " INTEGER, "
	+ COLUMNS[21] 		+ " DOUBLE, "
	+ COLUMNS[22] 		+ " DOUBLE, "
	+ COLUMNS[23] 		+ " INTEGER, "
	+ COLUMNS[24] 		+ " VARCHAR(255), "
	+ COLUMNS[25] 		+ " INTEGER, "
	+ COLUMNS[26]		+ " INTEGER, "
	+ COLUMNS[27] 		+ " INTEGER, "
	+ COLUMNS[28] 		+ " VARCHAR(255), "
	+ COLUMNS[29] 		+ " VARCHAR(255)" 
	+ ");";
	
}
