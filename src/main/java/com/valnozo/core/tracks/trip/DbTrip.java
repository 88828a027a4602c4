/*
 * Holds one trip's running statistics and maps them to a single SQLite table, trips, with 29
 * columns. Live tracking feeds it through addLocation, addDistance and correctLastAbsDistance,
 * which update distance, elevation gain, bounds and grade. Three smoothing filters and four
 * MinMaxRange objects hold the state shared between those calls. getContent turns the fields into
 * ContentValues for writing, and readFromDB fills them back from a cursor by fixed column
 * position. toXml and toString render the same values as text, and reset clears the statistics so
 * the object can start a new trip.
 */
package com.valnozo.core.tracks.trip;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.valnozo.core.location.StringLocationDecoder;
import com.valnozo.core.preferences.db.DbGenericValue;
import com.valnozo.lib.DoubleFilter;
import com.valnozo.track.MinMaxRange;

import java.util.Calendar;

/**
 * The base class's contract is met by reporting one table through getTablesNum, getTableName and
 * getTableCreateString, and by returning itself from getValue.
 */
public class DbTrip extends DbGenericValue {

	/**
	 * Year, then zero-padded month and day, then a six-digit hour-minute-second block, used by
	 * getDefName for default trip names.
	 */
	private static final String filenameFormat = "%d-%02d-%02d-%02d%02d%02d";
	
	public static final String TABLE_TRIPS = "trips";
			
	/**
	 * Each column has a name, an SQL type and a position. The position constants must match the
	 * column's place in TABLE_TRIPS_COLUMNS and CREATE_TABLE_COMMAND, because readFromDB reads the
	 * cursor by position, not by name.
	 */
	public static final String KEY_ID = "id";
	private static final String KEY_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final int KEY_ID_INDEX = 0;
	
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_PROFILE_TYPE = "INTEGER";
	private static final int KEY_PROFILE_INDEX = 1;
	
	private static final String KEY_NAME = "name";
	private static final String KEY_NAME_TYPE = "TEXT";
	private static final int KEY_NAME_INDEX = 2;
	
	private static final String KEY_FINISHED = "finished";
	/**
	 * Written from a Java boolean and read back in readFromDB as an integer compared with 0.
	 */
	private static final String KEY_FINISHED_TYPE = "BOOLEAN";
	private static final int KEY_FINISHED_INDEX = 3;
	
	public static final String KEY_BEGIN_TIME = "begin_tm";
	public static final String KEY_BEGIN_TIME_TYPE = "INTEGER";
	private static final int KEY_BEGIN_TIME_INDEX = 4;
	
	public static final String KEY_END_TIME = "end_tm";
	public static final String KEY_END_TIME_TYPE = "INTEGER";
	private static final int KEY_END_TIME_INDEX = 5;
	
	public static final String KEY_TOTAL_TIME = "total_tm";
	public static final String KEY_TOTAL_TIME_TYPE = "INTEGER";
	private static final int KEY_TOTAL_TIME_INDEX = 6;
	
	public static final String KEY_MOVING_TIME = "moving_tm";
	public static final String KEY_MOVING_TIME_TYPE = "INTEGER";
	private static final int KEY_MOVING_TIME_INDEX = 7;
	
	public static final String KEY_BEGIN_DIST = "begin_dist";
	public static final String KEY_BEGIN_DIST_TYPE = "REAL";
	private static final int KEY_BEGIN_DIST_INDEX = 8;
	
	public static final String KEY_TRIP_DIST = "trip_dist";
	public static final String KEY_TRIP_DIST_TYPE = "REAL";
	private static final int KEY_TRIP_DIST_INDEX = 9;
	
	public static final String KEY_LAST_ABS_DIST = "last_abs_dist";
	public static final String KEY_LAST_ABS_DIST_TYPE = "REAL";
	private static final int KEY_LAST_ABS_DIST_INDEX = 10;
	
	public static final String KEY_TOTAL_ELEV = "total_elev";
	public static final String KEY_TOTAL_ELEV_TYPE = "REAL";
	private static final int KEY_TOTAL_ELEV_INDEX = 11;
	
	/**
	 * Max and min altitude have no fields of their own; they are read from and written to
	 * elevationMinMax.
	 */
	public static final String KEY_MAX_ALT = "max_alt";
	public static final String KEY_MAX_ALT_TYPE = "REAL";
	private static final int KEY_MAX_ALT_INDEX = 12;
	
