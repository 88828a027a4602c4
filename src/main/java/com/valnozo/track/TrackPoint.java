package com.valnozo.track;

import android.location.Location;
import android.location.LocationManager;

import com.valnozo.util.geo.MgrsReference;
import com.valnozo.toolcore.util.GeoMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * Location subclass that adds a wall-clock timestamp, a one-char provider code, a stored distance
 * and MGRS extras. It is saved as a fixed binary record that two readers and three writers must
 * keep in the same field order.
 */
public class TrackPoint extends Location {

	private long timestamp;
	/**
	 * Set by setProvider and the copying constructor, so it stays 'x' until a provider is known.
	 */
	private char providerCode = 'x';
	public boolean active = false;
	/**
	 * Set once the point is written to the track file or an export.
	 */
	public boolean saved = false;
	private final MgrsReference extras;
	
	private double distance = 0.0;
	private int flags = 0;
	private boolean dirty = false;
	private double altitudeOffset = 0.0;
	
	/**
	 * Creates a copy of the location instance implemented as TrackPoint class
	 * @param l location to copy from
	 */
	public TrackPoint(Location l) {
		super(l);
		if (l.getProvider() != null)
			encodeProvider(l.getProvider());
		extras = new MgrsReference();
		// Creation time of this copy. The fix time stays in getTime().
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Constructs instance of the TrackPoint class from the data input stream
	 */
	public TrackPoint(DataInputStream dis) throws IOException {
		super(LocationManager.GPS_PROVIDER);
		// Record order: version long, timestamp, provider char, distance, longitude, latitude,
		// altitude, accuracy, bearing, speed, fix time, then the MGRS block. Longitude comes
		// before latitude.
		long version = dis.readLong();
		timestamp = dis.readLong();
		providerCode = dis.readChar();
		distance = dis.readDouble();
		this.setLongitude(dis.readDouble());
		this.setLatitude(dis.readDouble());
		this.setAltitude(dis.readDouble());
		this.setAccuracy(dis.readFloat());
		this.setBearing(dis.readFloat());
		this.setSpeed(dis.readFloat());
		this.setTime(dis.readLong());
		extras = new MgrsReference(dis);	
		// Calls super to skip re-encoding. An unknown stored code maps to "Un", which the override
		// would turn back into 'x'.
		super.setProvider(providerFromCode(providerCode));
	}

	/**
	 * Constructs instance of the TrackPoint class from the object input stream
	 */
	public TrackPoint(ObjectInputStream ois) throws IOException {
		super(LocationManager.GPS_PROVIDER);
		// Same layout as the DataInputStream constructor; any change must be made in both.
		long version = ois.readLong();
		timestamp = ois.readLong();
		providerCode = ois.readChar();
		distance = ois.readDouble();
		this.setLongitude(ois.readDouble());
		this.setLatitude(ois.readDouble());
		this.setAltitude(ois.readDouble());
		this.setAccuracy(ois.readFloat());
		this.setBearing(ois.readFloat());
		this.setSpeed(ois.readFloat());
		this.setTime(ois.readLong());
		extras = new MgrsReference(ois);	
		super.setProvider(providerFromCode(providerCode));
	}
	
    /**
     * Keeps providerCode in step with the provider string so the writers store it.
     */
    @Override
    public void setProvider(String provider) {
    	super.setProvider(provider);
    	encodeProvider(provider);
    }
    
    /**
     * Maps gps to 'g', network to 'n', "Ph" to 'p', "Ul" to 'u', anything else to 'x'. A null
     * provider throws NullPointerException from contentEquals.
     */
    private void encodeProvider(String p) {
		if(p.contentEquals(LocationManager.GPS_PROVIDER))
			providerCode = 'g';
		else if (p.contentEquals(LocationManager.NETWORK_PROVIDER))
			providerCode = 'n';
		else if (p.contentEquals("Ph"))
			providerCode = 'p';
		else if (p.contentEquals("Ul"))
			providerCode = 'u';
		else
			providerCode = 'x';
    }
    
    /**
     * Inverse of encodeProvider. 'x' and any unlisted code give "Un".
     */
    private String providerFromCode(char c) {
    	String provider = "Un";
		switch(c) {
		case 'g' :
			provider = LocationManager.GPS_PROVIDER;
			break;
		case 'n' :
			provider = LocationManager.NETWORK_PROVIDER;
			break;
		case 'p' :
			provider = "Ph";
			break;
		case 'u' :
			provider = "Ul";
			break;
		}
		
		return provider;
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Sets the distance value kept with this point and written when it is saved.
	 * @param dst distance for this point
	 */
	public void setDistance(double dst) {
		distance = dst;
	}
	
    /**
     * Calculates distance between two points
     * @param l the other point
     * @return distance
     */
	public float distanceToPoint(TrackPoint l) {
        // Uses only latitude and longitude, so altitude is ignored. The double result is narrowed
        // to float.
        return (float) GeoMath.distance(
        		this.getLatitude(),this.getLongitude(),l.getLatitude(),l.getLongitude());
	}

	/**
	 * Writes the location into DataOutputStream
	 */
	public void writeTo(DataOutputStream dos) throws IOException {
		// Fixed part is 70 bytes before the MGRS block: 8+8+2+8+8×4+4×3+8. Both readers depend on
		// this exact order.
		dos.writeLong(1);
		dos.writeLong(timestamp);
		dos.writeChar(providerCode);
		dos.writeDouble(distance);
		dos.writeDouble(this.getLongitude());
		dos.writeDouble(this.getLatitude());
		dos.writeDouble(this.getAltitude());
		dos.writeFloat(this.getAccuracy());
		dos.writeFloat(this.getBearing());
		dos.writeFloat(this.getSpeed());
		dos.writeLong(this.getTime());
		// The trailing block must be what the MgrsReference stream constructor reads back.
		MgrsReference.writeEmpty(dos);
	}

	/**
	 * Writes the location into ObjectOutputStream
	 */
	public void writeTo(ObjectOutputStream oos) throws IOException {
		// Same field order as writeTo(DataOutputStream).
		oos.writeLong(1);
		oos.writeLong(timestamp);
		oos.writeChar(providerCode);
		oos.writeDouble(distance);
		oos.writeDouble(this.getLongitude());
		oos.writeDouble(this.getLatitude());
		oos.writeDouble(this.getAltitude());
		oos.writeFloat(this.getAccuracy());
		oos.writeFloat(this.getBearing());
		oos.writeFloat(this.getSpeed());
		oos.writeLong(this.getTime());
		MgrsReference.writeEmpty(oos);
	}

	/**
	 * Writes the location to RandomAccessFile with the same format
	 */
	public void writeTo(RandomAccessFile raf) throws IOException {
		// Same field order as writeTo(DataOutputStream), so the file records read back with the
		// DataInputStream constructor.
		raf.writeLong(1);
		raf.writeLong(timestamp);
		raf.writeChar(providerCode);
		raf.writeDouble(distance);
		raf.writeDouble(this.getLongitude());
		raf.writeDouble(this.getLatitude());
		raf.writeDouble(this.getAltitude());
		raf.writeFloat(this.getAccuracy());
		raf.writeFloat(this.getBearing());
		raf.writeFloat(this.getSpeed());
		raf.writeLong(this.getTime());
		MgrsReference.writeEmpty(raf);	
	}

	/**
	 * Altitude correction in meters taken from a nearby earlier sample.
	 */
	public void setAltitudeOffset(double offset) {
		altitudeOffset = offset;
	}
}
