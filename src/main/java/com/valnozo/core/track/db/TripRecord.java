/*
 * Holds one row of the trips table, with fields that mirror its columns. The Cursor constructor
 * fills the fields by column position through readFromCursor, and toContentValues turns them back
 * into named values for a database write. Min/max pairs for altitude, latitude, longitude and
 * grade are kept in MinMaxRange objects rather than separate fields, and start/end locations go to
 * and from text through LocationText. reset returns a record to a blank trip with a fresh
 * timestamp name.
 */
package com.valnozo.core.track.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.valnozo.core.events.LocationText;
import com.valnozo.core.preferences.db.DbValue;
import com.valnozo.util.MovingAverage;
import com.valnozo.track.MinMaxRange;

import java.util.Calendar;

public class TripRecord extends DbValue {
	
	private static final MovingAverage summaryCache = new MovingAverage(25);
	private static final MovingAverage altitudeCache = new MovingAverage(25);
	private static final MovingAverage gradeCache = new MovingAverage(5);


	/**
	 * Names follow the column order of the trips table, so each name's position is the index
	 * readFromCursor uses for it; for example "track" is at 14 and "note" at 28.
	 */
	public static final String[] COLUMNS = new String[] { "id", "profile", "name", "finished", "begin_tm", "end_tm",
			"total_tm", "moving_tm", "begin_dist", "trip_dist", "last_abs_dist", "total_elev", "max_alt", "min_alt",
			"track", "max_speed", "max_speed_tm", "avrg_speed", "start_loc", "end_loc", "start_addr", "end_addr",
			"max_lat", "min_lat", "max_lon", "min_lon", "max_grade", "min_grade", "note" };

	/**
	 * Zero means the record has no database id yet; toContentValues leaves id out in that case so
	 * the AUTOINCREMENT key supplies one.
	 */
	private long id = 0;			// id of the trip in database, filled by the DB
	private long profileId = 0;		// profile ID from database
	private String name = "";
	private boolean finished = false;	// flag showing that trip is finished

	/**
	 * A newly constructed record starts these at -1, while reset sets them to 0.
	 */
	private long beginTime = -1;		// begin time
	private long endTime = -1;		// end time
	private long totalTime = 0;		// length of the trip
	private long movingTime = 0;	// moving time of the trip
	private double beginDist = 0;	// distance at beginning of trip
	private double tripDist = 0;	// distance of the whole trip
	private double absDist = 0;		// absolute distance

	private double totalElev = 0; // total elevation during the trip
	private String track = "";

	private double maxSpeed = 0;
	private long maxSpeedTime = -1;
	private double avgSpeed = 0;
	
	private Location startLocation = null;
	private Location endLocation = null;
	
	private String note = "";
	private String startAddress = "";
	private String endAddress = "";
	
	private final MinMaxRange latRange = new MinMaxRange();
	private final MinMaxRange lonRange = new MinMaxRange();
	private final MinMaxRange altRange = new MinMaxRange();
	private final MinMaxRange gradeRange = new MinMaxRange();
	
    /**
     * marked, deleted and exporting are neither written by toContentValues nor read by
     * readFromCursor, so they live only in memory and are lost on reload.
     */
    protected boolean marked = false;

    public boolean deleted = false;
	
    public boolean exporting = false;    


	public TripRecord() {
		super();
	}

