/*
 * Parses a GLL sentence into latitude and longitude with their hemisphere letters, an optional fix
 * time, a status letter and an optional mode.
 */
package com.valnozo.toolcore.location;

import java.util.List;

import com.valnozo.toolcore.util.CalendarTime;
import com.valnozo.toolcore.util.TextUtils2;

public class GllSentence extends NmeaSentence {

    private static final String[] formats = new String[] {"llll.ll", "a", "yyyyy.yy", "a", "hhmmss.ss", "a", "a"};
    
    // Fields
    private final String tag;
    public final Double latitude;
    public final Double longitude;
    public final CalendarTime time;
    public final boolean valid;
    public final FixType mode;

	public GllSentence(String aTag, List<String> params) {

        tag = aTag;
        
        latitude = parseLatitudeValue(params.get(0), formats[0], params.get(1));
        longitude = parseLongitudeValue(params.get(2), formats[2], params.get(3));

        if (TextUtils2.isNotEmpty(params.get(4)))
        	time = (CalendarTime)NmeaParser.parseValue(params.get(4), formats[4]);
        else
        	time = new CalendarTime();
        
        // Only the status letter A, in either case, marks the position as valid.
        if (params.get(5).equalsIgnoreCase("A")) {
        	valid = true;
        } else {
        	valid = false;
        }
        
        // The mode field is optional: a list of only six entries, or an empty seventh entry, gives
        // FixType.unknown.
        if (params.size() > 6) {
            if (TextUtils2.isNotEmpty(params.get(6)))
            	mode = parseFixType(params.get(6));
            else
            	mode = FixType.unknown;
        } else {
        	mode = FixType.unknown;
        }

	}

	@Override
	public int getFieldCount() {
		return 1;
	}
}
