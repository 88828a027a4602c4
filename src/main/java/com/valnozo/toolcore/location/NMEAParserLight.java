/*
 * Turns one NMEA 0183 text line into a sentence object. parse checks that the line ends in CR or
 * CRLF and starts with '$'. parseSentence then strips the terminator, reads the hex checksum after
 * '*', XORs the text between '$' and '*', and rejects any mismatch. It splits the body on commas
 * and routes the header: a header starting with P becomes a ProprietarySentence, and any other
 * header needs a known talker id and a supported sentence id. A static table of ValueParsers,
 * keyed by NMEA field-format strings, is reached through convertValue and converts raw field text
 * into typed values.
 */
package com.valnozo.toolcore.location;

import android.util.Log;

import com.valnozo.toolcore.util.CalendarTime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NMEAParserLight {
	
	/**
	 * Converts one field's raw text into a typed value; instances live in valueParsers, keyed by
	 * the format string they handle.
	 */
	interface ValueParser {
		Object parse(String value);
	}
	
	/**
	 * parseSentence only tests whether a talker id is a key here, to reject unknown ids; the
	 * descriptions themselves are not read in this class.
	 */
	private static final HashMap<String, String> talkerNames = new HashMap<String, String>();
	
	static {
		talkerNames.put("AG", "Autopilot - General");
		talkerNames.put("AP", "Autopilot - Magnetic");
		talkerNames.put("BD", "Beidou"); 
		talkerNames.put("CD", "Communications - Digital Selective Calling (DSC)");
		talkerNames.put("CR", "Communications - Receiver / Beacon Receiver");
		talkerNames.put("CS", "Communications - Sattelite");
		talkerNames.put("CT", "Communications - Radio-Telephone (MF/HF)");
		talkerNames.put("CV", "Communications - Radio-Telephone (VHF)");
		talkerNames.put("CX", "Communications - Scanning Receiver");
		talkerNames.put("DF", "Direction Finder");
		talkerNames.put("EC", "Electronic Chart Display & Information System (ECDIS)");
		talkerNames.put("EP", "Emergency Position Indicating Beacon (EPIRB)");
		talkerNames.put("ER", "Engine Room Monitoring Systems");
		talkerNames.put("GA", "Galileo");
		talkerNames.put("GP", "Global Positioning System (GPS)");
		talkerNames.put("GL", "GLONASS");
		talkerNames.put("GN", "GPS and Beidou/Glonass/Galileo");
		talkerNames.put("HC", "Heading - Magnetic Compass");
		talkerNames.put("HE", "Heading - North Seeking Gyro");
		talkerNames.put("HN", "Heading - Non North Seeking Gyro");
		talkerNames.put("II", "Integrated instrumentation");
		talkerNames.put("IN", "Integrated Navigation");
		talkerNames.put("LC", "Loran C");
		talkerNames.put("P", "Proprietary Code");
		talkerNames.put("RA", "RADAR and/or ARPA");
		talkerNames.put("SD", "Sounder, Depth");
		talkerNames.put("SN", "Electronic Positioning System, other/general");
		talkerNames.put("SS", "Souder, Scanning");
		talkerNames.put("TI", "Turn Rate Indicator");
		talkerNames.put("VD", "Velocity Sensor, Doppler, other/general");
		talkerNames.put("DM", "Velocity Sensor, Speed Log, Water, Magnetic");
		talkerNames.put("VW", "Velocity Sensor, Speed Log, Water, Mechanical");
		talkerNames.put("WI", "Weather Instruments");
		talkerNames.put("YX", "Transduser");
		talkerNames.put("ZA", "Timekeeper - Atomic Clock");
		talkerNames.put("ZC", "Timekeeper - Chronometer");
		talkerNames.put("ZQ", "Timekeeper - Quartz");
		talkerNames.put("ZV", "Radio Update, WWV or WWVH");
	}
	
	/**
	 * Expects "0x" then hex digit pairs; "0x0A1B" gives two bytes. The length check includes the
	 * prefix, so an odd digit count is rejected. Pairs above 7F become negative bytes.
	 */
	private static byte[] parseHex(String value) {
		if (!value.startsWith("0x")) {
			throw new IllegalArgumentException(String.format(
					"Specified string %1$s do not starts with %2$s",
					value, "0x"));
		}
		if ((value.length() % 2) != 0) {
			throw new IllegalArgumentException(
					"Specified string must has even length");
		}
		int count = (value.length() - 2) / 2;
		byte[] buf = new byte[count];
		// The loop starts at i = 1 to skip the "0x" pair: for "0x0A1B" (length 6) i runs 1..2,
		// filling buf[0] from "0A" and buf[1] from "1B".
		for (int i = 1; i < (value.length() / 2); i++) {
			int startIndex = 2 * i;
			String substring = value.substring(startIndex, (startIndex + 2));
			buf[i - 1] = (byte) Integer.parseInt(substring, 16);
		}
		return buf;
	}
	
	
	/**
	 * Converts ddmm.mmmm to decimal degrees, e.g. "4807.038": deg 48, whole minutes 7 give
	 * 48.11667, and the fraction .038 times 60/3600 adds .038/60 minutes' worth, about 48.1173; no
	 * hemisphere sign is applied.
	 */
	private static double parseLatitude(String value) {
		double raw = Double.parseDouble(value);
		double min = (int)raw;
		double deg = (int)(min / 100);
		min = min - deg * 100.0;
		min = deg + min / 60.0;
		min = min + (raw - (int)raw) * 60.0/3600.0;
		return min;	
	}
	
	/**
	 * Same arithmetic as parseLatitude, for dddmm.mmm: "01131.000" gives 11 + 31/60 = 11.5167.
	 */
	private static double parseLongitude(String value) {
		double raw = Double.parseDouble(value);
		double min = (int)raw;
		double deg = (int)(min / 100);
		min = min - deg * 100.0;
		min = deg + min / 60.0;
		min = min + (raw - (int)raw) * 60.0/3600.0;
		return min;
	}

    /**
     * Same degree-and-minute arithmetic as parseLatitude, used for the "yyyyy.yy" format.
     */
    private static double parseCoordinate(String value) {
        double raw = Double.parseDouble(value);
        double min = (int)raw;
        double deg = (int)(min / 100.0);
        min = min - deg * 100.0;
        min = deg + min / 60.0;
        min = min + (raw - (int)raw) * 60.0/3600.0;
        return min;
    }

    /**
     * Splits hhmmss(.ss) by integer division, e.g. "123519.25" gives h 12, m 35, s 19, and ms =
     * 123519250 - 123519000 = 250; the millisecond part is truncated, not rounded.
     */
    private static CalendarTime parseTime(String value) {
        double raw = Double.parseDouble(value);
        int rawtime = (int)raw;
        int h = rawtime / 10000;
        rawtime -= h * 10000;
        int m = rawtime / 100;
        rawtime -= m * 100;
        int s = rawtime;
		int ms = (int)(raw * 1000 - 1000.0 * (int)raw);
        return new CalendarTime(h, m, s, ms);
    }
	
	/**
	 * Input must be exactly six digits in day-month-year order, e.g. "230394" gives d 23, m 3, y
	 * 94; the year is passed on as two digits.
	 */
	private static CalendarTime parseDate(String value) {
		if (value.length() != 6) {
            throw new IllegalArgumentException(String.format("Date format incorrect in %1$s (must be ddmmyy)", value));
		}	
		
		int d = Integer.parseInt(value.substring(0, 2));
		int m = Integer.parseInt(value.substring(2, 4));
		int y = Integer.parseInt(value.substring(4, 6));
		return new CalendarTime(d, m, y);
	}
	
	/**
	 * Only the exact, case-sensitive unit "f" scales the value (10 becomes 32.81); any other unit
	 * returns it unchanged.
	 */
	static double convertSpeed(double kMp, String char1) {
		if (char1.equals("f")) {
			kMp *= 3.281;
		}
		return kMp;
	}
	
	/**
	 * Unknown formats return the raw string unchanged; parse failures such as
	 * NumberFormatException propagate to the caller.
	 */
	static Object convertValue(String value, String format) {
		if (valueParsers.containsKey(format)) {
			ValueParser parser = valueParsers.get(format);
			return parser.parse(value);
		}
		return value;
	}
	
	private static NmeaSentence createProprietarySentence(
			String distributor, String messageType, List<String> values) {
		return new ProprietarySentence(distributor, messageType, values);
		
	}
	
	/**
	 * Matches the sentence id case-insensitively. An unsupported id returns null. A constructor
	 * failure also returns null after logging, since NumberFormatException is an
	 * IllegalArgumentException and is caught here too.
	 */
	private static NmeaSentence createSentence(String talkerId,
			String sentenceId, List<String> values) {
        try {
        	if (sentenceId.equalsIgnoreCase("GGA")) return new GgaSentence(talkerId, values);
        	if (sentenceId.equalsIgnoreCase("GSA")) return new GsaSentence(talkerId, values);
        	if (sentenceId.equalsIgnoreCase("GSV")) return new GsvSentence(talkerId, values);
        	if (sentenceId.equalsIgnoreCase("RMC")) return new RmcSentence(talkerId, values);
        	if (sentenceId.equalsIgnoreCase("GLL")) return new GllSentence(talkerId, values);
        	if (sentenceId.equalsIgnoreCase("VTG")) return new VtgSentence(talkerId, values);
        } catch (IllegalArgumentException e) {
        	Log.e("NMEAParserLight", e.getMessage());
        }
        return null;
	}
	
	/**
	 * XOR of every ASCII byte, so order does not matter; "AB" gives 0x41 ^ 0x42 = 0x03. The caller
	 * passes only the text between '$' and '*'.
	 */
	public static byte checksum(String string) throws UnsupportedEncodingException {
		byte sum = 0;
		byte[] bytes = string.getBytes("ASCII");
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			sum = (byte)(sum ^ b);
		}
		return sum;
	}
	
	/**
	 * The terminator is checked before the '$', so a line ending in a bare "\n" is rejected even
	 * if it starts correctly.
	 */
	public static NmeaSentence parse(String stringLine) throws UnsupportedEncodingException {
		int delimiterSize;
		if (stringLine.endsWith("\r\n")) {
			delimiterSize = "\r\n".length();
		} else if (stringLine.endsWith("\r")) {
			delimiterSize = "\r".length();
		} else {
			throw new IllegalArgumentException(String.format(
					"%1$s sentence does not end with valid delimiter",
					 "NMEA 0183 2.0"));
		}
		if (!stringLine.startsWith("$")) {
			throw new IllegalArgumentException(String.format(
					"%1$s sentence must starts with valid sentence start delimiter %2$s",
					"NMEA 0183 2.0", "$"));
		}
		return parseSentence(stringLine, delimiterSize);
	}

	private static NmeaSentence parseSentence(String stringLine, int toRemove) {
		String delimiter;
		StringBuffer buf = new StringBuffer(stringLine);
		int length = buf.length();
		buf.delete(length - toRemove, length);
		// The checksum must be the last three characters after the terminator is removed, as
		// "*hh".
		int startPosCheckSum = buf.length() - 3;
		if (buf.charAt(startPosCheckSum) != '*') {
			throw new IllegalArgumentException(String.format(
					"Unable parse chesksum field from %1$s", stringLine));
		}
		String checksumStr = buf.substring(startPosCheckSum + 1, startPosCheckSum + 3);
		// Removes "*hh" so that only the sentence body remains for the checksum and the split.
		buf.delete(startPosCheckSum, buf.length());
		delimiter = "$";
		// Removes the leading '$', which parse guaranteed is at index 0; the checksum must not
		// include it.
		buf.deleteCharAt(buf.indexOf(delimiter));
		byte chechsum = Byte.parseByte(checksumStr, 16);
		byte realChecksum = 0;
		try {
			realChecksum = checksum(buf.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(String.format("Error in parsing chesksum %1$s", checksumStr));
		}
		if (realChecksum != chechsum) {
			throw new IllegalArgumentException(String.format(
					"Integrity error in sentese %1$s (declared: %2$s, real: %3$s)", stringLine, chechsum, realChecksum));
		}
		// The first field is the header (e.g. "GPGGA"); the rest are the data fields handed to the
		// sentence constructor.
		List<String> splitted = split(buf, ',');
		String tag = splitted.get(0);
		splitted.remove(0);
		if (tag.length() < 4) {
			throw new IllegalArgumentException(String.format(
					"Wrong sentence header: %1$s", tag));
		}
		if (tag.startsWith("P")) {
			// For proprietary headers, characters 1..3 after the 'P' form the distributor id.
			String distributorID = tag.substring(1, 4);
			// Header has no message id: the next field is joined in its place
			if (tag.length() == 4) {
				tag = tag + "[,]" + splitted.get(0);
				splitted.remove(0);
			}
			// With a longer header such as "PGRME" the message id is "E". For a four-character
			// header it is "[,]" plus the joined field, e.g. "[,]E".
			String messageID = tag.substring(4);
			return createProprietarySentence(distributorID, messageID, splitted);
		} else {
			// The talker id is two characters and the sentence id the next three; characters past
			// the fifth are ignored, so "GPGGAX" is read as GP/GGA.
			String talkerId = tag.substring(0, 2);
			String sentenceId = tag.substring(2, 5);
			if (!talkerNames.containsKey(talkerId)) {
				throw new IllegalArgumentException(String.format(
						"Undefined takler ID %1$s", talkerId));
			}
			return createSentence(talkerId, sentenceId, splitted);
		}
	}

	/**
	 * Each delimiter closes one trimmed field, and adjacent delimiters yield "". For example,
	 * "a,,b," gives a, "", b, then a final "" because the text ends on a delimiter.
	 */
	private static List<String> split(StringBuffer buf, char delimiter) {
		List<String> listToReturn = new ArrayList<String>();
		int watermark = 0;
		int length = buf.length();
		int i = 0;
		while (i < length) {
			if (buf.charAt(i) == delimiter) {
				String chunk;
				if ((i - watermark) < 1) {
					chunk = "";
				} else {
					chunk = buf.substring(watermark, i).trim();
				}
				listToReturn.add(chunk);
				watermark = i + 1;
			}
			i++;
		}
		// Text after the last delimiter becomes the final field; if the text ends on a delimiter,
		// an empty field is added so that trailing blanks still count.
		if (i != watermark) {
			listToReturn.add(buf.substring(watermark, i).trim());
		} else if (buf.charAt(watermark - 1) == delimiter) {
			listToReturn.add("");
		}
		return listToReturn;
	}
	
	/**
	 * Format keys follow NMEA field notation. Runs of x are decimal ints, runs of h are hex ints,
	 * "h--h" is a 0x byte array, "x.x" is a double, and "c--c" is text returned as is.
	 */
	private static HashMap<String, ValueParser> valueParsers = new HashMap<String, ValueParser>() {
		{
		put("x", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value);
				}
			}
		);
		put("xx", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value);
				}
			}
		);
		put("xxx", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value);
				}
			}
		);
		put("xxxx", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value);
				}
			}
		);
		put("xxxxx", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value);
				}
			}
		);
		put("xxxxxx", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value);
				}
			}
		);  
		// Hex fields are read without a prefix: "1F" gives 31. Only "h--h" expects "0x".
		put("hh", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value, 16);
				}
			}
		);
		put("hhhh", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value, 16);
				}
			}
		);
		put("hhhhhh", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value, 16);
				}
			}
		);
		put("hhhhhhhh", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Integer.parseInt(value, 16);
				}
			}
		);
		put("h--h", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseHex(value);
				}
			}
		);    	
		put("x.x", new ValueParser() {
				@Override
				public Object parse(String value) {
					return Double.parseDouble(value);
				}
			}
		);
		put("c--c", new ValueParser() {
				@Override
				public Object parse(String value) {
					return value;
				}
			}
		);
		// Latitude format; the hemisphere letter comes in a separate field.
		put("llll.ll", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseLatitude(value);
				}
			}
		);
		// Uses the shared degree conversion rather than parseLatitude or parseLongitude; the
		// result is the same.
		put("yyyyy.yy", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseCoordinate(value);
				}
			}
		);
		put("hhmmss", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseTime(value);
				}
			}
		);
		// Both time formats share parseTime; a value without a fraction gets ms 0.
		put("hhmmss.ss", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseTime(value);
				}
			}
		);
		put("ddmmyy", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseDate(value);
				}
			}
		);
		// Longitude format with three degree digits; the east/west letter is a separate field.
		put("dddmm.mmm", new ValueParser() {
				@Override
				public Object parse(String value) {
					return parseLongitude(value);
				}
			}
		);
		
    }};
	
}