	/**
	 * The cursor must already be on a row whose columns are in table order, as the SELECT *
	 * queries in TripDatabase return them.
	 */
	public TripRecord(Cursor c) {
		super();
		readFromCursor(c);
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public long getProfile() {
		return profileId;
	}

	@Override
	public void setProfile(long profile) {
		profileId = profile;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public long getBeginTime() {
		return beginTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public long getTotalTime() {
		return totalTime;
	}

	public double getTripDist() {
		return tripDist;
	}

	public double getMaxAltitude() {
		return altRange.getMax();
	}

	public double getMinAltitude() {
		return altRange.getMin();
	}

	public String getNote() {
		return note;
	}

	/**
	 * readFromCursor can leave note null when the column holds NULL, since Cursor.getString
	 * returns null for it; this returns "" instead.
	 */
	public String getDisplayNote() {
		return note != null ? note : "";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DbTrip { ");

		sb.append("id:").append(id);
		sb.append(", name:").append(name);
		sb.append(", profile:").append(profileId);
		sb.append(", finished:").append(finished);
		
		sb.append(", begin:").append(beginTime);
		sb.append(", end:").append(endTime);
		sb.append(", total time:").append(totalTime);
		sb.append(", moving time:").append(movingTime);

		sb.append(", begin dist:").append(beginDist);
		sb.append(", total dist:").append(tripDist);
		sb.append(", abs dist:").append(absDist);

		sb.append(", total elev:").append(totalElev);
		sb.append(", max alt:").append(getMaxAltitude());
		sb.append(", min alt:").append(getMinAltitude());

		sb.append(", max speed:").append(maxSpeed);
		sb.append(", max speed time:").append(maxSpeedTime);
		sb.append(", avr speed:").append(avgSpeed);
		
		sb.append(", begin coord:").append(LocationText.formatCoordinates(startLocation));
		sb.append(", end coord:").append(LocationText.formatCoordinates(endLocation));
		sb.append(", begin address:").append(startAddress);
		sb.append(", end address:").append(endAddress);

		sb.append(", latitude min:").append(latRange.getMin());
		sb.append(", latitude max:").append(latRange.getMax());
		sb.append(", longitude min:").append(lonRange.getMin());
		sb.append(", longitude_max:").append(lonRange.getMax());

		sb.append(", grade_min:").append(gradeRange.getMin());
		sb.append(", grade_max:").append(gradeRange.getMax());
		
		sb.append(", track:").append(track);
		sb.append(", note:").append(note);
		
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public ContentValues toContentValues() {
    	ContentValues cv = new ContentValues();

    	// Putting id 0 would store a row with key 0 instead of letting SQLite assign one.
    	if (id != 0)
    		cv.put("id", id);

		cv.put("name", name);
		cv.put("note", note);
        cv.put("profile", profileId);

		// SQLite keeps the boolean as an integer, and readFromCursor maps any non-zero value back
		// to true.
		cv.put("finished", finished);
        
		cv.put("begin_tm", beginTime);
        cv.put("end_tm", endTime);
        cv.put("total_tm", totalTime);
        cv.put("moving_tm", movingTime);
        
        cv.put("begin_dist", beginDist);
        cv.put("trip_dist", tripDist);
        cv.put("last_abs_dist", absDist);
        
        cv.put("total_elev", totalElev);
        cv.put("max_alt", altRange.getMax());
        cv.put("min_alt", altRange.getMin());
        
        cv.put("max_speed", maxSpeed);
        cv.put("max_speed_tm", maxSpeedTime);
        cv.put("avrg_speed", avgSpeed);
        
        
        // For safety from NPE
        cv.put("start_loc", LocationText.formatLocation(startLocation == null ? new Location("none") : startLocation));

        // Uses the same substitution as start_loc, so a missing end location is written as the
        // formatted text of an empty Location.
        cv.put("end_loc", LocationText.formatLocation(endLocation == null ? new Location("none") : endLocation));

        cv.put("start_addr", startAddress);
        cv.put("end_addr", endAddress);

        cv.put("track", track);
        
        cv.put("max_lat", latRange.getMax());
        cv.put("min_lat", latRange.getMin());
        cv.put("max_lon", lonRange.getMax());
        cv.put("min_lon", lonRange.getMin());
        
        cv.put("max_grade", gradeRange.getMax());
        cv.put("min_grade", gradeRange.getMin());

    	return cv;
    }

	public void readFromCursor(Cursor c) {
		// Fields are read by fixed index, not by column name, so adding or reordering columns in
		// the table requires changing these indexes to match.
		id = c.getInt(0);
		name = c.getString(2);
		profileId = c.getLong(1);
		finished = c.getInt(3) != 0;

		beginTime = c.getLong(4);
		endTime = c.getLong(5);
		totalTime = c.getLong(6);
		movingTime = c.getLong(7);

		beginDist = c.getDouble(8);
		tripDist = c.getDouble(9);
		absDist = c.getDouble(10);

		totalElev = c.getDouble(11);
		// The stored max and min overwrite the range directly instead of being fed in as samples.
		altRange.setMax(c.getDouble(12));
		altRange.setMin(c.getDouble(13));

		maxSpeed = c.getDouble(15);
		maxSpeedTime = c.getLong(16);
		avgSpeed = c.getDouble(17);

		startLocation = LocationText.parseLocation(c.getString(18));
		endLocation = LocationText.parseLocation(c.getString(19));

		startAddress = c.getString(20);
		endAddress = c.getString(21);
		
		latRange.setMax(c.getDouble(22));
		latRange.setMin(c.getDouble(23));

		lonRange.setMax(c.getDouble(24));
		lonRange.setMin(c.getDouble(25));

		gradeRange.setMax(c.getDouble(26));
		gradeRange.setMin(c.getDouble(27));


		// track and note are read last although their indexes are 14 and 28. Each read uses its
		// own fixed index, so the order of these calls has no effect.
		track = c.getString(14);
		note = c.getString(28);
	}

	/**
	 * The id goes back to 0, so the next toContentValues leaves it out and a write creates a new
	 * row instead of changing the old one.
	 */
	public void reset() {
		id = 0;
		name = generateName();
		note = "";
		
		finished = false;

		beginTime = 0;
		endTime = 0;
		totalTime = 0;
		movingTime = 0;

		beginDist = 0;
		tripDist = 0;
		absDist = 0;

		totalElev = 0;
		altRange.reset();

		maxSpeed = 0;
		maxSpeedTime = 0;
		avgSpeed = 0;

		startLocation = null;
		endLocation = null;
		startAddress = "";
		endAddress = "";
		
		latRange.reset();
		lonRange.reset();
		gradeRange.reset();
		track = "";
	}

	public static String generateName() {
		Calendar cal = Calendar.getInstance();
	    
		// Calendar.MONTH starts at 0, hence the +1. Every field after the year is zero-padded to
		// two digits, with the time in local time as HHmmss.
		return String.format("%d-%02d-%02d-%02d%02d%02d", 
			cal.get(Calendar.YEAR), 
			cal.get(Calendar.MONTH) + 1, 
			cal.get(Calendar.DAY_OF_MONTH),
			cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE),
			cal.get(Calendar.SECOND));
    }	

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

}
