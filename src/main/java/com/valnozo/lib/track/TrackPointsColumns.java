/*
 * Names the trackpoints table and gives its SQL schema, content provider URI, MIME types and
 * default sort order, plus a column list with a parallel array of ContentTypeIds codes.
 */
package com.valnozo.lib.track;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns definition of TrackPoints Table.
 */
public interface TrackPointsColumns extends BaseColumns {

	String TABLE_NAME = "trackpoints";

	/**
	 * Longitude and latitude are stored as INTEGER, which matches the INT codes given for them in
	 * COLUMN_TYPES.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "longitude INTEGER, "
			+ "latitude INTEGER, "
			+ "time INTEGER, "
			+ "provider TEXT, "
			+ "mgrs TEXT, "
			+ "elevation FLOAT, "
			+ "accuracy FLOAT, "
			+ "speed FLOAT, "
			+ "bearing FLOAT, "
			+ "scale INTEGER);";


	// content provider elements
	Uri CONTENT_URI = Uri
			.parse("content://com.valnozo.speedometer/trackpoints");
	String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.valnozo.trackpoint";
	String CONTENT_ITEMTYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.valnozo.trackpoint";

	String DEFAULT_SORT_ORDER = BaseColumns._ID;

	/**
	 * The table's provider column is not in this list, so COLUMNS holds ten names.
	 */
	String[] COLUMNS = new String[] { BaseColumns._ID, "longitude",
			"latitude", "time",
			"mgrs", "elevation", "accuracy",
			"speed", "bearing", "scale" };

	/**
	 * Each entry gives the type of the name at the same index in COLUMNS, so index 4 (mgrs) is
	 * STRING and index 9 (scale) is INT.
	 */
	byte[] COLUMN_TYPES = new byte[] { ContentTypeIds.LONG_TYPE_ID,
			ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
			ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
			ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
			ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
			ContentTypeIds.INT_TYPE_ID };

}
