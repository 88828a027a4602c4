/*
 * Converts android Location objects to and from a semicolon-separated text record, and formats
 * timestamps as UTC ISO-8601 strings. formatLocationWithTime writes provider, latitude, longitude
 * and time, then accuracy, altitude, speed and bearing as nested optional fields. parseLocation
 * splits such a record, and parseFields fills a Location in the same positional order, removing
 * any fields the record lacks. Time is written either as epoch milliseconds or as an ISO string,
 * and parsing tells the two apart by a '-'.
 */
package com.valnozo.core.events;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class LocationText {

	private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public static String formatTime(long timeStamp) {
		return ISO_FORMAT.format(timeStamp);
	}
	
	public static String formatLocation(Location location) {
		return formatLocationWithTime(location, false);
	}
	
	public static String formatLocationWithTime(Location location, boolean saveTimeAsString) {
		StringBuilder strBuild = new StringBuilder();
		strBuild.append(location.getProvider()).append(";");
		strBuild.append(location.getLatitude()).append(";");
		strBuild.append(location.getLongitude()).append(";");
		if (saveTimeAsString) {
			strBuild.append(formatTime(location.getTime())).append(";");
		} else {
			strBuild.append(location.getTime()).append(";");
		}
		// The optional fields nest: a missing accuracy also drops altitude, speed and bearing,
		// because parsing assigns fields purely by position.
		if (location.hasAccuracy()) {
			strBuild.append(location.getAccuracy()).append(";");
			if (location.hasAltitude()) {
				strBuild.append(location.getAltitude()).append(";");
				if (location.hasSpeed()) {
					strBuild.append(location.getSpeed()).append(";");
					if (location.hasBearing())
						strBuild.append(location.getBearing()).append(";");
				}
			}
		}
		return strBuild.toString();
	}
	
	public static Location parseLocation(String locString) {
		Location loc = new Location("none");
		// The pattern also trims whitespace around separators, and String.split drops trailing
		// empty strings, so a final ';' adds no empty field.
		String[] fields = locString.split("\\s*;\\s*");
	    parseFields(fields, loc);
		return loc;
	}
	
	private static boolean hasDecimal(String str) {
		boolean isDecimal = false;
    	for (int i = 0; i < str.length(); i++) {
    		char c = str.charAt(i);
    		if (c == '.' || c == ',') {
    			isDecimal = true;
    			break;
    		}
    	}
    	return isDecimal;
	}
	
	/**
	 * Returns how many fields were applied, from 3 to 7, or 0 when there are fewer than three; in
	 * that case the Location keeps provider "none" and zero coordinates.
	 */
	private static int parseFields(String[] fields, Location loc) {
		int result = 0;
	    if (fields.length > 2) {
	    	loc.setProvider(fields[0]);
	    	// A coordinate with no '.' or ',' is read as an integer in millionths of a degree:
	    	// 48137154 becomes 48.137154.
	    	if (hasDecimal(fields[1])) {
	    		loc.setLatitude(Double.parseDouble(fields[1]));
	    	} else {
	    		loc.setLatitude((Long.parseLong(fields[1]))/1000000.0);
	    	}
	    	if (hasDecimal(fields[2])) {
	    		loc.setLongitude(Double.parseDouble(fields[2]));
	    	} else {
	    		loc.setLongitude((Long.parseLong(fields[2]))/1000000.0);
	    	}
	    	result = 3;
			if (fields.length > 3) {
				// An ISO time that cannot be parsed becomes 0 instead of failing the whole record.
				if (fields[3].contains("-")) {
					try {
						loc.setTime(parseIsoTime(fields[3]));
					} catch (ParseException e) {
						loc.setTime(0);
					}
				} else {
	                loc.setTime(Long.parseLong(fields[3]));
				}
	            result++;
			}
			if (fields.length > 4) {
			    loc.setAccuracy(Float.parseFloat(fields[4]));
			    result++;
			} else {
				// Absent trailing fields are removed explicitly, so the matching has* checks
				// report false.
				loc.removeAccuracy();
			}
			if (fields.length > 5) {
			    loc.setAltitude(Float.parseFloat(fields[5]));
			    result++;
			} else {
				loc.removeAltitude();
			}
			if (fields.length > 6) {
			    loc.setSpeed(Float.parseFloat(fields[6]));
			    result++;
			} else {
				loc.removeSpeed();
			}
			if (fields.length > 7) {
			    loc.setBearing(Float.parseFloat(fields[7]));
			    result++;
			} else {
				loc.removeBearing();
			}
		}
	    return result;
	}
	
	public static String formatCoordinates(Location location) {
		StringBuilder strBuild = new StringBuilder();
		strBuild.append(location.getLatitude()).append(";");
		strBuild.append(location.getLongitude());
		return strBuild.toString();
	}
	
	public static long parseIsoTime(String time) throws ParseException {
		// After 'Z' becomes "+00:00", the colon inside the offset is cut out because the Z pattern
		// letter expects "+0000". In "…T12:30:00.000+00:00" that colon is at index 26, and at
		// index 22 without milliseconds; any other length or fraction width misaligns the cut or
		// throws ParseException.
		time = time.replace("Z", "+00:00");
	
		int colon1st, colon2nd;
		String format;
		
		if (time.indexOf('.') != -1) {
			colon1st = 26;
			colon2nd = 27;
			format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		} else {
			colon1st = 22;
			colon2nd = 23;
			format = "yyyy-MM-dd'T'HH:mm:ssZ";
		}
		
	  try {
	    time = time.substring(0, colon1st) + time.substring(colon2nd);
	  } catch(IndexOutOfBoundsException e) {
	    throw new ParseException("Invalid length", 0);
	  } 
	  // A new formatter is built per call; the explicit offset in the string fixes the instant
	  // regardless of the default time zone.
	  return new SimpleDateFormat(format).parse(time).getTime();
	}

}
