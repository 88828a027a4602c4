/*
 * Stores parking statistics in a java.util.Properties table whose keys decodeString rebuilds from
 * a byte table on every access. Scalar getters and setters cover the current parking state.
 * setParkingData and getParkingData copy one ParkingDB.ParkingPlaceData record to or from keys
 * made of a field prefix and the place index; the day, length and hour histograms add a separator
 * and a slot number. saveToString and loadFromString move the whole table through a string, and
 * SaveToFile and ReadFromFile write and read it as a file under storageDir on external storage.
 */
package fenronor.pd.service.data;

import fenronor.pd.service.ParkingDB;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

public class ParkingData {
	/**
	 * The accessors read and write only this table; changes reach disk only through SaveToFile,
	 * and ReadFromFile merges entries rather than replacing the table.
	 */
	Properties properties = new Properties();
	/**
	 * Built once per instance from the external storage root plus a decoded suffix; both file
	 * methods append another decoded name to it, and SaveToFile creates the folder when it is
	 * absent.
	 */
	File storageDir =  new File(  Environment.getExternalStorageDirectory() + decodeString(stringData[306], stringData[1],  -stringData[30]));

	
	public static final String PARKING_COUNTER 				= "ParkingPlaceCounter";
	public static final String PARKING_CURRENT_START_TIME 	= "CurrentParkingStartTime";
	public static final String PARKING_CURRENT_START_HOUR 	= "CurrentParkingStartHour";
	public static final String PARKING_CURRENT_INDEX 		= "CurrentParkingIndex";
	public static final String PARKING_DETECTED 			= "ParkingDetected";
	
	public static final String PARKING_PLACE_LAT 			= "Lat";	
	public static final String PARKING_PLACE_LONG 			= "Long";	
	
	public static final String PARKING_PLACE_NUMBER 		= "Number";
	
	public static final String PARKING_PLACE_DAY 			= "DayOfParkingAtThisSpot";
	public static final String PARKING_PLACE_LENGTH 		= "LengthOfParkingAtThisSpot";
	public static final String PARKING_PLACE_HOURS 			= "HourOfParkingAtThisSpot";
	public static final String PARKING_PLACE_TOTAL 			= "TotalParkingsAtThisSpot";
	
