/*
 * Holds one predicted location: its point, grade, type code, staleness flag, last event time and
 * address, as public mutable fields with read accessors. toString joins these values with label
 * fragments that decodeString rebuilds at run time from the encodedStrings byte table.
 */
package fenronor.pd.service.util;

import java.sql.Timestamp;

public class PredictedCluster {
	/**
	 * Codes 1 to 6 for the type field; the constructor stores any int without checking it against
	 * them.
	 */
	public static final int CANDIDATE = 1;
	public static final int POPULAR_IN_SPOT = 2;
	public static final int POPULAR_IN_MORNING = 3;
	public static final int POPULAR_IN_EVENING = 4;
	public static final int POPULAR_IN_WEKKDAYS = 5;
	public static final int POPULAR_IN_WEEK = 6;

	public Point point;
	/**
	 * The lastDriveEvent argument is stored in lastParkingEvent; all arguments are kept as given,
	 * with no null checks.
	 */
	public PredictedCluster(Point p, int grade, int type, boolean tooOld, Timestamp lastDriveEvent, String address) {
		this.point = p;
		this.grade = grade;
		this.type = type;
		this.tooOld = tooOld;
		this.lastParkingEvent = lastDriveEvent;
		this.address = address;
	}
	public int grade;
	public int type;
	public boolean tooOld;
	public Timestamp lastParkingEvent;
	public String address;
	public Point getPoint() {
		return point;
	}
	public int getGrade() {
		return grade;
	}
	public int getType() {
		return type;
	}
	public boolean isTooOld() {
		return tooOld;
	}
	public String getAddress() {
		return address;
	}
	
	/**
	 * Only read, masked with constants to form start arguments for decodeString in toString.
	 */
	private static int maskSeed = 125;
	@Override
	public String toString(){
		// point and lastParkingEvent are dereferenced, so either being null throws
		// NullPointerException; a null address is appended as "null".
		StringBuilder sb = new StringBuilder(decodeString(27, 1, 0));
		sb.append(point.getLat());
		sb.append(decodeString(encodedStrings[9], 0, -encodedStrings[16]));
		sb.append(point.getLon());
		sb.append(decodeString(maskSeed & 0xa3, 0, -encodedStrings[16]));
		sb.append(type);
		sb.append(decodeString(0, 0, -encodedStrings[33]));
		sb.append(grade);
		sb.append(decodeString(-encodedStrings[34], 0, 1));
		sb.append(tooOld);
		sb.append(decodeString(maskSeed & 0xe, 0, -encodedStrings[16]));
		sb.append(lastParkingEvent.toString());
		sb.append(decodeString(encodedStrings[6], 0, -encodedStrings[16]));
		sb.append(address);
		
		return sb.toString();
	}

	
	
	
	private static final byte[] encodedStrings = {
			78,58,-37,82,-55,-40,6,8,40,23,-24,-22,55,23,-47,-38,-2,4,42,23,-50,-32,5,39,23,-47,-24,-21,-4,55,23,-36,-38,-3,-17,53,23,-42,-46,14,-6,-4,40,23};

	// Builds an obfuscated string from the running differences stored in encodedStrings
	private static String decodeString(int start, int variant, int lengthDelta) {
		// Output length is lengthDelta + 5, so the negative deltas in toString shorten the label.
		// The first byte is variant*44+32, and each later byte subtracts source[index]+3, with
		// index starting at 36-start and advanced before each read. For (27, 1, 0): length 5,
		// first byte 76, and indices 10 to 13 are read.
		int length = lengthDelta + 5;
		byte[] source = encodedStrings;
		int value = variant * 44 + 32;
		int index = 36 - start;
		byte[] ret = new byte[length];
		int last = length - 1;
		int i;
		if (source == null) {
			i = -1;
			value = -last + index - 3;
		} else {
			i = -1;
		}
		for (;;) {
			i++;
			ret[i] = (byte) value;
			if (i == last) {
				// The two-argument byte constructor makes each char equal to its byte & 0xff;
				// intern returns the shared pooled instance.
				return new String(ret, 0).intern();
			}
			index++;
			value = -source[index] + value - 3;
		}
	}
}