	public static final String KEY_MIN_ALT = "min_alt";
	public static final String KEY_MIN_ALT_TYPE = "REAL";
	private static final int KEY_MIN_ALT_INDEX = 13;
	
	private static final String KEY_TRACK_NAME = "track";
	private static final String KEY_TRACK_NAME_TYPE = "TEXT";
	private static final int KEY_TRACK_NAME_INDEX = 14;
	
	public static final String KEY_MAX_SPEED = "max_speed";
	public static final String KEY_MAX_SPEED_TYPE = "REAL";
	private static final int KEY_MAX_SPEED_INDEX = 15;
	
	public static final String KEY_MAX_SPEED_TIME = "max_speed_tm";
	public static final String KEY_MAX_SPEED_TIME_TYPE = "INTEGER";
	private static final int KEY_MAX_SPEED_TIME_INDEX = 16;
	
	public static final String KEY_AVR_SPEED = "avrg_speed";
	public static final String KEY_AVR_SPEED_TYPE = "REAL";
	private static final int KEY_AVR_SPEED_INDEX = 17;
	
	public static final String KEY_START_LOC = "start_loc";
	public static final String KEY_START_LOC_TYPE = "TEXT";
	private static final int KEY_START_LOC_INDEX = 18;
	
	public static final String KEY_END_LOC = "end_loc";
	public static final String KEY_END_LOC_TYPE = "TEXT";
	private static final int KEY_END_LOC_INDEX = 19;
	
	public static final String KEY_START_ADR = "start_addr";
	public static final String KEY_START_ADR_TYPE = "TEXT";
	private static final int KEY_START_ADR_INDEX = 20;
	
	public static final String KEY_END_ADR = "end_addr";
	public static final String KEY_END_ADR_TYPE = "TEXT";
	private static final int KEY_END_ADR_INDEX = 21;
	
	/**
	 * The four bound columns are filled from latitudeMinMax and longitudeMinMax, which hold
	 * doubles, and read back with getDouble.
	 */
	public static final String KEY_MAX_LAT = "max_lat";
	public static final String KEY_MAX_LAT_TYPE = "INTEGER";
	private static final int KEY_MAX_LAT_INDEX = 22;
	
	public static final String KEY_MIN_LAT = "min_lat";
	public static final String KEY_MIN_LAT_TYPE = "INTEGER";
	private static final int KEY_MIN_LAT_INDEX = 23;
	
	public static final String KEY_MAX_LON = "max_lon";
	public static final String KEY_MAX_LON_TYPE = "INTEGER";
	private static final int KEY_MAX_LON_INDEX = 24;
	
	public static final String KEY_MIN_LON = "min_lon";
	public static final String KEY_MIN_LON_TYPE = "INTEGER";
	private static final int KEY_MIN_LON_INDEX = 25;
	
	public static final String KEY_MAX_GRADE = "max_grade";
	public static final String KEY_MAX_GRADE_TYPE = "REAL";
	private static final int KEY_MAX_GRADE_INDEX = 26;
	
	public static final String KEY_MIN_GRADE = "min_grade";
	public static final String KEY_MIN_GRADE_TYPE = "REAL";
	private static final int KEY_MIN_GRADE_INDEX = 27;
	
	private static final String KEY_NOTE = "note";
	private static final String KEY_NOTE_TYPE = "TEXT";
	private static final int KEY_NOTE_INDEX = 28;
	
	/**
	 * readFromDB expects the columns in this order, so a query feeding it should use this array as
	 * its projection to make positions 0 to 28 line up.
	 */
	public static final String[] TABLE_TRIPS_COLUMNS = new String[] { KEY_ID, KEY_PROFILE, KEY_NAME, KEY_FINISHED,
		KEY_BEGIN_TIME, KEY_END_TIME,
		KEY_TOTAL_TIME, KEY_MOVING_TIME,
		KEY_BEGIN_DIST, KEY_TRIP_DIST, KEY_LAST_ABS_DIST,
		KEY_TOTAL_ELEV, KEY_MAX_ALT, KEY_MIN_ALT , KEY_TRACK_NAME,
		KEY_MAX_SPEED, KEY_MAX_SPEED_TIME, KEY_AVR_SPEED,
		KEY_START_LOC, KEY_END_LOC,
		KEY_START_ADR, KEY_END_ADR,
		KEY_MAX_LAT, KEY_MIN_LAT, KEY_MAX_LON, KEY_MIN_LON,
		KEY_MAX_GRADE, KEY_MIN_GRADE,
		KEY_NOTE
	};
	
