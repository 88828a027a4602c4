/*
 * Holds the running totals of one trip (times, distances, speeds, elevation, start, end and
 * maximum-speed locations, and reverse-geocoded addresses) and moves them between several stores:
 * an Android Parcel, a single ';'-joined string in SharedPreferences with a one-time migration
 * from older per-field keys, a Java object stream file, and comma-separated files with localized
 * unit labels. Distances are kept in metres and speeds in m/s; updatePreferences picks display
 * coefficients and labels that getCSV applies when it formats a row, and the importers divide them
 * back out. Address lookup runs through one AddressLookupTask per end of the trip.
 * updateBeginAddress and updateEndAddress start a task or mark it as waiting, setBeginLocation and
 * setEndLocation launch a waiting one, and onAddressFound stores the result and notifies the
 * registered listeners. Two lock objects and the two listener lists serve as monitors for this
 * lookup state.
 */
package com.valnozo.core.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.AddressLookupTask;
import com.valnozo.lib.AddressRequest;
import com.valnozo.lib.Utils;
import com.valnozo.util.CsvReader;
import com.valnozo.util.storage.FileStorage;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the address callback itself, so every AddressRequest it starts passes this object as
 * the receiver of onAddressFound.
 */
public class TripStatus implements Parcelable, AddressLookupTask.OnAddressListener {

	private static final String TAG = "TripStatus";
	
	// key suffixes for location values in shared preferences
	private static final String LONGITUDE_ID = "tdl_lng";
	private static final String LATITUDE_ID = "tdl_lat";
	private static final String ALTITUDE_ID = "tdl_alt";
	private static final String ACCURACY_ID = "tdl_acc";
	private static final String BEARING_ID = "tdl_brg";
	private static final String SPEED_ID = "tdl_spd";
	private static final String TIME_ID = "tdl_tm";
	/**
	 * Each suffix is appended to a caller's prefix such as key + "_start_", so one prefix yields
	 * eight keys per location; restoreFromPref removes all eight for both ends when it migrates
	 * old entries.
	 */
	private static final String PROVIDER_ID = "tdl_prv";
	
	/**
	 * Written first by writeToParcel, saveAsPref, getAsCSV and exportBinary; the parceling
	 * constructor reads the location block only when the stored value is above 1.
	 */
	public final int VERSION = 2;
	public final int DEF_VERSION = 2;
	
	// possible reset cycles
	public static int RESET_NONE = 0, 
					  RESET_MANUALY = 1,
					  RESET_DAYLY = 2,
					  RESET_WEEKLY = 3,
					  RESET_MONTHLY = 4,
					  RESET_YEARLY = 5;
	
	// Definitions for updateBeginAddress / updateEndAddress status
	public static final int UPDATE_NON_ACTIVE  = 0, // non-active status
							UPDATE_IN_PROGRESS = 1, // start address lookup process
							UPDATE_FINISHED    = 2, // address lookup process finished
							UPDATE_WAITING_FOR_LOCATION = 3; // not performed, because of no location yet
	
	/** 'ADDRESS' message */
	public static final int MSG_BEGIN_ADDERSS = 100,
							MSG_END_ADDERSS   = 200;
	/**
	 * Queue selectors for the listener lists and getCurrentAddressStatus; onAddressFound maps
	 * MSG_BEGIN_ADDERSS to BEGIN_ADDRESS and any other message code to END_ADDRESS when it
	 * notifies.
	 */
	public static final int BEGIN_ADDRESS 	  = 0,
							END_ADDRESS   	  = 1;
	
	// ID values to use as unique DB keys in the persistent trips table
	public static final int ID_EMPTY 		= 0,
							ID_CURRENT 		= 1,
							ID_DAY 			= 2,
							ID_LAST_DAY 	= 3,
							ID_CURRENT_WEEK = 4,
							ID_LAST_WEEK 	= 5,
							ID_CURRENT_MONTH= 6,
							ID_LAST_MONTH 	= 7,
							ID_CURRENT_YEAR = 8,
							ID_LAST_YEAR 	= 9,
							ID_TOTAL 		= 10,
							ID_REFUEL		= 11,
							ID_USER			= 12;
	
	/**
	 * Regex character class matching one ';', so it only means a separator where a method treats
	 * it as a pattern, as split does.
	 */
	private static final String dataSeparator  = "[;]";
	/**
	 * Literal separator used when building stored strings and when splitting a single location
	 * string.
	 */
	private static final String dataSeparator2  = ";";
	private static final int fieldsWithHeader = 44;
	
	// database ID, profile and type of the trip
	private long id = -1;
	private long profileId = 0;
	private long type = 0;
	// trip name
	private String name = "";
	// if trip finished
	private boolean finished = false;

	// date of the trip's reset
	private int reset = RESET_NONE;
	/**
	 * Set to System.currentTimeMillis() by resetData; otherwise only restored from storage or set
	 * by its setter.
	 */
	private long resetTime = 0;
	// time trip started
	private long beginTime = -1;
	// time data was saved
	private long endTime = -1;
	// cumulative trip time
	private long totalTime = 0;
	// time in motion
	private long movingTime = 0;

	// distance from the beginning of the day
	private double beginDistance = 0.0;
	// distance for current trip
	private double totalDistance = 0.0;
	// maximum distance on the odometer
	private double maxDistance = -1;
	// last distance read from odometer
	private double lastAbsDistance = 0.0;
	// total elevation gain for this trip
	private double totalElevationGain = 0.0;
	// maximum altitude 
	private double maxAltitude = 0.0;
	// minimum altitude 
	private double minAltitude = 0.0;
	// if true track will be saved for this trip
	private boolean trackable = true;
	// maximum speed for the current trip
	private double maxSpeed = 0.0;
	// time when max speed was reached
	private long maxTime = -1;
	// last known speed of the trip
	private double lastSpeed = 0.0;
	// average trip speed
	private double averageSpeed = 0.0;
	// trip track pointer
	private Track track = null;
	// track ID in the database
	private long trackId = 0;
	// track detailed description
	private String note = "";

	// position at the beginning of the trip
	private Location startLocation = null;
	/**
	 * The three location ids are held only through their setters and getters; none of the storage
	 * formats in this class writes them.
	 */
	private long startLocationId = 0;
	// position at the end of the trip
	private Location endLocation = null;
	private long endLocationId = 0;
	// position with maximum speed during the trip
	private Location maxLocation = null;
	private long maxLocationId = 0;
	// address at the beginning of the trip
	private String startAddress = "";
	// address at the end of the trip
	private String endAddress = "";
	// errors from address reverse lookup
	public String startAddressError = "";
	/**
	 * Both error fields are set only by onAddressFound when a lookup finishes without an address;
	 * they hold the error text after Utils.convert2Multiline with width 20, or null when no error
	 * text came back.
	 */
	public String endAddressError = "";
	// time of the last 'no movement' status update
	private long lastIdleTime = 0;
	// current movement status
	private boolean moving = false;
	// trip key
	private String tripKey = "";

	// if loaded from file or database successfully
	private boolean loadSuccess = false;
	
	// internal trip parameters
	protected int mDistUnits = 0;
	protected int mSpeedUnits = 0;
	/**
	 * Multiplies a stored m/s value into the display unit: 3.6 gives km/h, 2.236936 mph and
	 * 1.943844 knots; updatePreferences picks one.
	 */
	protected double mSpeedCoeff = 3.6;
	protected boolean use24 = true;
	protected int coordFormat = 0;
	/**
	 * Multiplies stored metres into the display unit, 0.001 for km; getCSV uses it after
	 * updatePreferences has set it.
	 */
	protected double distCoeff = 1.0/1000.0;
	protected String strDistanceUnits = "";
	protected String strSpeedUnits = "";
	
    /**
     * Pending reverse lookup for the start location; null when no task is held, and set back to
     * null once a lookup finishes or is stopped.
     */
    private AddressLookupTask beginAD = null;
    private Object accessBeginAD = new Object();
    /**
     * Set when a start address was requested before a start location existed; setBeginLocation
     * then runs the held task with the new location.
     */
    private boolean waitBeginLocation = false;
    
    private AddressLookupTask endAD = null;
    private Object accessEndAD = new Object();
    private boolean waitEndLocation = false;
    
    /**
     * Listeners for each queue; each list is locked on itself, and an add skips a listener that is
     * already present.
     */
    private ArrayList<IUpdateAddressListener> beginUpdateList = new ArrayList<IUpdateAddressListener>();
    private ArrayList<IUpdateAddressListener> endUpdateList = new ArrayList<IUpdateAddressListener>();
	
	// default constructor
	public TripStatus() {

	}
	
