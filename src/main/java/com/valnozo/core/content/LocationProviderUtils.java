package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.valnozo.lib.track.TrackPoint;

import java.util.List;

public interface LocationProviderUtils {

    public static final String AUTHORITY = "com.valnozo.speedometer";

    /**
     * Helpers to create a location worker backed by a real content resolver
     */
    public static class Factory {
        /**
         * Shared factory; tests can swap it through overrideInstance so get() returns a different
         * implementation.
         */
        private static Factory instance = new Factory();

        public static LocationProviderUtils get(Context context) {
            // Each call builds a new worker from the given context's content resolver.
            return instance.newForContext(context);
        }

        protected LocationProviderUtils newForContext(Context context) {
            return new LocationProviderUtilsImpl(context.getContentResolver());
        }

        public static Factory getInstance() {
            return instance;
        }

        /**
         * Replaces the factory used by every later get() call; passing null makes get() throw.
         */
        public static void overrideInstance(Factory factory) {
            instance = factory;
        }
    }

    /**
     * Create a {@link Location} object from a cursors current database entry.
     * 
     * @param cursor cursor whose position was already moved to a valid entry
     * @return {@link Location} object representing the locations database entry
     */
    public Location createLocation(Cursor cursor);

    /**
     * Reads the id, coordinates, mgrs and optional fields of the cursor's current row into a
     * TrackPoint.
     */
    public TrackPoint createTrackPoint(Cursor cursor);

    /**
     * Remove all entries from the locations table.
     */
    public void deleteAllLocations();

    /**
     * Delete an entry from the database.
     * 
     * @param id
     */
    public void delete(long id);

    /**
     * Get all available locations entries.
     */
    public List<TrackPoint> getAllLocations();

    /**
     * Get a Location from a database ID.
     * 
     * @param id
     */
    public Location getLocation(long id);

    public TrackPoint getTrackPoint(long id);

    /**
     * Get a cursor pointing to a database search result, for more details search the Android docs for SQLite.
     * 
     * @param where absolutely necessary parameter
     * @param whereArgs parameter substitutions for where statements which include the (?) character
     * @param order database order by statement, use null to skip it
     * @return Cursor pointing to database results
     */
    public Cursor getLocationCursor(String where, String[] whereArgs, String order);

    /**
     * Insert a location into the database.
     * 
     * @param location
     */
    public Uri insert(Location location);

    /**
     * Writes the point's own id when it is zero or more, so the caller chooses the row id.
     */
    public Uri insert(TrackPoint point);

    /**
     * Matches the row by the point's id.
     */
    public void update(TrackPoint point);

    public void update(long id, Location location); 
}
