/*
 * Reads and writes rows of the locations table through a ContentResolver, converting between
 * cursor rows or ContentValues and Android Location or TrackPoint objects. Single-row lookups and
 * the delete path query by _id, map the first row with createLocation or createTrackPoint, and
 * close the cursor before returning. Writes go through the two private createContentValues
 * builders, which scale coordinates to micro-degrees and leave out optional fields that are
 * absent. The resolver passed to the constructor is the only state, and every call targets
 * LocationColumns.CONTENT_URI.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.valnozo.core.database.LocationColumns;
import com.valnozo.lib.track.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class LocationProviderUtilsImpl implements LocationProviderUtils {

    private static final String TAG = LocationProviderUtilsImpl.class.getSimpleName();

    private final ContentResolver contentResolver;

    public LocationProviderUtilsImpl(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public Location createLocation(Cursor cursor) {
        // Each index lookup throws IllegalArgumentException if the cursor lacks that column, so
        // the cursor must carry all eight columns, as one from a null projection does.
        int longIndex = cursor.getColumnIndexOrThrow("longitude");
        int latIndex = cursor.getColumnIndexOrThrow("latitude");
        int timeIndex = cursor.getColumnIndexOrThrow("time");
        int providerIndex = cursor.getColumnIndexOrThrow("provider");
        int bearingIndex = cursor.getColumnIndexOrThrow("bearing");
        int elevationIndex = cursor.getColumnIndexOrThrow("elevation");
        int accuracyIndex = cursor.getColumnIndexOrThrow("accuracy");
        int speedIndex = cursor.getColumnIndexOrThrow("speed");

        // The provider argument is a placeholder that is replaced only when the provider column is
        // non-null; any field whose column is null keeps the Location default.
        Location location = new Location("");

        // Longitude (stored as micro-degrees)
        if (!cursor.isNull(longIndex)) {
            // Example: a stored 12345678 becomes 12.345678 degrees.
            location.setLongitude(cursor.getInt(longIndex) / 1E6);
        }

        // Latitude (stored as micro-degrees)
        if (!cursor.isNull(latIndex)) {
            location.setLatitude(cursor.getInt(latIndex) / 1E6);
        }

        // Time
        if (!cursor.isNull(timeIndex)) {
            location.setTime(cursor.getLong(timeIndex));
        }

        // Elevation
        if (!cursor.isNull(elevationIndex)) {
            location.setAltitude(cursor.getFloat(elevationIndex));
        }

        // Accuracy
        if (!cursor.isNull(accuracyIndex)) {
            location.setAccuracy(cursor.getFloat(accuracyIndex));
        }

        // Speed
        if (!cursor.isNull(speedIndex)) {
            location.setSpeed(cursor.getFloat(speedIndex));
        }

        // Bearing
        if (!cursor.isNull(bearingIndex)) {
            location.setBearing(cursor.getFloat(bearingIndex));
        }

        if (!cursor.isNull(providerIndex)) {
            location.setProvider(cursor.getString(providerIndex));
        }

        return location;
    }

    @Override
    public TrackPoint createTrackPoint(Cursor cursor) {
        // Unlike createLocation, this also requires the _id, mgrs and scale columns.
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int longIndex = cursor.getColumnIndexOrThrow("longitude");
        int latIndex = cursor.getColumnIndexOrThrow("latitude");
        int timeIndex = cursor.getColumnIndexOrThrow("time");
        int providerIndex = cursor.getColumnIndexOrThrow("provider");
        int mgrsIndex = cursor.getColumnIndexOrThrow("mgrs");
        int bearingIndex = cursor.getColumnIndexOrThrow("bearing");
        int elevationIndex = cursor.getColumnIndexOrThrow("elevation");
        int accuracyIndex = cursor.getColumnIndexOrThrow("accuracy");
        int speedIndex = cursor.getColumnIndexOrThrow("speed");
        int scaleIndex = cursor.getColumnIndexOrThrow("scale");

        // Defaults used when a column is null: coordinates 0, empty MGRS text and id -1, which
        // createContentValues(TrackPoint) treats as no id and leaves out.
        double longitude = 0.0d;
        double latitude = 0.0d;
        String mgrs = "";
        long id = -1l;

        if (!cursor.isNull(idIndex)) {
        	id = cursor.getLong(idIndex);
        }

        if (!cursor.isNull(longIndex)) {
            longitude = cursor.getInt(longIndex) / 1E6;
        }

        if (!cursor.isNull(latIndex)) {
            latitude = cursor.getInt(latIndex) / 1E6;
        }

        if (!cursor.isNull(mgrsIndex)) {
        	mgrs = cursor.getString(mgrsIndex);
        }
        
        TrackPoint point = new TrackPoint(id, latitude, longitude, mgrs);


        if (!cursor.isNull(providerIndex)) {
        	point.setProvider(cursor.getString(providerIndex));
        }

        if (!cursor.isNull(timeIndex)) {
        	point.setTime(cursor.getLong(timeIndex));
        }

        // Elevation
        if (!cursor.isNull(elevationIndex)) {
        	point.setAltitude(cursor.getFloat(elevationIndex));
        }

        // Accuracy
        if (!cursor.isNull(accuracyIndex)) {
        	point.setAccuracy(cursor.getFloat(accuracyIndex));
        }

        // Speed
        if (!cursor.isNull(speedIndex)) {
        	point.setSpeed(cursor.getFloat(speedIndex));
        }

        // Bearing
        if (!cursor.isNull(bearingIndex)) {
        	point.setBearing(cursor.getFloat(bearingIndex));
        }

        // Scale
        if (!cursor.isNull(scaleIndex)) {
        	// Scale is read here and written back by createContentValues(TrackPoint).
        	point.setScale(cursor.getInt(scaleIndex));
        }

        return point;
    }

    @Override
    public void deleteAllLocations() {
        // Null selection and arguments match every row of the table.
        contentResolver.delete(LocationColumns.CONTENT_URI, null, null);
    }

    @Override
    public void delete(long id) {
        // The row is read first and the delete runs only if it exists; a negative id makes
        // getTrackPoint return null without querying, so nothing is deleted.
        TrackPoint point = getTrackPoint(id);
        if (point != null) {
            String where = "_id=?";
            String[] whereArgs = new String[] { Long.toString(id) };
            contentResolver.delete(LocationColumns.CONTENT_URI, where, whereArgs);
        }
    }

    @Override
    public List<TrackPoint> getAllLocations() {
        // A null projection returns all columns, which createTrackPoint needs; rows come back
        // sorted by _id.
        Cursor cursor = getLocationCursor(null, null, null, "_id");
        ArrayList<TrackPoint> results = new ArrayList<TrackPoint>();
        if (cursor != null) {
            // A null cursor or an empty result both yield an empty list rather than null.
            results.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    results.add(createTrackPoint(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return results;
    }

    @Override
    public Location getLocation(long id) {
        Cursor cursor = null;
        Location location = null;

        // Negative ids skip the query and fall through to return null.
        if (id >= 0) {
            try {
                // Search for the location ID.
                cursor = getLocationCursor(null, "_id=?", new String[] { Long.toString(id) },
                        "_id");

                // Make sure that results where found.
                if (cursor != null && cursor.moveToNext()) {
                    // A fresh cursor sits before the first row, so moveToNext selects the first
                    // match; the Location is built before the finally block closes the cursor.
                    return createLocation(cursor);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Reached only when the id is negative or no row matched, so this returns null.
        return location;
    }

    @Override
    public TrackPoint getTrackPoint(long id) {
    	TrackPoint point = null;
        Cursor cursor = null;

        if (id >= 0) {
            try {
                // Search for the location ID.
                cursor = getLocationCursor(null, "_id=?", new String[] { Long.toString(id) }, "_id");

                // Make sure that results where found.
                if (cursor != null && cursor.moveToNext()) {
                    // Same lookup as getLocation, but mapped to a TrackPoint, so the mgrs and
                    // scale columns are read too.
                    return createTrackPoint(cursor);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Null when the id is negative or no row has that id.
        return point;
    }

    @Override
    public Cursor getLocationCursor(String where, String[] whereArgs, String order) {
        // The public form passes a null projection, so all columns are returned.
        return getLocationCursor(null, where, whereArgs, order);
    }

    private Cursor getLocationCursor(String[] projection, String where, String[] whereArgs, String order) {
        return contentResolver.query(LocationColumns.CONTENT_URI, projection, where, whereArgs, order);
    }

    @Override
    public Uri insert(Location location) {
        // Returns the Uri the resolver gives back for the new row.
        return contentResolver.insert(LocationColumns.CONTENT_URI, createContentValues(location));
    }

    @Override
    public Uri insert(TrackPoint point) {
    	return contentResolver.insert(LocationColumns.CONTENT_URI, createContentValues(point));
	}

    private ContentValues createContentValues(Location location) {
        ContentValues values = new ContentValues();
        // Coordinates are stored scaled by one million, so 12.345678 degrees is put as 12345678.0,
        // the form createLocation divides back down.
        values.put("longitude", location.getLongitude() * 1E6);
        values.put("latitude", location.getLatitude() * 1E6);
        values.put("time", location.getTime());
        values.put("provider", location.getProvider());
        // Altitude, accuracy, speed and bearing are put only when the Location has them; on update
        // the stored columns then stay unchanged, and on insert they take the table's default.
        if (location.hasAltitude()) {
        	values.put("elevation", location.getAltitude());
	    }

	    if (location.hasAccuracy()) { 
	        values.put("accuracy", location.getAccuracy());
	    }

	    if (location.hasSpeed()) { 
	        values.put("speed", location.getSpeed());
	    }

	    if (location.hasBearing()) { 
	        values.put("bearing", location.getBearing());
	    }

        return values;
    }

    private ContentValues createContentValues(TrackPoint point) {
        ContentValues values = new ContentValues();
        // A negative id leaves _id out of the values; a non-negative id is written as-is, so
        // insert(TrackPoint) stores that id and update rewrites _id with the same value it matched
        // on.
        if (point.getId() >= 0)
        	values.put("_id", point.getId());
        values.put("longitude", point.getLongitude() * 1E6);
        values.put("latitude", point.getLatitude() * 1E6);
        values.put("time", point.getTime());
        values.put("provider", point.getProvider());
        // Unlike the Location form, this also stores the MGRS text and the scale.
        values.put("mgrs", point.getMGRS().toString());
        if (point.hasAltitude()) {
        	values.put("elevation", point.getAltitude());
	    }

	    if (point.hasAccuracy()) { 
	        values.put("accuracy", point.getAccuracy());
	    }

	    if (point.hasSpeed()) { 
	        values.put("speed", point.getSpeed());
	    }

	    if (point.hasBearing()) { 
	        values.put("bearing", point.getBearing());
	    }

	    values.put("scale", point.getScale());

        return values;
    }

    /**
     * Update the properties of a specific location entry.
     * 
     * @param id unique database ID of the location
     * @param location object which holds the updated values
     */
    @Override
    public void update(long id, Location location) {
        // The Location has no id field, so the row is chosen by the id argument and _id is not
        // among the values.
        String where = "_id=?";
        String[] whereArgs = new String[] { Long.toString(id) };
        contentResolver.update(LocationColumns.CONTENT_URI, createContentValues(location), where, whereArgs);
    }

    @Override
	public void update(TrackPoint point) {
        String where = "_id=?";
        // The row is matched by the point's own id, which createContentValues also puts back when
        // it is non-negative.
        String[] whereArgs = new String[] { Long.toString(point.getId()) };
        contentResolver.update(LocationColumns.CONTENT_URI, createContentValues(point), where, whereArgs);	    
	}


}