	/**
	 * Built from the same name and type constants; getCreateTableString, getUpdateTableString and
	 * getTableCreateString all return it unchanged.
	 */
	public static final String CREATE_TABLE_COMMAND = 
		"CREATE TABLE " + TABLE_TRIPS + "(" + 
			KEY_ID +" " + KEY_ID_TYPE + "," + 
			KEY_PROFILE + " " + KEY_PROFILE_TYPE + "," +
			KEY_NAME + " " + KEY_NAME_TYPE + "," +
			KEY_FINISHED + " " + KEY_FINISHED_TYPE + "," +
			KEY_BEGIN_TIME + " " + KEY_BEGIN_TIME_TYPE + "," +
			KEY_END_TIME + " " + KEY_END_TIME_TYPE + "," + 
			KEY_TOTAL_TIME + " " + KEY_TOTAL_TIME_TYPE + "," +
			KEY_MOVING_TIME + " " + KEY_MOVING_TIME_TYPE + "," + 
			KEY_BEGIN_DIST + " " + KEY_BEGIN_DIST_TYPE + "," +
			KEY_TRIP_DIST + " " + KEY_TRIP_DIST_TYPE + "," +
			KEY_LAST_ABS_DIST + " " + KEY_LAST_ABS_DIST_TYPE + "," + 
			KEY_TOTAL_ELEV + " " + KEY_TOTAL_ELEV_TYPE + "," +
			KEY_MAX_ALT + " " + KEY_MAX_ALT_TYPE + "," +
			KEY_MIN_ALT + " " + KEY_MIN_ALT_TYPE + "," + 
			KEY_TRACK_NAME + " " + KEY_TRACK_NAME_TYPE + "," +
			KEY_MAX_SPEED + " " + KEY_MAX_SPEED_TYPE + "," +
			KEY_MAX_SPEED_TIME + " " + KEY_MAX_SPEED_TIME_TYPE + "," +  
			KEY_AVR_SPEED + " " + KEY_AVR_SPEED_TYPE + "," + 
			KEY_START_LOC + " " + KEY_START_LOC_TYPE + "," +
			KEY_END_LOC + " " + KEY_END_LOC_TYPE + "," +
			KEY_START_ADR + " " + KEY_START_ADR_TYPE + "," +
			KEY_END_ADR + " " + KEY_END_ADR_TYPE + "," + 
			KEY_MAX_LAT + " " + KEY_MAX_LAT_TYPE + "," +
			KEY_MIN_LAT + " " + KEY_MIN_LAT_TYPE + "," +
			KEY_MAX_LON + " " + KEY_MAX_LON_TYPE + "," + 
			KEY_MIN_LON + " " + KEY_MIN_LON_TYPE + "," +
			KEY_MAX_GRADE + " " + KEY_MAX_GRADE_TYPE + "," +
			KEY_MIN_GRADE + " " + KEY_MIN_GRADE_TYPE + "," +
			KEY_NOTE + " " + KEY_NOTE_TYPE + ")";

	// filters
	private DoubleFilter elevations = new DoubleFilter(25);
	/**
	 * Smooths the step lengths passed to addDistance; addLocation divides the elevation change by
	 * this filter's average to get a grade.
	 */
	private DoubleFilter distances = new DoubleFilter(25);
	/**
	 * Smooths successive grade values before they reach gradeMinMax. It is built with 5 rather
	 * than the 25 of the other two filters.
	 */
	private DoubleFilter grade = new DoubleFilter(5);
	
