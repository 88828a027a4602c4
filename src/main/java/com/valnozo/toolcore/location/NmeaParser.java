/*
 * Turns one raw NMEA 0183 line into a sentence object. parse checks the terminator and the leading
 * '$'. parseSentence then strips them, verifies the '*hh' XOR checksum, splits the body on commas,
 * and routes the header either to a proprietary sentence or, by talker ID and three-letter code,
 * to one of six sentence classes. Those classes turn each field string into a typed value through
 * parseValue, which looks up a shared table of format-code converters for decimal or hex integers,
 * doubles, ddmm.mm coordinates, hhmmss.ss times and ddmmyy dates.
 */
package com.valnozo.toolcore.location;

import android.util.Log;

import com.valnozo.toolcore.util.CalendarTime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parser for NMEA 0183 sentences.
 * NMEA messages have syntax {@code $TTSSS,field,...,field*hh<CR><LF>}
 * 
 * 
 * Field types:
 * 
 * x - numeric digit
 * 
 * c--c - text field, returned as is
 * 
 *  Times and dates:
 *  
 *  hhmmss.ss - time h - hours, m - minutes, s - seconds
 *  ddmmyy - date d - day, m - month, y - year
 *
 */
public class NmeaParser {
	
	/**
	 * Known talker IDs mapped to descriptions; a non-proprietary header whose first two characters
	 * are not a key here is rejected.
	 */
	private final static HashMap<String, String> sentenceNames;
	
	/**
	 * Format code to converter; parseValue returns the raw string for any code absent here, such
	 * as "a" or "A".
	 */
	private static HashMap<String, ValueParser> valueParsers;
	
	static {
		sentenceNames = new HashMap<String, String>();
		sentenceNames.put("AG", "Autopilot - General");
		sentenceNames.put("AP", "Autopilot - Magnetic");
		sentenceNames.put("BD", "Beidou");
		sentenceNames.put("CD", "Communications - Digital Selective Calling (DSC)");
		sentenceNames.put("CR", "Communications - Receiver / Beacon Receiver");
		sentenceNames.put("CS", "Communications - Sattelite");
		sentenceNames.put("CT", "Communications - Radio-Telephone (MF/HF)");
		sentenceNames.put("CV", "Communications - Radio-Telephone (VHF)");
		sentenceNames.put("CX", "Communications - Scanning Receiver");
		sentenceNames.put("DF", "Direction Finder");
		sentenceNames.put("EC", "Electronic Chart Display & Information System (ECDIS)");
		sentenceNames.put("EP", "Emergency Position Indicating Beacon (EPIRB)");
		sentenceNames.put("ER", "Engine Room Monitoring Systems");
		sentenceNames.put("GA", "Galileo");
		sentenceNames.put("GP", "Global Positioning System (GPS)");
		sentenceNames.put("GL", "GLONASS");
		sentenceNames.put("GN", "GPS and Beidou/Glonass/Galileo");
		sentenceNames.put("HC", "Heading - Magnetic Compass");
		sentenceNames.put("HE", "Heading - North Seeking Gyro");
		sentenceNames.put("HN", "Heading - Non North Seeking Gyro");
		sentenceNames.put("II", "Integrated instrumentation");
		sentenceNames.put("IN", "Integrated Navigation");
		sentenceNames.put("LC", "Loran C");
		sentenceNames.put("P", "Proprietary Code");
		sentenceNames.put("RA", "RADAR and/or ARPA");
		sentenceNames.put("SD", "Sounder, Depth");
		sentenceNames.put("SN", "Electronic Positioning System, other/general");
		sentenceNames.put("SS", "Souder, Scanning");
		sentenceNames.put("TI", "Turn Rate Indicator");
		sentenceNames.put("VD", "Velocity Sensor, Doppler, other/general");
		sentenceNames.put("DM", "Velocity Sensor, Speed Log, Water, Magnetic");
		sentenceNames.put("VW", "Velocity Sensor, Speed Log, Water, Mechanical");
		sentenceNames.put("WI", "Weather Instruments");
		sentenceNames.put("YX", "Transduser");
		sentenceNames.put("ZA", "Timekeeper - Atomic Clock");
		sentenceNames.put("ZC", "Timekeeper - Chronometer");
		sentenceNames.put("ZQ", "Timekeeper - Quartz");
		sentenceNames.put("ZV", "Radio Update, WWV or WWVH");
		
		valueParsers = new HashMap<String, NmeaParser.ValueParser>()
		{
			{
				// The x to xxxxxx codes all parse base-10 ints whatever the field width, so "007"
				// gives 7; an empty or non-numeric field throws NumberFormatException.
				put("x", 	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val);
					}
				});
				
