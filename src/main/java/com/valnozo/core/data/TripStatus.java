/*
 * TripStatus holds one trip's summary figures (times, distances, speeds, elevation, and start, end
 * and max locations with addresses). It moves them between several forms: an Android Parcel, a
 * semicolon-separated body string kept in SharedPreferences, a binary object-stream file, an older
 * CSV file and an exported CSV line. Each reader fills the same fields its writer emits and
 * depends on the writer's exact field order. Reverse geocoding of the start location runs through
 * GeocodeTask. geocodeStart either executes a request at once or leaves it pending until
 * updateStartLocation supplies a location; onResult then stores the address and notifies the
 * registered listeners. toCsv calls applyUnits first, which reloads the display units from the
 * current profile preferences.
 */
package com.valnozo.core.data;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.CsvReader;
import com.valnozo.util.GeocodeRequest;
import com.valnozo.util.GeocodeTask;
import com.valnozo.util.storage.FileStorage;
import com.valnozo.util.storage.SizedFileInputStream;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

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
 * Status of one trip: parsing, storage and CSV export of the trip data.
 */
public class TripStatus implements Parcelable, GeocodeTask.GeocodeCallback {
	
    /**
     * Factory Android uses to rebuild a TripStatus from a Parcel filled by writeToParcel.
     * createFromParcel hands the Parcel to the private Parcel constructor. newArray returns an
     * array of the requested size whose slots are all null.
     */
    public static final Creator<TripStatus> CREATOR = new Creator<TripStatus>() {
        public TripStatus createFromParcel(Parcel in) {
            return readTrip(in);
        }

		public TripStatus[] newArray(int s) {
			return newTripArray(s);
		}

        private TripStatus readTrip(Parcel in) {
            return new TripStatus(in);
        }

        private TripStatus[] newTripArray(int s) {
            return new TripStatus[s];
        }
    };
    
    /**
     * Written first into the Parcel, the body string and the object file. The Parcel constructor
     * reads the location, address and key block only when this number is above 1. loadFromFile
     * reads the value but does not branch on it.
     */
    public final int version = 2; // numerical version (2 - storage structure)
    public final int storageVersion = 2;
    
    /**
     * Reset codes kept in resetMode and written as plain numbers in every storage form. Changing a
     * value changes how already saved trips are read back. loadFromString falls back to RESET_NONE
     * when the stored field is not a number.
     */
    public static int RESET_NONE = 0;
    public static int RESET_DAILY = 1;
    public static int RESET_WEEKLY = 2;
    public static int RESET_MONTHLY = 3;
    public static int RESET_YEARLY = 4;
    public static int RESET_MANUAL = 5;

    /**
     * createdAt and modifiedAt move only through copyFrom and their setters. None of the Parcel,
     * body string or object file writers includes them.
     */
    private long createdAt = -1;
    private long modifiedAt = 0;
    /**
     * Not written by any of the storage forms in this class and not cleared by reset.
     */
    private long lastTimestamp = 0;

    private String name = ""; // trip name
    private boolean finished = false; // set true when trip is finished
    private int resetMode = RESET_NONE; // daily, weekly, monthly, yearly
    private long resetTime = 0; // last time, when trip was reset
    /**
     * Begin and end times are epoch milliseconds, with -1 meaning not set. reset restores -1 for
     * both. The CSV constructor fills them from parseDateTime, which yields 0 for unreadable text.
     */
    private long beginTime = -1; // trip begin time
    private long endTime = -1;	// trip end time
    /**
     * Both durations are milliseconds. toCsv divides them by 1000 for display, and parseDuration
     * multiplies seconds by 1000. The exported idle time is totalTime minus movingTime.
     */
    private long totalTime = 0; // total trip time
    private long movingTime = 0;	// total moving time (without idling)
    /**
     * Not part of the Parcel, body string or object file. reset sets it back to 0.
     */
    private double beginDistance = 0.0; // odometer value when trip is started
    /**
     * Metres. toCsv multiplies by distanceFactor to reach display units, and the CSV constructor
     * divides a display value by the same kind of factor to get back here.
     */
    private double totalDistance = 0;	// recently added total distance
    /**
     * -1 until a value is set; reset restores -1, and loadFromString uses 0 when the stored field
     * does not parse.
     */
    private double maxDistance = -1;
    private double lastAbsDistance = 0; // distance from trip begin point
    private double elevationGain = 0;
    private double lastElevation = 0;
    private double maxElevation = 0;
    private boolean trackable = true; // used for recording tracks when trip is started
    /**
     * Speeds are metres per second. toCsv multiplies them by speedFactor, for example 10 m/s times
     * 3.6 gives 36 km/h.
     */
    private double maxSpeed = 0;
    private long maxTime = -1; // time when speed is max
    private double lastSpeed = 0;
    private double averageSpeed = 0; // total average speeed
    /**
     * Sent only through the Parcel, behind a one-byte presence flag. reset drops it, and the body
     * string and object file do not include it.
     */
    private Track trackData = null; // trip points storage
    private long lastUpdateTime = 0;
    private String note = "";
    
    /**
     * A null location means unknown. The Parcel and the body string write a Location with provider
     * "none" in its place, and their readers turn that placeholder back into null.
     */
    private Location startLocation = null;
    private long startLocationTime = 0;
    private Location endLocation = null;
    private long endLocationTime = 0;
    private Location maxLocation = null;
    private long maxLocationTime = 0;
    private String startAddress = "";
    private String endAddress = "";
    /**
     * Filled by onResult when the geocoder returns no address. They hold the geocoder's message,
     * wrapped by AppUtils.wrapText with width 20 when the message is not null.
     */
    public  String startAddressRaw = "";
    public  String endAddressRaw = "";
    /**
     * Changed only through setIdleTime and reset. No storage form in this class writes it, and
     * toCsv derives its idle column from totalTime minus movingTime instead.
     */
    private long idleTime = 0;
    
    /**
     * Set by setDirty and cleared by reset; no method here sets it to true.
     */
    private boolean dirty = false;
    /**
     * Identifies the trip. getId returns the same value. loadFromString sets it to the preference
     * prefix when the body string ends early.
     */
    private String  key = "";
    
    // status of parsing
    private boolean loaded = false;

    // display units
    static private final Lock2 LOCK = new Lock2();
    /**
     * Display-unit state, filled by applyUnits from profile preferences. Until applyUnits runs
     * with non-null preferences, the defaults stand for kilometres and km/h.
     */
    protected int distanceUnits = 0;	// index in distance array: km, ml, yd, nm
    protected int speedUnits = 0;		// index in speed array: km, mph, knots
    /**
     * Multiplier from m/s to the chosen speed unit. 3.6 turns 10 m/s into 36 km/h; applyUnits uses
     * 2.236936 for mph and 1.943844 for knots.
     */
    protected double speedFactor = 3.6;	// factor to convert m/s in current speed units
    protected boolean use24Clock = true;
    protected int coordinatesFormat = 0;
    /**
     * Multiplier from metres to the chosen distance unit. 0.001 turns 12345 m into 12.345 km;
     * applyUnits uses 0.000621 for miles and 0.00054 for nautical miles.
     */
    protected double distanceFactor = 0.001;
    protected String distanceLabel = "";
    protected String speedLabel = "";
    
    /**
     * Twenty-seven column names, paired by position with COLUMN_TYPES. Both arrays must keep the
     * same length and order.
     */
    public static final String[] COLUMN_NAMES = { 
    	"name", // trip name
		"finished", // set true when trip is finished
		"reset", // daily, weekly, monthly, yearly
		"reset_tm", // last time, when trip was reset
		"begin_tm", // trip begin time
		"end_tm",	// trip end time
		"total_tm", // total trip time
		"moving_tm",	// total moving time (without idling)
		"begin_dist", 
		"total_dist",	// recently added total distance
		"max_dist",
		"last_abs_dist", // distance from trip begin point
		"total_elevation",
		"max_altitude",
		"min_altitude",
		"trackable", // used for recording tracks when trip is started
		"max_speed",
		"max_speed_tm", // time when speed is max
		"last_speed",
		"avrg_speed", // total average speeed
		"track", // trip points storage
		"track_id",
		"start_loc_id",
		"end_loc_id",
		"max_loc_id",
		"start_addr",
		"end_addr" 
	};
   
