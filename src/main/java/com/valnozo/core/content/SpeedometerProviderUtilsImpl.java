/*
 * Maps rows of the meters and profiles content URIs to TripStatus and Profile objects and back,
 * with every read and write going through the one ContentResolver passed to the constructor. Read
 * paths query a cursor, turn each row into an object with createMeter or createProfile, and close
 * the cursor before returning. Write paths build ContentValues with the matching
 * createContentValues overload and hand them to insert or update. In these methods, an id of -1
 * marks an object without a stored row: insert methods set it, createContentValues then leaves out
 * _id, and the by-id getters return null for any negative id.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.valnozo.core.database.MetersColumns;
import com.valnozo.core.database.ProfileColumns;
import com.valnozo.lib.track.Track;

import java.util.ArrayList;
import java.util.List;

public class SpeedometerProviderUtilsImpl implements SpeedometerProviderUtils {
	private static final String TAG = SpeedometerProviderUtilsImpl.class.getSimpleName();

    private static final int MAX_LATITUDE = 90000000;
	
	/**
	 * Every meter and profile query, insert, update and delete runs through this resolver, so it
	 * must be able to reach both MetersColumns.CONTENT_URI and ProfileColumns.CONTENT_URI.
	 */
	private final ContentResolver contentResolver;

    private int defaultCursorBatchSize = 2000;

	public SpeedometerProviderUtilsImpl(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}
	
	@Override
	public Track createTrack(Cursor cursor) {
		return null;
	}

	@Override
	public void deleteAllTracks() {
	}

	@Override
	public void deleteTrack(long trackId) {
	}

	@Override
	public List<Track> getAllTracks() {
        return null;
	}

	@Override
	public Track getLastTrack() {
		return null;
	}

	@Override
	public Track getTrack(long trackId) {
		return null;
	}

	@Override
	public Cursor getTrackCursor(String where, String[] selectionArgs,
			String sortOrder) {
        return null;
	}

	@Override
	public Uri insertTrack(Track track) {
		return null;
	}

	@Override
	public void updateTrack(Track track) {
		
	}

	@Override
	public int bulkInsertTrackPoint(Location[] locations, int length,
			long trackId) {
		return 0;
	}

	@Override
	public Location createTrackPoint(Cursor cursor) {
		return null;
	}

	@Override
	public long getFirstTrackPointId(long trackId) {
		return 0;
	}

	@Override
	public long getLastTrackPointId(long trackId) {
		return 0;
	}

	@Override
	public Location getLastValidTrackPoint(long trackId) {
		return null;
	}

	@Override
	public Location getLastValidTrackPoint() {
		return null;
	}

	@Override
	public Cursor getTrackPointCursor(long trackId, long startTrackPointId,
			int maxLocations, boolean descending) {
		return null;
	}

	@Override
	public LocationIterator getTrackPointLocationIterator(long trackId,
			long startTrackPointId, boolean descending, LocationFactory locationFactory) {
		return null;
	}

	@Override
	public Uri insertTrackPoint(Location location, long trackId) {
		return null;
	}

	@Override
	public TripStatus createMeter(Cursor cursor) {

        // The cursor must already sit on a row, which is why callers move it first.
        // getColumnIndexOrThrow throws IllegalArgumentException if any listed column is absent, so
        // a cursor built with a narrower projection cannot be passed here. The meter cursor
        // methods in this class pass a null projection, which returns every column.
        final int idIdx           = cursor.getColumnIndexOrThrow("_id");
        final int typeIdx         = cursor.getColumnIndexOrThrow("type");
        final int profileIdx      = cursor.getColumnIndexOrThrow("profile");
        final int nameIdx		  = cursor.getColumnIndexOrThrow("name");
        final int finishedIdx	  = cursor.getColumnIndexOrThrow("finished");
        final int resetIdx	  	  = cursor.getColumnIndexOrThrow("reset");
        final int resetTmIdx  	  = cursor.getColumnIndexOrThrow("reset_tm");
        final int startTmIdx  	  = cursor.getColumnIndexOrThrow("begin_tm");
        final int endTmIdx  	  = cursor.getColumnIndexOrThrow("end_tm");
        final int totalTmIdx  	  = cursor.getColumnIndexOrThrow("total_tm");
        final int movingTmIdx	  = cursor.getColumnIndexOrThrow("moving_tm");
        final int startDistIdx	  = cursor.getColumnIndexOrThrow("begin_dist");
        final int totalDistIdx	  = cursor.getColumnIndexOrThrow("total_dist");
        final int maxDistIdx	  = cursor.getColumnIndexOrThrow("max_dist");
        final int absDistIdx	  = cursor.getColumnIndexOrThrow("last_abs_dist");
        final int elevationGainIdx = cursor.getColumnIndexOrThrow("total_elevation");
        final int maxElevIdx  	  = cursor.getColumnIndexOrThrow("max_altitude");
        final int minElevIdx  	  = cursor.getColumnIndexOrThrow("min_altitude");
        final int trackableIdx	  = cursor.getColumnIndexOrThrow("trackable");
        final int maxSpeedIdx 	  = cursor.getColumnIndexOrThrow("max_speed");
        final int maxSpeedTmIdx   = cursor.getColumnIndexOrThrow("max_speed_tm");
        final int lastSpeedIdx	  = cursor.getColumnIndexOrThrow("last_speed");
        final int avrgSpeedIdx	  = cursor.getColumnIndexOrThrow("avrg_speed");
        final int trackIdIdx  	  = cursor.getColumnIndexOrThrow("track");
        // The note is read from the "track_id" column, while the track id itself comes from
        // "track". createContentValues writes the note back to "track_id", so the two mappings
        // must change together.
        final int noteIdx  	 	  = cursor.getColumnIndexOrThrow("track_id");
        final int startLocIdx 	  = cursor.getColumnIndexOrThrow("start_loc_id");
        final int endLocIdx   	  = cursor.getColumnIndexOrThrow("end_loc_id");
        final int maxLocIdx   	  = cursor.getColumnIndexOrThrow("max_loc_id");
        final int startAddrIdx	  = cursor.getColumnIndexOrThrow("start_addr");
        final int finishAddrIdx	  = cursor.getColumnIndexOrThrow("end_addr");

        final TripStatus status = new TripStatus();
            
        // Each value is copied only when its column is non-null, so a null column leaves whatever
        // default TripStatus starts with rather than overwriting it.
        if (!cursor.isNull(idIdx)) {
        	long id = cursor.getLong(idIdx);
        	status.setId(id);        
        }
        
        if (!cursor.isNull(typeIdx)) {
        	long type = cursor.getLong(typeIdx);
        	status.setType(type);        
        }
        
        if (!cursor.isNull(profileIdx)) {
        	long profile = cursor.getLong(profileIdx);
        	status.setProfileId(profile);        
        }
        
        if (!cursor.isNull(nameIdx)) {
        	String name = cursor.getString(nameIdx);
        	status.setName(name);        
        }
        
        // Stored as an integer flag: any non-zero value becomes true, so 1 gives true and 0 gives
        // false.
        if (!cursor.isNull(finishedIdx)) {
        	int finish = cursor.getInt(finishedIdx);
        	status.setFinish(finish != 0);        
        }

        if (!cursor.isNull(resetIdx)) {
        	int reset = cursor.getInt(resetIdx);
        	status.setReset(reset);        
        }
        
        if (!cursor.isNull(resetTmIdx)) {
        	long tm = cursor.getLong(resetTmIdx);
        	status.setResetTime(tm);        
        }
        
        if (!cursor.isNull(startTmIdx)) {
        	long tm = cursor.getLong(startTmIdx);
        	status.setBeginTime(tm);        
        }
        
        if (!cursor.isNull(endTmIdx)) {
        	long tm = cursor.getLong(endTmIdx);
        	status.setEndTime(tm);        
        }
        
        if (!cursor.isNull(totalTmIdx)) {
        	long dist = cursor.getLong(totalTmIdx);
        	status.setTotalTime(dist);        
        }
        
        if (!cursor.isNull(movingTmIdx)) {
        	long time = cursor.getLong(movingTmIdx);
        	status.setMovingTime(time);        
        }

        if (!cursor.isNull(startDistIdx)) {
        	double dist = cursor.getDouble(startDistIdx);
        	status.setBeginDistance(dist);        
        }
        
        if (!cursor.isNull(totalDistIdx)) {
        	double dist = cursor.getDouble(totalDistIdx);
        	status.setTotalDistance(dist);        
        }
        
        if (!cursor.isNull(maxDistIdx)) {
        	double maxDist = cursor.getDouble(maxDistIdx);
        	status.setMaxDistance(maxDist);        
        }
        
        if (!cursor.isNull(absDistIdx)) {
        	double absDist = cursor.getDouble(absDistIdx);
        	status.setLastAbsDistance(absDist);        
        }
        
        if (!cursor.isNull(totalTmIdx)) {
        	long time = cursor.getLong(totalTmIdx);
        	status.setTotalTime(time);        
        }

        if (!cursor.isNull(movingTmIdx)) {
        	long time = cursor.getLong(movingTmIdx);
        	status.setMovingTime(time);        
        }

        if (!cursor.isNull(maxSpeedTmIdx)) {
        	long time = cursor.getLong(maxSpeedTmIdx);
        	status.setMaxTime(time);        
        }

        if (!cursor.isNull(maxSpeedIdx)) {
        	double speed = cursor.getDouble(maxSpeedIdx);
        	status.setMaxSpeed(speed);        
        }

        if (!cursor.isNull(minElevIdx)) {
        	double elev = cursor.getDouble(minElevIdx);
        	status.setMinAltitude(elev);        
        }

        if (!cursor.isNull(maxElevIdx)) {
        	double elev = cursor.getDouble(maxElevIdx);
        	status.setMaxAltitude(elev);        
        }

        if (!cursor.isNull(elevationGainIdx)) {
        	double alti = cursor.getDouble(elevationGainIdx);
        	status.setTotalElevationGain(alti);        
        }

        if (!cursor.isNull(lastSpeedIdx)) {
        	double speed = cursor.getDouble(lastSpeedIdx);
        	status.setLastSpeed(speed);        
        }

        if (!cursor.isNull(avrgSpeedIdx)) {
        	double speed = cursor.getDouble(avrgSpeedIdx);
        	status.setAverageSpeed(speed);        
        }

        if (!cursor.isNull(trackableIdx)) {
        	int trackable = cursor.getInt(trackableIdx);
        	status.setTrackable(trackable != 0);        
        }
        
        if (!cursor.isNull(trackIdIdx)) {
        	int track_id = cursor.getInt(trackIdIdx);
        	status.setTrackId(track_id);        
        }
        
        if (!cursor.isNull(noteIdx)) {
        	String note = cursor.getString(noteIdx);
        	status.setNote(note);        
        }
        
        if (!cursor.isNull(startLocIdx)) {
        	long location = cursor.getLong(startLocIdx);
        	status.setStartLocationId(location);        
        }
        
        if (!cursor.isNull(endLocIdx)) {
        	long location = cursor.getLong(endLocIdx);
        	status.setEndLocationId(location);        
        }
        
        if (!cursor.isNull(maxLocIdx)) {
        	long location = cursor.getLong(maxLocIdx);
        	status.setMaxLocationId(location);        
        }

        if (!cursor.isNull(startAddrIdx)) {
        	String address = cursor.getString(startAddrIdx);
        	status.setBeginAddress(address);        
        }
        
        if (!cursor.isNull(finishAddrIdx)) {
        	String address = cursor.getString(finishAddrIdx);
        	status.setEndAddress(address);        
        }

        return status;
	}

	@Override
	public void deleteAllMeters() {
		// A null where clause and null arguments match every row, so the whole meters table is
		// emptied.
		contentResolver.delete(MetersColumns.CONTENT_URI, null, null);
	}

	@Override
	public void deleteMeter(long meterId) {
		// Looks the row up first so a delete is only issued when it exists. A negative id makes
		// getMeter return null, so nothing is deleted, at the cost of one extra query.
		TripStatus status = getMeter(meterId);
		if (status != null) {
			String where = "_id=?";
			String[] selectionArgs = new String[] {Long.toString(meterId)};
			contentResolver.delete(MetersColumns.CONTENT_URI, where, selectionArgs);
		}
	}

	@Override
	public List<TripStatus> getAllMeters() {
        Cursor cursor = null;
        ArrayList<TripStatus> statuses = new ArrayList<TripStatus>();
        // A null projection returns all columns, as createMeter requires, and ordering by "_id"
        // gives a list in ascending id order.
        cursor = getMeterCursor(null, null, null, "_id");
        if (cursor != null) {
            // Pre-sizing to the row count avoids the list regrowing while rows are added.
            statuses.ensureCapacity(cursor.getCount());
            // moveToFirst returns false on an empty cursor, so no rows are read. An empty list,
            // never null, is returned then and also when the query yields a null cursor.
            if (cursor.moveToFirst()) {
            	do {
            		statuses.add(createMeter(cursor));
            	} while(cursor.moveToNext());
            }
            cursor.close();
        }
        return statuses;
	}

	@Override
	public TripStatus getLastMeter() {
        Cursor cursor = null;
        try {
        	// The subquery picks the largest _id in the "meters" table, so the newest row by id is
        	// returned. If the table is empty, max is null, no row matches and the method returns
        	// null. The table name in this SQL must match the provider's table.
        	String where = "_id=(select max(_id) from meters)";
            cursor = getMeterCursor(null, where, null, "_id");
            // A fresh cursor starts before the first row, so one moveToNext moves onto the first
            // row, just as moveToFirst would.
            if (cursor != null && cursor.moveToNext()) {
                return createMeter(cursor);
            } 
        	return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	@Override
	public TripStatus getMeter(long id) {
        // Negative ids are rejected without a query. The -1 set by insertMeter is therefore never
        // looked up.
        if (id < 0) {
        	return null;
        }

        Cursor cursor = null;
        try {
            cursor = getMeterCursor(null,
                    "_id=?",
                    new String[] { Long.toString(id) },
                    "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createMeter(cursor);
            } 
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	@Override
	public Cursor getMeterCursor(String where, String[] selectionArgs, String sortOrder) {
		// Delegates to the private overload with a null projection, so callers always receive
		// every column.
		return getMeterCursor(null, where, selectionArgs, sortOrder);
	}

	/**
	 * Gets a cursor of meters
	 * 
	 * @param projection the projection
	 * @param where the where clause
	 * @param selectionArgs the selection args
	 * @param sortOrder the sort order
	 * @return a cursor of meters
	 */
	private Cursor getMeterCursor(String[] projection, String where, String[] selectionArgs, String sortOrder) {
		return contentResolver.query(MetersColumns.CONTENT_URI, projection, where, selectionArgs, sortOrder);
	}

	@Override
	public Uri insertMeter(TripStatus status) {
		// Forcing the id to -1 makes createContentValues omit _id so the provider assigns a new
		// one. The caller's object keeps -1 afterwards, and only the returned Uri identifies the
		// new row.
		status.setId(-1);
		return contentResolver.insert(MetersColumns.CONTENT_URI, createContentValues(status));
	}
	
    private ContentValues createContentValues(TripStatus status) {
    	ContentValues values = new ContentValues();
    	// _id is written only for non-negative ids: an id of 5 puts "_id"=5, an id of -1 puts
    	// nothing.
    	if (status.getId() >= 0) {
    		values.put("_id", status.getId());
    	}
    	values.put("type", status.getType());
    	values.put("profile", status.getProfileId());
    	values.put("name", status.getName());
    	// The boolean is written as a Boolean and read back by createMeter through getInt with a
    	// non-zero test.
    	values.put("finished", status.isFinished());
    	values.put("reset", status.getReset());
    	values.put("reset_tm", status.getResetTime());
    	values.put("begin_tm", status.getBeginTime());
    	values.put("end_tm", status.getEndTime());
    	values.put("total_tm", status.getTotalTime());
    	values.put("moving_tm", status.getMovingTime());
    	values.put("begin_dist", status.getBeginDistance());
    	values.put("total_dist", status.getTotalDistance());
    	values.put("max_dist", status.getMaxDistance());
    	values.put("last_abs_dist", status.getLastAbsDistance());
    	values.put("total_elevation", status.getTotalElevationGain());
    	values.put("max_altitude", status.getMaxAltitude());
    	values.put("min_altitude", status.getMinAltitude());
    	values.put("trackable", status.isTrackable());
    	values.put("max_speed", status.getMaxSpeed());
    	values.put("max_speed_tm", status.getMaxTime());
    	values.put("last_speed", status.getLastSpeed());
    	values.put("avrg_speed", status.getAverageSpeed());
    	values.put("track", status.getTrackId());
    	// The note goes to the "track_id" column, matching where createMeter reads it from.
    	values.put("track_id", status.getNote());
    	values.put("start_loc_id", status.getStartLocationId());
    	values.put("end_loc_id", status.getEndLocationId());
    	values.put("max_loc_id", status.getMaxLocationId());
    	values.put("start_addr", status.getBeginAddress());
    	values.put("end_addr", status.getEndAddress());
    	return values;
    }

    @Override
    public void updateMeter(TripStatus status) {
        // The row is matched by the object's id, so an object still holding -1 from insertMeter
        // matches only a row whose _id is -1. It must get its stored id, for example by reloading
        // it with getLast or getMeter, before an update reaches its row. Since the id is
        // non-negative in the normal case, _id is also written, with the same value it is matched
        // by.
        contentResolver.update(MetersColumns.CONTENT_URI, createContentValues(status),
        		"_id=?", new String[] { Long.toString(status.getId()) });
    }

    @Override
	public Profile createProfile(Cursor cursor) {
        // Same contract as createMeter: the cursor must be on a row, all four columns must be
        // present, and null columns leave Profile defaults untouched.
        final int idIdx      = cursor.getColumnIndexOrThrow("_id");
        final int nameIdx    = cursor.getColumnIndexOrThrow("name");
        final int infoIdx    = cursor.getColumnIndexOrThrow("note");
        final int currIdx    = cursor.getColumnIndexOrThrow("current");
            
        final Profile profile = new Profile();
            
        if (!cursor.isNull(idIdx)) {
        	long id = cursor.getLong(idIdx);
        	profile.setId(id);        
        }
        
        if (!cursor.isNull(nameIdx)) {
        	String name = cursor.getString(nameIdx);
        	profile.setName(name);        
        }
        
        if (!cursor.isNull(infoIdx)) {
        	String note = cursor.getString(infoIdx);
        	profile.setNote(note);        
        }
        
        if (!cursor.isNull(currIdx)) {
        	int current = cursor.getInt(currIdx);
        	// Any non-zero value marks the profile as current.
        	profile.setCurrent(current != 0);        
        }

        return profile;
	}

	@Override
	public void deleteAllProfiles() {
		// Only rows with _id of 1 or more are deleted. With ids 0, 1 and 2, the row with id 0
		// stays.
		String where = "_id>=?";
		String[] selectionArgs = new String[] {"1"};
		contentResolver.delete(ProfileColumns.CONTENT_URI, where, selectionArgs);
	}

	@Override
	public void deleteProfile(long profileId) {
		// Same existence check as deleteMeter: a negative or unknown id issues no delete.
		Profile profile = getProfile(profileId);
		if (profile != null) {
			String where = "_id=?";
			String[] selectionArgs = new String[] {Long.toString(profileId)};
			contentResolver.delete(ProfileColumns.CONTENT_URI, where, selectionArgs);
		}
	}

	@Override
	public List<Profile> getAllProfiles() {
        Cursor cursor = null;
        ArrayList<Profile> profiles = new ArrayList<Profile>();
        cursor = getProfileCursor(null, null, null, "_id");
        if (cursor != null) {
            profiles.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
            	do {
            		profiles.add(createProfile(cursor));
            	} while(cursor.moveToNext());
            }
            cursor.close();
        }
        return profiles;
	}

	@Override
	public Profile getProfile(long id) {
        if (id < 0) {
        	return null;
        }

        Cursor cursor = null;
        try {
            cursor = getProfileCursor(null,
                    "_id=?",
                    new String[] { Long.toString(id) },
                    "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createProfile(cursor);
            } 
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	@Override
	public Profile getCurrentProfile() {
        Cursor cursor = null;
        try {
            // Matches rows whose current column equals "1". Sorting by _id means that if several
            // rows are flagged, the one with the lowest id is returned, and null is returned if
            // none is flagged.
            cursor = getProfileCursor(null,
                    "current=?",
                    new String[] { "1" },
                    "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createProfile(cursor);
            } 
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	/**
	 * Gets a cursor of profiles matching the given where clause and selection
	 * arguments, and sorted by the given sort order.
	 * 
	 * @param where the where clause
	 * @param selectionArgs arguments to the where clause
	 * @param sortOrder the sort order
	 * @return a cursor of profiles.
	 */
	@Override
	public Cursor getProfileCursor(String where, String[] selectionArgs,
			String sortOrder) {
		return getProfileCursor(null, where, selectionArgs, sortOrder);
	}

	/**
	 * Gets a cursor of profiles
	 * 
	 * @param projection the projection
	 * @param where the where clause
	 * @param selectionArgs the selection args
	 * @param sortOrder the sort order
	 * @return a cursor of profiles.
	 */
	private Cursor getProfileCursor(String[] projection, String where, String[] selectionArgs, String sortOrder) {
		return contentResolver.query(ProfileColumns.CONTENT_URI, projection, where, selectionArgs, sortOrder);
	}

	@Override
	public Uri insertProfile(Profile profile) {
		// As in insertMeter, the id is forced to -1 so _id is left out, and the caller's object
		// keeps -1.
		profile.setId(-1);
		return contentResolver.insert(ProfileColumns.CONTENT_URI, createContentValues(profile));
	}
	
    private ContentValues createContentValues(Profile profile) {
    	ContentValues values = new ContentValues();
    	// Same _id rule as the meter overload: only non-negative ids are written.
    	if (profile.getId() >= 0) {
    		values.put("_id", profile.getId());
    	}
    	values.put("name", profile.getName());
    	values.put("note", profile.getNote());
    	values.put("current", profile.isCurrent());
    	return values;
    }

    @Override
    public void updateProfile(Profile profile) {
        // Matched by the profile's id, so a profile still at -1 after insertProfile does not reach
        // its new row.
        contentResolver.update(ProfileColumns.CONTENT_URI, createContentValues(profile),
        		"_id=?", new String[] { Long.toString(profile.getId()) });
    }
}
