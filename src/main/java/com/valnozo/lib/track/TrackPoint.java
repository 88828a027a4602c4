package com.valnozo.lib.track;

import android.location.Location;

import com.valnozo.lib.geo2.LatLon;
import com.valnozo.lib.geo2.MGRSRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * Class to represent a single location fix associated with exact longitude, latitude and time of measurements
 */
public class TrackPoint extends Location {
	
	private static final long serialVersionUID = 1L;
	private static final String strUnknown = "Un";
	private static final String strPhantom = "Ph";
	private static final String strUlysse = "Ul";
	private static final char providerUnknown = 'x';
	private static final char providerGps = 'g';
	private static final char providerNetwork = 'n';
	private static final char providerPhantom = 'p';
	private static final char providerUlysse = 'u';
	private static final char providerGlonass = 'l';
	
	private char mProvider = providerUnknown;
	private MGRSRef mgrs;
	
	private long id;
	private double altCorrection = 0.;
	private int scale = 0; // scale of the correction surface
	
    private boolean bSimple = false;
    
    // flag indicating that the point already has been saved
    public boolean saved = false;

    /*** DB  properties description ***/
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    public static final String COLUMN_TYPE_LONGITUDE = "INTEGER";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_TYPE_LATITUDE = "INTEGER";
    public static final String COLUMN_NAME_TIME = "time";
    public static final String COLUMN_TYPE_TIME = "INTEGER";
    public static final String COLUMN_NAME_MGRS = "mgrs";
    public static final String COLUMN_TYPE_MGRS = "TEXT";
    public static final String COLUMN_NAME_PROVIDER = "provider";
    public static final String COLUMN_TYPE_PROVIDER = "TEXT";
    public static final String COLUMN_NAME_ALTITUDE = "elevation";
    public static final String COLUMN_TYPE_ALTITUDE = "FLOAT";
    public static final String COLUMN_NAME_ACCURACY = "accuracy";
    public static final String COLUMN_TYPE_ACCURACY = "FLOAT";
    public static final String COLUMN_NAME_SPEED = "speed";
    public static final String COLUMN_TYPE_SPEED = "FLOAT";
    public static final String COLUMN_NAME_BEARING = "bearing";
    public static final String COLUMN_TYPE_BEARING = "FLOAT";
    public static final String COLUMN_NAME_SCALE = "scale";
    public static final String COLUMN_TYPE_SCALE = "INTEGER";
	
	/**
	 * Creates tracking point with the current time as ID.
	 * Provider is set to the internal one, time not set
	 * @param lat latitude
	 * @param lon longitude
	 */
	public TrackPoint(double lat, double lon) {
		super(strUlysse);
		mProvider = providerUlysse;
		LatLon latLon = new LatLon(lat, lon);
		mgrs = latLon.toMGRSRef();
		setLatitude(lat);
		setLongitude(lon);
		id = System.currentTimeMillis();
	}

	/**
	 * Creates tracking point. 
	 * @param lat - latitude
	 * @param lon - longitude
	 * @param idFix - unique ID
	 */
	public TrackPoint(double lat, double lon, long idFix) {
		super(strUlysse);
		mProvider = providerUlysse;
		LatLon latLon = new LatLon(lat, lon);
		mgrs = latLon.toMGRSRef();
		setLatitude(lat);
		setLongitude(lon);
		id = idFix;
	}

	/**
	 * Creates tracking point. 
	 * @param idFix - unique ID
	 * @param lat - latitude
	 * @param lon - longitude
	 * @param strMgrs - MGRS reference string
	 */
	public TrackPoint(long idFix, double lat, double lon,  String strMgrs) {
		super(strUlysse);
		mProvider = providerUlysse;
		mgrs = new MGRSRef(strMgrs);
		setLatitude(lat);
		setLongitude(lon);
		id = idFix;
	}

	/**
	 * Creates tracking point using base class object
	 * @param l base location
	 */
	public TrackPoint (Location l) {
		// The copied base location keeps its own provider name, and mProvider is derived from it.
		super(l);
		intSetProvider(getProvider());
		LatLon latLon = new LatLon(l.getLatitude(), l.getLongitude());
		mgrs = latLon.toMGRSRef();
		id = System.currentTimeMillis();
	}
	
	/**
	 * Creates tracking point using base class object
	 * @param l base location
	 * @param idFix unique id
	 */
	public TrackPoint (Location l, long idFix) {
		super(l);
		intSetProvider(getProvider());
		LatLon latLon = new LatLon(l.getLatitude(), l.getLongitude());
		mgrs = latLon.toMGRSRef();
		id = idFix;
	}
	
	/**
	 * Creates tracking point specifying provider name
	 * @param provider of fix
	 */
	public TrackPoint(String provider) {
		super(provider);
		intSetProvider(provider);
		// The base location has no coordinates set yet, so the MGRS reference is built from the
		// default latitude and longitude until the setters give the real fix.
		LatLon latLon = new LatLon(getLatitude(), getLongitude());
		mgrs = latLon.toMGRSRef();
		id = System.currentTimeMillis();
	}

