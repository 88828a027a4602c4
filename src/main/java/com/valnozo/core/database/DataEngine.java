package com.valnozo.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Holds the provider authority, the trips table contract and the SQLite helper that creates that
 * table.
 */
public class DataEngine {
	
    public static final String TAG = "DataEngine";

    /**
     * Every Trips URI below is built from this authority, so changing it changes all of them.
     */
    public static final String AUTHORITY = "com.valnozo.provider.speedometer";

	/**
	 *  Contract for the trips table and its content URIs.
	 */
	public static final class Trips implements BaseColumns {
		
		// This class cannot be instantiated
		private Trips() {}
		
		/**
		 * The table name offered by this provider
		 */
		public static final String TABLE_NAME = "trips";
		
		/*
		 * URI definitions
		 */

		/**
		 * The scheme part for this provider's URI
		 */
		private static final String SCHEME = "content://";
		
		/**
		 * Path parts for the URIs
		 */
		/**
		 * Path part for the Trips URI
		 */
		private static final String PATH_TRIPS = "/trips";

		/**
		 * Path part for the Trip ID URI
		 */
		private static final String PATH_TRIP_ID = "/trips/";

		private static final String PATH_LIVE_FOLDER = "/live_folders/trips";
		
		/**
		 * 0-relative position of a trip ID segment in the path part of a trip ID URI
		 */
		public static final int    TRIP_ID_PATH_POSITION = 1;

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_TRIPS);

		/**
		 * The content URI base for a single trip. Callers must
		 * append a numeric trip id to this Uri to retrieve a trip
		 */
		public static final Uri CONTENT_ID_URI_BASE
		= Uri.parse(SCHEME + AUTHORITY + PATH_TRIP_ID);

		/**
		 * The content URI match pattern for a single trip, specified by its ID. Use this to match
		 * incoming URIs or to construct an Intent.
		 */
		public static final Uri CONTENT_ID_URI_PATTERN
		= Uri.parse(SCHEME + AUTHORITY + PATH_TRIP_ID + "/#");

		/*
		 * MIME type definitions
		 */

		/**
		 * The MIME type of {@link #CONTENT_URI} (list of trips)
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.trip";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single trip.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.valnozo.trip";

		/**
		 * The live folder URI for this table.
		 */
		public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY + PATH_LIVE_FOLDER);

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = Trips.COLUMN_NAME_BEGIN_TIME + " DESC";

		/*
		 * Column definitions
		 */

		/**
		 * <P>Type: INTEGER</P>
		 */
		public static final String COLUMN_NAME_BEGIN_TIME = "begin_time";

		/**
		 * <P>Type: INTEGER</P>
		 */
		public static final String COLUMN_NAME_END_TIME = "end_time";

		public static final String COLUMN_NAME_RESET_TIME = "reset_time";

		public static final String COLUMN_NAME_MOVING_TIME = "moving_time";

		/**
		 * <P>Type: TEXT</P>
		 */
		public static final String COLUMN_NAME_NAME = "name";

		public static final String COLUMN_NAME_FINISH = "finished";

		public static final String COLUMN_NAME_BEGIN_LOCATION_ID = "begin_locid";

		public static final String COLUMN_NAME_END_LOCATION_ID = "end_locid";

		public static final String COLUMN_NAME_MAXSPEED_LOCATION_ID = "max_speed_locid";

		public static final String COLUMN_NAME_RESET = "reset";

		public static final String COLUMN_NAME_AVERAGE_SPEED = "avrg_speed";

		public static final String COLUMN_NAME_MAX_SPEED = "max_speed";

		public static final String COLUMN_NAME_MAX_SPEED_TIME = "max_speed_time";

		public static final String COLUMN_NAME_LAST_SPEED = "lastspeed";

		public static final String COLUMN_NAME_BEGIN_DISTANCE = "begin_dist";

		public static final String COLUMN_NAME_TOTAL_DISTANCE = "total_dist";

		public static final String COLUMN_NAME_MAX_DISTANCE = "max_dist";

		public static final String COLUMN_NAME_LASTABS_DISTANCE = "last_abs_dist";

		public static final String COLUMN_NAME_TOTAL_ELEVATION = "total_elevation";

		public static final String COLUMN_NAME_TRACKABLE = "trackable";
	}
	
	/**
	 * Opens or creates the database file "Trips" at DATABASE_VERSION.
	 */
	static class TripDatabaseHelper extends SQLiteOpenHelper {

		public static String DATABASE_NAME = "Trips";
		/**
		 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, and
		 * onUpgrade drops the trips table with all its rows.
		 */
		public static int	 DATABASE_VERSION = 1;

		TripDatabaseHelper(Context context) {
			// A null cursor factory makes queries return the default cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID declared as INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert without
			// an id gets one assigned.
			db.execSQL("CREATE TABLE " + Trips.TABLE_NAME + " (" + Trips._ID + " INTEGER PRIMARY KEY,"
		                   + Trips.COLUMN_NAME_NAME + " TEXT,"
		                   + Trips.COLUMN_NAME_BEGIN_TIME + " INTEGER,"
		                   + Trips.COLUMN_NAME_END_TIME + " INTEGER"
		                   + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The drop has to come first, because the CREATE TABLE in onCreate has no IF NOT
            // EXISTS and would fail while the old table is still there.
            db.execSQL("DROP TABLE IF EXISTS " + Trips.TABLE_NAME);
            onCreate(db);
		}
			
	}
}
