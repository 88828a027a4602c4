package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Abstraction of the low level details relating to
 * ContentResolver manipulation.
 * 
 */
public interface ProfileProviderUtils {

    public static final String AUTHORITY = "com.valnozo.speedometer";

    /**
     * Helpers to create a profile worker backed by a real content resolver
     */
    public static class Factory {
        private static Factory instance = new Factory();

        /**
         * Returns a new worker on each call, built from the currently installed factory.
         */
        public static ProfileProviderUtils get(Context context) {
            return instance.newForContext(context);
        }

        protected ProfileProviderUtils newForContext(Context context) {
            return new ProfileProviderUtilsImpl(context.getContentResolver());
        }

        public static Factory getInstance() {
            return instance;
        }

        /**
         * Replaces the factory used by every later get() call.
         */
        public static void overrideInstance(Factory factory) {
            instance = factory;
        }
    }

    /**
     * Create a {@link Profile} object from a cursors current database entry.
     * 
     * @param cursor cursor whose position was already moved to a valid entry
     * @return {@link Profile} object representing the profiles database
     *         entry
     */
    public Profile createProfile(Cursor cursor);

    /**
     * Remove all entries from the profiles table.
     */
    public void deleteAllProfiles();

    /**
     * Delete an entry from the database.
     * 
     * @param id
     */
    public void deleteProfile(long id);

    /**
     * Get all available profile entries.
     */
    public List<Profile> getAllProfiles();

    /**
     * Get a Profile from a database ID.
     * 
     * @param id
     */
    public Profile getProfile(long id);

    /**
     * Get the 'current' Profile from a database.
     * 
     * @return Profile instance representing the current Profile
     */
     public Profile getCurrentProfile();

    /**
     * Get a cursor pointing to a database search result, for more details
     * search the Android docs for SQLite.
     * 
     * @param selection absolutely necessary parameter
     * @param selectionArgs parameter substitutions for where statements which
     *            include the (?) character
     * @param sortOrder database order by statement, use null to skip it
     * @return Cursor pointing to database results
     */
    public Cursor getProfileCursor(String selection, String[] selectionArgs,
            String sortOrder);

    /**
     * Insert a profile into the database.
     * 
     * @param profile
     */
    public Uri insertProfile(Profile profile);

    /**
     * Update the properties of a specific profile entry.
     * 
     * @param profile object which holds the updated values
     */
    public void updateProfile(Profile profile);
}
