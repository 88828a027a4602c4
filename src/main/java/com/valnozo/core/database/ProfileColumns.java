/*
 * Describes the profiles table: its content URI and MIME types, four columns whose names and type
 * codes match by index, and the SQL that creates it.
 */
package com.valnozo.core.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProfileColumns implements BaseColumns {
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.valnozo.speedometer/profiles");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.profile";

	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.valnozo.profile";

	public static final String TABLE_NAME = "profiles";

	public static final String[] COLUMNS = { 
		_ID, 	//0
		"name", //1
		"note" , //2
		"current" //3
	};
	
	/**
	 * Entry i is the type code for COLUMNS[i]; the current flag uses BOOLEAN_TYPE_ID to match its
	 * BOOLEAN SQL column.
	 */
	public static final byte[] COLUMN_TYPES = {
		DataTypeIds.LONG_TYPE_ID,		//0	_ID
		DataTypeIds.STRING_TYPE_ID,		//name
		DataTypeIds.STRING_TYPE_ID,		//note
		DataTypeIds.BOOLEAN_TYPE_ID,	//current
	};
	
	public static final String DEFAULT_SORT_ORDER = _ID;

	/**
	 * Yields "CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, note TEXT,
	 * current BOOLEAN);".
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
	+ _ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ COLUMNS[1] 		+ " TEXT, "
	+ COLUMNS[2] 		+ " TEXT, "
	+ COLUMNS[3] 		+ " BOOLEAN"
	+ ");";
	
}