	/**
	 * Slot counts for the three histograms (7 day slots, 10 length slots, 24 hour slots);
	 * setParkingData writes and getParkingData reads exactly this many, so the record's arrays
	 * need at least these lengths.
	 */
	private final static int dayCount = 7;
	private final static int lengthCount = 10;
	private final static int hourCount = 24;
	
	
public ParkingData()
{
	}

public int getParkingPlaceCounter()
{
	// A missing counter falls back to a decoded default string, which Integer.valueOf must be able
	// to parse.
	return Integer.valueOf(properties.getProperty(decodeString(79, -stringData[8], stringData[133]), decodeString(333, stringData[21], stringData[21] - 3)));	
}

public void setParkingPlaceCounter(int value)
{
	properties.setProperty(decodeString(79, -stringData[8], stringData[133]), Integer.toString(value));	
}

public long getCurrentParkingStartTime()
{
	// There is no default, so reading before setCurrentParkingStartTime or a load has supplied the
	// key makes Long.valueOf(null) throw NumberFormatException.
	return Long.valueOf(properties.getProperty(decodeString(326, stringData[23], stringData[23])));	
}

public void setCurrentParkingStartTime(long value)
{
	properties.setProperty(decodeString(326, stringData[23], stringData[23]), Long.toString(value));	
}

public int getCurrentParkingStartHour()
{
	// The key arguments here must match those in setCurrentParkingStartHour, or the getter reads a
	// different key and returns the default.
	return Integer.valueOf(properties.getProperty(decodeString(286, stringData[23], stringData[23]), decodeString(264, stringData[303] - 1, stringData[7])));	

}

public void setCurrentParkingStartHour(int value)
{
	properties.setProperty(decodeString(286, stringData[23], stringData[23]), Integer.toString(value));	
}

public int getCurrentParkingIndex()
{
	return Integer.valueOf(properties.getProperty(decodeString(304, stringData[23], stringData[133]), decodeString(333, stringData[21], stringData[21] - 3)));	
}

public void setCurrentParkingIndex(int value)
{
	properties.setProperty(decodeString(304, stringData[23], stringData[133]), Integer.toString(value));	
}

public boolean getParkingDetected()
{
	// Boolean.valueOf gives true only for "true" in any letter case, so any other default or
	// stored text reads as false.
	return Boolean.valueOf(properties.getProperty(decodeString(202, -stringData[8], stringData[31]), decodeString(333, stringData[21], stringData[21] - 3)));	
}

public void setParkingDetected(boolean value)
{
	properties.setProperty(decodeString(202, -stringData[8], stringData[31]), Boolean.toString(value));	
}

/**
 * Writes one record under index: five scalar keys plus 7 + 10 + 24 = 41 histogram keys, 46 in all.
 * setParkingPlaceCounter and setCurrentParkingIndex are not called here.
 */
public void setParkingData(ParkingDB.ParkingPlaceData data, int index)
{
	setLat(index, data.PatkingLat);	
	setLong(index, data.PatkingLong);
	setParkingStartTime(index, data.CurrentParkingStartTime);	
	setStartHour(index, data.CurrentParkingStartHour);
	setTotalParkings(index, data.TotalParkingsAtThisSpot);
	
	setDayOfParking(index, data.DayOfParkingAtThisSpot, dayCount);
	setParkingLength(index, data.LengthOfParkingAtThisSpot, lengthCount);
	setParkingHour(index, data.HourOfParkingAtThisSpot, hourCount);
}

/**
 * Fills and returns the caller's object rather than a new one. Every key for index must exist,
 * because the private getters have no defaults and throw on a missing key, and the three arrays
 * must already hold enough slots.
 */
public ParkingDB.ParkingPlaceData getParkingData(int index, ParkingDB.ParkingPlaceData data)
{
	data.PatkingLat = getLat(index);	
	data.PatkingLong = getLong(index);
	data.CurrentParkingStartTime = getParkingStartTime(index);	
	data.CurrentParkingStartHour = getStartHour(index);
	data.TotalParkingsAtThisSpot = getTotalParkings(index);
	
	for (int i = 0; i < dayCount; i++)
	{
		data.DayOfParkingAtThisSpot[i] = getDayOfParking(index, i);
	}
	
	for (int i = 0; i < lengthCount; i++)
	{
		data.LengthOfParkingAtThisSpot[i] = getParkingLength(index, i);
	}
	
	for (int i = 0; i < hourCount; i++)
	{
		data.HourOfParkingAtThisSpot[i] = getParkingHour(index, i);
	}
	
	return data;
	
	
}


private float getLat(int index)
{
	// The key is the decoded prefix followed by the decimal index, so index 12 appends "12";
	// setLat builds the same key.
	StringBuilder key = new StringBuilder(decodeString(329, stringData[93] - 1, stringData[21])).append(Integer.toString(index));
	// Float.valueOf(null) throws NullPointerException when this index was never written.
	return Float.valueOf(properties.getProperty(key.toString()));	
}

private float getLong(int index)
{
	StringBuilder key = new StringBuilder(decodeString(333, stringData[93] - 1, stringData[7])).append(Integer.toString(index));
	return Float.valueOf(properties.getProperty(key.toString()));
}

private long getParkingStartTime(int index)
{
	StringBuilder key = new StringBuilder(decodeString(stringData[23] + 1, stringData[23], stringData[23] + 1)).append(Integer.toString(index));
	// Long.valueOf(null) throws NumberFormatException when this index was never written.
	return Long.valueOf(properties.getProperty(key.toString()));	
}

private int getStartHour(int index)
{
	StringBuilder key = new StringBuilder(decodeString(102, stringData[23], stringData[23] + 1)).append(Integer.toString(index));
	return Integer.valueOf(properties.getProperty(key.toString()));	
}

private int getTotalParkings(int index)
{
	StringBuilder key = new StringBuilder(decodeString(356, -stringData[18], stringData[23] + 1)).append(Integer.toString(index));
	return Integer.valueOf(properties.getProperty(key.toString()));	
}

private int getDayOfParking(int index, int subIndex)
{
	// Histogram keys append a decoded separator and the slot number after the index: index 2, slot
	// 5 gives the prefix, "2", the separator, then "5".
	StringBuilder key = new StringBuilder(decodeString(188, stringData[23] + 1, stringData[23])).append(Integer.toString(index)).append(decodeString(333, 5 * 10, stringData[303] - 1)).append(Integer.toString(subIndex));
	return  Integer.valueOf(properties.getProperty(key.toString()));	
}

private int getParkingLength(int index, int subIndex)
{
	// The prefix uses the same masked expression as setParkingLength; both must stay identical for
	// reads to find the written keys.
	StringBuilder key = new StringBuilder(decodeString(227, stringData[93] - 1, (stringData[93] - 1) & 0x79)).append(Integer.toString(index)).append(decodeString(333, 5 * 10, stringData[303] - 1)).append(Integer.toString(subIndex));
	return  Integer.valueOf(properties.getProperty(key.toString()));
}

private int getParkingHour(int index, int subIndex)
{
	StringBuilder key = new StringBuilder(decodeString(46, -stringData[47], -stringData[47] - 4)).append(Integer.toString(index)).append(decodeString(333, 5 * 10, stringData[303] - 1)).append(Integer.toString(subIndex));
	return  Integer.valueOf(properties.getProperty(key.toString()));	
}

private void setLat(int index, float value)
{
	StringBuilder key = new StringBuilder(decodeString(329, stringData[93] - 1, stringData[21])).append(Integer.toString(index));
	properties.setProperty(key.toString(), Float.toString(value));
}

private void setLong(int index, float value)
{
	StringBuilder key = new StringBuilder(decodeString(333, stringData[93] - 1, stringData[7])).append(Integer.toString(index));
	properties.setProperty(key.toString(), Float.toString(value));
}


private void setParkingStartTime(int index, long value)
{
	StringBuilder key = new StringBuilder(decodeString(stringData[23] + 1, stringData[23], stringData[23] + 1)).append(Integer.toString(index));
	properties.setProperty(key.toString(), Long.toString(value));	
}

private void setStartHour(int index, int value)
{
	StringBuilder key = new StringBuilder(decodeString(102, stringData[23], stringData[23] + 1)).append(Integer.toString(index));
	properties.setProperty(key.toString(), Integer.toString(value));	
}

private void setTotalParkings(int index, int value)
{
	StringBuilder key = new StringBuilder(decodeString(356, -stringData[18], stringData[23] + 1)).append(Integer.toString(index));
	properties.setProperty(key.toString(), Integer.toString(value));	
}

private void setDayOfParking(int index, int[] value, int length)
{
	// Prefix and index are built once, then copied into a fresh builder for each slot, so every
	// slot key starts from the same base.
	StringBuilder key = new StringBuilder(decodeString(188, stringData[23] + 1, stringData[23])).append(Integer.toString(index));
	
	// length comes from dayCount; value must hold at least that many entries, or value[i] throws
	// ArrayIndexOutOfBoundsException.
	for(int i = 0; i < length; i++)
	{
		StringBuilder keyloc = new StringBuilder(key.toString()).append(decodeString(333, 5 * 10, stringData[303] - 1)).append(Integer.toString(i));
		
		properties.setProperty(keyloc.toString(), Integer.toString(value[i]));
	}
}

private void setParkingLength(int index, int[] value, int length)
{
	StringBuilder key = new StringBuilder(decodeString(227, stringData[93] - 1, (stringData[93] - 1) & 0x79)).append(Integer.toString(index));
	
	for(int i = 0; i < length; i++)
	{
		StringBuilder keyloc = new StringBuilder(key.toString()).append(decodeString(333, 5 * 10, stringData[303] - 1)).append(Integer.toString(i));
		
		properties.setProperty(keyloc.toString(), Integer.toString(value[i]));
	}

}

private void setParkingHour(int index, int[] value, int length)
{
	StringBuilder key = new StringBuilder(decodeString(46, -stringData[47], -stringData[47] - 4)).append(Integer.toString(index));
	
	for(int i = 0; i < length; i++)
	{
		StringBuilder keyloc = new StringBuilder(key.toString()).append(decodeString(333, 5 * 10, stringData[303] - 1)).append(Integer.toString(i));
		
		properties.setProperty(keyloc.toString(), Integer.toString(value[i]));
	}
}


public void loadFromString(String string){
	try {
		// Encodes the string with the decoded charset shared with saveToString and SaveToFile,
		// then parses it in properties syntax; failures are only printed.
		properties.load(new ByteArrayInputStream(string.getBytes(decodeString(231, 40, stringData[7]))));
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

public String saveToString(){
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	try {
		// store escapes characters outside ISO 8859-1 as backslash-u sequences and writes a
		// comment line and a timestamp line before the entries.
		properties.store(baos, "");
		return baos.toString(decodeString(231, 40, stringData[7]));
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	// An empty result means storing or encoding failed, since a successful store always writes its
	// header lines.
	return "";
}

public void SaveToFile() {
	// mkdirs reports failure only through its ignored return value; the FileOutputStream below
	// then throws FileNotFoundException, which is only printed.
	if (!storageDir.exists() || !storageDir.isDirectory()) {
		storageDir.mkdirs();
	}

	try {
		// The Writer encodes the text with the same decoded charset that saveToString used; the
		// file name is another decoded suffix appended to storageDir.
		Writer out = new OutputStreamWriter( new FileOutputStream(storageDir.toString()+ decodeString(139, stringData[1], - stringData[30])), decodeString(231, 40, stringData[7]));
		try {
			out.write(saveToString());
		}finally{
			// Closed in finally so the file handle is released even when the write throws.
			out.close();
		}		

	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}

}

public void ReadFromFile() {
	try {
		
		// Uses the same path as SaveToFile; a missing file throws FileNotFoundException, which the
		// outer catch prints, and the table stays as it was.
		InputStream fis = new FileInputStream(storageDir.toString()+ decodeString(139, stringData[1], - stringData[30]));
		
		try{
			// Properties.load(InputStream) reads ISO 8859-1 with backslash-u escapes, the form
			// store wrote, and merges the entries into the current table.
			properties.load(fis);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// An IOException from close is handled by the outer catch.
			fis.close();
		}

	}  catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (FileNotFoundException e) {
		// no file found - we never saved it!
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}

}

final static String serviceDir = "/vendor/service/";
final static String fileName = "/ParkingData.txt";


private final static byte stringData[] = { 52, 2, -107, 114, 20, -2, -26, 4, -35, 10, 10, -14, -9, -2, -14, 5, -57, 44, -39,
		13, -6, 3, -39, 22, -8, -2, -28, 28, -8, -14, -15, 14, 12, -28, 43, -10, -7, -20, 2, -1, -43, 10, 10, -14,
		-9, -2, -14, -27, 26, -26, 10, -5, -39, 14, -3, -15, 43, -10, -7, -20, 2, -1, -43, 10, 10, -14, -9, -2, -14,
		-37, 30, -17, -6, 12, 43, -10, -7, -20, 2, -1, -43, 10, 10, -14, -9, -2, -14, -27, 26, -26, 10, -5, -51, 32,
		-1, -10, -3, -8, -7, -7, 32, -15, -18, -4, 6, 14, 12, 32, -1, -10, -42, 16, -29, 10, 10, -14, -9, -2, -14,
		-45, 44, -39, 13, -6, 3, -39, 22, -8, -2, -8, -21, -32, 4, 18, 2, -14, 6, -19, -32, 16, -29, 10, 10, -14,
		-9, -2, -14, -45, 44, -39, 13, -6, 3, -39, 22, -8, -2, -28, 10, 10, -14, -9, -2, -14, -42, 26, 8, -22, -9,
		10, -22, -8, 22, 17, -49, 16, -29, 10, 10, -14, -9, -2, -14, -45, 44, -39, 13, -6, 3, -39, 22, -8, -2, -28,
		28, -8, -14, 18, 2, -14, 6, -19, -32, 16, -29, 10, 10, -14, -9, -2, -14, -45, 44, -39, 13, -6, 3, -39, 22,
		-8, -2, 26, 10, 10, -14, -9, -2, -14, -42, 22, 12, -26, -58, 63, -3, -11, 20, -2, -26, 4, -35, 10, 10, -14,
		-9, -2, -14, 5, -57, 44, -39, 13, -6, 3, -39, 22, -8, -2, 43, -10, -7, -20, 2, -1, -43, 10, 10, -14, -9, -2,
		-14, -27, 26, -26, 10, -5, -51, 32, -1, -10, -26, 10, 10, -14, -9, -2, -14, -30, 21, -18, -5, -5, -41, 37,
		-1, -14, -1, -22, 6, 43, 6, -20, -1, 1, -15, -63, 61, -21, 6, -3, -20, -13, -5, -61, 32, -1, -10, -42, 16,
		-29, 10, 10, -14, -9, -2, -14, -45, 44, -39, 13, -6, 3, -39, 22, -8, -2, -28, 43, -10, -7, -20, 2, -1, -43,
		10, 10, -14, -9, -2, -14, -27, 26, -26, 10, -5, -39, 14, -3, -15, -13, 22, 17, -49, 16, -29, 10, 10, -14,
		-9, -2, -14, -45, 44, -39, 13, -6, 3, -39, 22, -8, -2 };
private static int tableSize = 208;

/**
 * Decodes a string from the encoded byte table and interns it.
 */
private static String decodeString(int startCode, int charCode, int lengthCode) {
	byte[] str = stringData;
	// Output is lengthCode + 1 bytes. The first is charCode + 45, and each later byte adds 7 plus
	// the next table entry, starting at index 360 - startCode, to the one before, keeping the low
	// eight bits. For example, startCode 333 with lengthCode 4 gives five bytes built from entries
	// 27 to 30. The arguments must keep every read inside the table.
	int in_ptr = 359 - startCode;
	int out_char = charCode + 45;
	int out_len = lengthCode + 1;
	byte[] out = new byte[out_len];
	int last = out_len - 1;
	int pos;
	if (str == null) {
		pos = 0;
		out_char = in_ptr + last + 7;
	} else {
		pos = 0;
	}
	while (true) {
		out[pos] = (byte) out_char;
		in_ptr++;
		if (pos == last) {
			// Each byte becomes one char with a zero high byte; intern returns the canonical copy,
			// so repeated calls for the same key share one String.
			return new String(out, 0).intern();
		}
		byte next = str[in_ptr];
		pos++;
		out_char = next + out_char + 7;
	}
}

}
