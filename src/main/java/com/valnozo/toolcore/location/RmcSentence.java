/*
 * Builds an RMC record from the data fields in order. Each field is converted through
 * NmeaParser.parseValue with the format at the same index, and each optional value gets a flag
 * saying whether it was present.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.util.CalendarTime;
import com.valnozo.toolcore.util.TextUtils2;

import java.util.List;

/**
 * The Recommended Minimum Specific GNSS Sentence consists of the bare minimum data
 * that a GNSS receiver needs to output. It includes time, date, position,
 * course and speed data.
 */
public class RmcSentence extends NmeaSentence {
	/**
	 * Index-aligned with the field list; "A" and "a" are not converter codes, so those fields stay
	 * raw strings.
	 */
	private final static String[] formats = {
		"hhmmss.ss",	//UTC Time
		"A",	//Status
		"llll.ll",	//Latitude
		"a",	//Latitude (N/S)
		"yyyyy.yy",	//Longitude
		"a",	//Longitude (E/W)
		"x.x",	//Speed
		"x.x",	//Course
		"ddmmyy",	//Date
		"x.x",	//Magnetic Variation
		"a",	//Magnetic Variation (E/W)
		"a",	//FAA Mode
	};
	
	private final String sentenceId;
	
	public final CalendarTime time;
	public final boolean valid;
	public final Double latitude;
	public final Double longitude;
	public final boolean speedValid;
	//m/s
	public final Double speed;
	public final boolean courseValid;
	public final Double course;
	public final boolean dateValid;
	public final CalendarTime date;
	public final boolean magneticVariationValid;
	//degrees
	public final Double magneticVariation;
	public final FixType mode;
	
	public RmcSentence(String talkerId, List<String> fields){
		super();
		
		this.sentenceId = talkerId;
		
		// Fields 0 to 5 are read without size checks, so at least six fields are required.
		this.time = (CalendarTime) NmeaParser.parseValue(fields.get(0), formats[0]);
		// Only "A", in either case, counts as valid; "V" or an empty status gives false.
		if(fields.get(1).equalsIgnoreCase("A")){
			this.valid = true;
		}
		else{
			this.valid = false;
		}
		this.latitude = parseLatitudeValue(fields.get(2), formats[2], fields.get(3));
		
		this.longitude = parseLongitudeValue(fields.get(4), formats[4], fields.get(5));
		
		// speed is given in knots
		if(fields.size() >= 7 && TextUtils2.isNotEmpty(fields.get(6))){
			this.speedValid = true;
			// 1.943844 is knots per m/s, so 10 knots gives about 5.144 m/s.
			this.speed = (Double) NmeaParser.parseValue(fields.get(6), formats[6]) / 1.943844;
		}
		else{
			this.speedValid = false;
			this.speed = 0.0d;
		}
		
		if(fields.size() >= 8 && TextUtils2.isNotEmpty(fields.get(7))){
			this.courseValid = true;
			this.course = (Double) NmeaParser.parseValue(fields.get(7), formats[7]);
		}
		else{
			this.courseValid = false;
			this.course = 0.0d;
		}
		
		if(fields.size() >= 9 && TextUtils2.isNotEmpty(fields.get(8))){
			this.dateValid = true;
			this.date = (CalendarTime) NmeaParser.parseValue(fields.get(8), formats[8]);
		}
		else{
			this.dateValid = false;
			// A missing date falls back to the current clock time, and dateValid false tells the
			// two cases apart.
			this.date = new CalendarTime(System.currentTimeMillis());
		}
		
		if(fields.size() >= 11 && TextUtils2.isNotEmpty(fields.get(9)) && TextUtils2.isNotEmpty(fields.get(10))){
			this.magneticVariationValid = true;
			double variation = (Double) NmeaParser.parseValue(fields.get(9), formats[9]);
			// East variation is stored negative: "3.1" with "E" gives -3.1, and with "W" gives
			// 3.1.
			if(fields.get(10).equalsIgnoreCase("E"))
				this.magneticVariation = - variation;
			else 
				this.magneticVariation = variation;
		}
		else{
			this.magneticVariationValid = false;
			this.magneticVariation = 0.0d;
		}
		if(fields.size() >= 12)
			this.mode = parseFixType(fields.get(11));
		else
			this.mode = FixType.unknown;
	}

	@Override
	public int getFieldCount() {
		// Constant 4, whatever number of fields was parsed.
		return 4;
	}
}