	/**
	 * 0 means not yet stored: getContent leaves the id column out then, so the AUTOINCREMENT key
	 * assigns one on insert.
	 */
	private long id = 0;
	private long profileId = 0;
	private String name = "";
	private boolean finished = false;
	// time values
	private long beginTime = -1;
	/**
	 * Both times stay -1 until the first fix in addLocation sets them to its timestamp; reset sets
	 * them to 0 instead.
	 */
	private long endTime  = -1;
	private long totalTime = 0;
	private long movingTime = 0;
	//distance values
	private double beginDistance = 0;
	/**
	 * Distance covered within this trip. It grows through addDistance, and through
	 * correctLastAbsDistance while the trip is unfinished.
	 */
	private double tripDistance = 0;
	/**
	 * Last absolute distance reading seen; correctLastAbsDistance moves tripDistance by the
	 * difference from it.
	 */
	private double lastAbsDistance = 0;
	/**
	 * Sum of the positive steps of the smoothed elevation only; descents are not subtracted.
	 */
	private double totalElevationGain = 0;
	// max values
	private String trackName = "";
	private double maxSpeed = 0;
	/**
	 * Stored and exported beside maxSpeed under max_speed_tm.
	 */
	private long maxTime = -1;
	// average speed
	private double averageSpeed = 0;
	// starting and finishing details of the location
	private Location startLocation = null;
	/**
	 * Both locations stay null until set. getContent substitutes an empty Location with provider
	 * "none" when one is null before encoding it.
	 */
	private Location endLocation = null;
	// other details
	private String note = "";
	private String startAddress = "";
	private String endAddress = "";
	// trip area
	private final MinMaxRange latitudeMinMax = new MinMaxRange(); 
	/**
	 * These bounds come from every location passed to setStartLocation, and from each fix after
	 * the first in addLocation. setEndLocation on its own does not touch them.
	 */
	private final MinMaxRange longitudeMinMax = new MinMaxRange(); 
	private final MinMaxRange elevationMinMax = new MinMaxRange(); 
	/**
	 * Range of smoothed grade values, updated only when the distance filter's average is nonzero.
	 */
	private final MinMaxRange gradeMinMax = new MinMaxRange(); 

	/**
	 * The selected, deleted and exporting flags live only in memory; getContent, toXml and
	 * readFromDB never touch them.
	 */
	protected boolean selected = false;
	public boolean deleted = false;
	public boolean exporting = false;
	
	public DbTrip() {
	}
	
