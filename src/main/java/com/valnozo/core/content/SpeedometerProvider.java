package com.valnozo.core.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valnozo.core.database.LocationColumns;
import com.valnozo.core.database.MetersColumns;
import com.valnozo.core.database.ProfileColumns;

/**
 * Content provider over the SQLite tables "meters", "profiles" and "locations", all reached
 * through one writable database opened in onCreate; every method assumes that open succeeded.
 */
public class SpeedometerProvider extends ContentProvider {

	// database declaration
    private static final String TAG = SpeedometerProvider.class.getSimpleName();
    /**
     * The file name and version are also passed to DatabaseHelper, so changing either one changes
     * which file and schema version SQLiteOpenHelper uses.
     */
    static final String DATABASE_NAME = "ulysse.db";
    /**
     * Raising this runs onUpgrade, which only logs, so existing tables keep their old shape.
     */
    private static final int DATABASE_VERSION = 1;


    // an Sqlite Database instance to get access to underlying database
    private SQLiteDatabase db;


	static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
            this(context, DATABASE_NAME);
        }
        /**
         * A name other than DATABASE_NAME opens a different database file with the same schema.
         */
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        /**
         * Runs once, when the database file is first created; later schema changes here never
         * reach existing installs.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        	/// CREATING TABLES
        	// create METER table 
        	db.execSQL("CREATE TABLE " + "meters"   +
        			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        			"type" + " INTEGER, " +
        			"profile" + " INTEGER, " +
					"name" + " TEXT, " +
					"finished" + " BOOLEAN, " +
					"reset" + " INTEGER, " +
					"reset_tm" + " INTEGER, " +
					"begin_tm" + " INTEGER, " +
					"end_tm" + " INTEGER, " +
					"total_tm" + " INTEGER, " +
					"moving_tm" + " INTEGER, " +
					"begin_dist" + " DOUBLE, " +
					"total_dist" + " DOUBLE, " +
					"max_dist" + " DOUBLE, " +
					"last_abs_dist" + " DOUBLE, " +
					"total_elevation" + " DOUBLE, " +
					"max_altitude" + " DOUBLE, " +
					"min_altitude" + " DOUBLE, " +
					"trackable" + " BOOLEAN, " +
					"max_speed" + " DOUBLE, " +
					"max_speed_tm" + " INTEGER, " +
					"last_speed" + " DOUBLE, " +
					"avrg_speed" + " DOUBLE, " +
					"track" + " INTEGER, " +
					"track_id" + " VARCHAR(255), " +
					"start_loc_id" + " INTEGER, " +
					"end_loc_id" + " INTEGER, " +
					"max_loc_id" + " INTEGER, " +
					"start_addr" + " VARCHAR(255), " +
					"end_addr" + " VARCHAR(255));");
        	
        	// create PROFILE table
        	db.execSQL("CREATE TABLE " + "profiles" +
        			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"name" + " TEXT, " +
					"note" + " TEXT, " +
					"current" + " BOOLEAN);");
        	
        	// create LOCATION table
        	db.execSQL("CREATE TABLE " + "locations" +
        			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        			"longitude" + " INTEGER, " +
					"latitude" + " INTEGER, " +
					"time" + " INTEGER, " +
					"mgrs" + " TEXT, " +
					"elevation" + " FLOAT, " +
					"accuracy" + " FLOAT, " +
					"speed" + " FLOAT, " +
					"bearing" + " FLOAT, " +
					"scale" + " INTEGER);");
        }

        /**
         * No migration happens here: the version moves forward while the old tables and rows stay
         * as they were.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }	
	
	// variables needed to detect the URI type from a given url 
	enum UrlType {
		/**
		 * The UriMatcher codes are these ordinals, so the constant order must match the addURI
		 * calls and new constants go at the end.
		 */
		METERS, METERS_ID, PROFILES, PROFILES_ID, LOCATIONS, LOCATIONS_ID,
		TRACKPOINTS, TRACKPOINTS_ID, TRACKS, TRACKS_ID,
		WAYPOINTS, WAYPOINTS_ID
	}	
	
	// create the UriMatcher instance
	private final UriMatcher uriMatcher;
	
	/**
	 * UriMatcher returns NO_MATCH (-1) for an unknown URI, and values()[-1] throws
	 * ArrayIndexOutOfBoundsException before any "Unknown url" branch can run.
	 */
	private UrlType getUrlType(Uri uri) {
		return UrlType.values()[uriMatcher.match(uri)];
	}
	
	/** 
	 * Constructor for Speedometer Content Provider
	 */
	public SpeedometerProvider() {
        // Only the meters, profiles and locations paths are registered, so the TRACK* and
        // WAYPOINTS* constants never come back from a match.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // matching meter uri
        uriMatcher.addURI(SpeedometerProviderUtils.AUTHORITY, "meters", UrlType.METERS.ordinal());

        // matching meter id uri
        uriMatcher.addURI(SpeedometerProviderUtils.AUTHORITY, "meters/#", UrlType.METERS_ID.ordinal());

        // matching profiles uri
        uriMatcher.addURI(SpeedometerProviderUtils.AUTHORITY, "profiles", UrlType.PROFILES.ordinal());

        // matching profiles id uri
        uriMatcher.addURI(SpeedometerProviderUtils.AUTHORITY, "profiles/#", UrlType.PROFILES_ID.ordinal());

        // matching locations uri
        uriMatcher.addURI(SpeedometerProviderUtils.AUTHORITY, "locations", UrlType.LOCATIONS.ordinal());

        // matching locations id uri
        uriMatcher.addURI(SpeedometerProviderUtils.AUTHORITY, "locations/#", UrlType.LOCATIONS_ID.ordinal());
	}
	
	/**
	 * Update a given set of meters.
	 * @param values content values of Meter to assign to
	 * @param selection WHERE statement for sub-query
	 * @param selectionArgs WHERE replacements needed
	 * @return number of rows updated
	 */
	public int updateMeters(ContentValues values, String selection, String[] selectionArgs) {
		// Runs inside its own transaction and sends no change notification itself; update()
		// sends it for the collection URI.
		int numrows = 0;
		
		try {
			db.beginTransaction();
			numrows = db.update("meters", values, selection, selectionArgs);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return numrows;
	}
	
	/**
	 * Update a given set of profiles.
	 * @param values content values of Profile to assign to
	 * @param selection WHERE statement for sub-query
	 * @param selectionArgs WHERE replacements needed
	 * @return number of rows updated
	 */
	public int updateProfiles(ContentValues values, String selection, String[] selectionArgs) {
		int numrows = 0;
		
		try {
			db.beginTransaction();
			numrows = db.update("profiles", values, selection, selectionArgs);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return numrows;
	}
	
	/**
	 * Update a given set of locations.
	 * @param values content values of Location to assign to
	 * @param selection WHERE statement for sub-query
	 * @param selectionArgs WHERE replacements needed
	 * @return number of rows updated
	 */
	public int updateLocations(ContentValues values, String selection, String[] selectionArgs) {
		int numrows = 0;
		
		try {
			db.beginTransaction();
			numrows = db.update("locations", values, selection, selectionArgs);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return numrows;
	}
	
	/**
	 * Insert new Meter into database.
	 * @param values content values of Meter to assign to
	 * @return row number of the new Meter
	 */
	public long insertMeter(ContentValues values) {
		// "_id" is the null-column hack, so an empty ContentValues still inserts a row with
		// default values; returns -1 on failure.
		return db.insert("meters", "_id", values);	
	}
	
	/**
	 * Insert new Profile into database.
	 * @param values content values of Profile to assign to
	 * @return row number of the new Profile
	 */
	public long insertProfile(ContentValues values) {
		return db.insert("profiles", "_id", values);
	}
	
	/**
	 * Insert new Meter into database using given URL and Content Values.
	 * @param uri URL to use for insertion
	 * @param values content values of Meter to assign to
	 * @return the URL of new Meter
	 * @throws SQLException if a Meter can't be added
	 */
	public Uri insertMeter(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the sign check is
		// the only failure test here.
		long rowID = db.insert("meters", "_id", values);
		// If record is added successfully
		if (rowID >= 0) {
			// The returned URI is built from MetersColumns.CONTENT_URI, not from the caller's uri;
			// the notification below uses the caller's uri.
			Uri _uri = ContentUris.appendId(MetersColumns.CONTENT_URI.buildUpon(), rowID).build();
			getContext().getContentResolver().notifyChange(uri, null, true);
			return _uri;
		}
		throw new SQLException("Failed to insert a meter " + uri);
	}
	
	/**
	 * Insert new Profile into database using given URL and Content Values.
	 * @param uri URL to use for insertion
	 * @param values content values of Profile to assign to
	 * @return the URL of new Profile
	 * @throws SQLException if a Profile can't be added
	 */
	public Uri insertProfile(Uri uri, ContentValues values) {
		long rowID = db.insert("profiles", "_id", values);
		// If record is added successfully
		if (rowID >= 0) {
			Uri _uri = ContentUris.appendId(ProfileColumns.CONTENT_URI.buildUpon(), rowID).build();
			getContext().getContentResolver().notifyChange(uri, null, true);
			return _uri;
		}
		throw new SQLException("Failed to insert a profile " + uri);
	}
	
	/**
	 * Insert new Location into database using given URL and Content Values.
	 * @param uri URL to use for insertion
	 * @param values content values of Location to assign to
	 * @return the URL of new Location
	 * @throws SQLException if a Location can't be added
	 */
	public Uri insertLocation(Uri uri, ContentValues values) {
		long rowID = db.insert("locations", "_id", values);
		// If record is added successfully
		if (rowID >= 0) {
			Uri _uri = ContentUris.appendId(LocationColumns.CONTENT_URI.buildUpon(), rowID).build();
			getContext().getContentResolver().notifyChange(uri, null, true);
			return _uri;
		}
		throw new SQLException("Failed to insert a location " + uri);
	}

	/**
	 * Only collection URIs can take an insert; an item URI such as "meters/5" reaches the default
	 * branch and throws.
	 */
	private Uri insertContentValues(Uri uri, UrlType type, ContentValues contentValues) {
		Uri newUri;
		switch (type) {
			case METERS:
				newUri = insertMeter(uri, contentValues);
				break;
			case PROFILES:
				newUri = insertProfile(uri, contentValues);
				break;
			case LOCATIONS:
				newUri = insertLocation(uri, contentValues);
				break;
			default:
				throw new IllegalArgumentException("Unknown url " + uri);
		}

		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only collection URIs are accepted, so a single row is deleted through selection and not
		// through an "/#" URI.
		UrlType matchType = getUrlType(uri);
		String tableName;
		// Never set to true, so the VACUUM branch below does not run.
		boolean vacuum = false;
		switch(matchType) {
			case METERS:
				tableName = "meters";
				break;
			case PROFILES:
				tableName = "profiles";
				break;
			case LOCATIONS:
				tableName = "locations";
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		Log.w(TAG, "Deleting table " + tableName);
		int numrows = 0;
		try {
			db.beginTransaction();
			// A null selection deletes every row in the table.
			numrows = db.delete(tableName, selection, selectionArgs);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		// Observers are notified even when no rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null, true);
		if (vacuum) {
			Log.i(TAG, "Vacuuming the database.");
			db.execSQL("VACUUM");
		}
		return numrows;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType = null;
		// An unregistered URI fails inside getUrlType and never gets to the default branch.
		UrlType matchType = getUrlType(uri);
		
		switch (matchType) {
		case METERS:
			mimeType = "vnd.android.cursor.dir/vnd.valnozo.meter";
			break;
		case METERS_ID:
			mimeType = "vnd.android.cursor.item/vnd.valnozo.meter";
			break;
		case PROFILES:
			mimeType = "vnd.android.cursor.dir/vnd.valnozo.profile";
			break;
		case PROFILES_ID:
			mimeType = "vnd.android.cursor.item/vnd.valnozo.profile";
			break;
		case LOCATIONS:
			mimeType = "vnd.android.cursor.dir/vnd.valnozo.location";
			break;
		case LOCATIONS_ID:
			mimeType = "vnd.android.cursor.item/vnd.valnozo.location";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return mimeType;
	}

	// insert content values
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUrl;
		// Null values become an empty set, and the "_id" null-column hack still lets insert write
		// a row.
		ContentValues cvs = values;
		if (cvs == null) {
			cvs = new ContentValues();
		}
		// An SQLException thrown from an insert helper skips setTransactionSuccessful, so
		// endTransaction rolls the insert back and the exception reaches the caller.
		try {
			db.beginTransaction();
			newUrl = insertContentValues(uri, getUrlType(uri), cvs);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		return newUrl;
	}

	@Override
	public boolean onCreate() {
		return onCreate(getContext());
	}

	boolean onCreate(Context context)
	{
		// The helper is not kept; the database stays open for as long as the provider lives.
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		try {
			db = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException e) {
			Log.e(TAG, "Unable to open database for writing.", e);
		}

		// Returning false reports that the provider failed to start, and db stays null for all
		// later calls.
		return (db != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;
		
		switch(getUrlType(uri)) {
		case METERS:
			qb.setTables("meters");
			// Collection queries sort by _id unless the caller gives an order; item queries pass
			// null and leave the order unspecified.
			orderBy = (sortOrder != null) ? sortOrder : "_id";
			break;
		case METERS_ID:
			qb.setTables("meters");
			// Segment 1 is the "#" part of "meters/#", which UriMatcher has already checked to be
			// numeric, so concatenating it cannot insert SQL text.
			qb.appendWhere("_id" + "="+uri.getPathSegments().get(1));
			break;
		case PROFILES:
			qb.setTables("profiles");
			orderBy = (sortOrder != null) ? sortOrder : "_id";
			break;
		case PROFILES_ID:
			qb.setTables("profiles");
			qb.appendWhere("_id" + "="+uri.getPathSegments().get(1));
			break;
		case LOCATIONS:
			qb.setTables("locations");
			orderBy = (sortOrder != null) ? sortOrder : "_id";
			break;
		case LOCATIONS_ID:
			qb.setTables("locations");
			qb.appendWhere("_id" + "="+uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown url " + uri);
		}
		
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// The cursor watches the queried URI, so the notifyChange calls in insert, update and
		// delete refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	private int notifyUpdate(Uri uri, int numRows) {
		getContext().getContentResolver().notifyChange(uri, null, true);
		return numRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String tableName;
		String whereClause;
		
		switch (getUrlType(uri)) {
		case METERS:
			return notifyUpdate(uri, updateMeters(values, selection, selectionArgs));
			
		case METERS_ID:
			tableName = "meters";
			// The id filter is always applied, and the caller's selection can only narrow it
			// further; selectionArgs bind to placeholders in that selection.
			whereClause = "_id" + "=" + uri.getPathSegments().get(1);
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " AND (" + selection + ")";
			}
			break;
		case PROFILES:
			return notifyUpdate(uri, updateProfiles(values, selection, selectionArgs));
			
		case PROFILES_ID:
			tableName = "profiles";
			whereClause = "_id" + "=" + uri.getPathSegments().get(1);
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " AND (" + selection + ")";
			}
			break;
		case LOCATIONS:
			return notifyUpdate(uri, updateLocations(values, selection, selectionArgs));
			
		case LOCATIONS_ID:
			tableName = "locations";
			whereClause = "_id" + "=" + uri.getPathSegments().get(1); 
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " AND (" + selection + ")";
			}
			break;
			
		default:
			throw new IllegalArgumentException("Unknown url " + uri);
		}
		
		int numRows = 0;
		try {
			db.beginTransaction();
			numRows = db.update(tableName, values, whereClause, selectionArgs);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		// Only item-URI updates reach this point; collection updates return earlier and notify
		// through notifyUpdate.
		getContext().getContentResolver().notifyChange(uri, null, true);
		return numRows;
	}
}