	/**
	 * Creates tracking point specifying provider name and MGRS string
	 * @param provider of fix
	 * @param strMgrs MGRS reference string
	 */
	public TrackPoint(String provider, String strMgrs) {
		super(provider);
		intSetProvider(provider);
		// Latitude and longitude are not set here; the MGRS string is the only position until the
		// setters are called, and they replace it with the reference of the coordinates.
		mgrs = new MGRSRef(strMgrs);
		id = System.currentTimeMillis();
	}

	
    /**
     * Constructor from binary stream
     * @param src stream of input
     * @throws IOException
     */
    public TrackPoint(DataInputStream src) throws IOException {
    	super("gps");

    	// The leading long is the format version written as 1 by writeToStream; it is read and
    	// discarded, so a future format change must branch on it here.
    	src.readLong(); // object version
    	
    	id = src.readLong();
    	// Fields are read in exactly the order writeToStream and writeToFile write them;
    	// reordering either side corrupts every later field.
    	mProvider = src.readChar();
    	altCorrection = src.readDouble();
    	setLongitude(src.readDouble());
    	setLatitude(src.readDouble());
    	setAltitude(src.readDouble());

    	setAccuracy(src.readFloat());
    	setBearing(src.readFloat());
    	setSpeed(src.readFloat());
    	setTime(src.readLong());
        mgrs = new MGRSRef(src);
        // The base provider name is rebuilt from the one-character code, so any code not mapped in
        // getFullProvider comes back as "Un".
        super.setProvider(getFullProvider(mProvider));
    }

    
    /**
     * Constructor from binary stream
     * @param src stream of input
     * @throws IOException
     */
    public TrackPoint(ObjectInputStream src) throws IOException {
    	super("gps");

    	src.readLong(); // object version
    	
    	id = src.readLong();
    	mProvider = src.readChar();
    	altCorrection = src.readDouble();
    	setLongitude(src.readDouble());
    	setLatitude(src.readDouble());
    	setAltitude(src.readDouble());

    	setAccuracy(src.readFloat());
    	setBearing(src.readFloat());
    	setSpeed(src.readFloat());
    	setTime(src.readLong());
        mgrs = new MGRSRef(src);
        super.setProvider(getFullProvider(mProvider));
    }
    
    /**
     * Constructor from binary stream
     * @param src stream of input
     * @param provider name of position provider
     * @throws IOException
     */
    public TrackPoint(ObjectInputStream src, String provider) throws IOException {
    	super(provider);

    	src.readLong(); // object version
    	
    	id = src.readLong();
    	mProvider = src.readChar(); // this value can be unknown
    	// The stored code is overwritten from the given name, so a name not matched in
    	// intSetProvider yields 'x' even if the stream held a valid code.
    	intSetProvider(provider);  // provider code is taken from the given name
    	altCorrection = src.readDouble();
    	setLongitude(src.readDouble());
    	setLatitude(src.readDouble());
    	setAltitude(src.readDouble());

    	setAccuracy(src.readFloat());
    	setBearing(src.readFloat());
    	setSpeed(src.readFloat());
    	setTime(src.readLong());
        // This constructor never calls setProvider, so the base name stays exactly the caller's
        // string rather than the mapped full name.
        mgrs = new MGRSRef(src);
    }

    /**
     * @return unique ID
     */
    public long getId() {
    	return id;
    }
    
    /** 
     * Sets unique ID for point
     * @param idFix ID
     */
    public void setId(long idFix) {
    	id = idFix;
    }
    
    /**
     * Sets scale attribute of the point
     * @param val
     */
    public void setScale(int val) {
    	scale = val;
    }
    
    /**
     * returns scale attribute
     * @return
     */
    public int getScale() {
    	return scale;
    }
    
    @Override
    public void setLatitude(double latitude) {
    	super.setLatitude(latitude);
    	mgrs = null;
    }
    
    @Override
    public void setLongitude(double longitude) {
    	super.setLongitude(longitude);
    	mgrs = null;
    }
    
    /**
     * Completely overrides provider info
     * @param provider name of provider
     */
    @Override
    public void setProvider(String provider) {
    	// fill base atribute
    	super.setProvider(provider);
    	// code character representation
    	intSetProvider(provider);
    }
    
    /**
     * internal method to set provider as ID
     * @param provider
     */
    private void intSetProvider(String provider) {
        // Only "gps", "network", "Ph" and "Ul" map to codes; "Un" and any other name map to 'x',
        // and getFullProvider maps 'x' back to "Un".
        if (provider.contentEquals("gps")) {
        	mProvider = providerGps;
        } else {
        	if (provider.contentEquals("network")) {
            	mProvider = providerNetwork;
        	} else {
                if (provider.contentEquals(strPhantom)) {
                	mProvider = providerPhantom;
            	} else {
                    if (provider.contentEquals(strUlysse)) {
                    	mProvider = providerUlysse;
                	} else {
                    	mProvider = providerUnknown;
                    }
                }
        	}
        }
    }