    /**
     * Column types matching COLUMN_NAMES by index. For example, index 21 ("track_id") is
     * VARCHAR(255), and index 0 ("name") is TEXT.
     */
    public static final String[] COLUMN_TYPES = { 
    	"TEXT", // trip name
		"BOOLEAN", // set true when trip is finished
		"INTEGER", // daily, weekly, monthly, yearly
		"INTEGER", // last time, when trip was reset
		"INTEGER", // trip begin time
		"INTEGER",	// trip end time
		"INTEGER", // total trip time
		"INTEGER",	// total moving time (without idling)
		"DOUBLE", // odometer value when trip is started
		"DOUBLE",	// recently added total distance
		"DOUBLE",
		"DOUBLE", // distance from trip begin point
		"DOUBLE",
		"DOUBLE",
		"DOUBLE",
		"BOOLEAN", // used for recording tracks when trip is started
		"DOUBLE",
		"INTEGER", // time when speed is max
		"DOUBLE",
		"DOUBLE", // total average speeed
		"INTEGER", // trip points storage
		"VARCHAR(255)",	// track_id
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"VARCHAR(255)",
		"VARCHAR(255)"
    };

    /**
     * Leaves every field at its declared default, so isLoaded reports false until a load method
     * succeeds.
     */
    public TripStatus () {
    }
    
    /**
     * Loads trip status either from an internal file or from an old style CSV file.
     */
    public TripStatus (Context context, String targetDir, String filename, boolean internal) {
        
    	// The internal path reads the binary object file through loadFromFile, and its result
    	// becomes loaded. The code after this handles the older CSV layout only.
    	if (internal) {
    		loaded = loadFromFile(context, targetDir, filename);
    		return;
    	}
    	// if we are still here, so we tries to load old style CSV trip list
    	
        SizedFileInputStream is = null;
    	
        // An external directory takes precedence over internal storage. With both targetDir and
        // context null, no stream is opened and the constructor returns with loaded still false.
        if (targetDir != null)
            is = FileStorage.openExternalInput(targetDir, filename);
        else if (context != null)
        	is = FileStorage.openInternalInput(filename, context);

        if (is == null) {
        	return;
        }
        
        // InputStreamReader with no charset argument decodes with the platform default charset.
        InputStreamReader isr = new InputStreamReader(is);

        CsvReader reader = new CsvReader(isr);

        List <String[]> lines = new ArrayList<String[]>();
        String[] nextLine;
        
        // All records are collected first. An IOException ends reading and keeps the records
        // gathered so far.
        try {
            while ((nextLine = reader.readRecord()) != null)
            	lines.add(nextLine);
            reader.close();
        } catch (IOException e2) {
        }
        
        // With exactly two records, the first is taken as a header and the second holds the data.
        // With one record, or more than two, index 0 is used.
        int l = 0;
        if (lines.size() == 2) 
        	l = 1; // with header - one more line to skip
                
        // An empty file leaves the object at its defaults with loaded false.
        if (lines.isEmpty())
        	return;
        // Fields are taken by position. A record with fewer than ten fields throws
        // ArrayIndexOutOfBoundsException, and an unparsable distance throws NumberFormatException;
        // neither is caught in this constructor.
        nextLine = lines.get(l);
        name = nextLine[0];
        // Time comes before date in each pair, matching the order toCsv writes.
        beginTime = parseDateTime(nextLine[1], nextLine[2]);
        endTime = parseDateTime(nextLine[3], nextLine[4]);

        // The stored distance is in display units and is divided by the unit factor to get metres.
        // For example, 12.4 km divided by 0.001 gives 12400 m, and 5 miles divided by 0.000621
        // gives about 8051.5 m.
        double dv = Double.parseDouble(nextLine[5]);
        double dist_factor = (1.0/1000.0);
        // The CSV path needs a non-null context for the unit labels. A targetDir with a null
        // context reaches this call.
        Resources res = context.getResources();
        // Labels are compared as "(" + localized text + ")". The localized forms are tried first,
        // then the fixed English forms. An unmatched label keeps the kilometre factor set just
        // above.
        String dist_km = "(" + res.getString(R.string.dist_units_km) + ")";
    	String dist_ml_f = "(" + res.getString(R.string.dist_units_miles_f) + ")";
    	String dist_ml_y = "(" + res.getString(R.string.dist_units_miles_y) + ")";
    	String dist_nm = "(" + res.getString(R.string.dist_units_naval) + ")";
        if (nextLine[6].equals(dist_km))
            dist_factor = (1.0/1000.0);
        else if (nextLine[6].equals(dist_ml_f))
            dist_factor = 0.000621;
        else if (nextLine[6].equals(dist_ml_y))
            dist_factor = 0.000621;
        else if (nextLine[6].equals(dist_nm))
            dist_factor = 0.00054;
        else if (nextLine[6].equals("(km)"))
            dist_factor = (1.0/1000.0);
        else if (nextLine[6].equals("(ml)"))
            dist_factor = 0.000621;
        else if (nextLine[6].equals("(ml)"))
            dist_factor = 0.000621;
        else if (nextLine[6].equals("(nm)"))
            dist_factor = 0.00054;

        totalDistance = dv / dist_factor;

        // The stored speeds are divided by this factor to get m/s. For example, 36 km/h divided by
        // 3.6 and 22.37 mph divided by 2.236936 both give about 10 m/s. An unmatched label keeps
        // 3.6.
        double speed_f = 3.6;
        String spd_units_km = "(" + res.getString(R.string.speed_units_km) + ")";
        String spd_units_ml = "(" + res.getString(R.string.speed_units_ml) + ")";
        String spd_units_kt = "(" + res.getString(R.string.speed_units_knots) + ")";
        if (nextLine[9].equals(spd_units_km))
            speed_f = 3.6;
        else if (nextLine[9].equals(spd_units_ml))
            speed_f = 2.236936;
        else if (nextLine[9].equals(spd_units_kt))
            speed_f = 1.943844;
        else if (nextLine[9].equals("(km/h)"))
            speed_f = 3.6;
        else if (nextLine[9].equals("(mph)"))
            speed_f = 2.236936;
        else if (nextLine[9].equals("(knots)"))
            speed_f = 1.943844;
        
        // parseDuration gives 0 unless the text is three colon-separated integers.
        totalTime =  parseDuration(nextLine[6]);

        // parseFloatSafe yields 0 for text that is not a number, so such a column gives an average
        // speed of 0.
        averageSpeed = parseFloatSafe(nextLine[7]) / speed_f;
        // The CSV layout has no separate moving time, so the whole duration counts as moving and a
        // later export shows zero idle time.
        movingTime = totalTime; 

        // The local variable shadows the field. Taking the maximum with the field, which is 0 on a
        // new object, turns a negative parsed value into 0.
        double maxSpeed = parseFloatSafe(nextLine[9]) / speed_f;
        this.maxSpeed = Math.max(this.maxSpeed, maxSpeed);
        // Reached only when every step above finished without throwing.
        loaded = true;
    }
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. A Parcel whose version is 1
	 * ends after the track data, so the locations, addresses and key keep their defaults.
	 */
	private TripStatus(Parcel in) {
		int parcel_version = in.readInt();
		this.name = in.readString();
		this.note = in.readString();
		this.resetMode = in.readInt();
		this.resetTime = in.readLong();
		this.finished = in.readByte() == 1;
		this.trackable = in.readByte() == 1;
		this.beginTime = in.readLong();
		this.endTime = in.readLong();
		this.totalTime = in.readLong();
		this.movingTime = in.readLong();
		this.maxTime = in.readLong();
		
		this.totalDistance = in.readDouble();
		this.lastAbsDistance = in.readDouble();
		this.maxDistance = in.readDouble();
		this.elevationGain = in.readDouble();
		this.maxSpeed = in.readDouble();
		this.lastSpeed = in.readDouble();
		this.averageSpeed = in.readDouble();
		
		// A non-zero presence byte means a Track follows, parsed by Track.CREATOR.
		if (in.readByte() != 0) {
			this.trackData = (Track) Track.CREATOR.createFromParcel(in);
		} else {
			this.trackData = null;
		}
		
		// The block written after the track in version 2: start location, start address, end
		// location, end address, max location, key.
		if (parcel_version > 1) {
			this.startLocation = readParcelLocation(in);
			this.startAddress = in.readString();
			this.endLocation = readParcelLocation(in);
			this.endAddress = in.readString();
			this.maxLocation = readParcelLocation(in);
			this.key = in.readString();
		}
		
		this.loaded = true;
	}	