	/** Constructor loads trip status from external store.
	 * if 'bin' is true loads file from binary format,
	 * otherwise loads from CSV file
	 * @param context Application context
	 * @param dirName CSV file directory
	 * @param fileName CSV file name
	 * @param bin if true loads trip from binary file
	 */
	public TripStatus(Context context, String dirName, String fileName, boolean bin) {
		// The binary path hands everything to importBinary. The CSV path below matches importCSV
		// in replace mode, but it also takes the name from column 0 and copies totalTime into
		// movingTime.
		if (bin) {
			loadSuccess = importBinary(context, dirName, fileName);
		}
		else {
		FileInputStream f = null;
		// An external directory wins over internal storage; with neither a directory nor a context
		// no file is opened and loadSuccess stays false.
		if (dirName != null)
			f = FileStorage.openExternalInput(dirName, fileName);	
		else
		if (context != null)
			f = FileStorage.openInternalInput(fileName, context);
		
		if (f != null) {
	       	List<String[]> list = new ArrayList<String[]>();
			CsvReader reader = new CsvReader(new InputStreamReader(f));
	        String [] next;
	        try {
				// Reads every record; an IOException ends reading but keeps the rows already
				// collected.
				while ( (next = reader.readRecord()) != null ) {
				   list.add(next);
				}
				reader.close();
			} catch (IOException e) {
				// ignore wrong lines in the file
			}

			// get trip data from the second line. The first is the header
			int listIndex = 0;
			// Only a two-row file is read as header plus data; with one row, or with three or
			// more, row 0 serves as the data row while unit labels are still looked up in row 0.
			if (list.size() == 2)
				listIndex = 1;

			if (list.isEmpty())
				return;
			// parse trip data
			String[] val = list.get(listIndex);
			// Data columns: 0 name, 1 and 2 begin time and date, 3 and 4 end time and date, 5
			// distance; parseTimeDate gives 0 for any malformed pair.
			name = val[0];
			beginTime = parseTimeDate(val[1], val[2]);
			endTime = parseTimeDate(val[3], val[4]);
			// Double.parseDouble throws NumberFormatException on a non-numeric distance, and this
			// constructor does not catch it.
			double distanceIn = Double.parseDouble(val[5]);
			val = list.get(0); // unit names are in the header row
			double convDistance = 0.001;
			// context.getResources() is called here, so the CSV path needs a non-null context even
			// when a directory was given. Labels are matched first against the locale's strings
			// wrapped in parentheses, then against English spellings; an unknown label keeps the
			// kilometre factor.
			Resources r = context.getResources();
			String duKm = "(" + r.getString(R.string.dist_units_km) + ")";
			String duMlfeet = "(" + r.getString(R.string.dist_units_miles_f) + ")";
			String duMlyard = "(" + r.getString(R.string.dist_units_miles_y) + ")";
			String duNm = "(" + r.getString(R.string.dist_units_naval) + ")";
			if (val[6].equals(duKm)) {
				convDistance = 0.001;
			} else if (val[6].equals(duMlfeet)) {
				// Miles in feet and miles in yards share the metres-to-miles factor 0.000621.
				convDistance = 0.000621;
			} else if (val[6].equals(duMlyard)) {
				convDistance = 0.000621;
			} else if (val[6].equals(duNm)) {
				convDistance = 0.00054;
			} else {
				// try English variant
				duKm = "(km)";
				duMlfeet = "(ml)";
				duMlyard = "(ml)";
				duNm = "(nm)";
				if (val[6].equals(duKm)) {
					convDistance = 0.001;
				} else if (val[6].equals(duMlfeet)) {
					convDistance = 0.000621;
				} else if (val[6].equals(duMlyard)) {
					convDistance = 0.000621;
				} else if (val[6].equals(duNm)) {
					convDistance = 0.00054;
				}
			}
			// Dividing by the factor gives metres: 12.5 under "(km)" becomes 12.5 / 0.001 = 12500.
			distanceIn /= convDistance;
			this.totalDistance = distanceIn;

			double convSpeed = 3.6;
			String suKmh = "(" + r.getString(R.string.speed_units_km) + ")";
			String suMph = "(" + r.getString(R.string.speed_units_ml) + ")";
			String suKn = "(" + r.getString(R.string.speed_units_knots) + ")";
			// Header cell 9 carries the speed label; the chosen factor turns a displayed speed
			// back into m/s.
			if (val[9].equals(suKmh)) {
				convSpeed = 3.6;
			} else if (val[9].equals(suMph)) {
				convSpeed = 2.236936;
			} else if (val[9].equals(suKn)) {
				convSpeed = 1.943844;
			} else {
				// try English variant
				suKmh = "(km/h)";
				suMph = "(mph)";
				suKn = "(knots)";
				if (val[9].equals(suKmh)) {
					convSpeed = 3.6;
				} else if (val[9].equals(suMph)) {
					convSpeed = 2.236936;
				} else if (val[9].equals(suKn)) {
					convSpeed = 1.943844;
				}
			}

			val = list.get(listIndex);
			// Column 6 is the HH:MM:SS duration, and a malformed value gives 0. This path reads no
			// moving data, so movingTime copies the total.
			totalTime = parseTime(val[6]);
			double speedAvr = parseSpeed(val[7]);
			// 36 in a "(km/h)" file becomes 36 / 3.6 = 10 m/s.
			averageSpeed = speedAvr / convSpeed;
			movingTime = totalTime;

			double speedMax = parseSpeed(val[9]);
			// maxSpeed still holds its initial 0 here, so a negative parsed value ends up as 0.
			maxSpeed = Math.max(maxSpeed, speedMax / convSpeed);
			
			loadSuccess = true;
		}
		}
	}

	/**
	 * Single shared instance returned by getPersistentInterface; it holds no state.
	 */
	private static final PersistentDataHelper dHelper = new PersistentDataHelper();
	
    /**
     * Returns null for both the default table name and the create statement, and onUpdate does
     * nothing on a version change.
     */
    private static class PersistentDataHelper implements IPersistentData {

		public void onUpdate(int oldVersion, int newVersion) {
		}
		
		public String getDefaultDBTableName() {
			return null;
		}
		
		public String getCreateDBTableString() {
			return null;
		}
	}
	
	public static IPersistentData getPersistentInterface() {
    	return dHelper;
    }
    
	///////////////////////////////////////////////////////
	// Private parceling constructor
	//
	
	private TripStatus(Parcel in) {
		// Reads must follow writeToParcel field for field. The parcel carries no id, profile,
		// type, begin distance, altitudes, track id, location ids, idle time or moving flag, so
		// those keep their field defaults on the receiving side.
		int ver = in.readInt();
		name = in.readString();
		note = in.readString();
		reset = in.readInt();
		resetTime = in.readLong();
		byte finishedFlag = in.readByte();
		finished  = finishedFlag == 0x1;
		byte trackFlag = in.readByte();
		trackable = trackFlag == 0x1;
		beginTime = in.readLong();
		endTime = in.readLong();
		totalTime = in.readLong();
		movingTime = in.readLong();
		maxTime = in.readLong();

		totalDistance = in.readDouble();
		lastAbsDistance = in.readDouble();
		maxDistance = in.readDouble();
		totalElevationGain = in.readDouble();
		maxSpeed = in.readDouble();
		lastSpeed = in.readDouble();
		averageSpeed = in.readDouble();
		// Presence byte written by writeToParcel; a nonzero value means a Track follows in the
		// parcel.
		int trackNull = in.readByte();
		if (trackNull != 0)
			track = Track.CREATOR.createFromParcel(in);
		else
			track = null;
		
		// Version 1 parcels end after the track. From version 2 on, three locations follow, and an
		// absent one was written as a placeholder with provider "none", which maps back to null
		// here.
		if (ver > 1) {
			startLocation = Location.CREATOR.createFromParcel(in);
			if ("none".equals(startLocation.getProvider()))
				startLocation = null;
			startAddress = in.readString();
			endLocation = Location.CREATOR.createFromParcel(in);
			if ("none".equals(endLocation.getProvider()))
				endLocation = null;
			endAddress = in.readString();
			maxLocation = Location.CREATOR.createFromParcel(in);
			if ("none".equals(maxLocation.getProvider()))
				maxLocation = null;
			tripKey = in.readString();	
		}
		// Set without any check on what was read.
		loadSuccess = true;
	}

	/////////////////////////////////////////////
	// Parcelable interface implementation
	/////////////////////////////////////////////
	public static final Parcelable.Creator<TripStatus> CREATOR = new Parcelable.Creator<TripStatus>() {
		public TripStatus createFromParcel(Parcel in) {
			return new TripStatus(in);
		}

		public TripStatus[] newArray(int size) {
			return new TripStatus[size];
		}
	};

	// trip parameter names and types for DB storage
	public static final String COLUMN_NAME_TRACK_ID = "track";
	public static final String COLUMN_NAME_NOTE = "track_id";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_NAME_FINISH = "finished";
	public static final String COLUMN_NAME_RESET = "reset";
	public static final String COLUMN_NAME_START_ADDR = "start_addr";
	public static final String COLUMN_NAME_END_ADDR = "end_addr";
	public static final String COLUMN_NAME_BEGIN_TIME = "begin_tm";
	public static final String COLUMN_NAME_END_TIME = "end_tm";
	public static final String COLUMN_NAME_TOTAL_TIME = "total_tm";
	public static final String COLUMN_NAME_MOVING_TIME = "moving_tm";
	public static final String COLUMN_NAME_BEGIN_DISTANCE = "begin_dist";
	public static final String COLUMN_NAME_TOTAL_DISTANCE = "total_dist";
	public static final String COLUMN_NAME_LASTABS_DISTANCE = "last_abs_dist";
	public static final String COLUMN_NAME_TOTAL_ELEVATION = "total_elevation";
	public static final String COLUMN_NAME_MAX_ELEVATION = "max_altitude";
	public static final String COLUMN_NAME_MIN_ELEVATION = "min_altitude";
	public static final String COLUMN_NAME_MAX_DISTANCE = "max_dist";
	public static final String COLUMN_NAME_MAX_SPEED = "max_speed";
	public static final String COLUMN_NAME_MAX_SPEED_TIME = "max_speed_tm";
	public static final String COLUMN_NAME_LAST_SPEED = "last_speed";
	public static final String COLUMN_NAME_AVERAGE_SPEED = "avrg_speed";
	public static final String COLUMN_NAME_TRACKABLE = "trackable";
	public static final String COLUMN_NAME_RESET_TIME = "reset_tm";
	public static final String COLUMN_NAME_PROFILE = "profile";
	public static final String COLUMN_NAME_TYPE = "type";
	public static final String COLUMN_NAME_START_LOCATION_ID = "start_loc_id";
	public static final String COLUMN_NAME_END_LOCATION_ID = "end_loc_id";
	public static final String COLUMN_NAME_MAX_LOCATION_ID = "max_loc_id";
	
	
	public static final String COLUMN_TYPE_NAME 		 = "TEXT";
	public static final String COLUMN_TYPE_FINISH 		 = "BOOLEAN";
	public static final String COLUMN_TYPE_RESET 		 = "INTEGER";
	public static final String COLUMN_TYPE_START_ADDR 	 = "VARCHAR(255)";
	public static final String COLUMN_TYPE_END_ADDR 	 = "VARCHAR(255)";
	public static final String COLUMN_TYPE_BEGIN_TIME 	 = "INTEGER";
	public static final String COLUMN_TYPE_END_TIME 	 = "INTEGER";
	public static final String COLUMN_TYPE_TOTAL_TIME 	 = "INTEGER";
	public static final String COLUMN_TYPE_MOVING_TIME 	 = "INTEGER";
	public static final String COLUMN_TYPE_BEGIN_DISTANCE = "DOUBLE";
	public static final String COLUMN_TYPE_TOTAL_DISTANCE = "DOUBLE";
	public static final String COLUMN_TYPE_LASTABS_DISTANCE = "DOUBLE";
	public static final String COLUMN_TYPE_TOTAL_ELEVATION = "DOUBLE";
	public static final String COLUMN_TYPE_MAX_ELEVATION = "DOUBLE";
	public static final String COLUMN_TYPE_MIN_ELEVATION = "DOUBLE";
	public static final String COLUMN_TYPE_MAX_DISTANCE = "DOUBLE";
	public static final String COLUMN_TYPE_MAX_SPEED 	 = "DOUBLE";
	public static final String COLUMN_TYPE_MAX_SPEED_TIME = "INTEGER";
	public static final String COLUMN_TYPE_LAST_SPEED 	 = "DOUBLE";
	public static final String COLUMN_TYPE_AVERAGE_SPEED = "DOUBLE";
	public static final String COLUMN_TYPE_TRACKABLE 	 = "BOOLEAN";
	public static final String COLUMN_TYPE_RESET_TIME 	 = "INTEGER";
	public static final String COLUMN_TYPE_TRACK_ID 	 = "INTEGER";
	public static final String COLUMN_TYPE_PROFILE 	 	 = "INTEGER";
	public static final String COLUMN_TYPE_TYPE 	 	 = "INTEGER";
	public static final String COLUMN_TYPE_START_LOCATION_ID = "INTEGER";
	public static final String COLUMN_TYPE_END_LOCATION_ID = "INTEGER";
	public static final String COLUMN_TYPE_MAX_LOCATION_ID = "INTEGER";
	public static final String COLUMN_TYPE_NOTE 	     = "VARCHAR(255)";
	