    /**
     * Returns full name of provider
     * @return
     */
    private String getFullProvider(char in) {
    	// The code 'l' has no case here, so it reads back as "Un"; intSetProvider never produces
    	// it.
    	switch (in) {
    	case providerGps:
    		return "gps";
    	case providerNetwork:
    		return "network";
    	case providerUlysse:
    		return strUlysse;
    	case providerPhantom:
    		return strPhantom;
    	default:
    		return strUnknown;
    	}
    }

    
	/**
	 * returns MGRS reference associated with this point, built from the coordinates once they
	 * were set
	 */
	public MGRSRef getMGRS() {
		if (mgrs == null)
			mgrs = new LatLon(getLatitude(), getLongitude()).toMGRSRef();
		return mgrs;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns value of correction supplied by altitude surface
	 * @return
	 */
	public double getAltCorrection() {
		return altCorrection;
	}

	/**
	 * sets altitude correction value
	 */
	public void setAltCorrection(double val) {
		altCorrection = val;
	}

	public double getAltitudeCorr() {
		// Adds the surface correction to the raw altitude; the raw value from getAltitude is left
		// unchanged.
		return super.getAltitude() + altCorrection;
	}
	
	/**
	 * Returns approximate distance between points using MGRS coordinates. 
	 * Can be less precise on zone borders.
	 */
	public float distanceTo(TrackPoint pt) {
		float res;
		
		MGRSRef mgrs1 = getMGRS();
		MGRSRef mgrs2 = pt.getMGRS();
		// Within one zone the distance is plain Euclidean on northing and easting, for example dN
		// 300 and dE 400 give 500. Products are taken in double so large int differences cannot
		// overflow.
		if (mgrs1.isSameZone(mgrs2)) {
			int dN = mgrs1.getNorthing() - mgrs2.getNorthing();
			int dE = mgrs1.getEasting() - mgrs2.getEasting();
			res = (float)Math.sqrt((double) dN * dN + (double) dE * dE);
		} else {
			// Across zones the grid offsets are not comparable, so the spheroidal distance from
			// Location is used.
			res = super.distanceTo(pt);
		}
		return res;
	}

	/**
	 * Returns more precise distance between points
	 */
	public float preciseDistanceTo(TrackPoint pt) {
		return super.distanceTo(pt);
	}
	
    /**
     * Writes content of track point to stream. 
     * The version of object plus unique ID is written to stream
     * @param dest stream
     * @throws IOException
     */
    public void writeToStream(DataOutputStream dest) throws IOException {
    	// Format version 1; each field must match the reading constructors in type and order.
    	// Scale and the saved flag are not written, so they are lost in a round trip.
    	dest.writeLong(1);
    	dest.writeLong(id);
    	dest.writeChar(mProvider);
    	dest.writeDouble(altCorrection);
    	dest.writeDouble(getLongitude());
    	dest.writeDouble(getLatitude());
    	dest.writeDouble(getAltitude());
    	dest.writeFloat(getAccuracy());
    	dest.writeFloat(getBearing());
    	dest.writeFloat(getSpeed());
    	dest.writeLong(getTime());
    	getMGRS().writeToStream(dest);
    }

    /**
     * Writes content of track point to stream. 
     * The version of object plus unique ID is written to stream
     * @param dest stream
     * @throws IOException
     */
    public void writeToStream(ObjectOutputStream dest) throws IOException {
    	dest.writeLong(1);
    	dest.writeLong(id);
    	dest.writeChar(mProvider);
    	dest.writeDouble(altCorrection);
    	dest.writeDouble(getLongitude());
    	dest.writeDouble(getLatitude());
    	dest.writeDouble(getAltitude());
    	dest.writeFloat(getAccuracy());
    	dest.writeFloat(getBearing());
    	dest.writeFloat(getSpeed());
    	dest.writeLong(getTime());
    	getMGRS().writeToStream(dest);
    }
    
    
    /**
     * Writes content of track point to file. 
     * The version of object plus unique ID is written to file
     * @param dest file output
     * @throws IOException
     */
    public void writeToFile(RandomAccessFile dest) throws IOException {
    	dest.writeLong(1);
    	dest.writeLong(id);
    	dest.writeChar(mProvider);
    	dest.writeDouble(altCorrection);
    	dest.writeDouble(getLongitude());
    	dest.writeDouble(getLatitude());
    	dest.writeDouble(getAltitude());
    	dest.writeFloat(getAccuracy());
    	dest.writeFloat(getBearing());
    	dest.writeFloat(getSpeed());
    	dest.writeLong(getTime());
    	// The MGRS reference is written last and read last by the stream constructors.
    	getMGRS().writeToFile(dest);
    }

}