	/**
	 * Only the name is set; loaded stays false.
	 */
	public TripStatus(String name) {
		this.name = name;
	}

	/**
	 * writeToParcel puts a Location with provider "none" where a location is null, and this maps
	 * it back to null. Any location whose provider is literally "none" also comes back as null.
	 */
	private static Location readParcelLocation(Parcel in) {
		Location loc = Location.CREATOR.createFromParcel(in);
		return "none".equals(loc.getProvider()) ? null : loc;
	}
	
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void markFinished() {
		finished = true;
	}

	public int getResetMode() {
		return resetMode;
	}

	public void setResetMode(int resetMode) {
		this.resetMode = resetMode;
	}

	public long getResetTime() {
		return resetTime;
	}

	public void setResetTime(long resetTime) {
		this.resetTime = resetTime;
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

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getMovingTime() {
		return movingTime;
	}

	public void setMovingTime(long movingTime) {
		this.movingTime = movingTime;
	}

	public double getBeginDistance() {
		return beginDistance;
	}

	public void setBeginDistance(double beginDistance) {
		this.beginDistance = beginDistance;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	public double getLastAbsDistance() {
		return lastAbsDistance;
	}

	public void setLastAbsDistance(double lastAbsDistance) {
		this.lastAbsDistance = lastAbsDistance;
	}

	public double getElevationGain() {
		return elevationGain;
	}

	public void setElevationGain(double elevationGain) {
		this.elevationGain = elevationGain;
	}

	public double getLastElevation() {
		return lastElevation;
	}

	public void setLastElevation(double lastElevation) {
		this.lastElevation = lastElevation;
	}

	public double getMaxElevation() {
		return maxElevation;
	}

	public void setMaxElevation(double maxElevation) {
		this.maxElevation = maxElevation;
	}

	public boolean isTrackable() {
		return trackable;
	}

	public void setTrackable(boolean trackable) {
		this.trackable = trackable;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public double getLastSpeed() {
		return lastSpeed;
	}

	public void setLastSpeed(double lastSpeed) {
		this.lastSpeed = lastSpeed;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public String getNote() {
		return note;
	}

	public Location getStartLocation() {
		return startLocation;
	}

	public Location getEndLocation() {
		return endLocation;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}


	public void setMaxLocation(Location maxLocation) {
		this.maxLocation = maxLocation;
	}
	
	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}
    
	public long getIdleTime() {
		return this.idleTime;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public boolean isDirty () {
		return dirty;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}

	/**
	 * getId, getTitle, getStartTime, getDuration and getDistance return the same fields as getKey,
	 * getName, getBeginTime, getTotalTime and getTotalDistance.
	 */
	public String getId() {
		return key;
	}

	public String getTitle() {
		return name;
	}

	public long getStartTime() {
		return beginTime;
	}

	public long getDuration() {
		return totalTime;
	}

	public double getDistance() {
		return totalDistance;
	}

	public void setDistance(double distance) {
		this.totalDistance = distance;
	}

	/**
	 * Delegates to saveToPreferences with the same arguments.
	 */
	public void save(SharedPreferences prefs, String prefix, boolean commit) {
		saveToPreferences(prefs, prefix, commit);
	}
	
	/**
	 * Copies the persisted scalars, the addresses and the key. The three Location fields are
	 * assigned by reference, so both objects then share the same Location instances. A null
	 * argument changes nothing. beginDistance, idleTime, lastElevation, maxElevation, dirty and
	 * the unit fields keep this object's values.
	 */
	public void copyFrom (TripStatus other) {
		if (other != null) {
			
			this.createdAt = other.createdAt;
			this.modifiedAt = other.modifiedAt;
			
			this.name = other.name;
			this.note = other.note;
			this.resetMode = other.resetMode;
			this.resetTime = other.resetTime;
			this.finished = other.finished;
			this.trackable = other.trackable;
			this.beginTime = other.beginTime;
			this.endTime = other.endTime;
			this.totalTime = other.totalTime;
			this.movingTime = other.movingTime;
			this.maxTime = other.maxTime;
		
			this.totalDistance = other.totalDistance;
			this.lastAbsDistance = other.lastAbsDistance;
			this.maxDistance = other.maxDistance;
			this.elevationGain = other.elevationGain;
			this.maxSpeed = other.maxSpeed;
			this.lastSpeed = other.lastSpeed;
			this.averageSpeed = other.averageSpeed;
		
			this.startLocation = other.startLocation;
			this.endLocation = other.endLocation;
			this.maxLocation = other.maxLocation;
			this.startAddress = other.startAddress;
			this.endAddress = other.endAddress;
			this.key = other.key;
			
			// The track is copied only into a Track this object already has. When trackData is
			// null, the other trip's track is not taken over.
			if (this.trackData != null) {
				this.trackData.copyFrom(other.trackData);
			}
		}
	}
	
	/**
	 * Zero: the parceled content holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the Parcel constructor's read order. The version
        // goes first so the reader knows whether the location block follows.
        dest.writeInt(version);
        dest.writeString(name);
        dest.writeString(note);
        dest.writeInt(resetMode);
        dest.writeLong(resetTime);
        dest.writeByte((byte )(finished ? 1 : 0));
        dest.writeByte((byte )(trackable ? 1 : 0));
        dest.writeLong(beginTime);
        dest.writeLong(endTime);
        dest.writeLong(totalTime);
        dest.writeLong(movingTime);
        dest.writeLong(maxTime);
        
        dest.writeDouble(totalDistance);
        dest.writeDouble(lastAbsDistance);
        dest.writeDouble(maxDistance);
        dest.writeDouble(elevationGain);
        dest.writeDouble(maxSpeed);
        dest.writeDouble(lastSpeed);
        dest.writeDouble(averageSpeed);
        
        // Presence flag for the optional track; the reader checks it before calling Track.CREATOR.
        dest.writeByte((byte )(trackData != null ? 1 : 0));
        if (trackData != null)
        	trackData.writeToParcel(dest, flags);

        (startLocation != null ? startLocation : new Location("none")).writeToParcel(dest, flags);
        // The start location just written is either the real one or a placeholder with provider
        // "none", which readParcelLocation turns back into null. The end and max locations follow
        // the same rule.
        dest.writeString(startAddress);
        (endLocation != null ? endLocation : new Location("none")).writeToParcel(dest, flags);
        dest.writeString(endAddress);
        (maxLocation != null ? maxLocation : new Location("none")).writeToParcel(dest, flags);
        dest.writeString(key);
	}
	
	/**
	 * True after the internal file loaded, after the CSV parse ran to the end, or after rebuilding
	 * from a Parcel.
	 */
	public boolean isLoaded() {
		return loaded;
	}

    /**
     * Stamps resetTime with the current time in milliseconds and returns the accumulated figures
     * to their declared defaults, including -1 for beginTime, endTime, maxTime and maxDistance.
     * Name, note, resetMode, key, lastElevation and maxElevation are kept. The addresses become
     * null, which toStorageString writes as an empty field, saveToFile as a single space and toCsv
     * as an empty column.
     */
    public void reset() {
		resetTime = System.currentTimeMillis();
    	
        finished = false;
        dirty = false;

        beginTime = -1;
        endTime = -1;
        totalTime = 0;
        movingTime = 0;
        idleTime = 0;
        maxTime = -1;
        beginDistance = 0;
        totalDistance = 0;
        maxDistance = -1;
        lastAbsDistance = 0;
        elevationGain = 0;
        trackable = true;
        maxSpeed = 0;
        lastSpeed = 0;
        averageSpeed = 0;
        trackData = null;

        startLocation = null;
        startAddress = null;
        endLocation = null;
        endAddress = null;
        maxLocation = null;
    }

	/**
	 * Labelled summary of the scalar fields for logs. Its "label:value;" pairs are not in the
	 * positional layout loadFromString expects.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ver:").append(version).append(";");
		builder.append("name:").append(name).append(";");
		builder.append("note:").append(note).append(";");
		builder.append("reset:").append(resetMode).append(";");
		builder.append("reset time:").append(resetTime).append(";");
		builder.append("isFinished:").append(finished ? 1 : 0).append(";");
		builder.append("isTrackable:").append(trackable ? 1 : 0).append(";");
		builder.append("begin time:").append(beginTime).append(";");
		builder.append("end time:").append(endTime).append(";");
		builder.append("total time:").append(totalTime).append(";");
		builder.append("moving time:").append(movingTime).append(";");
		builder.append("max time:").append(maxTime).append(";");
		
		builder.append("total dist:").append(totalDistance).append(";");
		builder.append("last abs dist:").append(lastAbsDistance).append(";");
		builder.append("max dist:").append(maxDistance).append(";");
		builder.append("elevation gain:").append(elevationGain).append(";");
		builder.append("max speed:").append(maxSpeed).append(";");
		builder.append("last speed:").append(lastSpeed).append(";");
		builder.append("average speed:").append(averageSpeed).append(";");

		return builder.toString();
	}
	
    /**
     * Stores the whole state as one string under prefix + "_body". commit() is called only when
     * commit is true; otherwise the editor's change is left uncommitted.
     */
    public void  saveToPreferences(SharedPreferences prefs, String prefix, boolean commit) {
    	SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
			String value = toStorageString();
			e.putString(prefix + "_body", value);
			if (commit) {
				// An OutOfMemoryError or any exception from commit is logged under the tag
				// "TripStatus" and not rethrown, so the caller gets no sign of a failed save.
				try {
					e.commit();
				}
	            catch (OutOfMemoryError oom) {
	            	String val = oom.toString();
	            	if (val != null) Log.e("TripStatus", val);
	            } catch (Exception ioe) { 
		            String val = ioe.toString();
		            if (val != null) Log.e("TripStatus", val);
			    } 	
			}
        }
    }
    
	/** A ';' in a name or note is written as %3B and a '%' as %25, so it separates no fields. */
	private static String escapeSeparator(String text) {
		// '%' is replaced before ';' so the %3B produced for a semicolon is not escaped a second
		// time. For example, "50%;fast" becomes "50%25;fast" and then "50%25%3Bfast".
		// String.valueOf turns a null name or note into the text "null".
		return String.valueOf(text).replace("%", "%25").replace(";", "%3B");
	}

	/**
	 * Undoes escapeSeparator in reverse order. "50%25%3Bfast" becomes "50%25;fast" and then
	 * "50%;fast". A name that really held "%3B" was stored as "%253B", which contains no "%3B", so
	 * it comes back unchanged.
	 */
	private static String unescapeSeparator(String text) {
		return text.replace("%3B", ";").replace("%25", "%");
	}

	/**
	 * Semicolon separated form read back by loadFromString. Layout: 0 version, 1 to 18 the scalar
	 * fields, 19 to 26 start location, 27 start address, 28 to 35 end location, 36 end address, 37
	 * key. A ';' in the name or note is written as %3B and a '%' as %25.
	 */
	public String toStorageString() {
		StringBuilder builder = new StringBuilder();
		builder.append(version).append(";");
		builder.append(escapeSeparator(name)).append(";");
		builder.append(escapeSeparator(note)).append(";");
		builder.append(resetMode).append(";");
		builder.append(resetTime).append(";");
		builder.append(finished ? 1 : 0).append(";");
		builder.append(trackable ? 1 : 0).append(";");
		builder.append(beginTime).append(";");
		builder.append(endTime).append(";");
		builder.append(totalTime).append(";");
		builder.append(movingTime).append(";");
		builder.append(maxTime).append(";");
		
		builder.append(totalDistance).append(";");
		builder.append(lastAbsDistance).append(";");
		builder.append(maxDistance).append(";");
		builder.append(elevationGain).append(";");
		builder.append(maxSpeed).append(";");
		builder.append(lastSpeed).append(";");
		builder.append(averageSpeed).append(";");
		
		// A null location is written as a placeholder with provider "none", which loadFromString
		// turns back into null. maxLocation is not part of this string. A null address is written
		// as an empty field.
		Location loc = startLocation;
        if (loc == null)
        	loc = new Location("none");
        appendLocation(builder, loc);
        builder.append(startAddress != null ? startAddress : "").append(";");
        loc = endLocation;
        if (loc == null)
        	loc = new Location("none");
        appendLocation(builder, loc);
        builder.append(endAddress != null ? endAddress : "").append(";");
        // The trailing separator adds no field on reading, because String.split drops trailing
        // empty strings.
        builder.append(key).append(";");
        
		return builder.toString();
	}

	/**
	 * Writes the same layout as toStorageString into the caller's builder. It returns the
	 * builder's whole contents, including any text that was already in it.
	 */
	public String appendTo(StringBuilder builder) {
		builder.append(version).append(";");
		builder.append(escapeSeparator(name)).append(";");
		builder.append(escapeSeparator(note)).append(";");
		builder.append(resetMode).append(";");
		builder.append(resetTime).append(";");
		builder.append(finished ? 1 : 0).append(";");
		builder.append(trackable ? 1 : 0).append(";");
		builder.append(beginTime).append(";");
		builder.append(endTime).append(";");
		builder.append(totalTime).append(";");
		builder.append(movingTime).append(";");
		builder.append(maxTime).append(";");
		
		builder.append(totalDistance).append(";");
		builder.append(lastAbsDistance).append(";");
		builder.append(maxDistance).append(";");
		builder.append(elevationGain).append(";");
		builder.append(maxSpeed).append(";");
		builder.append(lastSpeed).append(";");
		builder.append(averageSpeed).append(";");
		
		Location loc = startLocation;
        if (loc == null)
        	loc = new Location("none");
        appendLocation(builder, loc);
        builder.append(startAddress != null ? startAddress : "").append(";");
        loc = endLocation;
        if (loc == null)
        	loc = new Location("none");
        appendLocation(builder, loc);
        builder.append(endAddress != null ? endAddress : "").append(";");
        builder.append(key).append(";");

        return builder.toString();
	}
	
	/**
	 * Eight fields in the order longitude, latitude, altitude, accuracy, bearing, speed, time,
	 * provider. parseLocation reads them back in this same order.
	 */
	private StringBuilder appendLocation(StringBuilder builder, Location loc) {
		builder.append(loc.getLongitude()).append(";");
        builder.append(loc.getLatitude()).append(";");
        builder.append(loc.getAltitude()).append(";");
        builder.append(loc.getAccuracy()).append(";");
        builder.append(loc.getBearing()).append(";");
        builder.append(loc.getSpeed()).append(";");
        builder.append(loc.getTime()).append(";");
        builder.append(loc.getProvider()).append(";");
        return builder;
	}
	
    /**
     * Reads the single body string when present. Otherwise it reads the older layout with one
     * preference key per field, using the current field values as defaults, saves everything as a
     * body and removes the old keys, so the older form is migrated once. For a prefix with no
     * stored data at all, this branch still runs, finds no keys and saves the current values as a
     * new body.
     */
    public void loadFromPreferences(SharedPreferences prefs, String prefix) {

    	String body = prefs.getString(prefix + "_body", "");
    	if (body.length() == 0) {
    		// there is no normal body - try old style
	        int aVersion = prefs.getInt(prefix + "_ver", version);
	        name = prefs.getString(prefix + "_name", name);
	        note = prefs.getString(prefix + "_note", note);
	        resetMode = prefs.getInt(prefix + "_reset", resetMode);
	        resetTime = prefs.getLong(prefix + "_resetTime", resetTime);
	        finished = prefs.getBoolean(prefix + "_finished", finished);
	        trackable = prefs.getBoolean(prefix + "_trackable", trackable);
	        beginTime = prefs.getLong(prefix + "_beginTime", beginTime);
	        endTime = prefs.getLong(prefix + "_endTime", endTime);
	        totalTime = prefs.getLong(prefix + "_totalTime", totalTime);
	        movingTime = prefs.getLong(prefix + "_movingTime", movingTime);
	        maxTime = prefs.getLong(prefix + "_maxTime", maxTime);
	        
	        // The older layout stored these as float, so values come back rounded to float
	        // precision.
	        totalDistance = prefs.getFloat(prefix + "_totalDistance", (float)totalDistance);
	        lastAbsDistance = prefs.getFloat(prefix + "_lastAbsDistance", (float)lastAbsDistance);
	        maxDistance = prefs.getFloat(prefix + "_maxDistance", (float)maxDistance);
	        elevationGain = prefs.getFloat(prefix + "_totalElevationGain", (float)elevationGain);
	        maxSpeed = prefs.getFloat(prefix + "_maxSpeed", (float)maxSpeed);
	        lastSpeed = prefs.getFloat(prefix + "_lastSpeed", (float)lastSpeed);
	        averageSpeed = prefs.getFloat(prefix + "_averageSpeed", (float)averageSpeed);
	        if (aVersion > 1) {
		        // loadLocation leaves the provider as "none" when no provider key exists, and that
		        // placeholder becomes a null location below.
		        Location loc = new Location("none");
		        loadLocation(prefs, prefix + "_start_", loc);
		        if (loc.getProvider().equals("none"))
		        	startLocation = null;
		        else
		        	startLocation = loc;
		        startAddress = prefs.getString(prefix + "_startAddress", "");
		        loc = new Location("none");
		        loadLocation(prefs, prefix + "_end_", loc);
		        if (loc.getProvider().equals("none"))
		        	endLocation = null;
		        else
		        	endLocation = loc;
		        endAddress = prefs.getString(prefix + "_endAddress", "");
		        key = prefs.getString(prefix + "_key", "");
	        }
	        
	        // Save to body
	        saveToPreferences(prefs, prefix, true);
	        
			// Clear everything after
			SharedPreferences.Editor e = prefs.edit();
	        // The old keys are removed only after the body has been written above, so the state is
	        // stored in one form or the other throughout.
	        if (e != null) {
	            e.remove(prefix + "_ver");
	            e.remove(prefix + "_name");
	            e.remove(prefix + "_note");
	            e.remove(prefix + "_reset");
	            e.remove(prefix + "_resetTime");
	            e.remove(prefix + "_finished");
	            e.remove(prefix + "_trackable");
	            e.remove(prefix + "_beginTime");
	            e.remove(prefix + "_endTime");
	            e.remove(prefix + "_totalTime");
	            e.remove(prefix + "_movingTime");
	            e.remove(prefix + "_maxTime");
	            
	            e.remove(prefix + "_totalDistance");
	            e.remove(prefix + "_lastAbsDistance");
	            e.remove(prefix + "_maxDistance");
	            e.remove(prefix + "_totalElevationGain");
	            e.remove(prefix + "_maxSpeed");
	            e.remove(prefix + "_lastSpeed");
	            e.remove(prefix + "_averageSpeed");

	            e.remove(prefix + "_start_tdl_lng" );
	            e.remove(prefix + "_start_tdl_lat" );
	            e.remove(prefix + "_start_tdl_alt" );
	            e.remove(prefix + "_start_tdl_acc" );
	            e.remove(prefix + "_start_tdl_brg" );
	            e.remove(prefix + "_start_tdl_spd" );
	            e.remove(prefix + "_start_tdl_tm"  );
	            e.remove(prefix + "_start_tdl_prv" );
	            e.remove(prefix + "_startAddress" );

	            e.remove(prefix + "_end_tdl_lng" );
	            e.remove(prefix + "_end_tdl_lat" );
	            e.remove(prefix + "_end_tdl_alt" );
	            e.remove(prefix + "_end_tdl_acc" );
	            e.remove(prefix + "_end_tdl_brg" );
	            e.remove(prefix + "_end_tdl_spd" );
	            e.remove(prefix + "_end_tdl_tm"  );
	            e.remove(prefix + "_end_tdl_prv" );
	            e.remove(prefix + "_endAddress" );

	            e.remove(prefix + "_key");
	            
	            e.commit();
	        }
            
    	} else {
    		// The prefix is passed along so it can become the key when the body ends early.
    		loadFromString(prefix, body);
    	}
    }

    public void loadFromString(String prefix, String body) {
    	
	    // String.replace is literal, not a regular expression, so only the exact three-character
	    // text "[;]" becomes a single ';'.
	    body = body.replace("[;]", ";");

    	// The regex [;] splits at every ';'. Interior empty fields are kept and trailing empty
    	// ones are dropped. For example, a trip with an empty end address and an empty key ends in
    	// "none;;;", which yields no index 36. Reading it then throws, endAddress keeps its old
    	// value, and key becomes the prefix.
    	String[] params = body.split("[;]");
    	try {
	    	int i = 0;
	    	for (String param : params) {
		    	// The index selects the field, following the layout documented on toStorageString;
		    	// indexes above 18 are left to the location parsing below.
		    	switch(i) {
		    	case 0:
		    		// version
		    		AppUtils.parseIntOrDefault(param, version);
		    		break;
		    	case 1: 
		    		// Only the name and the note are unescaped, since only they are escaped when
		    		// written.
		    		name = unescapeSeparator(param);
		    		break;
		    	case 2: 
		    		note = unescapeSeparator(param);
		    		break;
		    	case 3: 
		    		resetMode = AppUtils.parseIntOrDefault(param, RESET_NONE);
		    		break;
		    	case 4: 
			        resetTime = AppUtils.parseLongOrDefault(param, 0);
		    		break;
		    	case 5: 
			        // Any non-zero integer counts as true. Text that does not parse gives 0, so
			        // finished and trackable both become false in that case.
			        finished = AppUtils.parseIntOrDefault(param, 0) != 0;
		    		break;
		    	case 6: 
			        trackable = AppUtils.parseIntOrDefault(param, 0) != 0;
		    		break;
		    	case 7: 
			        // Times that do not parse become 0, not the -1 that reset uses for unset
			        // times.
			        beginTime = AppUtils.parseLongOrDefault(param, 0);
		    		break;
		    	case 8: 
			        endTime = AppUtils.parseLongOrDefault(param, 0);
		    		break;
		    	case 9: 
			        totalTime = AppUtils.parseLongOrDefault(param, 0);
		    		break;
		    	case 10: 
			        movingTime = AppUtils.parseLongOrDefault(param, 0);
		    		break;
		    	case 11: 
			        maxTime = AppUtils.parseLongOrDefault(param, 0);
		    		break;
		    	case 12: 
		    		// Distances and speeds pass through float parsing, so a double written with
		    		// full precision comes back rounded. For example, 12345.678901 reads back as
		    		// about 12345.679.
		    		totalDistance = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	case 13: 
		    		lastAbsDistance = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	case 14: 
		    		maxDistance = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	case 15: 
		    		elevationGain = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	case 16: 
		    		maxSpeed = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	case 17: 
		    		lastSpeed = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	case 18: 
		    		averageSpeed = AppUtils.parseFloatOrDefault(param, 0f);
		    		break;
		    	}
		    	i++;
		    	// The loop stops once index 18 has been handled, so location parsing starts at 19.
		    	// A body with fewer fields leaves i at its length, and the next read throws into
		    	// the catch below.
		    	if (i > 18) break;
	    	}
	        // A stored provider of "none" marks the placeholder written for a missing location.
	        Location loc = new Location("none");
	        i = parseLocation(params, i, loc);
	        if (loc.getProvider().equals("none"))
	        	startLocation = null;
	        else
	        	startLocation = loc;
	        // Addresses are taken as stored, without unescaping.
	        startAddress = params[i++];
	        loc = new Location("none");
	        i = parseLocation(params, i, loc);
	        if (loc.getProvider().equals("none"))
	        	endLocation = null;
	        else
	        	endLocation = loc;
	        endAddress = params[i++];
	        // Fields parsed before an exception keep their new values, and later fields keep the
	        // old ones. A non-numeric location field throws NumberFormatException, which this
	        // catch does not handle.
	        key = params[i++];
    	} catch (ArrayIndexOutOfBoundsException e) {
    		// body is incomplete - use the prefix as key
    		key = prefix;
    	}
    }

	/**
	 * The older layout kept coordinates as long micro-degrees, so 45500000 becomes 45.5. Missing
	 * keys give 0 and provider "none".
	 */
	private static void loadLocation(SharedPreferences prefs, String prefix, Location loc) {
		loc.setLongitude((double)((double)prefs.getLong(prefix + "tdl_lng", 0) / 1000000.0));
        loc.setLatitude((double)((double)prefs.getLong(prefix + "tdl_lat", 0) / 1000000.0));
        loc.setAltitude(prefs.getFloat(prefix + "tdl_alt", 0));
        loc.setAccuracy(prefs.getFloat(prefix + "tdl_acc", 0));
        loc.setBearing(prefs.getFloat(prefix + "tdl_brg", 0));
        loc.setSpeed(prefs.getFloat(prefix + "tdl_spd", 0));
        loc.setTime(prefs.getLong(prefix + "tdl_tm", 0));
        loc.setProvider(prefs.getString(prefix + "tdl_prv", "none"));
	}

	/**
	 * Reads eight consecutive fields starting at index i and returns the index just past them.
	 * Starting at 19 it returns 27, the start address position.
	 */
	private int parseLocation(String[] params, int i, Location loc) {
		loc.setLongitude(Double.parseDouble(params[i++]));
        loc.setLatitude(Double.parseDouble(params[i++]));
        loc.setAltitude(Float.parseFloat(params[i++]));
        loc.setAccuracy(Float.parseFloat(params[i++]));
        loc.setBearing(Float.parseFloat(params[i++]));
        loc.setSpeed(Float.parseFloat(params[i++]));
        loc.setTime(Long.parseLong(params[i++]));
        loc.setProvider(params[i++]);
	    return i;
	}
	
	/**
	 * Stores trip status in an external file when targetDir is given, otherwise in an internal file.
	 */
    public boolean saveToFile(Context context, String targetDir, String filename) {
        
        // true only when every write and the close finished without an IOException. Failures are
        // swallowed and reported only through the false result.
        boolean result = false;
        FileOutputStream os = null;
        
        // The output is chosen the same way as the input in loadFromFile: external directory
        // first, then internal storage. With both arguments null, nothing is written and false is
        // returned.
        if (targetDir != null)
        	os = FileStorage.openExternalOutput(targetDir, filename, false);
        else if (context != null)
        	os = FileStorage.openInternalOutput(null, filename, context);

        if (os != null) {
            ObjectOutputStream oos;
            try {
                // ObjectOutputStream writes a stream header that the ObjectInputStream in
                // loadFromFile expects to find.
                oos = new ObjectOutputStream(os);
                // The version is written as a long here, though it is an int in other forms;
                // loadFromFile reads it with readLong.
                oos.writeLong(version);
                oos.writeUTF(name);
                oos.writeUTF(note);
                oos.writeInt(resetMode);
                oos.writeLong(resetTime);
                oos.writeBoolean(finished);
                oos.writeBoolean(trackable);
                oos.writeLong(beginTime);
                oos.writeLong(endTime);
                oos.writeLong(totalTime);
                oos.writeLong(movingTime);
                oos.writeLong(maxTime);

                oos.writeDouble(totalDistance);
                oos.writeDouble(lastAbsDistance);
                oos.writeDouble(maxDistance);
                oos.writeDouble(elevationGain);
                oos.writeDouble(maxSpeed);
                oos.writeDouble(lastSpeed);
                oos.writeDouble(averageSpeed);

                // A missing location is written as a TrackPoint built from a placeholder Location.
                // maxLocation is not stored in this file.
                TrackPoint tpStart = (startLocation != null) ? new TrackPoint(startLocation) : new TrackPoint(new Location("ulysse"));
                TrackPoint tpEnd = (endLocation != null) ? new TrackPoint(endLocation) : new TrackPoint(new Location("ulysse"));
                
                tpStart.writeTo(oos);
                tpEnd.writeTo(oos);

                // A null or empty address is written as a single space so each writeUTF call gets
                // text.
                if (startAddress != null && startAddress.length() > 0) {
                	oos.writeUTF(startAddress);
                } else {
                	oos.writeUTF(" ");
                }
                if (endAddress != null && endAddress.length() > 0) {
                	oos.writeUTF(endAddress);
                } else {
                	oos.writeUTF(" ");
                }
                
                oos.close();
                result = true;
            } catch (StreamCorruptedException e1) {
            } catch (IOException e1) {
            }
        }
        return result;
    }
    
    // read trip to the same trip object
    public boolean loadFromFile(Context context, String targetDir, String filename) {
    	
    	// Values are read into locals and copied into the fields only after every read and the
    	// close have succeeded. A truncated or corrupt file therefore leaves the object unchanged
    	// and returns false.
    	SizedFileInputStream is = null;
    	
        if (targetDir != null)
        	is = FileStorage.openExternalInput(targetDir, filename);
        else if (context != null)
        	is = FileStorage.openInternalInput(filename, context);

        if (is == null) {
        	return false;
        }
        
        String myName = "";
        String myNote = "";
        int myRstMode = -1;
        long myRstTime = 0;
        boolean myFinished = false;
        boolean myTrackable = false;
        long myBeginTime = 0;
        long myEndTime = 0;
        long myTotalTime = 0;
        long myMovingTime = 0;
        long myMaxTime = 0;
        
        double myTotalDist = 0;
        double myLastAbsDist = 0;
        double myMaxDist = 0;
        double myElevGain = 0;
        double myMaxSpeed = 0; 
        double myLastSpeed = 0;
        double myAvgSpeed = 0;
        
        TrackPoint tpStart = null;
        TrackPoint tpEnd = null;
        
        try { 
            ObjectInputStream objectInputStream = new ObjectInputStream(is);

            // The version number is read and discarded; the layout that follows is not chosen by
            // it.
            objectInputStream.readLong();
            myName = objectInputStream.readUTF();
        	myNote = objectInputStream.readUTF();
            myRstMode = objectInputStream.readInt();
            myRstTime = objectInputStream.readLong();
            myFinished = objectInputStream.readBoolean();
            myTrackable = objectInputStream.readBoolean();
            myBeginTime = objectInputStream.readLong();
            myEndTime = objectInputStream.readLong();
            myTotalTime = objectInputStream.readLong();
            myMovingTime = objectInputStream.readLong();
            myMaxTime = objectInputStream.readLong();
        	

        	myTotalDist = objectInputStream.readDouble();
        	myLastAbsDist = objectInputStream.readDouble();
        	myMaxDist = objectInputStream.readDouble();
        	myElevGain = objectInputStream.readDouble();
	        myMaxSpeed = objectInputStream.readDouble();
	        myLastSpeed = objectInputStream.readDouble();
	        myAvgSpeed = objectInputStream.readDouble();

            // Each TrackPoint is read in the format that TrackPoint.writeTo produced in
            // saveToFile.
            tpStart = new TrackPoint(objectInputStream);
            tpEnd = new TrackPoint(objectInputStream);
            
            // start and end addresses are read but not restored
            objectInputStream.readUTF();
            objectInputStream.readUTF();

            objectInputStream.close();
            
            name = myName;
        	note = myNote;
            resetMode = myRstMode;
            resetTime = myRstTime;
            finished = myFinished;
            trackable = myTrackable;
            beginTime = myBeginTime;
            endTime = myEndTime;
            totalTime = myTotalTime;
            movingTime = myMovingTime;
            maxTime = myMaxTime;

        	totalDistance = myTotalDist;
        	lastAbsDistance = myLastAbsDist;
        	maxDistance = myMaxDist;
        	elevationGain = myElevGain;
            maxSpeed = myMaxSpeed;
            lastSpeed = myLastSpeed;
            averageSpeed = myAvgSpeed;

            // The assignment compiles, so TrackPoint is a Location type. No placeholder check is
            // made here, so after a successful load both locations are non-null.
            startLocation = tpStart;
            endLocation = tpEnd;
            
 		} catch (StreamCorruptedException e) {
 			return false;
 		} catch (IOException e) {
 			return false;
 		} 

		return true;
    }
    
    /**
     * Returns 0 for text that is not a float. For example, "12,5" gives 0.
     */
    private float parseFloatSafe(String value) {
    	float result = 0f;
    	try {
    		result = Float.parseFloat(value);
    	} catch (NumberFormatException e) {
    		
    	}
    	return result;
    }
    
    /**
     * parse string in "hh:mm:ss" format to long milliseconds
     */
    private long parseDuration(String value) {
    	// For example, "1:02:03" gives (3600 + 120 + 3) * 1000 = 3723000 ms, and "62:15" gives 0
    	// because it has only two parts. The multiplication is done in int before widening, so
    	// results are exact up to about 596 hours.
    	long result = 0;
    	String[] parts = value.split(":");
    	if (parts.length == 3) {
    		try {
    			int hour = Integer.parseInt(parts[0]);
    			int minute = Integer.parseInt(parts[1]);
    			int second = Integer.parseInt(parts[2]);
    			result = (hour*60*60 + minute*60 + second) * 1000;
    		} catch (NumberFormatException e) {
        		
        	}
    	}
    	return result;
    }
    
    /**
     * Expects time as "h:m:s" and date as "d/m/y", day first. Any other shape, or a non-integer
     * part, gives 0.
     */
    private long parseDateTime(String timeStr, String dateStr) {
    	long result = 0;
    	String[] timeParts = timeStr.split(":");
    	String[] dateParts = dateStr.split("/");
    	if (timeParts.length == 3 && dateParts.length == 3) {
    		try {
    			int hour = Integer.parseInt(timeParts[0]);
    			int minute = Integer.parseInt(timeParts[1]);
    			int second = Integer.parseInt(timeParts[2]);
    			int day = Integer.parseInt(dateParts[0]);
    			int month = Integer.parseInt(dateParts[1]);
    			int year = Integer.parseInt(dateParts[2]);
    			// months in the file are 1-based, calendar months are 0-based
    			GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hour, minute, second);
    			result = gc.getTimeInMillis();
    		} catch (NumberFormatException e) {
        		
        	}
    	}
    	return result;
    }
    
    /**
     * Formats the trip as one CSV line, optionally preceded by a header line.
     */
	public String toCsv(Context ctx, Resources resources, boolean enabled, boolean header) {
		// Reloads units first, so the factors and labels below follow the current preferences
		// rather than earlier ones.
		applyUnits(ctx, resources);

		StringBuilder builder = new StringBuilder();

		// The calendar first holds the begin time, then is moved to the end time with
		// AppUtils.setUtcTime and reused for the end columns.
		Calendar start_date = AppUtils.getUtcCalendar(beginTime);
		
		String speedUnits = "(" + speedLabel + "),"; 
		String distanceUnits = "(" + distanceLabel + "),";
		if (header) {
			builder.append(resources.getString(R.string.csv_trip_name));
			builder.append(resources.getString(R.string.csv_trip_begin_time));
			builder.append(resources.getString(R.string.csv_trip_begin_date));
			builder.append(resources.getString(R.string.csv_trip_end_time));
			builder.append(resources.getString(R.string.csv_trip_end_date));
			builder.append(resources.getString(R.string.csv_trip_distance));	builder.append(distanceUnits);
			builder.append(resources.getString(R.string.csv_trip_duration));
			builder.append(resources.getString(R.string.csv_trip_avr_speed));	builder.append(speedUnits);
			builder.append(resources.getString(R.string.csv_trip_mavr_speed));	builder.append(speedUnits);
			builder.append(resources.getString(R.string.csv_trip_max_speed));	builder.append(speedUnits);

			// When enabled, the detail column headers are plain. Otherwise each gets a "(Pro)"
			// suffix, and the data row below fills those eight columns with blanks and zeros.
			if (enabled) {
				builder.append(resources.getString(R.string.csv_trip_begin_coord_lat)).append(',');
				builder.append(resources.getString(R.string.csv_trip_begin_coord_lon)).append(',');
				builder.append(resources.getString(R.string.csv_trip_begin_addr)).append(',');
				builder.append(resources.getString(R.string.csv_trip_end_coord_lat)).append(',');
				builder.append(resources.getString(R.string.csv_trip_end_coord_lon)).append(',');
				builder.append(resources.getString(R.string.csv_trip_end_addr)).append(',');
				builder.append(resources.getString(R.string.csv_trip_moving_time)).append(',');
				builder.append(resources.getString(R.string.csv_trip_idle_time)).append(",\n");
			} else {
				builder.append(resources.getString(R.string.csv_trip_begin_coord_lat)).append("(Pro),");
				builder.append(resources.getString(R.string.csv_trip_begin_coord_lon)).append("(Pro),");
				builder.append(resources.getString(R.string.csv_trip_begin_addr)).append("(Pro),");
				builder.append(resources.getString(R.string.csv_trip_end_coord_lat)).append("(Pro),");
				builder.append(resources.getString(R.string.csv_trip_end_coord_lon)).append("(Pro),");
				builder.append(resources.getString(R.string.csv_trip_end_addr)).append("(Pro),");
				builder.append(resources.getString(R.string.csv_trip_moving_time)).append("(Pro),");
				// The header ends with a newline so the data row starts on its own line.
				builder.append(resources.getString(R.string.csv_trip_idle_time)).append("(Pro),").append('\n');
			}
		}
		
		builder.append(name).append(',');
		// Parts are not zero-padded, so a time may read 9:5:7. The month is incremented because
		// Calendar months start at 0. The order matches what parseDateTime expects.
		builder.append(start_date.get(Calendar.HOUR_OF_DAY)).append(":").append(start_date.get(Calendar.MINUTE)).append(":").append(start_date.get(Calendar.SECOND)).append(","); 
		builder.append(start_date.get(Calendar.DAY_OF_MONTH)).append("/").append(start_date.get(Calendar.MONTH)+1).append("/").append(start_date.get(Calendar.YEAR)).append(",");
		AppUtils.setUtcTime(start_date, endTime);
		builder.append(start_date.get(Calendar.HOUR_OF_DAY)).append(":").append(start_date.get(Calendar.MINUTE)).append(":").append(start_date.get(Calendar.SECOND)).append(",");
		builder.append(start_date.get(Calendar.DAY_OF_MONTH)).append("/").append(start_date.get(Calendar.MONTH)+1).append("/").append(start_date.get(Calendar.YEAR)).append(","); 
		// Truncated, not rounded, to one decimal. For example, 12345 m in km gives floor(123.45) /
		// 10 = 12.3.
		builder.append(Math.floor(totalDistance*distanceFactor*10.0)/10.0).append(","); 
		// 3723000 ms becomes 3723 s, formatted as 1:02:03. Hours are not wrapped at 24.
		long seconds = totalTime / 1000;
		long sec = seconds%60;
		long mins = (seconds/60)%60;
		long hrs = seconds/3600;
		String durationStr = String.format(Locale.US, "%d:%02d:%02d", hrs, mins, sec);
		builder.append(durationStr).append(","); 
		// Truncated to two decimals. For example, 10.005 m/s times 3.6 is 36.018, written as
		// 36.01.
		builder.append(Math.floor(averageSpeed*speedFactor*100.0)/100.0).append(",");
		// The moving average divides metres by whole seconds of moving time. For example, 12000 m
		// over 1200000 ms gives 10 m/s, which is 36.0 km/h. Zero distance, or under one second of
		// moving time, writes "0.0" and avoids dividing by zero.
		if (totalDistance == 0 || (movingTime/1000) == 0) {
			builder.append("0.0").append(",");
		} else {
			builder.append(Math.floor(totalDistance/(movingTime/1000)*speedFactor*100.0)/100.0).append(",");
		}
		
		// No trailing comma here; each branch below starts its own columns.
		builder.append(Math.floor(maxSpeed*speedFactor*100.0)/100.0);
		
		if (enabled) {
			// add detailed info
			builder.append(",");
			if (startLocation != null) {
				// Format 0 of Location.convert gives plain decimal degrees. A missing location
				// leaves both coordinate columns empty.
				builder.append(Location.convert(startLocation.getLatitude(), 0)).append(",");
				builder.append(Location.convert(startLocation.getLongitude(), 0)).append(",");
			} else {
				builder.append(",");
				builder.append(",");
			}
			if (startAddress != null) {
				// Newlines, as joined by addressToString, become spaces so the address stays on
				// one CSV line.
				builder.append(startAddress.replace('\n', ' ')).append(",");
			} else {
				builder.append(",");
			}

			if (endLocation != null) {
				builder.append(Location.convert(endLocation.getLatitude(), 0)).append(",");
				builder.append(Location.convert(endLocation.getLongitude(), 0)).append(",");
			} else {
				builder.append(",");
				builder.append(",");
			}
			if (endAddress != null) {
				builder.append(endAddress.replace('\n', ' ')).append(",");
			} else {
				builder.append(",");
			}
			seconds = movingTime / 1000;
			sec = seconds%60;
			mins = (seconds/60)%60;
			hrs = seconds/3600;
			durationStr = String.format(Locale.US, "%d:%02d:%02d", hrs, mins, sec);
			builder.append(durationStr).append(",");
			// Idle time is total time minus moving time, formatted the same way as the other
			// durations.
			seconds = (totalTime - movingTime) / 1000;
			sec = seconds%60;
			mins = (seconds/60)%60;
			hrs = seconds/3600;
			durationStr = String.format(Locale.US, "%d:%02d:%02d", hrs, mins, sec);
			builder.append(durationStr);
		} else {
			// Produces the same eight detail columns as the enabled branch: six empty ones, then
			// "0" for moving time and idle time.
			builder.append(",");
			builder.append(",");
			builder.append(",");
			builder.append(",");
			builder.append(",");
			builder.append(",");
			builder.append(",");
			builder.append("0,");
			builder.append("0");
		}
		
		return builder.toString();
	}
    
	/**
	 * Preferences hold the choices as integer strings. A non-numeric value makes Integer.parseInt
	 * throw NumberFormatException. With null preferences, every unit field keeps its current
	 * value.
	 */
	public void applyUnits(Context context, Resources res) {
		
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
        
        // units depends on preferences settings
		if (prefs != null) {
			
			String value;
	
	        value = prefs.getString("PREF_COORDINATES_FORMAT", "0");
	        coordinatesFormat = Integer.parseInt(value);
	        
	        // speed & distance units
	        value = prefs.getString("PREF_DISTANCE_UNITS", "1");
	        // The default "1" selects miles. For example, "3" selects nautical miles with factor
	        // 0.00054, so 10000 m shows as 5.4. Any unlisted number falls to kilometres.
	        distanceUnits = Integer.parseInt(value);
			switch (distanceUnits) {
			case 1:		// miles
				distanceLabel = res.getString(R.string.dist_units_miles_f);
				distanceFactor = 0.000621;
				break;
			case 2:		// miles - yard
				distanceLabel = res.getString(R.string.dist_units_miles_y);
				distanceFactor = 0.000621;
				break;
			case 3:		// nautical miles
				distanceLabel = res.getString(R.string.dist_units_naval);
				distanceFactor = 0.00054;
				break;
			default:	// km
				distanceLabel = res.getString(R.string.dist_units_km);
				distanceFactor = 1.0/1000.0;
				break;
			}
	
			int oldValue = speedUnits;
	        value = prefs.getString("PREF_SPEED_UNITS", "1");
	        speedUnits = Integer.parseInt(value);
			// The default "1" selects mph. For example, "2" gives knots, so 10 m/s shows as about
			// 19.44; 0 or any unlisted value gives km/h.
			switch (speedUnits) {
			case 1:		// mph
				speedLabel = res.getString(R.string.speed_units_ml);
				speedFactor = 2.236936;
				break;
			case 2:		// knots
				speedLabel = res.getString(R.string.speed_units_knots);
				speedFactor = 1.943844;
				break;
			case 0:		// km
			default:
				speedLabel = res.getString(R.string.speed_units_km);
				speedFactor = 3.6;
				break;
			}
	        
	        use24Clock = prefs.getBoolean("PREF_24_CLOCK", false);
		}
	}
	
    
    public static String addressToString(Address address) {
    	StringBuilder res = new StringBuilder();
    	int lines=address.getMaxAddressLineIndex();
		for(int j=0; j<=lines; j++){
			if (address.getAddressLine(j)!=null && j < lines)
				res.append(address.getAddressLine(j)).append("\n");
			else
				res.append(address.getAddressLine(j));
		}
		return res.toString();
    }
    
    /**
     * eventType is 0 for the start address and 1 for the end address, as notifyListeners passes
     * them.
     */
    public interface StatusListener {
    	void onStatusChanged(int eventType, int status, int code);
    }
    
    /**
     * Request code 100 marks the start location and 200 the end location, as set when the
     * GeocodeRequest is built. Listeners are told the outcome before the address is stored.
     * Addresses and raw messages are stored only for result code 2.
     */
    @Override
	public void onResult(GeocodeTask task, int start_end, int code, int maxResults, 
			List<Address> addresses, String msg) {

    	notifyListeners((start_end == 100) ? 0 : 1, code, maxResults);
    	
    	if (code == 2 || code == 2) {
			// Only the first returned address is used.
			if (addresses != null && addresses.size() > 0) {
				Address addr = addresses.get(0);
				if (start_end == 100) {
					startAddress = addressToString(addr);
					// Clearing the reference under the lock means the next geocodeStart builds a
					// new GeocodeTask instead of reusing this one.
					synchronized (startLock){
						startGeocodeTask = null;
					}
				} else
				if (start_end == 200) {
					endAddress = addressToString(addr);
					synchronized (endLock){
						endGeocodeTask = null;
					}
				}
			} else {
				// address is empty -- keep the raw message
                if (start_end == 100) {
                	// With no address, the raw message is kept instead, wrapped at width 20 when
                	// present. The address field is set to null.
                	startAddressRaw = msg;
                	startAddress = null;
                	if (msg != null)
                		startAddressRaw = AppUtils.wrapText(msg, 20);
					synchronized (startLock){
						startGeocodeTask = null;
					}
				} else
				if (start_end == 200) {
                	endAddressRaw = msg;
                	endAddress = null;
                	if (msg != null)
                		endAddressRaw = AppUtils.wrapText(msg, 20);
					synchronized (endLock){
						endGeocodeTask = null;
					}
				}
			}
    	}
	}	

    /**
     * Geocode state for each end. The task reference is read and replaced under its lock. The
     * pending flag records a request that waits for a usable location.
     */
    private volatile GeocodeTask startGeocodeTask = null;
    private Object startLock = new Object();
    private boolean pendingStart = false;
    
    private GeocodeTask endGeocodeTask = null;
    private Object endLock = new Object();
    private boolean pendingEnd = false;
    
    /**
     * Listener lists, each locked on its own monitor while notifyListeners walks it.
     */
    private ArrayList<StatusListener> startListeners = new ArrayList<StatusListener>();
    private ArrayList<StatusListener> endListeners = new ArrayList<StatusListener>();
    
    /**
     * Returns true and leaves the task alone when it reports status 1. Otherwise any task is
     * cancelled and its reference cleared, and the method returns false.
     */
    public boolean cancelStartGeocode() {
		synchronized (endLock) {
        	if (startGeocodeTask != null) {
           		if (startGeocodeTask.getGeocodeStatus() != 1) {
        			startGeocodeTask.cancel(true);
        			startGeocodeTask = null;
        		} else {
           			return true;
           		}
        	}
		}
    	return false;
    }
    
    /**
     * Does nothing without network access. An existing task is reused. Without a start location
     * the request is marked pending, and updateStartLocation runs it later. Start listeners
     * receive status 1 when the request is started. An IllegalStateException from executing a task
     * that is already running is ignored.
     */
    public synchronized void geocodeStart(Context context) {
        // start reverse geocode request
    	boolean haveInet = AppUtils.isNetworkAvailable(context);
        if (haveInet) {
			synchronized (startLock){
				if (startGeocodeTask == null)
					startGeocodeTask = new GeocodeTask(); 
				startGeocodeTask.context = context;
				if (startLocation == null)
					pendingStart = true;
				else try {
	               	startGeocodeTask.execute(new GeocodeRequest[] {new GeocodeRequest(startLocation, 100, this)});
	               	notifyListeners(0, 1, 0);
	            } catch (IllegalStateException e) {
	            	/* catch exception : Can not execute task: the task is already running */
	            }
			}
        }
    }
    
	/**
	 * The location is stored unconditionally. A pending request runs only when a task exists and
	 * the new location is non-null with a provider other than "none", so a placeholder keeps the
	 * request waiting.
	 */
	public void updateStartLocation(Location loc) {
		startLocation = loc;
		synchronized (startLock){
			if (pendingStart && startGeocodeTask != null && loc != null) {
				// pending start geocode task became active
				if (!startLocation.getProvider().equals("none")) {
					pendingStart = false;
                   	startGeocodeTask.execute(new GeocodeRequest[] {new GeocodeRequest(startLocation, 100, this)});
                  	notifyListeners(0, 1, 0);
				}
			}
		}
	}
	
	/**
	 * Same rule as updateStartLocation, using request code 200 and end listeners (level 1).
	 */
	public void updateEndLocation(Location loc) {
		endLocation = loc;
		synchronized (endLock){
			if (pendingEnd && endGeocodeTask != null && loc != null) {
				// pending end geocode task became active
				if (!endLocation.getProvider().equals("none")) {
					pendingEnd = false;
                   	endGeocodeTask.execute(new GeocodeRequest[] {new GeocodeRequest(endLocation, 200, this)});
                  	notifyListeners(1, 1, 0);
				}
			}
		}
	}
	
	/**
	 * Level 0 notifies start listeners and level 1 end listeners; any other level notifies no one.
	 * Callbacks run on the calling thread while the list's lock is held.
	 */
	private void notifyListeners(int level, int status, int code) {
		if (level == 0) {
			synchronized (startListeners) {
				for (StatusListener l : startListeners)
					l.onStatusChanged(0, status, code);
			}
		} else if (level == 1) {
			synchronized (endListeners) {
				for (StatusListener l : endListeners)
					l.onStatusChanged(1, status, code);
			}
		}
	}

	private static class Lock2 {
	}

}