				put("xx",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val);
					}
				});
				
				put("xxx",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val);
					}
				});
				
				put("xxxx",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val);
					}
				});
				
				put("xxxxx",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val);
					}
				});
				
				put("xxxxxx",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val);
					}
				});
				
				// The hh codes parse hexadecimal, so "1F" gives 31.
				put("hh",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val, 16);
					}
				});
				
				put("hhhh",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val, 16);
					}
				});
				
				put("hhhhhh",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val, 16);
					}
				});
				
				put("hhhhhhhh",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Integer.parseInt(val, 16);
					}
				});
				
				put("h--h",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseHexBytes(val);
					}
				});
				
				put("x.x",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return Double.parseDouble(val);
					}
				});
				
				put("c--c",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return val;
					}
				});
				
				// Latitude, longitude and dddmm.mmm share the same degrees-and-minutes conversion
				// and give unsigned decimal degrees; the sentence classes apply the hemisphere
				// sign.
				put("llll.ll",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseLatitude(val);
					}
				});
				
				put("yyyyy.yy",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseLongitude(val);
					}
				});
				
				put("hhmmss",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseTime(val);
					}
				});
				
				put("hhmmss.ss",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseTime(val);
					}
				});
				
				put("ddmmyy",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseDate(val);
					}
				});
				
				put("dddmm.mmm",	new ValueParser()
				{
			
					@Override
					public Object parse(String val) 
					{
						return parseCoordinate(val);
					}
				});
			}
		};
	}
	
	/**
	 * Accepts a line ending in CRLF or a lone CR (a lone LF is rejected) and starting with '$'.
	 * The terminator length is passed on so exactly that many characters are cut. Returns null
	 * when the code is not one of the six handled ones or its fields fail to parse.
	 */
	public static NmeaSentence parse(String sentence){
		int sentenceEndDelimeterLength;
		
		if(sentence.endsWith("\r\n")){
			sentenceEndDelimeterLength = 2;
		}
		else if(sentence.endsWith("\r")){
			sentenceEndDelimeterLength = 1;
		}
		else
			throw new IllegalArgumentException(String.format("%1$s sentence does not end with valid delimiter", "NMEA 0183 2.0"));
		
		if(!sentence.startsWith("$"))
			throw new IllegalArgumentException(String.format("%1$s sentence must starts with valid sentence start delimiter %2$s", "NMEA 0183 2.0", "$"));
		
		return parseSentence(sentence, sentenceEndDelimeterLength);
	}
	
	private static NmeaSentence parseSentence(String sentence, int sentenceEndDelimeterLength){
		NmeaSentence sentenceObject;
		StringBuffer sentenceText = new StringBuffer(sentence);
		// The terminator is removed first so that the checksum suffix sits in the last three
		// characters.
		sentenceText.delete(sentenceText.length() - sentenceEndDelimeterLength, sentenceText.length());
		
		
		//Check and parse checksum number
		if(sentenceText.charAt(sentenceText.length() - 3) == '*'){
			// For a line ending "*47", the last two characters are the declared checksum; "*47" is
			// then cut off.
			String checksumText = sentenceText.substring(sentenceText.length() - 2, sentenceText.length());
			sentenceText.delete(sentenceText.length() - 3, sentenceText.length());
			
			byte declaredChecksum;
			try{
				// Dropping the '$' leaves exactly the characters between '$' and '*', which is the
				// span the XOR covers.
				sentenceText.deleteCharAt(0);
				// The declared value is read as hex; a mismatch with the computed XOR rejects the
				// whole sentence.
				declaredChecksum = Byte.parseByte(checksumText, 16);
				byte realChecksum = NmeaParser.checksum(sentenceText.toString());
				if(declaredChecksum != realChecksum)
					throw new IllegalArgumentException(String.format("Integrity error in sentese %1$s (declared: %2$s, real: %3$s)", 
						sentence, declaredChecksum, realChecksum));
			}
			catch(UnsupportedEncodingException ex){
				throw new IllegalArgumentException(String.format("Error in parsing chesksum %1$s", checksumText));
			}
		}
		else
			throw new IllegalArgumentException(String.format("Unable parse chesksum field from %1$s", sentence));
		
		// The header is taken out of the list so that each sentence class sees its first data
		// field at index 0.
		List<String> parts = splitFields(sentenceText, ',');
		String sentenceId = parts.get(0);
		parts.remove(0);
		
		if(sentenceId.length() < 4)	
			throw new IllegalArgumentException(String.format("Wrong sentence header: %1$s", sentenceId));
		
		// Proprietary headers are "P" plus a three-letter manufacturer code: "PXYZA" gives
		// manufacturer "XYZ" and code "A".
		if(sentenceId.startsWith("P")){
			String manafactorCode = sentenceId.substring(1, 4);
			
			// A bare four-character header takes the next field as its code, joined with "[,]", so
			// "PXYZ,A,..." passes the code "[,]A".
			if(sentenceId.length() == 4){
				sentenceId += "[,]" + parts.get(0);
				parts.remove(0);
			}
			
			sentenceObject = createProprietary(manafactorCode, sentenceId.substring(4), parts);
		}
		else{
			// A standard header such as "GPRMC" splits into talker "GP" and code "RMC"; characters
			// past the fifth are ignored.
			String talkerID = sentenceId.substring(0, 2);
			String sentenceCode = sentenceId.substring(2, 5);
			
			if(!sentenceNames.containsKey(talkerID))
				throw new IllegalArgumentException(String.format("Undefined takler ID %1$s", talkerID));
			
			sentenceObject = createSentence(talkerID, sentenceCode, parts);
		}
		return sentenceObject;
	}
	
	/**
	 * Splits on the delimiter, trimming each field and keeping empty ones so field positions stay
	 * fixed: "A,,B," gives ["A", "", "B", ""].
	 */
	private static List<String> splitFields(StringBuffer sentence, char delimeter) {
		ArrayList<String> parts = new ArrayList<String>();
		int prev = 0;
		int curr;
		
		for(curr = 0; curr < sentence.length(); curr++){
			if(sentence.charAt(curr) == delimeter){
				parts.add(curr - prev < 1 ? "" : sentence.substring(prev, curr).trim());
				prev = curr + 1;
			}
		}
		
		// last field, or an empty one after a trailing delimiter
		if(curr != prev)
			parts.add(sentence.substring(prev, curr).trim());
		else if(sentence.charAt(prev - 1) == delimeter)
			parts.add("");

		return parts;
	}
	
	/**
	 * XOR of every ASCII byte in the string: "AB" gives 0x41 ^ 0x42 = 0x03, and an empty string
	 * gives 0.
	 */
	public static byte checksum(String string) throws UnsupportedEncodingException{
		byte checksum = 0x00;
		
		byte[] bytes = string.getBytes("ASCII");
		
		for(int i =0; i < bytes.length; i++){
			checksum = (byte)(checksum ^ bytes[i] );
		}
		
		return checksum;
	}
	
	/**
	 * Case-insensitive dispatch on the three-letter code. An IllegalArgumentException from a
	 * constructor, including NumberFormatException from a bad numeric field, is logged and becomes
	 * a null result, as does any unhandled code.
	 */
	private static NmeaSentence createSentence(String talkerID, String sentenceCode, List<String> fields){
		try{
			if(sentenceCode.equalsIgnoreCase("GGA")){
				return new GgaSentence(talkerID, fields);
			}
			if(sentenceCode.equalsIgnoreCase("GSA")){
				return new GsaSentence(talkerID, fields);
			}
			if(sentenceCode.equalsIgnoreCase("GSV")){
				return new GsvSentence(talkerID, fields);
			}
			if(sentenceCode.equalsIgnoreCase("RMC")){
				return new RmcSentence(talkerID, fields);
			}
			if(sentenceCode.equalsIgnoreCase("GLL")){
				return new GllSentence(talkerID, fields);
			}
			if(sentenceCode.equalsIgnoreCase("VTG")){
				return new VtgSentence(talkerID, fields);
			}
		}
		catch(IllegalArgumentException ex){
			Log.e("NMEAParserLight", ex.getMessage());
		}
		return null;
	}
	
	private static NmeaSentence createProprietary(String manafactorCode, String sentenceCode, List<String> fields){
		return new ProprietarySentence(manafactorCode, sentenceCode, fields);
	}
	
	/**
	 * Distance in meters; unit "F" means feet, any other unit is taken as meters.
	 */
	static Double convertDistance(Double value, String unit){
		// 3.2808399 is feet per meter, so 100 F gives about 30.48; a null value is returned
		// unchanged.
		if(value != null && "F".equalsIgnoreCase(unit))
			return value / 3.2808399;
		return value;
	}
	
	static Object parseValue(String value, String formatCode){
		if(valueParsers.containsKey(formatCode))
			return valueParsers.get(formatCode).parse(value);
		return value;
	}
	
	/**
	 * Splits ddmm.mm into whole degrees, whole minutes and the minute fraction scaled to seconds:
	 * "4916.45" gives deg 49, min 16 and seconds 27, so the result is 49 + 16/60 + 27/3600 =
	 * 49.27417.
	 */
	private static double parseLatitude(String val){
		double coord = Double.parseDouble(val);
		double deg = (int)((int) coord / 100.0);
		double min = ((int) coord - 100.0 * deg);
		double seconds = (coord - (int) coord) * 60.0;
		return seconds / 3600.0 + (deg + min / 60.0);
	}
	
	private static double parseLongitude(String val){
		double coord = Double.parseDouble(val);
		double deg = (int)((int) coord / 100.0);
		double min = ((int) coord - 100.0 * deg);
		double seconds = (coord - (int) coord) * 60.0;
		return seconds / 3600.0 + (deg + min / 60.0);
	}
	
	private static double parseCoordinate(String val){
		double coord = Double.parseDouble(val);
		double deg = (int)((int) coord / 100.0);
		double min = ((int) coord - 100.0 * deg);
		double seconds = (coord - (int) coord) * 60.0;
		return seconds / 3600.0 + (deg + min / 60.0);
	}
	
	/**
	 * "0x1A2B" gives {0x1A, 0x2B}. Pairs 80 to FF become negative bytes.
	 */
	private static byte[] parseHexBytes(String val){
		// The prefix counts toward the even-length check, so the hex digits after "0x" must come
		// in pairs.
		if(!val.startsWith("0x"))
			throw new IllegalArgumentException(String.format("Specified string %1$s do not starts with %2$s", val, "0x"));
		if(val.length() % 2 != 0)
			throw new IllegalArgumentException("Specified string must has even length");
		
		byte[] result = new byte[(val.length() - 2) / 2];
		
		// Starting at i = 1 skips the "0x" pair; byte i - 1 comes from characters 2i and 2i + 1.
		for(int i = 1; i < val.length() / 2; i++)
			result[i - 1] = (byte) Integer.parseInt(val.substring(i * 2, i * 2 + 2), 16);
		
		return result;
	}
	
	/**
	 * Splits hhmmss.ss arithmetically: "123519.50" gives 12 h, 35 min, 19 s and 500 ms. The int
	 * cast drops any digits past the third decimal.
	 */
	private static CalendarTime parseTime(String val){
		double time = Double.parseDouble(val);
		int hours, minutes, seconds, mills;
		hours = (int)((int) time / 10000.0);
		minutes = (int) (((int) time - hours * 10000.0) / 100.0);
		seconds = (int) ((int) time - hours * 10000.0 - minutes * 100.0);
		mills = (int)(time * 1000.0 - (int) time * 1000.0);
		return new CalendarTime(hours, minutes, seconds, mills);
	}
	
	/**
	 * Exactly six digits are required: "230394" gives day 23, month 3 and year 94, and the
	 * two-digit year goes to CalendarTime as is.
	 */
	private static CalendarTime parseDate(String val){
		if(val.length() != 6)
			throw new IllegalArgumentException(String.format("Date format incorrect in %1$s (must be ddmmyy)", val));
		int day, month, year;
		day = Integer.parseInt(val.substring(0, 2));
		month = Integer.parseInt(val.substring(2, 4));
		year = Integer.parseInt(val.substring(4, 6));
		return new CalendarTime(day, month, year);
	}
	
	interface ValueParser {
		Object parse(String value);
	}
}
