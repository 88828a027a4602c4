/*
 * Maps profile rows to Profile objects and back through a ContentResolver against
 * ProfileColumns.CONTENT_URI. Lookups by id or by the current flag query with a selection, read
 * the first row with createProfile and close the cursor in a finally block; inserts and updates
 * build their values with createContentValues.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valnozo.core.database.ProfileColumns;

import java.util.ArrayList;
import java.util.List;

public class ProfileProviderUtilsImpl implements ProfileProviderUtils {

    @SuppressWarnings("unused")
	private static final String TAG = ProfileProviderUtilsImpl.class.getSimpleName();

    private final ContentResolver contentResolver;

    public ProfileProviderUtilsImpl(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public Profile createProfile(Cursor cursor) {
        // Each lookup throws IllegalArgumentException if the column is missing, so the cursor
        // needs _id, name, note and current.
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int nameIndex = cursor.getColumnIndexOrThrow("name");
        int noteIndex = cursor.getColumnIndexOrThrow("note");
        int currIndex = cursor.getColumnIndexOrThrow("current");

        Profile profile = new Profile();

        if (!cursor.isNull(idIndex)) {
            profile.setId(cursor.getLong(idIndex));
        }

        if (!cursor.isNull(nameIndex)) {
            profile.setName(cursor.getString(nameIndex));
        }

        if (!cursor.isNull(noteIndex)) {
            profile.setNote(cursor.getString(noteIndex));
        }

        if (!cursor.isNull(currIndex)) {
        	// current is read as an integer: any non-zero value means true, 0 means false, and a
        	// null column leaves the default false.
        	profile.setCurrent(cursor.getInt(currIndex) != 0);
        }

        return profile;
    }

    @Override
    public void deleteAllProfiles() {
        // Deletes only rows whose _id is at least 1, not every row of the table.
        String where = "_id>=?";
        String[] whereArgs = new String[] { "1" };
        contentResolver.delete(ProfileColumns.CONTENT_URI, where, whereArgs);
    }

    @Override
    public void deleteProfile(long id) {
        // The delete runs only if getProfile finds the row; negative ids are never queried and
        // delete nothing.
        Profile profile = getProfile(id);
        if (profile != null) {
            String where = "_id=?";
            String[] whereArgs = new String[] { Long.toString(id) };
            contentResolver
                    .delete(ProfileColumns.CONTENT_URI, where, whereArgs);
        }
    }

    @Override
    public List<Profile> getAllProfiles() {
        Cursor cursor = getProfileCursor(null, null, null, "_id");

        ArrayList<Profile> results = new ArrayList<Profile>();
        if (cursor != null) {

            // A null cursor or an empty result gives an empty list; otherwise profiles come back
            // ordered by _id.
            results.ensureCapacity(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    results.add(createProfile(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return results;
    }

    @Override
    public Profile getProfile(long id) {
        Cursor cursor = null;
        Profile profile = null;

        // Negative ids return null without a query.
        if (id >= 0) {
            try {
                // Search for the Profile ID.
                cursor = getProfileCursor(null, "_id=?",
                        new String[] { Long.toString(id) }, "_id");

                // Make sure that results where found.
                if (cursor != null && cursor.moveToNext()) {

                    // moveToNext moves a fresh cursor onto its first row, and the Profile is built
                    // before the finally block closes the cursor.
                    return createProfile(cursor);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return profile;
    }

    @Override
	public Profile getCurrentProfile() {
		Cursor cursor = null;
		Profile profile = null;

		try {
			// Search for the current profile.
			cursor = getProfileCursor(null, "current=?",
					new String[] { "1" }, "_id");

			// Make sure that results where found.
			if (cursor != null && cursor.moveToNext()) {

				// If several rows have current set to 1, the one with the lowest _id is returned;
				// with none, the method returns null.
				return createProfile(cursor);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return profile;
	}

    @Override
    public Cursor getProfileCursor(String selection, String[] selectionArgs,
            String sortOrder) {
        return getProfileCursor(null, selection, selectionArgs, sortOrder);
    }

    private Cursor getProfileCursor(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return contentResolver.query(ProfileColumns.CONTENT_URI, projection,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insertProfile(Profile profile) {
    	// The caller's profile has its id reset to -1 in place, so _id is left out of the insert
    	// values.
    	profile.setId(-1);
    	return contentResolver.insert(ProfileColumns.CONTENT_URI, createContentValues(profile));
    }

    private ContentValues createContentValues(Profile profile) {
        ContentValues values = new ContentValues();
        if (profile.getId() >= 0) {
        	values.put("_id", profile.getId());
        }
        values.put("name", profile.getName());
        values.put("note", profile.getNote());
        // getCurrentProfile selects rows whose current equals 1, and createProfile reads any
        // non-zero integer back as true.
        values.put("current", profile.isCurrent());

        return values;
    }

    @Override
    public void updateProfile(Profile profile) {
    	Uri uri = ProfileColumns.CONTENT_URI;
    	ContentValues values = createContentValues(profile);
    	String where = "_id=?";
    	// A profile with id -1 gives the selection argument "-1"; for a non-negative id the values
    	// also carry _id, rewriting it with the same value.
    	String[] whereArgs = new String[] {Long.toString(profile.getId())};

    	contentResolver.update(uri, values, where, whereArgs);
    }
}
