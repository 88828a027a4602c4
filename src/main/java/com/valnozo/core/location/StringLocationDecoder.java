/*
 * Converts Android Location objects to and from semicolon-separated strings. toString writes
 * provider, latitude, longitude and time, then accuracy, altitude, speed and bearing in a nested
 * chain that stops at the first missing value, so each field keeps a fixed position. fromString
 * splits the text and restoreLocation reads the tokens back by position. Coordinates may be
 * decimal degrees or integer microdegrees, and time may be epoch milliseconds or ISO 8601.
 */
package com.valnozo.core.location;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StringLocationDecoder {
	
	private static final String dataSeparator = ";"; 
	/**
	 * Splitting regex that also strips whitespace around each separator, so "a ; b" yields the
	 * tokens a and b.
	 */
	private static final String dataSeparatorPattern = "\\s*;\\s*";	
	
	private static final String shortTimeFormat = "yyyy-MM-dd'T'HH:mm:ssZ"; 
	private static final String longTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";	
	/**
	 * Shared formatter that writes a literal Z suffix; the static block sets it to UTC so the
	 * suffix matches the printed time.
	 */
	private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	static {
		ISO_8601_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
    /**
     * Formats a UTC date in ISO 8601 format.
     */
    public static String formatDateTimeIso8601(long time) {
        return ISO_8601_DATE_TIME_FORMAT.format(time);
    }
	
	public static String toString(Location loc) {
		return toString(loc, false); 
	}
	
	/**
	 * Every field, including the last, is followed by a separator; String.split drops the trailing
	 * empty token, so fromString sees no extra field.
	 */
	public static String toString(Location loc, boolean readableTime) {
		StringBuilder sb = new StringBuilder();
		sb.append(loc.getProvider()).append(dataSeparator);
		sb.append(loc.getLatitude()).append(dataSeparator);
		sb.append(loc.getLongitude()).append(dataSeparator);
		if (readableTime)
			sb.append(formatDateTimeIso8601(loc.getTime())).append(dataSeparator);
		else
			sb.append(loc.getTime()).append(dataSeparator);
		// A later field is written only if all earlier ones are present, e.g. speed without
		// altitude is dropped, because the reader identifies fields by position alone.
		if (loc.hasAccuracy()) {
			sb.append(loc.getAccuracy()).append(dataSeparator);
			if (loc.hasAltitude()) {
				sb.append(loc.getAltitude()).append(dataSeparator);
				if (loc.hasSpeed()) {
					sb.append(loc.getSpeed()).append(dataSeparator);
					if (loc.hasBearing()) {
						sb.append(loc.getBearing()).append(dataSeparator);					
					}
				}
			}
		}
		
		return sb.toString();		
	}
	
	public static Location fromString(String locString) {
		Location loc = new Location("none");
		String [] tokens = locString.split(dataSeparatorPattern);
		
		restoreLocation(tokens, loc);
		
		return loc;
	}
	
	/**
	 * A token counts as decimal if it contains a dot or comma anywhere; otherwise it is read as an
	 * integer.
	 */
	private static boolean isDouble(String num) {
		boolean isDouble = false;
		for (int i=0; i< num.length(); i++) {
			char c = num.charAt(i) ;
			if (c == '.' || c == ',') {
				isDouble = true;
				break;
			}
		}		
		
		return isDouble;
	}
	
	
	
	/**
	 * Returns how many tokens were consumed: 0 when there are fewer than three, otherwise 3 plus
	 * one for each optional field present.
	 */
	private static int restoreLocation(String [] tokens, Location loc) {
		int inc = 0;
		if (tokens.length > 2) {
			loc.setProvider(tokens[0]);
			// Integer coordinates are microdegrees, e.g. 48123456 becomes 48.123456.
			if (isDouble(tokens[1]))
				loc.setLatitude(Double.parseDouble(tokens[1]));
			else 
				loc.setLatitude(Long.parseLong(tokens[1]) / 1e6);				
			if (isDouble(tokens[2]))
				loc.setLongitude(Double.parseDouble(tokens[2]));
			else 
				loc.setLongitude(Long.parseLong(tokens[2]) / 1e6);

			inc = 3;
			
			if (tokens.length > 3) {
				// A dash marks an ISO 8601 string, since epoch milliseconds written by toString
				// contain none; an unparsable ISO string sets time 0 instead of failing.
				if (tokens[3].contains("-")) {
					try {
						long time = iso8601ToTime(tokens[3]);
						loc.setTime(time);
					} catch (ParseException e) {
						loc.setTime(0L);
					}
				} else
					loc.setTime(Long.parseLong(tokens[3]));
				inc++;
			}
			// Absent optional fields are removed explicitly, so the result reports them as missing
			// instead of keeping defaults.
			if (tokens.length > 4) {
				loc.setAccuracy(Float.parseFloat(tokens[4]));
				inc++;
			} else
				loc.removeAccuracy();
			if (tokens.length > 5) {
				loc.setAltitude(Float.parseFloat(tokens[5]));
				inc++;
			} else
				loc.removeAltitude();
			if (tokens.length > 6) {
				loc.setSpeed(Float.parseFloat(tokens[6]));
				inc++;
			} else
				loc.removeSpeed();			
			if (tokens.length > 7) {
				loc.setBearing(Float.parseFloat(tokens[7]));
				inc++;
			} else
				loc.removeBearing();						
		}
		return inc;		
	}
	
	public static String toLatLon(Location loc) {
		StringBuilder sb = new StringBuilder();
		sb.append(loc.getLatitude()).append(dataSeparator);
		sb.append(loc.getLongitude());
		
		return sb.toString();		
	}
	
    public static long iso8601ToTime(String iso8601string)
            throws ParseException {
        // Rewrites Z as +00:00, then deletes the colon of the offset so the Z pattern of
        // SimpleDateFormat can parse it. The date and time take 19 characters, the sign is at
        // index 19 and the colon at index 22, or at 26 after ".SSS".
        String s = iso8601string.replace("Z", "+00:00");
        int from = 22;
        int to = 23;
        String timeFormat = shortTimeFormat;
        if (s.indexOf('.') != -1) {
        	from += 4;
        	to += 4;
        	timeFormat = longTimeFormat;
        }
        try {
            s = s.substring(0, from) + s.substring(to); 
        } catch (IndexOutOfBoundsException e) {
            // A string too short to hold the colon is reported as a ParseException rather than an
            // index error.
            throw new ParseException("Invalid length", 0);
        }
        Date date = (new SimpleDateFormat(timeFormat)).parse(s);
        return date.getTime();
    }
	
	
}