	/**
	 * Parallel to mColumnTypes: entry k there is the SQL type of entry k here, so both hold 27
	 * entries and a new column must go into both at the same index. The profile and type columns
	 * declared above are in neither array.
	 */
	public static final String[] mColumnNames = new String[] {
			COLUMN_NAME_NAME,
			COLUMN_NAME_FINISH,
			COLUMN_NAME_RESET,
			COLUMN_NAME_RESET_TIME,
			COLUMN_NAME_BEGIN_TIME,
			COLUMN_NAME_END_TIME,
			COLUMN_NAME_TOTAL_TIME,
			COLUMN_NAME_MOVING_TIME,
			COLUMN_NAME_BEGIN_DISTANCE,
			COLUMN_NAME_TOTAL_DISTANCE,
			COLUMN_NAME_MAX_DISTANCE,
			COLUMN_NAME_LASTABS_DISTANCE,
			COLUMN_NAME_TOTAL_ELEVATION,
			COLUMN_NAME_MAX_ELEVATION,
			COLUMN_NAME_MIN_ELEVATION,
			COLUMN_NAME_TRACKABLE,
			COLUMN_NAME_MAX_SPEED,
			COLUMN_NAME_MAX_SPEED_TIME,
			COLUMN_NAME_LAST_SPEED,
			COLUMN_NAME_AVERAGE_SPEED,
			COLUMN_NAME_NOTE,
			COLUMN_NAME_TRACK_ID,
			COLUMN_NAME_START_LOCATION_ID,
			COLUMN_NAME_END_LOCATION_ID, 
			COLUMN_NAME_MAX_LOCATION_ID,
			COLUMN_NAME_START_ADDR,
			COLUMN_NAME_END_ADDR,
	};

	public static final String[] mColumnTypes = new String[] {
			COLUMN_TYPE_NAME,
			COLUMN_TYPE_FINISH,
			COLUMN_TYPE_RESET,
			COLUMN_TYPE_RESET_TIME,
			COLUMN_TYPE_BEGIN_TIME,
			COLUMN_TYPE_END_TIME,
			COLUMN_TYPE_TOTAL_TIME,
			COLUMN_TYPE_MOVING_TIME,
			COLUMN_TYPE_BEGIN_DISTANCE,
			COLUMN_TYPE_TOTAL_DISTANCE,
			COLUMN_TYPE_MAX_DISTANCE,
			COLUMN_TYPE_LASTABS_DISTANCE,
			COLUMN_TYPE_TOTAL_ELEVATION,
			COLUMN_TYPE_MAX_ELEVATION,
			COLUMN_TYPE_MIN_ELEVATION,
			COLUMN_TYPE_TRACKABLE,
			COLUMN_TYPE_MAX_SPEED,
			COLUMN_TYPE_MAX_SPEED_TIME,
			COLUMN_TYPE_LAST_SPEED,
			COLUMN_TYPE_AVERAGE_SPEED,
			COLUMN_TYPE_NOTE,
			COLUMN_TYPE_TRACK_ID,
			COLUMN_TYPE_START_LOCATION_ID,
			COLUMN_TYPE_END_LOCATION_ID,
			COLUMN_TYPE_MAX_LOCATION_ID,
			COLUMN_TYPE_START_ADDR, 
			COLUMN_TYPE_END_ADDR,
	};

	public long getId() {
		return id;
	}

