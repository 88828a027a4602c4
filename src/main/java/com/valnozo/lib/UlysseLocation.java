/*
 * Extends Android's Location with saving to SharedPreferences and a static formatter that turns a
 * coordinate into text. Each field is stored under a key made from a caller prefix plus a fixed
 * suffix, so several locations can share one preference file if they use different prefixes.
 * loadFromPreferences reads back the same keys that saveAsPreferences writes. Latitude and
 * longitude are stored as longs in millionths of a degree, while altitude, accuracy, bearing and
 * speed are stored as floats. The static convert method needs no instance and formats one angle as
 * decimal degrees, degrees:minutes, or degrees:minutes:seconds.
 */
package com.valnozo.lib;

import android.content.SharedPreferences;
import android.location.Location;

import com.valnozo.lib.geo.GeoCoordConvertor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class UlysseLocation extends Location {
	/**
	 * Key suffixes appended to the caller's prefix; changing any of them leaves values already
	 * saved under the old key unread.
	 */
	private static final String LONGITUDE_ID = "tdl_lng";
	private static final String LATITUDE_ID = "tdl_lat";
	private static final String ALTITUDE_ID = "tdl_alt";
	private static final String ACCURACY_ID = "tdl_acc";
	private static final String BEARING_ID  = "tdl_brg";
	private static final String SPEED_ID    = "tdl_spd";
	private static final String TIME_ID     = "tdl_tm";
	private static final String PROVIDER_ID = "tdl_prv";
	
	private static final GeoCoordConvertor converter = new GeoCoordConvertor();
	
    private String mgrs    = null;
    private String utc     = null;
    private String osgb    = null;
    private String swiss   = null;

	/**
	 * The default provider name is "tripdroid", the same value loadFromPreferences falls back to
	 * when no provider is stored.
	 */
	public UlysseLocation() {
		super("tripdroid");
	}

	/**
	 * Copies every field of l through the platform Location copy constructor.
	 */
	public UlysseLocation(Location l) {
		super(l);
	}

	/**
	 * Builds the location from saved preferences alone; any key missing under prefix leaves that
	 * field at zero.
	 */
	public UlysseLocation(SharedPreferences _pref, String prefix){
		super("tripdroid");
		loadFromPreferences(_pref, prefix);
	}
	
	public void loadFromPreferences(SharedPreferences _pref, String prefix){
		// Coordinates are stored in millionths of a degree, so dividing by 1,000,000 restores
		// degrees: a stored 12345678 loads as 12.345678. A missing key yields 0.0.
		long vl = _pref.getLong(prefix+LONGITUDE_ID, 0);
		this.setLongitude(((double)vl)/(double)1000000.0);
		vl = _pref.getLong(prefix+LATITUDE_ID, 0);
		this.setLatitude(((double)vl)/(double)1000000.0);
		// Altitude comes back from a float, so it keeps only float precision even though Location
		// holds a double.
		this.setAltitude((double)_pref.getFloat(prefix+ALTITUDE_ID, (float)0.0));
		this.setAccuracy(_pref.getFloat(prefix+ACCURACY_ID, (float)0.0));
		this.setBearing(_pref.getFloat(prefix+BEARING_ID, (float)0.0));
		this.setSpeed(_pref.getFloat(prefix+SPEED_ID, (float)0.0));
		this.setTime(_pref.getLong(prefix+TIME_ID, 0));
		// A missing provider defaults to "tripdroid", matching the no-argument constructor.
		this.setProvider(_pref.getString(prefix+PROVIDER_ID, "tripdroid"));
	}

	public void saveAsPreferences(SharedPreferences _pref, String prefix){
		// All writes go through one editor and one commit, so the fields are stored together and
		// synchronously.
		SharedPreferences.Editor editor = _pref.edit();
		if(editor != null){
			// Multiplying by 1,000,000 and casting truncates toward zero beyond six decimals:
			// 12.3456789 is saved as 12345678 and reloads as 12.345678, and -0.0000009 becomes 0.
			editor.putLong(prefix+LONGITUDE_ID, (long)(this.getLongitude()*1000000.0));
			editor.putLong(prefix+LATITUDE_ID, (long)(this.getLatitude()*1000000.0));
			// Altitude is narrowed from double to float here, matching the getFloat read in
			// loadFromPreferences.
			editor.putFloat(prefix+ALTITUDE_ID, (float)this.getAltitude());
			editor.putFloat(prefix+ACCURACY_ID, this.getAccuracy());
			editor.putFloat(prefix+BEARING_ID, this.getBearing());
			editor.putFloat(prefix+SPEED_ID, this.getSpeed());
			editor.putLong(prefix+TIME_ID, this.getTime());
			editor.putString(prefix+PROVIDER_ID, this.getProvider());
			editor.commit();
		}
	}
	
	@Override
    public void set(Location loc) {
        setLongitude(loc.getLongitude());
        setLatitude(loc.getLatitude());
        setAltitude(loc.getAltitude());
        setAccuracy(loc.getAccuracy());
        setBearing(loc.getBearing());
        setSpeed(loc.getSpeed());
        setTime(loc.getTime());
        setProvider(loc.getProvider());
        setExtras(loc.getExtras());
    }

	
	/**
     * Returns the Military Grid Reference System format of the position
     * 
     * @return the Military Grid Reference System format of the position
     */
    public String getMGRS() {
        return mgrs;
    }
    /**
     * Returns the Universal Transverse Mercator format of the position
     * 
     * @return the Universal Transverse Mercator format of the position
     */
    public String getUTC() {
        return utc;
    }

    /**
     * Returns British National Grid
     * 
     * @return the British National Grid format of the position
     */
    public String getOSGB() {
        return osgb;
    }

    /**
     * Returns Swiss Grid
     * 
     * @return the Swiss Grid format of the position
     */
    public String getSwiss() {
        return swiss;
    }

    /**
     * Formats one angle given in degrees. outputType 0 gives decimal degrees, 1 gives
     * degrees:minutes and 2 gives degrees:minutes:seconds, with the last part showing up to five
     * decimals. A value outside -180..180, NaN, or any other outputType throws
     * IllegalArgumentException.
     */
    public static String convert(double coordinate, int outputType) {
        if (coordinate < -180.0 || coordinate > 180.0 || Double.isNaN(coordinate)) {
            throw new IllegalArgumentException("coordinate=" + coordinate);
        }
        if ((outputType != 0) && (outputType != 1) && (outputType != 2)) {
            throw new IllegalArgumentException("outputType=" + outputType);
        }

        StringBuilder sb = new StringBuilder();

        // Handle negative values
        if (coordinate < 0) {
            // The sign is written once and only the magnitude is processed, so floor works on a
            // positive number: -12.5 with type 2 yields "-12:30:0".
            sb.append('-');
            coordinate = -coordinate;
        }

        DecimalFormat df = new DecimalFormat("###.#####");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Forces '.' as the decimal separator whatever the default locale uses.
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);

        if ((outputType == 1) || (outputType == 2)) {
            // Whole degrees are taken off and the remainder is scaled to minutes: 12.5 gives 12
            // and then 30.0, so type 1 returns "12:30".
            int degrees = (int) Math.floor(coordinate);
            sb.append(degrees);
            sb.append(':');
            coordinate -= degrees;
            coordinate *= 60.0;
            if (outputType == 2) {
                int minutes = (int) Math.floor(coordinate);
                sb.append(minutes);
                sb.append(':');
                coordinate -= minutes;
                coordinate *= 60.0;
            }
        }
        // The pattern keeps at most five fraction digits and drops trailing zeros, so a remainder
        // of 0 prints as "0".
        sb.append(df.format(coordinate));
        return sb.toString();
    }

}
