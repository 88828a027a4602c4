/*
 * Maps trip meter rows to TripStatus objects and back, and sends create, read, update and delete
 * requests for them through a ContentResolver against MetersColumns.CONTENT_URI. Reads go through
 * the private getMeterCursor with a null projection, so every column comes back, and createMeter
 * turns the row under the cursor into a TripStatus. Writes build their ContentValues with
 * createContentValues, which uses the same column names that createMeter reads, so the two must be
 * changed together. deleteMeter relies on getMeter to check that the row exists before deleting
 * it.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valnozo.core.database.MetersColumns;

import java.util.ArrayList;
import java.util.List;

public class TripMeterProviderUtilsImpl implements TripMeterProviderUtils {
    
    // fields
    private final static String TAG = TripMeterProviderUtilsImpl.class.getSimpleName();
    
    /**
     * Every query, insert, update and delete in this class goes through this resolver, which is
     * set once in the constructor.
     */
    final private ContentResolver contentResolver;
    
    // implementation
    public TripMeterProviderUtilsImpl(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
    
    /**
     * Reads the row the cursor is on now and does not move the cursor, so the caller must position
     * it first. Every column index is looked up before any field is read, and
     * getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
     * columns, so a projection that leaves one out fails before a TripStatus is built.
     */
    @Override
    public TripStatus createMeter(Cursor c) {

        final int COLUMN_ID               = c.getColumnIndexOrThrow("_id");
        final int COLUMN_TYPE             = c.getColumnIndexOrThrow("type");
        final int COLUMN_PROFILE_ID       = c.getColumnIndexOrThrow("profile");
        final int COLUMN_NAME             = c.getColumnIndexOrThrow("name");
        final int COLUMN_FINISHED         = c.getColumnIndexOrThrow("finished");
        final int COLUMN_RESET            = c.getColumnIndexOrThrow("reset");
        final int COLUMN_RESET_TIME       = c.getColumnIndexOrThrow("reset_tm");
        final int COLUMN_BEGIN_TIME       = c.getColumnIndexOrThrow("begin_tm");
        final int COLUMN_END_TIME         = c.getColumnIndexOrThrow("end_tm");
        final int COLUMN_TOTAL_TIME       = c.getColumnIndexOrThrow("total_tm");
        final int COLUMN_MOVING_TIME      = c.getColumnIndexOrThrow("moving_tm");  
        final int COLUMN_BEGIN_DIST       = c.getColumnIndexOrThrow("begin_dist");
        final int COLUMN_TOTAL_DIST       = c.getColumnIndexOrThrow("total_dist");
        final int COLUMN_MAX_DIST         = c.getColumnIndexOrThrow("max_dist");
        final int COLUMN_LAST_ABS_DIST    = c.getColumnIndexOrThrow("last_abs_dist");
        final int COLUMN_TOTAL_ELEVATION  = c.getColumnIndexOrThrow("total_elevation");
        final int COLUMN_MAX_ALTITUDE     = c.getColumnIndexOrThrow("max_altitude");
        final int COLUMN_MIN_ALTITUDE     = c.getColumnIndexOrThrow("min_altitude");
        final int COLUMN_TRACKABLE        = c.getColumnIndexOrThrow("trackable");
        final int COLUMN_MAX_SPEED        = c.getColumnIndexOrThrow("max_speed");
        final int COLUMN_MAX_SPEED_TIME   = c.getColumnIndexOrThrow("max_speed_tm");
        final int COLUMN_LAST_SPEED       = c.getColumnIndexOrThrow("last_speed");
        final int COLUMN_AVG_SPEED        = c.getColumnIndexOrThrow("avrg_speed");
        final int COLUMN_TRACK_ID         = c.getColumnIndexOrThrow("track");
        final int COLUMN_NOTE             = c.getColumnIndexOrThrow("track_id");

        final int COLUMN_START_LOC_ID     = c.getColumnIndexOrThrow("start_loc_id");
        final int COLUMN_END_LOC_ID       = c.getColumnIndexOrThrow("end_loc_id");
        final int COLUMN_MAX_LOC_ID       = c.getColumnIndexOrThrow("max_loc_id");
        
        final int COLUMN_START_ADDR       = c.getColumnIndexOrThrow("start_addr");
        final int COLUMN_END_ADDR         = c.getColumnIndexOrThrow("end_addr");
        
        // Columns holding SQL NULL are skipped, which leaves the field at whatever value a new
        // TripStatus gives it.
        TripStatus meter = new TripStatus();

        if (!c.isNull(COLUMN_ID)) {
            meter.setId(c.getLong(COLUMN_ID));
        }
        if (!c.isNull(COLUMN_TYPE)) {
            meter.setType(c.getLong(COLUMN_TYPE));
        }
        if (!c.isNull(COLUMN_PROFILE_ID)) {
            meter.setProfileId(c.getLong(COLUMN_PROFILE_ID));
        }
        if (!c.isNull(COLUMN_NAME)) {
            meter.setName(c.getString(COLUMN_NAME));
        }
        if (!c.isNull(COLUMN_FINISHED)) {
            // Stored as an integer, and any nonzero value counts as true, so 1 and 2 both give a
            // finished meter while 0 gives an unfinished one.
            meter.setFinish(c.getInt(COLUMN_FINISHED) != 0);
        }
        if (!c.isNull(COLUMN_RESET)) {
            meter.setReset(c.getInt(COLUMN_RESET));
        }
        if (!c.isNull(COLUMN_RESET_TIME)) {
            meter.setResetTime(c.getLong(COLUMN_RESET_TIME));
        }
        if (!c.isNull(COLUMN_BEGIN_TIME)) {
            meter.setBeginTime(c.getLong(COLUMN_BEGIN_TIME));
        }
        if (!c.isNull(COLUMN_END_TIME)) {
            meter.setEndTime(c.getLong(COLUMN_END_TIME));
        }
        if (!c.isNull(COLUMN_TOTAL_TIME)) {
            meter.setTotalTime(c.getLong(COLUMN_TOTAL_TIME));
        }
        if (!c.isNull(COLUMN_MOVING_TIME)) {
            meter.setMovingTime(c.getLong(COLUMN_MOVING_TIME));
        }
        if (!c.isNull(COLUMN_BEGIN_DIST)) {
            meter.setBeginDistance(c.getDouble(COLUMN_BEGIN_DIST));
        }
        if (!c.isNull(COLUMN_TOTAL_DIST)) {
            meter.setTotalDistance(c.getDouble(COLUMN_TOTAL_DIST));
        }
        if (!c.isNull(COLUMN_MAX_DIST)) {
            meter.setMaxDistance(c.getDouble(COLUMN_MAX_DIST));
        }
        if (!c.isNull(COLUMN_LAST_ABS_DIST)) {
            meter.setLastAbsDistance(c.getDouble(COLUMN_LAST_ABS_DIST));
        }
        if (!c.isNull(COLUMN_TOTAL_TIME)) {
            meter.setTotalTime(c.getLong(COLUMN_TOTAL_TIME));
        }
        if (!c.isNull(COLUMN_MOVING_TIME)) {
            meter.setMovingTime(c.getLong(COLUMN_MOVING_TIME));
        }
        if (!c.isNull(COLUMN_MAX_SPEED_TIME)) {
            meter.setMaxTime(c.getLong(COLUMN_MAX_SPEED_TIME));
        }
        if (!c.isNull(COLUMN_MAX_SPEED)) {
            meter.setMaxSpeed(c.getDouble(COLUMN_MAX_SPEED));
        }
        if (!c.isNull(COLUMN_MIN_ALTITUDE)) {
            meter.setMinAltitude(c.getDouble(COLUMN_MIN_ALTITUDE));
        }
        if (!c.isNull(COLUMN_MAX_ALTITUDE)) {
            meter.setMaxAltitude(c.getDouble(COLUMN_MAX_ALTITUDE));
        }
        if (!c.isNull(COLUMN_TOTAL_ELEVATION)) {
            meter.setTotalElevationGain(c.getDouble(COLUMN_TOTAL_ELEVATION));
        }
        if (!c.isNull(COLUMN_LAST_SPEED)) {
            meter.setLastSpeed(c.getDouble(COLUMN_LAST_SPEED));
        }
        if (!c.isNull(COLUMN_AVG_SPEED)) {
            meter.setAverageSpeed(c.getDouble(COLUMN_AVG_SPEED));
        }
        if (!c.isNull(COLUMN_TRACKABLE)) {
            // Uses the same nonzero-means-true rule as the finished flag.
            meter.setTrackable(c.getInt(COLUMN_TRACKABLE) != 0);
        }
        if (!c.isNull(COLUMN_TRACK_ID)) {
            // Read as an int, while createContentValues writes it widened to long, so the stored
            // value must fit in int range to round-trip.
            meter.setTrackId(c.getInt(COLUMN_TRACK_ID));
        }
        if (!c.isNull(COLUMN_NOTE)) {
            // The note comes from the column named track_id, the same column createContentValues
            // fills from getNote, so reading and writing stay paired.
            meter.setNote(c.getString(COLUMN_NOTE));
        }
        if (!c.isNull(COLUMN_START_LOC_ID)) {
            meter.setStartLocationId(c.getLong(COLUMN_START_LOC_ID));
        }
        if (!c.isNull(COLUMN_END_LOC_ID)) {
            meter.setEndLocationId(c.getLong(COLUMN_END_LOC_ID));
        }
        if (!c.isNull(COLUMN_MAX_LOC_ID)) {
            meter.setMaxLocationId(c.getLong(COLUMN_MAX_LOC_ID));
        }
        if (!c.isNull(COLUMN_START_ADDR)) {
            meter.setBeginAddress(c.getString(COLUMN_START_ADDR));
        }
        if (!c.isNull(COLUMN_END_ADDR)) {
            meter.setEndAddress(c.getString(COLUMN_END_ADDR));
        }
		
		return meter;
	}

    @Override
    public void deleteAllMeters() {
        // A null selection with null arguments matches every row, so the provider is asked to
        // delete the whole meter table.
        contentResolver.delete(MetersColumns.CONTENT_URI, null, null);
    }
    
    @Override
    public void deleteMeter(long id) {
        // The row is looked up first, and the delete is sent only if it exists. A negative id
        // makes getMeter return null, so nothing is deleted.
        TripStatus meter = getMeter(id);
        if (meter != null) {
            String selection = "_id=?";
            // The id is passed as a bound argument for the ? placeholder and is not spliced into
            // the selection text.
            String[] selectionArgs = { Long.toString(id) };
            contentResolver.delete(MetersColumns.CONTENT_URI, selection, selectionArgs);
        }
        
    }

    @Override
    public List<TripStatus> getAllMeters() {
		
		
		// A null projection returns all columns, which createMeter needs, and the rows come back
		// in ascending _id order.
		final Cursor cursor = getMeterCursor(null, null, null, "_id");
		ArrayList<TripStatus> objects = new ArrayList<TripStatus>();
		// A null cursor from the resolver and an empty table both give an empty list, never null.
		if (cursor != null) {
			// this ensures that the internal buffer is big enough to contain
			// all objects without reallocation
			objects.ensureCapacity(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					objects.add(createMeter(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return objects;
	}

    @Override
    public TripStatus getMeter(long meterId) {
		TripStatus meter = null;
				
		// A negative id skips the query and returns null, as does an id that matches no row.
		if (meterId >= 0) {
			Cursor cursor = null;
			try {
				cursor = getMeterCursor(null, "_id=?", new String[] { Long.toString(meterId) }, "_id");
				// A fresh cursor sits before the first row, so moveToNext lands on the first
				// match. Only that row is used even if more rows match.
				if (cursor != null && cursor.moveToNext()) {
					meter = createMeter(cursor);
				}
			}
			finally {
				// This runs in the finally block, so the cursor is closed even when createMeter
				// throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return meter;
	}
    
    @Override
    public Cursor getMeterCursor(String selection, String[] selectionArgs, String sortOrder) {
        return getMeterCursor(null, selection, selectionArgs, sortOrder);
    }

    private Cursor getMeterCursor(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return contentResolver.query(MetersColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
	}
	
	@Override
	public Uri insertMeter(TripStatus meter) {
	    // Setting the id to -1 makes createContentValues leave _id out, so the insert carries no
	    // key and the provider assigns one. This also changes the id on the caller's object.
	    meter.setId(-1);
        return contentResolver.insert(MetersColumns.CONTENT_URI, createContentValues(meter));
	}
    
	
    /**
     * Builds the values for both insert and update, using the same column names that createMeter
     * reads. Boolean flags are put as Boolean values.
     */
    private ContentValues createContentValues(TripStatus meter) {
        ContentValues values = new ContentValues();
        
        // _id is written only when it is zero or more. For example, -1 from insertMeter omits it,
        // while an id of 42 puts _id=42.
        if (meter.getId() >= 0)
            values.put("_id", meter.getId());
        
        values.put("type",              meter.getType());
        values.put("profile",           meter.getProfileId());
        values.put("name",              meter.getName());
        values.put("finished",          meter.isFinished());
        values.put("reset",             meter.getReset());
        values.put("reset_tm",          meter.getResetTime());
        values.put("begin_tm",          meter.getBeginTime());
        values.put("end_tm",            meter.getEndTime());
        values.put("total_tm",          meter.getTotalTime());
        values.put("moving_tm",         meter.getMovingTime());
        values.put("begin_dist",        meter.getBeginDistance());
        values.put("total_dist",        meter.getTotalDistance());
        values.put("max_dist",          meter.getMaxDistance());
        values.put("last_abs_dist",     meter.getLastAbsDistance());
        values.put("total_elevation",   meter.getTotalElevationGain());
        values.put("max_altitude",      meter.getMaxAltitude());
        values.put("min_altitude",      meter.getMinAltitude());
        values.put("trackable",         meter.isTrackable());
        values.put("max_speed",         meter.getMaxSpeed());
        values.put("max_speed_tm",      meter.getMaxTime());
        values.put("last_speed",        meter.getLastSpeed());
        values.put("avrg_speed",        meter.getAverageSpeed());
        // Widened to long here, while createMeter reads the column back with getInt.
        values.put("track",             (long) meter.getTrackId());
        values.put("track_id",          meter.getNote());
        values.put("start_loc_id",      meter.getStartLocationId());
        values.put("end_loc_id",        meter.getEndLocationId());
        values.put("max_loc_id",        meter.getMaxLocationId());
        values.put("start_addr",        meter.getBeginAddress());
        values.put("end_addr",          meter.getEndAddress());
        return values;
    }

    /**
     * Matches the row by the meter's own id. For a stored meter that id is zero or more, so
     * createContentValues also writes _id back with the same value. An id that matches no row
     * changes nothing.
     */
    @Override
    public void updateMeter(TripStatus meter) {
        contentResolver.update(MetersColumns.CONTENT_URI, createContentValues(meter), "_id=?", new String[] { Long.toString(meter.getId()) });
    }
}
