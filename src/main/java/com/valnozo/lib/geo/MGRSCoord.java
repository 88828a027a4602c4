package com.valnozo.lib.geo;

import android.util.Log;

/**
 * This class follows the standard of <a
 * href="http://en.wikipedia.org/wiki/Military_grid_reference_system"
 * >Military Grid Reference System</a>
 * 
 */
public class MGRSCoord {
    /** Tag for <code>Log</code> service */
    private static final String TAG = "MGRSCoord";
	/**
	 * Position in degrees plus its MGRS text. All fields are final, so an instance never changes
	 * after construction.
	 */
	public final double latitude;
	public final double longitude;
	public final String MGRSString;
	
	/**
	 * Return MGRSCoordinate with latitude/longitude, 5 digit easting/northing
	 * precision and no explicit globe model.
	 * 
	 * @param latitude
	 *            the latitude of this point
	 * @param longitude
	 *            the longitude of this point
	 * 
	 * @return MGRSCoordinates with a precision of 5.
	 */
	public static MGRSCoord fromLatLon(GeoAngle latitude, GeoAngle longitude) {
		// Uses five digits each for easting and northing, and hands a null globe to the converter.
		return fromLatLon(latitude, longitude, null, 5);
	}



	/**
	 * Gets an MGRS coordinate of this point without an explicit globe model.
	 * <p>
	 * The precision argument controls how precise the generated coordinates are
	 * and how many zeros are generated in the string.
	 * <p>
	 * 
	 * @param precision
	 *            The precision for each number (easting/northing) in the MGRS
	 *            string.
	 * 
	 * @return The MGRS coordinate of this point.
	 */
	public static MGRSCoord fromLatLon(GeoAngle latitude, GeoAngle longitude, int precision) {
		return fromLatLon(latitude, longitude, null, precision);

	}

	public static MGRSCoord fromLatLon(GeoAngle latitude, GeoAngle longitude, SimpleGlobe globe) {
		return fromLatLon(latitude, longitude, globe, 5);
	}



	/**
	 * Gets an MGRS coordinate of this point using this globe model.
	 * <p>
	 * The precision argument controls how precise the generated coordinates are
	 * and how many zeros are generated in the string.
	 * <p>
	 * 
	 * @param precision
	 *            The precision for each number (easting/northing) in the MGRS
	 *            string.
	 * @param globe
	 *            the globe model to use in the MGRS computations
	 * 
	 * @return The MGRS coordinate of this point using this globe model.
	 * 
	 * @throws IllegalArgumentException if the conversion fails
	 */
	public static MGRSCoord fromLatLon(GeoAngle latitude, GeoAngle longitude, SimpleGlobe globe, int precision) {
        MGRSCoordConverter converter = new MGRSCoordConverter(globe);
        // A nonzero converter code becomes IllegalArgumentException, so callers never get a
        // coordinate from a failed conversion.
        long errorCode = converter.convertGeodeticToMGRS(latitude.radians, longitude.radians, precision);
        if(errorCode != 0) {
            Log.d(TAG, "MGRSConversionError");
            throw new IllegalArgumentException("MGRSConversionError");
        }
        return new MGRSCoord(latitude, longitude, converter.getMGRSString());
	}
	
	public static MGRSCoord fromString(String MGRSString, SimpleGlobe globe) {
        if(MGRSString == null || MGRSString.length() == 0) {
            Log.d(TAG, "fromString - string is null");
            throw new IllegalArgumentException("MGRSCoord.fromString - string is null");
        }
        // Input is upper-cased and spaces are removed before parsing, and the stored string is
        // this normalised form rather than the caller's text. Other whitespace, such as tabs, is
        // left in.
        String nstring = MGRSString.toUpperCase().replaceAll(" ", "");
        MGRSCoordConverter converter = new MGRSCoordConverter(globe);
        long errorCode = converter.convertMGRSToGeodetic(nstring);
        if(errorCode != 0) {
            Log.d(TAG, "MGRSConversionError");
            throw new IllegalArgumentException("MGRSConversionError");
        }
        return new MGRSCoord(GeoAngle.fromRadians(converter.getLatitude()), GeoAngle.fromRadians(converter.getLongitude()), nstring);
	}

	public MGRSCoord(GeoAngle latitude, GeoAngle longitude, String MGRSString) {
        // The string is checked before the angles are read. A null string therefore throws
        // IllegalArgumentException even when an angle is null, while a null angle with a valid
        // string throws NullPointerException.
        if(MGRSString == null) {
            Log.d(TAG, "MGRSCoord - string is null");
            throw new IllegalArgumentException("MGRSCoord.fromString - string is null");
        }
        if(MGRSString.length() == 0) {
            Log.d(TAG, "MGRSCoord - string is empty");
            throw new IllegalArgumentException("MGRSCoord - string is empty");
        }
		
        // Angles are stored as degrees, while the converters work in radians.
        this.latitude = latitude.degrees;
        this.longitude = longitude.degrees;
        this.MGRSString = MGRSString;
	}

	
	@Override
	public String toString() {
		return MGRSString;
	}

	
}
