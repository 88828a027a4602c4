/*
 * Parses the fourteen fields of a GGA fix sentence into public final values during construction.
 * Empty time, position and satellite fields fall back to a new CalendarTime or zero. The optional
 * numeric fields are set to zero with a matching has-flag set to false when empty. Altitude and
 * geoid height are converted using the unit given in the field that follows each of them.
 */
package com.valnozo.toolcore.location;

import java.util.List;

import com.valnozo.toolcore.util.CalendarTime;
import com.valnozo.toolcore.util.TextUtils2;

public class GgaSentence extends NmeaSentence {

    /**
     * Entry i is the NmeaParser format for params index i; indexes 9 and 11 are the unit fields
     * for altitude and geoid height.
     */
    private static final String[] formats = new String[] {"hhmmss.ss", "llll.ll", "a", "yyyyy.yy", "a", "x", "xx", "x.x", "x.x", "M", "x.x", "M", "x.x", "xxxx"};
    
    // Fields
    private final String tag;
    public final CalendarTime time;
    public final Double latitude;
    public final Double longitude;
    public final FixQuality fixQuality;
    public final boolean hasFix;
    public final int satellites;
    public final Double hdop;
    public final boolean hasHdop;
    public final Double altitude;
    public final boolean hasAltitude;
    public final Double geoidHeight;
    public final boolean hasGeoidHeight;
    public final Double dgpsAge;
    public final boolean hasDgpsAge;
    public final int dgpsStationId;
    public final boolean hasDgpsStationId;

	public GgaSentence(String aTag, List<String> params) {
		
        // Every later step reads fields by fixed index up to 13, so a list of fewer than fourteen
        // entries is rejected before any parsing.
        if (params.size() < 14) {
            throw new IllegalArgumentException(String.format("Incorrect parameters set. Need %d, received %d", 14, params.size()));
        }
        tag = aTag;

        if (TextUtils2.isNotEmpty(params.get(0)))
        	time = (CalendarTime)NmeaParser.parseValue(params.get(0), formats[0]);
        else
        	time = new CalendarTime();
        
        // The hemisphere letter in the following field is passed along with the value so the sign
        // can be applied.
        if (TextUtils2.isNotEmpty(params.get(1)))
        	latitude = parseLatitudeValue(params.get(1), formats[1], params.get(2));
        else
        	latitude = 0.0;

        if (TextUtils2.isNotEmpty(params.get(3)))
        	longitude = parseLongitudeValue(params.get(3), formats[3], params.get(4));
        else
        	longitude = 0.0;

        int quality = (Integer)NmeaParser.parseValue(params.get(5), formats[5]);

        // Quality codes map as follows: 0 to invalid, 1 to gps, any other value below 3 to dgps, 6
        // to drm, and everything else to unknown. For example, 2 gives dgps and 4 gives unknown.
        if (quality == 0) {
        	fixQuality = FixQuality.invalid;
        } else if (quality < 3) {
            if (quality == 1)
            	fixQuality = FixQuality.gps;
            else
            	fixQuality = FixQuality.dgps;
        } else if (quality == 6) {
        	fixQuality = FixQuality.drm;
        } else {
        	fixQuality = FixQuality.unknown;
        }
        // hasFix is true only for gps, dgps and drm.
        if (fixQuality != FixQuality.invalid && fixQuality != FixQuality.unknown)
        	hasFix = true;
        else
        	hasFix = false;

        if (TextUtils2.isNotEmpty(params.get(6)))
        	satellites = (Integer)NmeaParser.parseValue(params.get(6), formats[6]);
        else
        	satellites = 0;

        String hd = params.get(7);
        if (hd.isEmpty()) {
            hdop = 0.0;
            hasHdop = false;
        } else {
            hdop = (Double)NmeaParser.parseValue(hd, formats[7]);
            hasHdop = true;
        }

        // The parsed altitude number is converted using the unit letter in params index 9.
        if (TextUtils2.isNotEmpty(params.get(8))) {
            Double alt = (Double)NmeaParser.parseValue(params.get(8), formats[8]);
            altitude = NmeaParser.convertDistance(alt, params.get(9));
            hasAltitude = true;
        } else {
            altitude = 0.0;
            hasAltitude = false;
        }

        // Geoid height is recorded only when its field is non-empty and at least one satellite was
        // reported; a satellite count of 0 leaves it at 0.0 with its flag false.
        if (params.get(10).isEmpty() || satellites == 0) {
            geoidHeight = 0.0;
            hasGeoidHeight = false;
        } else {
            Double gh = (Double)NmeaParser.parseValue(params.get(10), formats[10]);
            geoidHeight = NmeaParser.convertDistance(gh, params.get(11));
            hasGeoidHeight = true;
        }
        
        String dgpsAgeStr = params.get(12);

        if (dgpsAgeStr.isEmpty()) {
            dgpsAge = 0.0;
            hasDgpsAge = false;
        } else {
            dgpsAge = (Double)NmeaParser.parseValue(dgpsAgeStr, formats[12]);
            hasDgpsAge = true;
        }

        String dgpsStationIdStr = params.get(13);
        if (dgpsStationIdStr.isEmpty()) {
        	dgpsStationId = 0;
        	hasDgpsStationId = false;
        } else {
		    dgpsStationId = (Integer)NmeaParser.parseValue(dgpsStationIdStr, formats[13]);
		    hasDgpsStationId = true;
        }
	}

	@Override
	public int getFieldCount() {
		return 0;
	}
}
