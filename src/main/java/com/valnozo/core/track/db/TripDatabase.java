package com.valnozo.core.track.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TripDatabase extends SQLiteOpenHelper {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();


	public TripDatabase(Context context) {
		super(context, "trips.db", null, 1);
	}

	/**
	 * SQL errors are passed on, so a failed CREATE or DROP reaches the caller instead of being
	 * hidden.
	 */
	private void execSql(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLiteFullException e) {
			throw e;
		} catch (SQLiteException e) {
			throw e;
		}
	}

	public void onCreate(SQLiteDatabase db) {
		execSql(
				db,
				"CREATE TABLE trips(id INTEGER PRIMARY KEY AUTOINCREMENT," // id of the trip
						+ "profile INTEGER," // profile ID to which trip is related
						+ "name TEXT," // name of trip
						+ "finished BOOLEAN," // if trip is finished

						+ "begin_tm INTEGER," // begin time
						+ "end_tm INTEGER," // end time
						+ "total_tm INTEGER," // total trip time
						+ "moving_tm INTEGER," // moving time
						+ "begin_dist REAL," // distance at trip beginning
						+ "trip_dist REAL," // distance covered during the
											// trip
						+ "last_abs_dist REAL," // absolute distance

						+ "total_elev REAL," // total elevation during the trip
						+ "max_alt REAL," // max altitude during the trip
						+ "min_alt REAL," // min altitude during the trip
						+ "track TEXT," // name of track file for this trip

						+ "max_speed REAL," // max speed
						+ "max_speed_tm INTEGER," // time when max speed reached
						+ "avrg_speed REAL," // average speed

						+ "start_loc TEXT," // location of first point
						+ "end_loc TEXT," // location of last point
						+ "start_addr TEXT," // address of first point
						+ "end_addr TEXT," // address of last point

						+ "max_lat INTEGER," // max latitude
						+ "min_lat INTEGER," // min latitude
						+ "max_lon INTEGER," // max longitude
						+ "min_lon INTEGER," // min longitude

						+ "max_grade REAL," // max grade
						+ "min_grade REAL," // min grade
						
						+ "note TEXT)");

	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops the table and recreates it, which discards all stored trips.
		if (newVersion > oldVersion) {
			execSql(db, "DROP TABLE IF EXISTS trips");
			onCreate(db);
		}
	}

	/**
	 * The write lock keeps readers from querying while the table is dropped and recreated.
	 */
	void resetTable() {
		// recreate an empty trips table
		writeLock.lock();
		try {
			SQLiteDatabase db = getWritableDatabase();
			execSql(db, "DROP TABLE IF EXISTS trips");
			onCreate(db);
		} finally {
			writeLock.unlock();
		}
	}

	List<TripRecord> findTripsSince(long profileId, long startTime) {
		List<TripRecord> trips = new ArrayList<TripRecord>();
		String sql = "SELECT * FROM trips " + "WHERE profile = " + profileId
				+ " AND begin_tm >= " + startTime;
		readLock.lock();
		try {
			Cursor c = getReadableDatabase().rawQuery(sql, null);
			if (c.moveToFirst()) {
				do {
					trips.add(new TripRecord(c));
				} while (c.moveToNext());
			}
			// The cursor is closed only on the normal path; if building a record throws, only the
			// lock is released.
			c.close();
		} finally {
			readLock.unlock();
		}
		return trips;
	}

	List<TripRecord> findTripsInRange(long profileId, long startTime,
			long endTime) {
		List<TripRecord> trips = new ArrayList<TripRecord>();
		long swap;
		// Reversed bounds are swapped; with equal bounds the half-open range begin_tm >= start AND
		// begin_tm < end matches nothing.
		if (startTime >= endTime) {
			swap = startTime;
			startTime = endTime;
			endTime = swap;
		}
		String sql = "SELECT * FROM trips " + "WHERE profile = " + profileId
				+ " AND (begin_tm >= " + startTime + " AND begin_tm < "
				+ endTime + ")";
		readLock.lock();
		try {
			Cursor c = getReadableDatabase().rawQuery(sql, null);
			if (c.moveToFirst()) {
				do {
					trips.add(new TripRecord(c));
				} while (c.moveToNext());
			}
			c.close();
		} finally {
			readLock.unlock();
		}
		return trips;
	}

}