	public void setId(long val) {
		id = val;
	}
	
	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long val) {
		profileId = val;
	}
	
	public long getType() {
		return type;
	}

	public void setType(long val) {
		type = val;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String val) {
		name = val;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinish(boolean val) {
		finished = val;
	}
	
	public void finish() {
		finished = true;
	}

	public int getReset() {
		return reset;
	}

	public void setReset(int val) {
		reset = val;
	}

	public long getResetTime() {
		return resetTime;
	}

	public void setResetTime(long val) {
		resetTime = val;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long val) {
		beginTime = val;
	}
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long val) {
		endTime = val;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long val) {
		totalTime = val;
	}
	
	public long getMovingTime() {
		return movingTime;
	}

	public void setMovingTime(long val) {
		movingTime = val;
	}
	
	public double getBeginDistance() {
		return beginDistance;
	}

	public void setBeginDistance(double val) {
		beginDistance = val;
	}
	
	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double val) {
		totalDistance = val;
	}
	
	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double val) {
		maxDistance = val;
	}
	
	public double getLastAbsDistance() {
		return lastAbsDistance;
	}

	public void setLastAbsDistance(double val) {
		lastAbsDistance = val;
	}
	
	/**
	 * Applies an odometer reading. The change since the last reading is added to totalDistance
	 * only while the trip is not finished, but the reading is stored either way, so a trip that is
	 * later marked unfinished counts only movement after the last call. Example: lastAbsDistance
	 * 1000 and val 1250 add 250; a smaller reading lowers the total.
	 */
	public void correctLastAbsDistance(double val) {
		if (!finished) {
			double diff = val - lastAbsDistance;
			totalDistance += diff;
		}
		lastAbsDistance = val;
	}
	
	public double getTotalElevationGain() {
		return totalElevationGain;
	}

	public void setTotalElevationGain(double val) {
		totalElevationGain = val;
	}
	
	public double getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(double val) {
		maxAltitude = val;
	}
	
	public double getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(double val) {
		minAltitude = val;
	}

	public boolean isTrackable() {
		return trackable;
	}

	public void setTrackable(boolean val) {
		trackable = val;
	}
	
	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double val) {
		maxSpeed = val;
	}
	
	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long val) {
		maxTime = val;
	}

	public double getLastSpeed() {
		return lastSpeed;
	}

	public void setLastSpeed(double val) {
		lastSpeed = val;
	}

	
	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double val) {
		averageSpeed = val;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track t) {
		track = t;
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long id) {
		trackId= id;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String val) {
		note= val;
	}

	public void setStartLocationId(long val) {
		startLocationId = val;
	}
	
	public long getStartLocationId() {
		return startLocationId;
	}

	public void setEndLocationId(long val) {
		endLocationId = val;
	}
	
	public long getEndLocationId() {
		return endLocationId;
	}

	public void setMaxLocationId(long val) {
		maxLocationId = val;
	}
	
	public long getMaxLocationId() {
		return maxLocationId;
	}

	public Location getBeginLocation() {
		return startLocation;
	}
	
	public Location getEndLocation() {
		return endLocation;
	}
	
	public void setBeginAddress(String val) {
		startAddress = val;
	}
	
	public String getBeginAddress() {
		return startAddress;
	}
	
	public void setEndAddress(String val) {
		endAddress = val;
	}
	
	public String getEndAddress() {
		return endAddress;
	}
	
	public void setMaxLocation(Location loc) {
		maxLocation = loc;
	}
	
	public Location getMaxLocation() {
		return maxLocation;
	}
	
	public void setLastIdleTime(long val) {
		lastIdleTime = val;
	}
	
	public long getLastIdleTime() {
		return lastIdleTime;
	}

	public void setMovingFlag(boolean val) {
		moving = val;
	}
	
	public boolean getMovingFlag() {
		return moving;
	}
	
	public String getKey() {
		return tripKey;
	}

	public void setKey(String val) {
		tripKey = val;
	}
	/**
	 * Copies state from src; a null src changes nothing. Location objects are shared by reference
	 * rather than duplicated, and the track's points are copied only into a track this object
	 * already has. Type, begin distance, altitudes, track id and location ids are not copied.
	 */
	public void set(TripStatus src) {
		if (src != null) {
			this.id = src.id;
			profileId = src.profileId;
			name = src.name;
			note = src.note;
			reset = src.reset;
			resetTime = src.resetTime;
			finished  = src.finished;
			trackable = src.trackable;
			beginTime = src.beginTime;
			endTime = src.endTime;
			totalTime = src.totalTime;
			movingTime = src.movingTime;
			maxTime = src.maxTime;
	
			totalDistance = src.totalDistance;
			lastAbsDistance = src.lastAbsDistance;
			maxDistance = src.maxDistance;
			totalElevationGain = src.totalElevationGain;
			maxSpeed = src.maxSpeed;
			lastSpeed = src.lastSpeed;
			averageSpeed = src.averageSpeed;
			
			startLocation = src.startLocation;
			endLocation = src.endLocation;
			maxLocation = src.maxLocation;
			
			startAddress = src.startAddress;
			endAddress = src.endAddress;
	
			tripKey = src.tripKey;
			
			if (this.track != null) {
				this.track.clear();
				this.track.addAll(src.track);
			}
		}
	}
	///////////////////////////////////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout read back by the parceling constructor; any change here needs the same change
		// there, and the VERSION written first decides whether the location block is read.
		dest.writeInt(VERSION);
		dest.writeString(name);
		
		dest.writeString(note);
		dest.writeInt(reset);
		dest.writeLong(resetTime);
		dest.writeByte((byte) (finished ? 0x1 : 0x0));
		dest.writeByte((byte) (trackable ? 0x1 : 0x0));
		
		dest.writeLong(beginTime);
		dest.writeLong(endTime);
		dest.writeLong(totalTime);
		dest.writeLong(movingTime);
		dest.writeLong(maxTime);
		dest.writeDouble(totalDistance);
		dest.writeDouble(lastAbsDistance);
		dest.writeDouble(maxDistance);
		dest.writeDouble(totalElevationGain);
		dest.writeDouble(maxSpeed);
		dest.writeDouble(lastSpeed);
		dest.writeDouble(averageSpeed);

		// Presence byte; the reader creates a Track only when it is nonzero.
		dest.writeByte((byte) (track != null ? 0x1 : 0x0));
		if (track != null) {
			track.writeToParcel(dest, flags);
		}
		
		(startLocation != null ? startLocation : new Location("none")).writeToParcel(dest, flags);
		// Each address follows its location, and a null location is written as a new Location with
		// provider "none", which the reader turns back into null.
		dest.writeString(startAddress);
		
		(endLocation != null ? endLocation : new Location("none")).writeToParcel(dest, flags);
		dest.writeString(endAddress);
		
		(maxLocation != null ? maxLocation : new Location("none")).writeToParcel(dest, flags);
		
		dest.writeString(tripKey);
	}
	
	public boolean isLoadSuccess() {
		return loadSuccess;
	}
	/**
	 * Clears the identity strings and then all collected data; resetData on its own leaves name,
	 * note and key alone.
	 */
	public void reset() {
		name = "";
		note = "";
		tripKey = "";
		resetData();
	}
	 
    /**
     * Erase all collected data on the trip
     */
    public void resetData() {
		
		// adjust reset time
    	resetTime = System.currentTimeMillis();

     	// trip incomplete
     	finished = false;

     	// initially trip is zero-length and can be stationary
     	moving = false;
     	
     	// reset all dynamic trip data
     	beginTime = -1;
     	// -1 marks the begin and end times as unset, as the field defaults do.
     	endTime = -1;
     	
     	totalTime = 0;
     	movingTime = 0;
     	lastIdleTime = 0;
     	
     	// maxTime and maxDistance also use -1 for "no value yet".
     	maxTime = -1;
     	
     	beginDistance = 0;
     	totalDistance = 0;
     	maxDistance = -1;
     	lastAbsDistance = 0;
     	
     	totalElevationGain = 0;
     	
     	// trip is trackable by default
        trackable = true;
        
        maxSpeed = 0;
        lastSpeed = 0;
        averageSpeed = 0;
     	
        // Drops the track reference without clearing the Track, so any other holder of the old
        // Track keeps its points.
        track = null;
      	
      	startLocation = null;
      	// Addresses become null here, not empty; saveAsPref and getAsCSV write null as an empty
      	// token, and getCSV leaves the column empty.
      	startAddress = null;
      	
      	endLocation = null;
      	endAddress = null;
      	
      	maxLocation = null;
    }
    
	//////////////////////////////////////////
	// Trip text print
	@Override
	public String toString() {
		// Debug text of the scalar fields only, without locations, addresses, key or track; name
		// and note are written unescaped.
		StringBuilder sb = new StringBuilder();
		sb.append("ver:").append(VERSION).append(dataSeparator2);
		sb.append("name:").append(name).append(dataSeparator2);
		sb.append("note:").append(note).append(dataSeparator2);
		sb.append("reset:").append(reset).append(dataSeparator2);
		sb.append("reset time:").append(resetTime).append(dataSeparator2);
		sb.append("isFinished:").append(finished ? 1 : 0).append(dataSeparator2);
		sb.append("isTrackable:").append(trackable ? 1 : 0).append(dataSeparator2);
		sb.append("begin time:").append(beginTime).append(dataSeparator2);
		sb.append("end time:").append(endTime).append(dataSeparator2);
		sb.append("total time:").append(totalTime).append(dataSeparator2);
		sb.append("moving time:").append(movingTime).append(dataSeparator2);
		sb.append("max time:").append(maxTime).append(dataSeparator2);
		sb.append("total dist:").append(totalDistance).append(dataSeparator2);
		sb.append("last abs dist:").append(lastAbsDistance).append(dataSeparator2);
		sb.append("max dist:").append(maxDistance).append(dataSeparator2);
		sb.append("elevation gain:").append(totalElevationGain).append(dataSeparator2);
		sb.append("max speed:").append(maxSpeed).append(dataSeparator2);
		sb.append("last speed:").append(lastSpeed).append(dataSeparator2);
		sb.append("average speed:").append(averageSpeed).append(dataSeparator2);
		
		return sb.toString();
	}

	///////////////////////////////////////
	// Shared preferences persistent storage routines
	///////////////////////////////////////
	private void saveLocation(SharedPreferences.Editor edit, String prefix, Location loc) {
		// Coordinates are stored as whole microdegrees, truncated: 12.3456789 becomes 12345678 and
		// is restored as 12.345678.
		edit.putLong(prefix + LONGITUDE_ID,  (long) (loc.getLongitude()*1e6));
		edit.putLong(prefix + LATITUDE_ID, (long) (loc.getLatitude()*1e6));
		edit.putFloat(prefix + ALTITUDE_ID, (float) loc.getAltitude());
		edit.putFloat(prefix + ACCURACY_ID, (float) loc.getAccuracy());
		edit.putFloat(prefix + BEARING_ID, (float) loc.getBearing());
		edit.putFloat(prefix + SPEED_ID, (float) loc.getSpeed());
		edit.putLong(prefix + TIME_ID, loc.getTime());
		edit.putString(prefix + PROVIDER_ID, loc.getProvider());
	}
	
	/**
	 * Same eight-token text that saveAsPref stores for a location, with zeros and provider "none"
	 * for a null location; restoreLocation(String) parses it back.
	 */
	public String getStartLocationString() {
		StringBuilder sb = new StringBuilder();
		Location loc = startLocation != null ? startLocation : new Location("none");
		return locationToString(sb, loc).toString();
	}
	
	public String getEndLocationString() {
		StringBuilder sb = new StringBuilder();
		Location loc = endLocation != null ? endLocation : new Location("none");
		return locationToString(sb, loc).toString();
	}
	
	/**
	 * Appends longitude, latitude, altitude, accuracy, bearing, speed, time and provider, each
	 * followed by ';', so every location takes exactly eight tokens in a stored string.
	 */
	private StringBuilder locationToString(StringBuilder sb, Location loc) {
		sb.append(loc.getLongitude()).append(dataSeparator2);
		sb.append(loc.getLatitude()).append(dataSeparator2);
		sb.append(loc.getAltitude()).append(dataSeparator2);
		sb.append(loc.getAccuracy()).append(dataSeparator2);
		sb.append(loc.getBearing()).append(dataSeparator2);
		sb.append(loc.getSpeed()).append(dataSeparator2);
		sb.append(loc.getTime()).append(dataSeparator2);
		sb.append(loc.getProvider()).append(dataSeparator2);
		return sb;
	}
	
	/** A ';' in a name or note is written as %3B and a '%' as %25, so it separates no fields. */
	private static String escapeSeparator(String text) {
		// Escaping '%' first keeps the two steps from interfering: "a;b%" becomes "a%3Bb%25".
		// String.valueOf turns a null text into the four letters null.
		return String.valueOf(text).replace("%", "%25").replace(";", "%3B");
	}

	private static String unescapeSeparator(String text) {
		// Undoes escapeSeparator: "a%3Bb%25" becomes "a;b%". Because %3B is replaced before %25, a
		// literal "%3B" in a name, stored as "%253B", comes back as "%3B" and not as ';'.
		return text.replace("%3B", ";").replace("%25", "%");
	}

	/**
	 * Stores the whole trip as one string under key + "_body": 19 scalar tokens (indices 0 to 18),
	 * eight for the start location, the start address, eight for the end location, the end address
	 * and the trip key, 38 tokens whose indices restoreFromPref relies on. Only name and note are
	 * escaped, and maxLocation is not stored.
	 */
	public void saveAsPref(SharedPreferences mySharedPreferences, String key, boolean isCommit) {
		
		SharedPreferences.Editor edit = mySharedPreferences.edit();
		if (edit != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(VERSION).append(dataSeparator2);
			sb.append(escapeSeparator(name)).append(dataSeparator2);
			sb.append(escapeSeparator(note)).append(dataSeparator2);
			sb.append(reset).append(dataSeparator2);

			sb.append(resetTime).append(dataSeparator2);
			sb.append(finished ? 1 : 0).append(dataSeparator2);
			sb.append(trackable ? 1 : 0).append(dataSeparator2);
			
			sb.append(beginTime).append(dataSeparator2);
			sb.append(endTime).append(dataSeparator2);
			
			sb.append(totalTime).append(dataSeparator2);
			sb.append(movingTime).append(dataSeparator2);
			sb.append(maxTime).append(dataSeparator2);
	
			sb.append(totalDistance).append(dataSeparator2);
			sb.append(lastAbsDistance).append(dataSeparator2);
			sb.append(maxDistance).append(dataSeparator2);
			sb.append(totalElevationGain).append(dataSeparator2);
			sb.append(maxSpeed).append(dataSeparator2);
			sb.append(lastSpeed).append(dataSeparator2);
			sb.append(averageSpeed).append(dataSeparator2);
			
			Location loc = startLocation != null ? startLocation : new Location("none");
			locationToString(sb, loc);
			// A null address becomes an empty token so that the later indices do not move.
			sb.append(startAddress != null ? startAddress : "").append(dataSeparator2);

			loc = endLocation != null ? endLocation : new Location("none");
			locationToString(sb, loc);
			sb.append(endAddress != null ? endAddress : "").append(dataSeparator2);
			
			sb.append(tripKey).append(dataSeparator2);
			
			edit.putString(key + "_body", sb.toString());
			
			// Failures in commit, OutOfMemoryError included, are logged and swallowed, so the
			// caller gets no signal that the write failed.
			if (isCommit) {
				try {
					edit.commit();
				}
				catch (OutOfMemoryError oe) {
					String s = oe.toString();
					if (s != null)
						Log.e(TAG, s);
				}
				catch (Exception ex) {
					String s = ex.toString();
					if (s != null)
						Log.e(TAG, s);
				}
			}
		}
	}
	
	/**
	 * Appends the same 38-token layout as saveAsPref to the caller's builder and returns the
	 * builder's entire content, including anything it held before.
	 */
	public String getAsCSV(StringBuilder sb) {
		sb.append(VERSION).append(dataSeparator2);
		sb.append(escapeSeparator(name)).append(dataSeparator2);
		sb.append(escapeSeparator(note)).append(dataSeparator2);
		sb.append(reset).append(dataSeparator2);

		sb.append(resetTime).append(dataSeparator2);
		sb.append(finished ? 1 : 0).append(dataSeparator2);
		sb.append(trackable ? 1 : 0).append(dataSeparator2);
		
		sb.append(beginTime).append(dataSeparator2);
		sb.append(endTime).append(dataSeparator2);
		
		sb.append(totalTime).append(dataSeparator2);
		sb.append(movingTime).append(dataSeparator2);
		sb.append(maxTime).append(dataSeparator2);

		sb.append(totalDistance).append(dataSeparator2);
		sb.append(lastAbsDistance).append(dataSeparator2);
		sb.append(maxDistance).append(dataSeparator2);
		sb.append(totalElevationGain).append(dataSeparator2);
		sb.append(maxSpeed).append(dataSeparator2);
		sb.append(lastSpeed).append(dataSeparator2);
		sb.append(averageSpeed).append(dataSeparator2);
		
		Location loc = startLocation != null ? startLocation : new Location("none");
		locationToString(sb, loc);
		sb.append(startAddress != null ? startAddress : "").append(dataSeparator2);

		loc = endLocation != null ? endLocation : new Location("none");
		locationToString(sb, loc);
		sb.append(endAddress != null ? endAddress : "").append(dataSeparator2);
		
		sb.append(tripKey).append(dataSeparator2);
		
		return sb.toString();
	}

	public void restoreFromPref(SharedPreferences mySharedPreferences, String key) {
		// An empty body means the trip was never stored as a single string, so this branch reads
		// the older per-field keys, each defaulting to the current field value.
		String body = mySharedPreferences.getString(key + "_body", "");
		if (body.length() == 0) {
			// try to restore from old entries
			int ver = mySharedPreferences.getInt(key + "_ver", VERSION);
			
			// The version key, read just above, decides whether location, address and key entries
			// are read; without it VERSION (2) is assumed.
			name = mySharedPreferences.getString(key + "_name", name);

			note = mySharedPreferences.getString(key + "_note", note);
			reset = mySharedPreferences.getInt(key + "_reset", reset);

			resetTime = mySharedPreferences.getLong(key + "_resetTime", resetTime);
			finished  = mySharedPreferences.getBoolean(key + "_finished", finished);
			trackable = mySharedPreferences.getBoolean(key + "_trackable", trackable);

			beginTime = mySharedPreferences.getLong(key + "_beginTime", beginTime);
			endTime = mySharedPreferences.getLong(key + "_endTime", endTime);
			
			totalTime = mySharedPreferences.getLong(key + "_totalTime", totalTime);
			movingTime = mySharedPreferences.getLong(key + "_movingTime", movingTime);
			maxTime = mySharedPreferences.getLong(key + "_maxTime", maxTime);
	
			// The older format kept distances and speeds as floats, so they come back with float
			// precision.
			totalDistance = mySharedPreferences.getFloat(key + "_totalDistance", (float)totalDistance);
			lastAbsDistance = mySharedPreferences.getFloat(key + "_lastAbsDistance", (float)lastAbsDistance);
			maxDistance = mySharedPreferences.getFloat(key + "_maxDistance", (float)maxDistance);
			totalElevationGain = mySharedPreferences.getFloat(key + "_totalElevationGain", (float)totalElevationGain);
			maxSpeed = mySharedPreferences.getFloat(key + "_maxSpeed", (float)maxSpeed);
			lastSpeed = mySharedPreferences.getFloat(key + "_lastSpeed", (float)lastSpeed);
			averageSpeed = mySharedPreferences.getFloat(key + "_averageSpeed", (float)averageSpeed);
			
			if (ver > 1) {
				Location loc = new Location("none");
				// Provider "none", which is also the default when no provider key exists, restores
				// as a null location.
				restoreLocation(mySharedPreferences, key + "_start_", loc);
				if (loc.getProvider().equals("none"))
					startLocation = null;
				else
					startLocation = loc;
				startAddress = mySharedPreferences.getString(key + "_startAddress", "");

				loc = new Location("none");
				restoreLocation(mySharedPreferences, key + "_end_", loc);
				if (loc.getProvider().equals("none"))
					endLocation = null;
				else
					endLocation = loc;
				endAddress = mySharedPreferences.getString(key + "_endAddress", "");
				
				tripKey = mySharedPreferences.getString(key + "_key", "");
			}
		
			// Save to new record and delete old parameters
			saveAsPref(mySharedPreferences, key, true);
			
			// Old keys are removed after saveAsPref has tried to commit the new body. With no
			// stored entries at all, this branch still writes a body built from the current field
			// values, so the next call takes the other branch.
			SharedPreferences.Editor edit = mySharedPreferences.edit();
			if (edit != null) {
				edit.remove(key + "_ver");
				edit.remove(key + "_name");

				edit.remove(key + "_note");
				edit.remove(key + "_reset");

				edit.remove(key + "_resetTime");
				edit.remove(key + "_finished");
				edit.remove(key + "_trackable");

				edit.remove(key + "_beginTime");
				edit.remove(key + "_endTime");
				
				edit.remove(key + "_totalTime");
				edit.remove(key + "_movingTime");
				edit.remove(key + "_maxTime");
		
				edit.remove(key + "_totalDistance");
				edit.remove(key + "_lastAbsDistance");
				edit.remove(key + "_maxDistance");
				edit.remove(key + "_totalElevationGain");
				edit.remove(key + "_maxSpeed");
				edit.remove(key + "_lastSpeed");
				edit.remove(key + "_averageSpeed");
				
				edit.remove(key + "_start_" + LONGITUDE_ID);
				edit.remove(key + "_start_" + LATITUDE_ID);
				edit.remove(key + "_start_" + ALTITUDE_ID);
				edit.remove(key + "_start_" + ACCURACY_ID);
				edit.remove(key + "_start_" + BEARING_ID);
				edit.remove(key + "_start_" + SPEED_ID);
				edit.remove(key + "_start_" + TIME_ID);
				edit.remove(key + "_start_" + PROVIDER_ID);
				edit.remove(key + "_startAddress");

				edit.remove(key + "_end_" + LONGITUDE_ID);
				edit.remove(key + "_end_" + LATITUDE_ID);
				edit.remove(key + "_end_" + ALTITUDE_ID);
				edit.remove(key + "_end_" + ACCURACY_ID);
				edit.remove(key + "_end_" + BEARING_ID);
				edit.remove(key + "_end_" + SPEED_ID);
				edit.remove(key + "_end_" + TIME_ID);
				edit.remove(key + "_end_" + PROVIDER_ID);
				edit.remove(key + "_endAddress");
				
				edit.remove(key + "_key");

				edit.commit();
			}
			
		}
		else {
			// String.replace is literal and String.split is a regex, so the same constant has
			// different meanings in these two calls. The split breaks on every ';' and drops
			// trailing empty tokens. An address containing ';' shifts all later fields; the name
			// and note carry theirs as %3B.
			body = body.replace(dataSeparator, dataSeparator2);
			String[] tokens = body.split(dataSeparator);
			int i = 0;
			try {
				boolean stopScan = false;
				for (String s: tokens) {
					switch (i) {
						case 0 : 
							Utils.safeParseInt(s, VERSION);
							break;
						case 1 : name = unescapeSeparator(s);
							break;
						case 2 : note = unescapeSeparator(s);
							break;
						case 3 : reset = Utils.safeParseInt(s, RESET_NONE);
							break;
						case 4 : resetTime= Utils.safeParseLong(s, 0);
							break;
						case 5 : finished = Utils.safeParseInt(s, 0) !=0 ;
							break;
						case 6 : trackable = Utils.safeParseInt(s, 0) != 0;
							break;
						case 7 : beginTime = Utils.safeParseLong(s,0);
							break;
						case 8 : endTime = Utils.safeParseLong(s,0);
							break;
						case 9 : totalTime = Utils.safeParseLong(s, 0);
							break;
						case 10 : movingTime = Utils.safeParseLong(s, 0);
							break;
						case 11 : maxTime = Utils.safeParseLong(s, 0);
							break;
						case 12 : totalDistance = Utils.safeParseFloat(s, 0);
							break;
						case 13 : lastAbsDistance = Utils.safeParseFloat(s, 0);
							break;
						case 14 : maxDistance = Utils.safeParseFloat(s, 0);
							break;
						case 15 : totalElevationGain = Utils.safeParseFloat(s, 0);
							break;
						case 16 : maxSpeed = Utils.safeParseFloat(s, 0);
							break;
						case 17 : lastSpeed = Utils.safeParseFloat(s, 0);
							break;
						case 18 : averageSpeed = Utils.safeParseFloat(s, 0);
							// The scan stops after token 18, leaving i at 19, where the start
							// location's eight tokens begin.
							stopScan = true;
							break;
					}
					++i;
					if (stopScan) break;
				}
				Location loc = new Location("none");
				// restoreLocation returns the index after the location's eighth token: 27 for the
				// start address, then 28 to 35 for the end location, 36 for the end address and 37
				// for the key. A non-numeric location token throws NumberFormatException, which
				// this method does not catch.
				i = restoreLocation(tokens, i, loc);
				if (loc.getProvider().equals("none"))
					startLocation = null;
				else
					startLocation = loc;
				startAddress = tokens[i++];

				loc = new Location("none");
				i = restoreLocation(tokens, i, loc);
				if (loc.getProvider().equals("none"))
					endLocation = null;
				else
					endLocation = loc;
				endAddress = tokens[i++];
				
				tripKey = tokens[i];
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				// A body that ends early lands here. Split drops trailing empty tokens, so an
				// empty trip key leaves tokens[37] out of range and tripKey becomes the
				// preferences key; if the end address is empty too, endAddress also keeps its
				// previous value. Fields assigned before the missing token keep their new values.
				tripKey = key;
			}
		}
	}

	/**
	 * Inverse of saveLocation for keys built from prefix + suffix: microdegrees are divided by
	 * 1e6, missing numeric keys read as 0, and a missing provider reads as "none".
	 */
	private void restoreLocation(SharedPreferences mySharedPreferences, String key, Location loc) {
		loc.setLongitude(mySharedPreferences.getLong(key + LONGITUDE_ID, 0) / 1e6);
		loc.setLatitude(mySharedPreferences.getLong(key + LATITUDE_ID, 0) / 1e6);
		loc.setAltitude(mySharedPreferences.getFloat(key + ALTITUDE_ID, 0));
		loc.setAccuracy(mySharedPreferences.getFloat(key + ACCURACY_ID, 0));
		loc.setBearing(mySharedPreferences.getFloat(key + BEARING_ID, 0));
		loc.setSpeed(mySharedPreferences.getFloat(key + SPEED_ID, 0));
		loc.setTime(mySharedPreferences.getLong(key + TIME_ID, 0));
		loc.setProvider(mySharedPreferences.getString(key + PROVIDER_ID, "none"));
	}
	
	/**
	 * Parses eight tokens from begin in locationToString order and returns the index after them;
	 * too few tokens throw ArrayIndexOutOfBoundsException.
	 */
	private int restoreLocation(String[] tokens, int begin, Location loc) {
		loc.setLongitude(Double.parseDouble(tokens[begin++]));
		loc.setLatitude(Double.parseDouble(tokens[begin++]));
		loc.setAltitude(Float.parseFloat(tokens[begin++]));
		loc.setAccuracy(Float.parseFloat(tokens[begin++]));
		loc.setBearing(Float.parseFloat(tokens[begin++]));
		loc.setSpeed(Float.parseFloat(tokens[begin++]));
		loc.setTime(Long.parseLong(tokens[begin++]));
		loc.setProvider(tokens[begin++]);
		return begin;
	}
	
	/**
	 * Parses a string from getStartLocationString or getEndLocationString. The result is never
	 * null; a stored placeholder comes back with provider "none" and is not turned into null.
	 */
	public static Location restoreLocation(String locString) {
		Location loc = new Location("none");
		String[] tokens = locString.split(dataSeparator2);
		int i = 0;
		loc.setLongitude(Double.parseDouble(tokens[i++]));
		loc.setLatitude(Double.parseDouble(tokens[i++]));
		loc.setAltitude(Float.parseFloat(tokens[i++]));
		loc.setAccuracy(Float.parseFloat(tokens[i++]));
		loc.setBearing(Float.parseFloat(tokens[i++]));
		loc.setSpeed(Float.parseFloat(tokens[i++]));
		loc.setTime(Long.parseLong(tokens[i++]));
		loc.setProvider(tokens[i++]);
		return loc;
	}
	
	
	/**
	 * Writes the trip with Java object streams in the order importBinary reads it: version as a
	 * long, the scalar fields, the start and end locations as TrackPoints, then the two addresses.
	 * Returns true only once the stream has been closed without an IOException.
	 */
	public boolean exportBinary(Context context, String dirName, String fName) {
		FileOutputStream f = null;
		if (dirName != null)
			f = FileStorage.openExternalOutput(dirName, fName, false);
		else
		if (context != null)
			f = FileStorage.openInternalOutput(null, fName, context);
		
		boolean result = false;
		if (f != null) {
			ObjectOutputStream out;
			try {
				out = new ObjectOutputStream(f);
				
				out.writeLong(VERSION);
				
				out.writeUTF(name);
				out.writeUTF(note);
				out.writeInt(reset);
				out.writeLong(resetTime);
				out.writeBoolean(finished);
				out.writeBoolean(trackable);
				
				out.writeLong(beginTime);
				out.writeLong(endTime);
				out.writeLong(totalTime);
				out.writeLong(movingTime);
				out.writeLong(maxTime);
					
				out.writeDouble(totalDistance);
				out.writeDouble(lastAbsDistance);
				out.writeDouble(maxDistance);
				out.writeDouble(totalElevationGain);
				out.writeDouble(maxSpeed);
				out.writeDouble(lastSpeed);
				out.writeDouble(averageSpeed);
				
				TrackPoint tpStartLoc, tpEndLoc;
				// A missing location is written as a TrackPoint built from a fresh Location with
				// the provider literal shown, so the stream always holds two points.
				if (startLocation == null)
					tpStartLoc = new TrackPoint(new Location("ulysse"));
				else
					tpStartLoc = new TrackPoint(startLocation);
				if (endLocation == null)
					tpEndLoc = new TrackPoint(new Location("ulysse"));
				else
					tpEndLoc = new TrackPoint(endLocation);
					
				tpStartLoc.writeToStream(out);
				tpEndLoc.writeToStream(out);
				
				// An empty or null address is written as a single space, so writeUTF always gets a
				// string and the reader always finds two strings.
				if (startAddress != null && startAddress.length() > 0)
					out.writeUTF(startAddress);
				else
					out.writeUTF(" ");
				if (endAddress != null && endAddress.length() > 0)
					out.writeUTF(endAddress);
				else
					out.writeUTF(" ");
				
				out.close();
				
				result = true;
			} catch (StreamCorruptedException e) {
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Reads the layout written by exportBinary into locals, and fields are assigned only after the
	 * whole record and close have succeeded, so a truncated or corrupt file returns false and
	 * leaves the trip unchanged.
	 */
	public boolean importBinary(Context context, String dirName, String fName) {
		FileInputStream f = null;
		if (dirName != null)
			f = FileStorage.openExternalInput(dirName, fName);
		else
		if (context != null)
			f = FileStorage.openInternalInput(fName, context);
		if (f != null) {
			ObjectInputStream in;
			try {
				in = new ObjectInputStream(f);
				
				// format version, not used
				in.readLong();
				
				String inName = in.readUTF();
				String inNote = in.readUTF();
				int inReset = in.readInt();
				long inResetTime = in.readLong();
				boolean inFinished = in.readBoolean();
				boolean inTrackable = in.readBoolean();
				
				long inBeginTime = in.readLong();
				long inEndTime = in.readLong();			
				long inTotalTime = in.readLong();
				long inMovingTime = in.readLong();
				
				long inMaxTime = in.readLong();
					
				double inTotalDistance = in.readDouble();
				double inLastAbsDistance = in.readDouble();
				double inMaxDistance = in.readDouble();
				double inElevationGain = in.readDouble();
				double inMaxSpeed = in.readDouble();
				double inLastSpeed = in.readDouble();
				double inAverageSpeed = in.readDouble();
				
				// Each location is rebuilt from the stream as a TrackPoint; a placeholder written
				// for a missing location comes back as a non-null location.
				TrackPoint tpStartLoc = new TrackPoint(in);
				TrackPoint tpEndLoc = new TrackPoint(in);
				
				// start and end addresses are skipped
				in.readUTF();
				// The addresses are read only to advance the stream and are then dropped, so the
				// trip keeps its current addresses.
				in.readUTF();
				
				in.close();
				
				name = inName;
				note = inNote;
				reset = inReset;
				resetTime = inResetTime;
				finished = inFinished;
				trackable = inTrackable;
				beginTime = inBeginTime;
				endTime = inEndTime;		
				totalTime = inTotalTime;
				movingTime = inMovingTime;
				maxTime = inMaxTime;
				totalDistance = inTotalDistance;
				lastAbsDistance = inLastAbsDistance;
				maxDistance = inMaxDistance;
				totalElevationGain = inElevationGain;
				maxSpeed = inMaxSpeed;
				lastSpeed = inLastSpeed;
				averageSpeed = inAverageSpeed;
				
				// The TrackPoint instances themselves become the start and end locations.
				startLocation = tpStartLoc;
				endLocation = tpEndLoc;
				return true;
			} catch (StreamCorruptedException e) {
			} catch (IOException e) {
			}
		}
		return false;
	}
	
	/***
	 * Imports trip data from an old CSV file
	 * @param context 		Application context
	 * @param dirName		CSV file directory
	 * @param fileName		CSV file name
	 * @param add 			If true new data are added to trip data. If false new data replace old
	 * @return true if loaded successfully
	 */
	public boolean importCSV(Context context, String dirName, String fileName, boolean add) {
		// Reads the same comma-separated layout as the CSV constructor. With add false the
		// imported times, distance and speeds replace the current ones; with add true they are
		// merged into the current totals. Name, note and locations are left as they were in both
		// modes.
		boolean result = false;
		FileInputStream f = null;
		if (dirName != null)
			f = FileStorage.openExternalInput(dirName, fileName);
		else
		if (context != null)
			f = FileStorage.openInternalInput(fileName, context);
		if (f != null) {
	       	List<String[]> list = new ArrayList<String[]>();
			CsvReader reader = new CsvReader(new InputStreamReader(f));
	        String [] next;
	        try {
				while ( (next = reader.readRecord()) != null ) {
				   list.add(next);
				}
				reader.close();
			} catch (IOException e) {
				// ignore wrong lines in the file
			}

			// get trip data from the second line. The first is the header
			int listIndex = 0;
			// Only a two-row file is read as header plus data; any other non-empty count uses row
			// 0 for data.
			if (list.size() == 2)
				listIndex = 1;

			if (list.isEmpty())
				return result;
			// parse trip data
			String[] val = list.get(listIndex);
			long imp_beginTime = parseTimeDate(val[1], val[2]);
			long imp_endTime = parseTimeDate(val[3], val[4]);
			double distanceIn = Double.parseDouble(val[5]);
			val = list.get(0); // unit names are in the header row
			double convDistance = 0.001;
			// As in the constructor, this needs a non-null context even when a directory was
			// given.
			Resources r = context.getResources();
			String duKm = "(" + r.getString(R.string.dist_units_km) + ")";
			String duMlfeet = "(" + r.getString(R.string.dist_units_miles_f) + ")";
			String duMlyard = "(" + r.getString(R.string.dist_units_miles_y) + ")";
			String duNm = "(" + r.getString(R.string.dist_units_naval) + ")";
			if (val[6].equals(duKm)) {
				convDistance = 0.001;
			} else if (val[6].equals(duMlfeet)) {
				convDistance = 0.000621;
			} else if (val[6].equals(duMlyard)) {
				convDistance = 0.000621;
			} else if (val[6].equals(duNm)) {
				convDistance = 0.00054;
			} else {
				// try English
				duKm = "(km)";
				duMlfeet = "(ml)";
				duMlyard = "(ml)";
				duNm = "(nm)";
				if (val[6].equals(duKm)) {
					convDistance = 0.001;
				} else if (val[6].equals(duMlfeet)) {
					convDistance = 0.000621;
				} else if (val[6].equals(duMlyard)) {
					convDistance = 0.000621;
				} else if (val[6].equals(duNm)) {
					convDistance = 0.00054;
				}
			}
			distanceIn /= convDistance;
			// This local weight shadows the distCoeff field and is the imported share of the
			// combined distance: 30000 m held plus 10000 m imported gives 10000 / 40000 = 0.25.
			double distCoeff = distanceIn / (totalDistance + distanceIn);

			double convSpeed = 3.6;
			String suKmh = "(" + r.getString(R.string.speed_units_km) + ")";
			String suMph = "(" + r.getString(R.string.speed_units_ml) + ")";
			String suKn = "(" + r.getString(R.string.speed_units_knots) + ")";
			if (val[9].equals(suKmh)) {
				convSpeed = 3.6;
			} else if (val[9].equals(suMph)) {
				convSpeed = 2.236936;
			} else if (val[9].equals(suKn)) {
				convSpeed = 1.943844;
			} else {
				// try English variant
				suKmh = "(km/h)";
				suMph = "(mph)";
				suKn = "(knots)";
				if (val[9].equals(suKmh)) {
					convSpeed = 3.6;
				} else if (val[9].equals(suMph)) {
					convSpeed = 2.236936;
				} else if (val[9].equals(suKn)) {
					convSpeed = 1.943844;
				}
			}
			
			val = list.get(listIndex);
			long duration = parseTime(val[6]);
			// Total time is added in add mode and replaced otherwise.
			totalTime = add ? totalTime + duration : duration;
			double speedAvr = parseSpeed(val[7]) / convSpeed;
			// Column 8 holds the moving average speed, which the constructor path does not read.
			double speedMoveAvr = parseSpeed(val[8]) / convSpeed;
			double speedMax = parseSpeed(val[9]) / convSpeed;

			if (add) {
				totalDistance += distanceIn;
				// Distance-weighted blend: with weight 0.25, a held average of 8 m/s and an
				// imported 12 m/s give 8 * 0.75 + 12 * 0.25 = 9 m/s.
				averageSpeed = averageSpeed * (1.0 - distCoeff) + speedAvr * distCoeff;
				movingTime = (long) (movingTime + duration * (speedMoveAvr / speedAvr));
				maxSpeed = Math.max(maxSpeed, speedMax);
				// Begin and end times widen to cover both the held and the imported trip.
				beginTime = Math.min(beginTime, imp_beginTime);
				endTime = Math.max(endTime, imp_endTime);
			} else {
				totalDistance = distanceIn;
				averageSpeed = speedAvr;
				movingTime = duration;
				maxSpeed = speedMax;
				beginTime = imp_beginTime;
				endTime = imp_endTime;
			}
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns 0 for any text that Float.parseFloat rejects.
	 */
	private float parseSpeed(String val) {
		float speed = 0;
		try {
			speed = Float.parseFloat(val);
		}
		catch (NumberFormatException e) {
		}
		return speed;
	}
	
	/**
	 * Extract time in millisecond from a duration string
	 * @param strTime string in a form HH:MM:SS
	 * @return time in millisecond
	 */
	private long parseTime(String strTime) {
		// Example: "01:30:15" gives (3600 + 1800 + 15) * 1000 = 5415000 ms. Anything other than
		// three ':'-separated integers gives 0.
		String[] sTime = strTime.split(":");
		long tm = 0;
		if (sTime.length == 3) {
			try {
				int hour = Integer.parseInt(sTime[0]);
				int min  = Integer.parseInt(sTime[1]);
				int sec  = Integer.parseInt(sTime[2]);
				tm = (long)((hour*60*60 + min*60 + sec)*1000);
			} catch (NumberFormatException e) {
			}
		}
		return tm;
	}
	
	/**
	 * Extract time in millisecond from time and date strings
	 * @param strTime string in a form HH:MM:SS
	 * @param strDate string in a form DD/MM/YYYY
	 * @return time in millisecond
	 */
	private long parseTimeDate(String strTime, String strDate) {
		// Fields are read as day/month/year and passed to GregorianCalendar, which uses the
		// default time zone; a malformed time or date returns 0.
		String[] sTime = strTime.split(":");
		String[] sDate = strDate.split("/");
		
		long tm = 0;
		if (sTime.length == 3 && sDate.length == 3) {
			try {
				int hour = Integer.parseInt(sTime[0]);
				int min  = Integer.parseInt(sTime[1]);
				int sec  = Integer.parseInt(sTime[2]);
				int day = Integer.parseInt(sDate[0]);
				int mon = Integer.parseInt(sDate[1]);
				int year = Integer.parseInt(sDate[2]);
				// months are written 1-based, Calendar expects 0-based
				Calendar cal = new GregorianCalendar(year, mon - 1, day, hour, min, sec);
				tm = cal.getTimeInMillis();
			} catch (NumberFormatException e) {
			}
		}
		return tm;
	}
	
	/**
	 * Exports the trip to a single CSV string
	 * @param context	application context
	 * @param r			application resources
	 * @param isPro		true if PRO version
	 * @param hasHeader	true to prepend the header line
	 * @return			CSV string
	 */
	public String getCSV(Context context, Resources r, boolean isPro, boolean hasHeader) {
		// Refreshes unit coefficients and labels from the current profile before any number is
		// formatted, so the row follows the user's current settings.
		updatePreferences(context, r);

		StringBuilder sb = new StringBuilder();

		// Begin and end come from one calendar: it is set from beginTime, then moved to endTime by
		// Utils.changeTime once the begin columns are written.
		Calendar cal = Utils.getCalendar(beginTime);

		String speedUnit = "(" + strSpeedUnits + "),";
		String distUnit = "(" + strDistanceUnits + "),";
		String pro = "(Pro),";
		// Each header resource string is appended as is, with no separator added, and the unit
		// labels in parentheses carry their own comma; the importers look for the distance label
		// in cell 6 and the speed label in cell 9 of this row.
		if (hasHeader) {
			sb.append(r.getString(R.string.csv_trip_name));
			sb.append(r.getString(R.string.csv_trip_begin_time));
			sb.append(r.getString(R.string.csv_trip_begin_date));
			sb.append(r.getString(R.string.csv_trip_end_time));
			sb.append(r.getString(R.string.csv_trip_end_date));
			sb.append(r.getString(R.string.csv_trip_distance));
			sb.append(distUnit);
			sb.append(r.getString(R.string.csv_trip_duration));
			sb.append(r.getString(R.string.csv_trip_avr_speed));
			sb.append(speedUnit);
			sb.append(r.getString(R.string.csv_trip_mavr_speed));
			sb.append(speedUnit);
			sb.append(r.getString(R.string.csv_trip_max_speed));
			sb.append(speedUnit);
			// Without Pro the same eight extra column names are written with "(Pro)" after each,
			// so the header has the same columns for both.
			if (isPro) {
				sb.append(r.getString(R.string.csv_trip_begin_coord_lat)).append(',');
				sb.append(r.getString(R.string.csv_trip_begin_coord_lon)).append(',');
				sb.append(r.getString(R.string.csv_trip_begin_addr)).append(',');
				sb.append(r.getString(R.string.csv_trip_end_coord_lat)).append(',');
				sb.append(r.getString(R.string.csv_trip_end_coord_lon)).append(',');
				sb.append(r.getString(R.string.csv_trip_end_addr)).append(',');
				sb.append(r.getString(R.string.csv_trip_moving_time)).append(',');
				sb.append(r.getString(R.string.csv_trip_idle_time)).append(",\n");
			}
			else {
				// Pro version columns, marked as such
				sb.append(r.getString(R.string.csv_trip_begin_coord_lat)).append(pro);
				sb.append(r.getString(R.string.csv_trip_begin_coord_lon)).append(pro);
				sb.append(r.getString(R.string.csv_trip_begin_addr)).append(pro);
				sb.append(r.getString(R.string.csv_trip_end_coord_lat)).append(pro);
				sb.append(r.getString(R.string.csv_trip_end_coord_lon)).append(pro);
				sb.append(r.getString(R.string.csv_trip_end_addr)).append(pro);
				sb.append(r.getString(R.string.csv_trip_moving_time)).append(pro);
				sb.append(r.getString(R.string.csv_trip_idle_time)).append(pro).append('\n');
			}
		}
		
		long timeInSec;
		long hour;
		long min;
		long sec;

		// Clock times are not zero-padded: 9 h 5 min 3 s is written as 9:5:3, which parseTimeDate
		// still reads.
		sb.append(name).append(',');
		
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");
		sb.append(cal.get(Calendar.MINUTE)).append(":");
		sb.append(cal.get(Calendar.SECOND)).append(",");
		
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append("/");
		// Calendar months are 0-based, so 1 is added to match the day/month/year form the
		// importers parse.
		sb.append(cal.get(Calendar.MONTH) + 1).append("/");
		sb.append(cal.get(Calendar.YEAR)).append(",");

		Utils.changeTime(cal, endTime);

		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");
		sb.append(cal.get(Calendar.MINUTE)).append(":");
		sb.append(cal.get(Calendar.SECOND)).append(",");
		
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append("/");
		sb.append(cal.get(Calendar.MONTH) + 1).append("/");
		sb.append(cal.get(Calendar.YEAR)).append(",");

		// Distance is floored to one decimal: 12345 m with distCoeff 0.001 gives floor(123.45) /
		// 10 = 12.3.
		sb.append((double) Math.floor(totalDistance * distCoeff * 10) / 10).append(",");

		// Durations are written H:MM:SS with unbounded hours: 5415000 ms is 5415 s, written
		// 1:30:15.
		timeInSec = (long) (totalTime / 1000);
		sec = timeInSec % 60;
		min = (timeInSec / 60) % 60;
		hour = timeInSec / 3600;
		sb.append(String.format(Locale.US, "%d:%02d:%02d", hour, min, sec)).append(",");

		// Speeds are floored to two decimals in the display unit: 10 m/s in km/h gives 36.0.
		sb.append((double) Math.floor(averageSpeed * mSpeedCoeff * 100) / 100).append(",");

		// The moving average is distance over whole moving seconds; under 1000 ms of moving time
		// counts as 0 s and gives 0.0. Example: 12000 m over 1000000 ms is 12 m/s, written as 43.2
		// in km/h.
		if (totalDistance == 0 || (movingTime / 1000) == 0)
			sb.append("0.0").append(",");
		else
			sb.append((double) Math.floor(totalDistance / (movingTime / 1000) * mSpeedCoeff * 100) / 100).append(",");

		sb.append((double) Math.floor(maxSpeed * mSpeedCoeff * 100) / 100);

		if (isPro) {
			sb.append(",");
			// Coordinates use Location.convert with format 0, decimal degrees; a missing location
			// leaves two empty fields.
			if (startLocation != null) {
				sb.append(Location.convert(startLocation.getLatitude(), 0)).append(",");
				sb.append(Location.convert(startLocation.getLongitude(), 0)).append(",");
			}
			else
				sb.append(",").append(",");

			// A null address leaves its field empty, so the later columns keep their place.
			if (startAddress != null) {
				// Line breaks in an address become spaces so the record stays on one line.
				sb.append(startAddress.replace('\n', ' ')).append(",");
			}
			else
				sb.append(",");
			if (endLocation != null) {
				sb.append(Location.convert(endLocation.getLatitude(), 0)).append(",");
				sb.append(Location.convert(endLocation.getLongitude(), 0)).append(",");
			}
			else
				sb.append(",").append(",");

			if (endAddress != null) {
				sb.append(endAddress.replace('\n', ' ')).append(",");
			}
			else
				sb.append(",");

			timeInSec = (long) ((movingTime) / 1000);
			sec = timeInSec % 60;
			min = (timeInSec / 60) % 60;
			hour = timeInSec / 3600;
			sb.append(String.format(Locale.US, "%d:%02d:%02d", hour, min, sec)).append(",");

			// Idle time is the total time minus the moving time, formatted like the other
			// durations.
			timeInSec = (long) ((totalTime - movingTime) / 1000);
			sec = timeInSec % 60;
			min = (timeInSec / 60) % 60;
			hour = timeInSec / 3600;
			sb.append(String.format(Locale.US, "%d:%02d:%02d", hour, min, sec));
		}
		else {
			// Without Pro the eight trailing fields are six empty values and zeros for moving and
			// idle time, so every row has the same number of columns.
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append("0,");
			sb.append("0");
		}
		
		return sb.toString();
	}

	/**
	 * Reads the coordinate format, distance and speed units and the clock setting from the current
	 * profile's preferences; without preferences nothing changes. Unset unit preferences default
	 * to "1", which selects miles and mph, and an unknown number falls back to kilometres and
	 * km/h. Integer.parseInt throws on a non-numeric stored value.
	 */
	public void updatePreferences(Context context, Resources r) {     	
    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
    	if (pref != null) {
			String val = pref.getString("PREF_COORDINATES_FORMAT", "0");
			coordFormat = Integer.parseInt(val);
	        
	        val = pref.getString("PREF_DISTANCE_UNITS", "1");
	        mDistUnits = Integer.parseInt(val);
	        switch (mDistUnits) {
	        case 1:
	        	strDistanceUnits = r.getString(R.string.dist_units_miles_f);
	        	distCoeff = 0.000621;
	        	break;
	        case 2:
	        	strDistanceUnits = r.getString(R.string.dist_units_miles_y);
	        	distCoeff = 0.000621;
	        	break;
	        case 3:
	        	strDistanceUnits = r.getString(R.string.dist_units_naval);
	        	distCoeff = 0.00054;
	        	break;
	        default:
	        	strDistanceUnits = r.getString(R.string.dist_units_km);
	        	distCoeff = 0.001;
	        	break;
	        
	        }
	        
	        int mSpeedUnits = this.mSpeedUnits;
	        val = pref.getString("PREF_SPEED_UNITS", "1");
	        this.mSpeedUnits = Integer.parseInt(val);
	        switch (this.mSpeedUnits) {
	        case 1:
	        	strSpeedUnits = r.getString(R.string.speed_units_ml);
	        	mSpeedCoeff = 2.236936;
	        	break;
	        case 2:
	        	strSpeedUnits = r.getString(R.string.speed_units_knots);
	        	mSpeedCoeff = 1.943844;
	        	break;
	        default:
	        	strSpeedUnits = r.getString(R.string.speed_units_km);
	        	mSpeedCoeff = 3.6;
	        	break;
	        }
	        
	        use24 = pref.getBoolean("PREF_24_CLOCK", false);
    	}
      
    }

	/**
	 * Callback from an AddressLookupTask. Listeners hear the state on every call. Only a call with
	 * UPDATE_FINISHED changes an address, and it also drops that queue's task reference, so the
	 * next request creates a new task; any other status keeps the task.
	 */
	@Override
	public void onAddressFound(AddressLookupTask listener, int nMsg, int status,
			int attempt, List<Address> adr, String error) {
		updateListeners((nMsg == TripStatus.MSG_BEGIN_ADDERSS) ? BEGIN_ADDRESS : END_ADDRESS, status, attempt);
		
		if (status == UPDATE_FINISHED) {
			if (adr != null && adr.size() > 0) {
				// Only the first returned Address is used, formatted by makeAddress.
				Address a = adr.get(0);
				if (nMsg == MSG_BEGIN_ADDERSS) {
					startAddress = makeAddress(a);
					synchronized (accessBeginAD) {
						beginAD = null;
					}
				}
				else
				if (nMsg == MSG_END_ADDERSS) {
					endAddress = makeAddress(a);
					synchronized (accessEndAD) {
						endAD = null;
					}
				}
			}
			else {
				// Load error
				if (nMsg == MSG_BEGIN_ADDERSS) {
					startAddressError = error;
					// A failed lookup sets the address to null and keeps the error text for
					// display.
					startAddress = null;
					if (error != null) {
						// text convertion for two-line view
						startAddressError = Utils.convert2Multiline(error, 20);						
					}
					synchronized (accessBeginAD) {
						beginAD = null;
					}
				}
				else
				if (nMsg == MSG_END_ADDERSS) {
					endAddressError = error;
					endAddress = null;
					if (error != null) {
						// text convertion for two-line view
						endAddressError = Utils.convert2Multiline(error, 20);	
					}
					synchronized (accessEndAD) {
						endAD = null;
					}
				}
			}
		}
	}
	
    public static String makeAddress(Address a) {
		StringBuilder sb = new StringBuilder();

		int n = a.getMaxAddressLineIndex();
		for (int i=0; i <= n; i++) {
			if (a.getAddressLine(i) != null && i < n)
				sb.append(a.getAddressLine(i)).append("\n");
			else
				sb.append(a.getAddressLine(i));
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Checks if trip start address updating in progress
	 * @return true if address update is in progress
	 */
	public boolean isBeginAddresUpdating() {
		// Returns true only while the task reports UPDATE_IN_PROGRESS. A task in any other state
		// is cancelled and released here, so the next updateBeginAddress builds a fresh one.
		boolean res = false;
		synchronized (accessEndAD) {
			if (beginAD != null) {
				// Check that request is in progress yet
	            if (beginAD.getState() != UPDATE_IN_PROGRESS) {
	            	beginAD.cancel(true);
	            	beginAD = null;
	            }
	            else
	            	res = true;
			}
		}
		return res;
	}
	
	/**
	 * Updates trip start address
	 * @param context Application context
	 */
	public synchronized void updateBeginAddress(Context context) {
		// Without a network connection nothing is scheduled and the waiting flag is left as it
		// was.
		if (!Utils.isNetworkConnected(context))
			return;
		
		synchronized (accessBeginAD) {
			// An existing task is reused and only gets the new context.
			if (beginAD == null)
				beginAD = new AddressLookupTask();
			
			beginAD.context = context;

			// start update if location is present currently
			// or wait for the next location otherwise
			if (startLocation != null) {
				try {
					// Listeners hear UPDATE_IN_PROGRESS only after execute returns. If execute
					// throws IllegalStateException, which the log text ties to a task already run,
					// the error is logged and listeners are not told.
					beginAD.execute(new AddressRequest(startLocation, TripStatus.MSG_BEGIN_ADDERSS, this));
					
					updateListeners(BEGIN_ADDRESS, UPDATE_IN_PROGRESS, 0);
				} catch (IllegalStateException e) {
					Log.d(TAG, "Try to execute existing task beginAD");
				}
			}
			else
				waitBeginLocation = true;
		}
	}

	/**
	 * Stores the location, and when updateBeginAddress was waiting and its task still exists,
	 * starts the lookup with it. A null location or one with provider "none" is stored but starts
	 * nothing, and the flag stays set.
	 */
	public void setBeginLocation(Location loc) {
		startLocation = loc;
		synchronized (accessBeginAD) {
			if (waitBeginLocation && beginAD != null) {
				if (loc != null && !startLocation.getProvider().equals("none")) {
					waitBeginLocation = false;
					beginAD.execute(new AddressRequest(startLocation, TripStatus.MSG_BEGIN_ADDERSS, this));
					updateListeners(BEGIN_ADDRESS, UPDATE_IN_PROGRESS, 0);
				}
			}
		}
	}

	/***
	 * Stops current begin address update
	 */
	public void stopBeginAddressUpdate() {
		// Cancels and releases the task. A waiting flag stays set but has no task to run, so
		// setBeginLocation starts nothing until updateBeginAddress is called again.
		synchronized (accessBeginAD) {
			if (beginAD != null) {
				beginAD.cancel(true);
				beginAD = null;
			}
		}
	}
	
	/**
	 * Checks if trip end address updating in progress
	 * @return true if address update is in progress
	 */
	public boolean isEndAddresUpdating() {
		// Same check as isBeginAddresUpdating, applied to the end-address task.
		boolean res = false;
		synchronized (accessEndAD) {
			if (endAD != null) {
				// Check that request is in progress yet
	            if (endAD.getState() != UPDATE_IN_PROGRESS) {
	            	endAD.cancel(true);
	            	endAD = null;
	            }
	            else
	            	res = true;
			}
		}
		return res;
	}

	/**
	 * Updates trip end address
	 * @param context Application context
	 */
	public synchronized void updateEndAddress(Context context) {
		// Same flow as updateBeginAddress, except that an end location with provider "none" also
		// counts as absent and leaves the request waiting.
		if (!Utils.isNetworkConnected(context))
			return;
		
		synchronized (accessEndAD) {
			if (endAD == null)
				endAD = new AddressLookupTask();
			
			endAD.context = context;

			// start update if location is present currently
			// or wait for the next location otherwise
			if (endLocation != null && !endLocation.getProvider().equals("none")) {
				try {
					endAD.execute(new AddressRequest(endLocation, TripStatus.MSG_END_ADDERSS, this));
					
					updateListeners(END_ADDRESS, UPDATE_IN_PROGRESS, 0);
				} catch (IllegalStateException e) {
					Log.d(TAG, "Try to execute existing task endAD");
				}
			}
			else
				waitEndLocation = true;			
		}
	}

	/**
	 * Same as setBeginLocation, for the end address and its task.
	 */
	public void setEndLocation(Location loc) {
		endLocation = loc;
		synchronized (accessEndAD) {
			if (waitEndLocation && endAD != null) {
				if (loc != null && !endLocation.getProvider().equals("none")) {
					waitEndLocation = false;
					endAD.execute(new AddressRequest(endLocation, TripStatus.MSG_END_ADDERSS, this));
					updateListeners(END_ADDRESS, UPDATE_IN_PROGRESS, 0);
				}
			}
		}
	}

	/***
	 * Stops current end address update
	 */
	public void stopEndAddressUpdate() {
		// Same as stopBeginAddressUpdate, for the end task.
		synchronized (accessEndAD) {
			if (endAD != null) {
				endAD.cancel(true);
				endAD = null;
			}
		}
	}
	
	/**
	 * Packs the task's state into the low four bits and its count above them: state 1 with count 3
	 * gives 1 + (3 << 4) = 49, read back as ret & 15 and ret >> 4. No task, or an unknown queue,
	 * gives 0, the same as UPDATE_NON_ACTIVE with no count.
	 */
	public int getCurrentAddressStatus(int queue) {
		int ret = 0;
		if (queue == BEGIN_ADDRESS) {
			synchronized (accessBeginAD) {
				if (beginAD != null) {
					ret = beginAD.getState() + (beginAD.getCount() << 4);
				}
			}
		}
		else
		if (queue == END_ADDRESS) {
			synchronized (accessEndAD) {
				if (endAD != null) {
					ret = endAD.getState() + (endAD.getCount() << 4);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Receives the queue, the lookup state and the attempt number reported by onAddressFound;
	 * calls made when a lookup starts pass 0 attempts.
	 */
	public interface IUpdateAddressListener {
		public void onUpdateAddressEvent(int queue, int state, int attempts);
	}

	/**
	 * Adds status event listener for the queue
	 * @param queue - BEGIN_ADDRESS or END_ADDRESS
	 * @param listener - listener to add
	 */
	public void addOnUpdateAddressListener(int queue, IUpdateAddressListener listener) {
		// Adding a listener that is already present does nothing, so each listener is called at
		// most once per event; an unknown queue is ignored.
		if (queue == BEGIN_ADDRESS) {
			synchronized (beginUpdateList) {
				if (!beginUpdateList.contains(listener))
					beginUpdateList.add(listener);
			}
		}
		else
		if (queue == END_ADDRESS) {
			synchronized (endUpdateList) {
				if (!endUpdateList.contains(listener))
					endUpdateList.add(listener);
			}
		}
	}
	/**
	 * Removing an absent listener, or using an unknown queue, does nothing.
	 */
	public void removeOnUpdateAddressListener(int queue, IUpdateAddressListener listener) {
		if (queue == BEGIN_ADDRESS) {
			synchronized (beginUpdateList) {
				beginUpdateList.remove(listener);
			}
		}
		else
		if (queue == END_ADDRESS) {
			synchronized (endUpdateList) {
				endUpdateList.remove(listener);
			}
		}
	}

	/**
	 * Calls each listener on the calling thread while its list is locked, so adds and removals
	 * from other threads wait until every listener has returned.
	 */
	private void updateListeners(int queue, int state, int attempts) {
		if (queue == BEGIN_ADDRESS) {
			synchronized (beginUpdateList) {
				for (IUpdateAddressListener li : beginUpdateList)
					li.onUpdateAddressEvent(BEGIN_ADDRESS, state, attempts);
			}
		}
		else
		if (queue == END_ADDRESS) {
			synchronized (endUpdateList) {
				for (IUpdateAddressListener li : endUpdateList)
					li.onUpdateAddressEvent(END_ADDRESS, state, attempts);
			}
		}
	}
}
