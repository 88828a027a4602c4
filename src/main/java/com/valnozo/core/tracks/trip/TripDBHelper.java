package com.valnozo.core.tracks.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage of saved trips, one row per DbTrip in its trips table. Trips are listed per
 * profile, newest first unless TripStore sorts by ascending date.
 */
public class TripDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "trips.db";
	private static final int DB_VERSION = 1;
	private static final String KEY_PROFILE = "profile";

	public TripDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(new DbTrip().getCreateTableString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DbTrip.TABLE_TRIPS);
		onCreate(db);
	}

	public void clearAll() {
		getWritableDatabase().delete(DbTrip.TABLE_TRIPS, null, null);
	}

	/**
	 * Inserts a new trip, or replaces the stored one with the same id.
	 */
	public void putTrip(DbTrip trip) {
		long id = getWritableDatabase().insertWithOnConflict(DbTrip.TABLE_TRIPS, null,
				trip.getContent(), SQLiteDatabase.CONFLICT_REPLACE);
		if (id != -1)
			trip.setId(id);
	}

	/**
	 * Trips of the profile that began before timeTo; a timeTo of 0 or less sets no bound.
	 */
	public List<DbTrip> getTrips(long profile, long timeTo) {
		if (timeTo <= 0)
			return query(KEY_PROFILE + " = ?", new String[] { Long.toString(profile) });
		return query(KEY_PROFILE + " = ? AND " + DbTrip.KEY_BEGIN_TIME + " < ?",
				new String[] { Long.toString(profile), Long.toString(timeTo) });
	}

	public List<DbTrip> getTrips(long profile, long timeFrom, long timeTo) {
		return query(KEY_PROFILE + " = ? AND " + DbTrip.KEY_BEGIN_TIME + " >= ? AND "
				+ DbTrip.KEY_BEGIN_TIME + " < ?",
				new String[] { Long.toString(profile), Long.toString(timeFrom), Long.toString(timeTo) });
	}

	public List<DbTrip> getAllTrips() {
		return query(null, null);
	}

	private List<DbTrip> query(String selection, String[] args) {
		String order = DbTrip.KEY_BEGIN_TIME
				+ (TripStore.getCurrentSort() == TripStore.SORT_DATE_ASCEND ? " ASC" : " DESC");
		List<DbTrip> trips = new ArrayList<DbTrip>();
		Cursor c = getReadableDatabase().query(DbTrip.TABLE_TRIPS, DbTrip.TABLE_TRIPS_COLUMNS, selection, args, null, null, order);
		try {
			while (c.moveToNext())
				trips.add(new DbTrip(c));
		} finally {
			c.close();
		}
		return trips;
	}
}