	/**
	 * Builds a trip straight from a cursor row; see readFromDB for the column order it needs.
	 */
	public DbTrip(Cursor c)
	{
		readFromDB(c);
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
	public void setProfile(long profileId) {
		this.profileId = profileId;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void finish() {
		finished = true;
	}
	
	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * totalTime, movingTime, maxSpeed, maxTime and averageSpeed are only set from outside; nothing
	 * in this class computes them from locations.
	 */
	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long time) {
		totalTime = time;
	}
	
	public long getMovingTime() {
		return movingTime;
	}

	public void setMovingTime(long time) {
		movingTime = time;
	}
	
	public double getBeginDistance() {
		return beginDistance;
	}

	public void setBeginDistance(double dist) {
		beginDistance = dist;
	}

	public double getTripDistance() {
		return tripDistance;
	}
	
	public void setTripDistance(double dist) {
		tripDistance = dist;
	}

	/**
	 * Returns the new running total, so a total of 1200.0 and a step of 35.5 yield 1235.5. The
	 * step is also fed to the distance filter that addLocation uses for grade.
	 */
	public double addDistance(double dist) {
		tripDistance += dist;
		// count filtered distance 
		distances.average(dist);
		return tripDistance;
	}
	
	public double getLastAbsDistance() {
		return lastAbsDistance;
	}
	
	public void setLastAbsDistance(double dist) {
		lastAbsDistance = dist;
	}
	
	/**
	 * Example: with lastAbsDistance 1000.0 and a new reading of 1250.0, an unfinished trip gains
	 * 250.0. A finished trip keeps its distance, but the reading is still stored, so a later call
	 * measures from 1250.0.
	 */
	public void correctLastAbsDistance(double dist) {
		// only an unfinished trip takes over the difference
		if (!finished) {
			double delta = dist - lastAbsDistance;
			tripDistance += delta;
		}
		lastAbsDistance = dist;
	}
	
	public double getTotalElevationGain() {
		return totalElevationGain;
	}
	
	public void setTotalElevationGain(double elev) {
		totalElevationGain = elev;
	}
	
	public double getMaxAltitude() {
		return elevationMinMax.getMax();
	}
	
	public void setMaxAltitude(double alt) {
		elevationMinMax.setMax(alt);
	}
	
	public double getMinAltitude() {
		return elevationMinMax.getMin();
	}
	
	public void setMinAltitude(double alt) {
		elevationMinMax.setMin(alt);
	}
	
	public String getTrack() {
		return trackName;
	}
	
	public void setTrackName(String track) {
		trackName = track;
	}
	
	public double getMaxSpeed() {
		return maxSpeed;
	}
	
	public void setMaxSpeed(double speed) {
		maxSpeed = speed;
	}
	
	public long getMaxTime() {
		return maxTime;
	}
	
	public void setMaxTime(long time) {
		maxTime = time;
	}
	
	public double getAverageSpeed() {
		return averageSpeed;
	}
	
	public void setAverageSpeed(double avSpeed) {
		averageSpeed = avSpeed;
	}
	
	/**
	 * The location is copied into a Location owned by this trip, reusing the existing object when
	 * there is one, so later changes to the caller's object do not reach the trip. Each call also
	 * widens the latitude, longitude and altitude ranges.
	 */
	public void setStartLocation(Location loc) {
		if (startLocation == null)
			startLocation = new Location(loc);
		else
			startLocation.set(loc);
		
		// update for min/max estimation
		latitudeMinMax.update(startLocation.getLatitude());
		longitudeMinMax.update(startLocation.getLongitude());
		elevationMinMax.update(startLocation.getAltitude());
	}
	
	public Location getStartLocation() {
		return startLocation;
	}
	
	/**
	 * Copies the location in the same way as setStartLocation, but leaves the min/max ranges
	 * alone.
	 */
	public void setEndLocation(Location loc) {
		if (endLocation == null)
			endLocation = new Location(loc);
		else
			endLocation.set(loc);
	}

	public Location getEndLocation() {
		return endLocation;
	}

	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	// fill trip data
	public void addLocation(Location loc) {
		// The first location only fixes the start point, seeds the elevation filter and sets both
		// begin and end time to its timestamp; no gain or grade work happens until a second fix arrives.
		if (startLocation == null) {
			setStartLocation(loc);
			// every slot of the elevation filter takes the first altitude, so the smoothed
			// elevation starts there and not at 0
			for (int i = 0; i < 25; i++)
				elevations.average(loc.getAltitude());
			// Begin and end both take the first fix's timestamp, so a trip with one fix has no
			// time span between them.
			setBeginTime(loc.getTime());
			setEndTime(loc.getTime());
		} else {
			// Later fixes are copied into endLocation the same way setEndLocation does it, and
			// endTime follows the newest timestamp.
			if (endLocation == null) {
				endLocation = new Location(loc);
			} else {
				endLocation.set(loc);
			}
			endTime = loc.getTime();
			
			// estimate the total elevation gain
			double lastElevation = elevations.getAverage();
			double currentElevation = elevations.average(endLocation.getAltitude());
			double elevationGain = currentElevation - lastElevation;
			// Example: a smoothed elevation moving from 120.0 to 121.5 adds 1.5. A move from 121.5
			// to 120.0 adds nothing to the total, but -1.5 still goes into the grade below.
			if (elevationGain > 0) {
				totalElevationGain += elevationGain;
			}
			
			// update for min/max estimation
			latitudeMinMax.update(endLocation.getLatitude());
			longitudeMinMax.update(endLocation.getLongitude());
			elevationMinMax.update(endLocation.getAltitude());
			
			// approximate the grade
			double distance = distances.getAverage();
			// The grade is the smoothed elevation change divided by the smoothed distance step fed
			// through addDistance. While that average is zero no grade is taken. Example: a gain
			// of 2.0 over an average step of 40.0 gives a grade of 0.05.
			if (distance != 0)
				gradeMinMax.update(grade.average(elevationGain/distance));
		}
	}
	
	public void setStartAddress(String address) {
		startAddress = address;
	}
	
	public String getStartAddress() {
		return startAddress;
	}
	
	public void setEndAddress(String address) {
		endAddress = address;
	}
	
	public String getEndAddress() {
		return endAddress;
	}
	
	public void setMaxLatitude(double val) {
		latitudeMinMax.setMax(val);
	}
	
	public void setMinLatitude(double val) {
		latitudeMinMax.setMin(val);
	}
	
	public double getMaxLatitude() {
		return latitudeMinMax.getMax();
	}
	
	public double getMinLatitude() {
		return latitudeMinMax.getMin();
	}
	
	public void setMaxLongitude(double val) {
		longitudeMinMax.setMax(val);
	}
	
	public void setMinLongitude(double val) {
		longitudeMinMax.setMin(val);
	}
	
	public double getMaxLongitude() {
		return longitudeMinMax.getMax();
	}
	
	public double getMinLongitude() {
		return longitudeMinMax.getMin();
	}
	
	public void setMaxGrade(double val) {
		gradeMinMax.setMax(val);
	}
	
	public void setMinGrade(double val) {
		gradeMinMax.setMin(val);
	}
	
	public double getMaxGrade() {
		return gradeMinMax.getMax();
	}
	
	public double getMinGrade() {
		return gradeMinMax.getMin();
	}
	
	@Override
	public String getTableName(int i) {
		// we have only one table here
		return TABLE_TRIPS;
	}
	
	public String getCreateTableString()
	{
		return CREATE_TABLE_COMMAND;
	}
	
	/**
	 * Returns the same CREATE statement as getCreateTableString.
	 */
	public String getUpdateTableString()
	{
		return CREATE_TABLE_COMMAND;
	}
	
	
	/**
	 * Returns this object itself, not a copy, so changes made through the returned value reach
	 * this trip.
	 */
	@Override
	public DbTrip getValue() {
		return this;
	}
	
	/**
	 * String.valueOf turns a null into the text "null". The ampersand is replaced first because,
	 * done later, it would re-escape the entities the other replacements insert; for example, <
	 * would end up as &amp;lt;.
	 */
	private static String escapeXml(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
	
	@Override
	public StringBuilder toXml(StringBuilder sb) {
		// Text fields are escaped before being inserted between quotes, so a name, address,
		// track or note may contain quotes or angle brackets.
		sb.append("<trip name=\"" + escapeXml(name) + "\" " + 
						"profile=\"" + profileId +
						"\" finished=\"" + finished + "\" ");
		// Most attribute names follow the column keys, but some differ. The trip distance is
		// written as total_dist, the last absolute distance as abs_dist, the locations as
		// begin_loc and end_loc, and the addresses as begin_adr and end_adr. The id is not
		// written.
		sb.append("begin_tm=\"" + beginTime + "\" end_tm=\"" + endTime + "\" ");
		sb.append("total_tm=\"" + totalTime + "\" moving_tm=\"" + movingTime + "\" ");
		sb.append("begin_dist=\"" + beginDistance + "\" total_dist=\"" + tripDistance + "\" " +
					"abs_dist=\"" + lastAbsDistance + "\" ");
		sb.append("total_elev=\"" + totalElevationGain + "\" " +
					"max_alt=\"" + getMaxAltitude() + "\" " +
					"min_alt=\"" + getMinAltitude() + "\" ");
							
		sb.append("max_speed=\"" + maxSpeed + "\" " +
					"max_speed_tm=\"" + maxTime +"\" " + 
					"avr_speed=\"" + averageSpeed + "\" ");
		// Locations go through StringLocationDecoder.toLatLon here, a different method from the
		// StringLocationDecoder.toString that getContent uses for the database.
		sb.append("begin_loc=\"" + StringLocationDecoder.toLatLon(startLocation) + "\" " + 
					"end_loc=\"" + StringLocationDecoder.toLatLon(endLocation) + "\" ");
		sb.append("begin_adr=\"" + escapeXml(startAddress) + "\" " +
				"end_adr=\"" + escapeXml(endAddress) + "\" ");
		sb.append("latitude_min=\"" + latitudeMinMax.getMin() + "\" " + 
				"latitude_max=\"" + latitudeMinMax.getMax() + "\" ");
		sb.append("longitude_min=\"" + longitudeMinMax.getMin() + "\" " + 
				"longitude_max=\"" + longitudeMinMax.getMax() + "\" ");
		sb.append("grade_min=\"" + gradeMinMax.getMin() + "\" " + 
				"grade_max=\"" + gradeMinMax.getMax() + "\" ");
		sb.append("track=\"" + escapeXml(trackName) + "\" ");
		sb.append("note=\"" + escapeXml(note) + "\" ");
		
		sb.append("/>\n");
		return sb;
	}
	
	@Override
	public String toString() {
		// Unlike toXml, no field is escaped, and the id is included.
		StringBuilder sb = new StringBuilder();
		sb.append("DbTrip { " + 
						"id:" + id +
						", name:" + name +
						", profile:" + profileId +
						", finished:" + finished);
		sb.append(", begin:" + beginTime);
		sb.append(", end:" + endTime);
		sb.append(", total time:" + totalTime);
		sb.append(", moving time:" + movingTime);
		sb.append(", begin dist:" + beginDistance);
		sb.append(", total dist:" + tripDistance);
		sb.append(", abs dist:" + lastAbsDistance);
		sb.append(", total elev:" + totalElevationGain);
		sb.append(", max alt:" + getMaxAltitude());
		sb.append(", min alt:" + getMinAltitude());

		sb.append(", max speed:" + maxSpeed);
		sb.append(", max speed time:" + maxTime);
		sb.append(", avr speed:" + averageSpeed);
		sb.append(", begin coord:" + StringLocationDecoder.toLatLon(startLocation));
		sb.append(", end coord:" + StringLocationDecoder.toLatLon(endLocation));
		sb.append(", begin address:" + startAddress);
		sb.append(", end address:" + endAddress);
		sb.append(", latitude min:" + latitudeMinMax.getMin());
		sb.append(", latitude max:" + latitudeMinMax.getMax());
		sb.append(", longitude min:" + longitudeMinMax.getMin());
		sb.append(", longitude_max:" + longitudeMinMax.getMax());
		sb.append(", grade_min:" + gradeMinMax.getMin());
		sb.append(", grade_max:" + gradeMinMax.getMax());
		sb.append(", track:" + trackName);
		sb.append(", note:" + note);

		
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toShortString(final int maxLen) {
		StringBuilder sb = new StringBuilder();
		sb.append("DbTrip { " + 
						"id:" + id +
						", name:" + name +
						", profile:" + profileId +
						", finished:" + finished);
		sb.append(", begin:" + beginTime);
		sb.append(", end:" + endTime);
		sb.append(", track:" + trackName);
		sb.append(", note:" + note);
		sb.append("}");
		String res = sb.toString();
		// Truncation keeps maxLen - 1 characters, not maxLen: with maxLen 20, a 60-character
		// string comes back as its first 19.
		if (res.length() > maxLen) {
			res = res.substring(0, maxLen-1);
		}
		return res;
	}
	
	@Override
	public ContentValues getContent() {
		ContentValues initialValues = new ContentValues();
		// Leaving the id out when it is 0 lets an insert get a fresh AUTOINCREMENT key; a nonzero
		// id is written, so the row keeps its key.
		if (id != 0) { initialValues.put(KEY_ID, id); }
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_NOTE, note);
		initialValues.put(KEY_PROFILE, profileId);
		initialValues.put(KEY_FINISHED, Boolean.valueOf(finished));
		initialValues.put(KEY_BEGIN_TIME, beginTime);
		initialValues.put(KEY_END_TIME, endTime);
		initialValues.put(KEY_TOTAL_TIME, totalTime);
		initialValues.put(KEY_MOVING_TIME, movingTime);
		initialValues.put(KEY_BEGIN_DIST, beginDistance);
		initialValues.put(KEY_TRIP_DIST, tripDistance);
		initialValues.put(KEY_LAST_ABS_DIST, lastAbsDistance);
		initialValues.put(KEY_TOTAL_ELEV, totalElevationGain);
		initialValues.put(KEY_MAX_ALT, elevationMinMax.getMax());
		initialValues.put(KEY_MIN_ALT, elevationMinMax.getMin());
		initialValues.put(KEY_MAX_SPEED, maxSpeed);
		initialValues.put(KEY_MAX_SPEED_TIME, maxTime);
		initialValues.put(KEY_AVR_SPEED, averageSpeed);
		
		// A null location is swapped for an empty Location with provider "none", so
		// StringLocationDecoder.toString always receives an object.
		Location loc = startLocation;
		if (loc == null) { loc = new Location("none"); }
		initialValues.put(KEY_START_LOC, StringLocationDecoder.toString(loc));
		loc = endLocation;
		if (loc == null) { loc = new Location("none"); }
		initialValues.put(KEY_END_LOC, StringLocationDecoder.toString(loc));
		initialValues.put(KEY_START_ADR, startAddress);
		initialValues.put(KEY_END_ADR , endAddress);
		initialValues.put(KEY_TRACK_NAME, trackName);
		initialValues.put(KEY_MAX_LAT, latitudeMinMax.getMax());
		initialValues.put(KEY_MIN_LAT, latitudeMinMax.getMin());
		initialValues.put(KEY_MAX_LON, longitudeMinMax.getMax());
		initialValues.put(KEY_MIN_LON, longitudeMinMax.getMin());
		initialValues.put(KEY_MAX_GRADE, gradeMinMax.getMax());
		initialValues.put(KEY_MIN_GRADE, gradeMinMax.getMin());
		return initialValues;
	}
	
	/**
	 * Every column is read by its fixed index constant, so the cursor must carry all 29 columns in
	 * TABLE_TRIPS_COLUMNS order. The filters are not restored from the row. While the decoded
	 * startLocation is not null, addLocation treats the next fix as a later one and uses the
	 * filters as they stand.
	 */
	public void readFromDB(Cursor c) {
		id = c.getInt(KEY_ID_INDEX);
		name = c.getString(KEY_NAME_INDEX);
		
		profileId = c.getLong(KEY_PROFILE_INDEX);
		finished = (c.getInt(KEY_FINISHED_INDEX) != 0);
		beginTime = c.getLong(KEY_BEGIN_TIME_INDEX);
		endTime = c.getLong(KEY_END_TIME_INDEX);
		totalTime = c.getLong(KEY_TOTAL_TIME_INDEX);
		movingTime = c.getLong(KEY_MOVING_TIME_INDEX);

		beginDistance = c.getDouble(KEY_BEGIN_DIST_INDEX);
		tripDistance = c.getDouble(KEY_TRIP_DIST_INDEX);
		lastAbsDistance = c.getDouble(KEY_LAST_ABS_DIST_INDEX);
		totalElevationGain = c.getDouble(KEY_TOTAL_ELEV_INDEX);
		// Altitude bounds go straight into elevationMinMax with setMax and setMin rather than
		// through update.
		elevationMinMax.setMax(c.getDouble(KEY_MAX_ALT_INDEX));
		elevationMinMax.setMin(c.getDouble(KEY_MIN_ALT_INDEX));
		
		maxSpeed = c.getDouble(KEY_MAX_SPEED_INDEX);
		maxTime = c.getLong(KEY_MAX_SPEED_TIME_INDEX);
		averageSpeed = c.getDouble(KEY_AVR_SPEED_INDEX);
		startLocation = StringLocationDecoder.fromString(c.getString(KEY_START_LOC_INDEX));
		endLocation = StringLocationDecoder.fromString(c.getString(KEY_END_LOC_INDEX));
		startAddress = c.getString(KEY_START_ADR_INDEX);
		endAddress = c.getString(KEY_END_ADR_INDEX);
		latitudeMinMax.setMax(c.getDouble(KEY_MAX_LAT_INDEX));
		latitudeMinMax.setMin(c.getDouble(KEY_MIN_LAT_INDEX));
		longitudeMinMax.setMax(c.getDouble(KEY_MAX_LON_INDEX));
		longitudeMinMax.setMin(c.getDouble(KEY_MIN_LON_INDEX));
		gradeMinMax.setMax(c.getDouble(KEY_MAX_GRADE_INDEX));
		gradeMinMax.setMin(c.getDouble(KEY_MIN_GRADE_INDEX));
		trackName = c.getString(KEY_TRACK_NAME_INDEX);
		note = c.getString(KEY_NOTE_INDEX);
	}
	
	/**
	 * Unlike the field defaults, begin, end and max-speed times reset to 0 instead of -1, and a
	 * fresh timestamped name replaces the old one. The profile id and the selected, deleted and
	 * exporting flags are left untouched; the filters start afresh.
	 */
	public void reset() {
		id = 0;
		// startLocation is set to null below, so the next addLocation takes the first-fix branch
		// and seeds these new filters again.
		elevations = new DoubleFilter(25);
		distances = new DoubleFilter(25);
		grade = new DoubleFilter(5);
		name = getDefName();
		note = "";
		finished = false;
		beginTime = 0;
		endTime  = 0;
		totalTime = 0;
		movingTime = 0;
		beginDistance = 0;
		tripDistance = 0;
		lastAbsDistance = 0;
		totalElevationGain = 0;
		elevationMinMax.reset();
		maxSpeed = 0;
		maxTime = 0;
		averageSpeed = 0;
		startLocation = null;
		endLocation = null;
		startAddress = "";
		endAddress = "";
		latitudeMinMax.reset();
		longitudeMinMax.reset();
		gradeMinMax.reset();
		trackName = "";
	}

	/**
	 * Calendar.MONTH counts from 0, hence the +1. Example: month index 2, day 5 and time 9:07:03
	 * format as -03-05-090703 after the year. Calendar.getInstance supplies the default time zone
	 * and locale.
	 */
	public static String getDefName() {
		Calendar now = Calendar.getInstance();
		return String.format(filenameFormat, now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, 
				now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Must agree with getTableName and getTableCreateString, which both ignore their index and
	 * return the trips table.
	 */
	@Override
	public int getTablesNum() {
		return 1;
	}

	@Override
	public String getTableCreateString(final int index) {
		// only one table
		return CREATE_TABLE_COMMAND;
	}

}
