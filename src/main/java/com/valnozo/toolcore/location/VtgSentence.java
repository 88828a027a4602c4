/*
 * Parses a VTG course-and-speed sentence, keeping both courses and both raw speeds with presence
 * flags. One speed in m/s is derived from whichever speed field comes first with a unit letter.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.util.TextUtils2;

import java.util.List;

public class VtgSentence extends NmeaSentence {
	private final static String[] formats = {
		"x.x",
		"T",
		"x.x",
		"M",
		"x.x",
		"a",
		"x.x",
		"a",
		"a"
	};
	
	private final String sentenceId;
	
	public final boolean trueCourseValid;
	public final Double trueCourse;
	public final boolean magneticCourseValid;
	public final Double magneticCourse;
	public final boolean speedKnotsValid;
	public final Double speedKnots;
	public final boolean speedKmhValid;
	public final Double speedKmh;
	public final boolean speedValid;
	public final Double speed;
	public final FixType mode;
	public final boolean valid;
	
	public VtgSentence(String talkerId, List<String> fields){
		super();
		
		this.sentenceId = talkerId;
		
		// Fields 0, 2, 4, 5, 6 and 7 are read without size checks, so at least eight fields are
		// required.
		if(TextUtils2.isNotEmpty(fields.get(0))){
			this.trueCourse = (Double) NmeaParser.parseValue(fields.get(0), formats[0]);
			this.trueCourseValid = true;
		}
		else{
			this.trueCourse = 0.0d;
			this.trueCourseValid = false;
		}
		
		if(TextUtils2.isNotEmpty(fields.get(2))){
			this.magneticCourse = (Double) NmeaParser.parseValue(fields.get(2), formats[2]);
			this.magneticCourseValid = true;
		}
		else{
			this.magneticCourse = 0.0d;
			this.magneticCourseValid = false;
		}
		
		boolean isSpeedFound = false;
		double speed = 0d;
		
		if(TextUtils2.isNotEmpty(fields.get(4))){
			this.speedKnots = (Double) NmeaParser.parseValue(fields.get(4), formats[4]); 
			this.speedKnotsValid = true;
			
			String speedUnit = fields.get(5);
			if(TextUtils2.isNotEmpty(speedUnit)){
				// The knots field takes priority: with unit "N", 10 gives about 5.144 m/s.
				speed = parseSpeed(fields.get(4), formats[4], speedUnit);
				isSpeedFound = true;
			}
		}
		else{
			this.speedKnotsValid = false;
			this.speedKnots = 0.0d;
		}
		
		if(TextUtils2.isNotEmpty(fields.get(6))){
			this.speedKmh = (Double) NmeaParser.parseValue(fields.get(6), formats[6]);
			this.speedKmhValid = true;
			
			String speedUnit = fields.get(7);
			// The km/h field is used only when the knots field gave no speed; with unit "K", 18
			// gives 5.0 m/s.
			if(TextUtils2.isNotEmpty(speedUnit) && !isSpeedFound){
				speed = parseSpeed(fields.get(6), formats[6], speedUnit);
				isSpeedFound = true;
			}
		}
		else{
			this.speedKmhValid = false;
			this.speedKmh = 0.0d;
		}
		
		this.speed = speed;
		this.speedValid = isSpeedFound;
		
		if(fields.size() >= 9)
			this.mode = parseFixType(fields.get(8));
		else
			this.mode = FixType.unknown;
		
		// A missing mode field gives unknown, so a sentence without one is never marked valid,
		// whatever its course and speed fields hold.
		if(this.mode == FixType.unknown || this.mode == FixType.invalid)
			this.valid = false;
		else
			this.valid = true;
	}
	
	@Override
	public int getFieldCount() {
		// Constant 5, whatever the fields held.
		return 5;
	}

}
