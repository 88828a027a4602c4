/*
 * Keeps a set of named numeric and boolean values in a java.util.Properties table and converts the
 * whole table to and from one string. Each typed getter and setter works out its key at call time
 * through decodeString, which rebuilds characters from the static byte table encodedStrings.
 * Setters store the value as text. Getters parse that text back, and most fall back to a default
 * text when the key is absent. loadFromString merges entries read from a string into the table,
 * and saveToString writes the table out in Properties text form; both convert bytes with the same
 * charset name.
 */
package fenronor.pd.service.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PreferenceData {
	public static final String DATA_LAST_ACTIVITY_TIME = "dataLastActivityTime";
	/**
	 * The single backing store, holding every value as text. A getter parses on each call, so a
	 * loaded string that does not parse as the getter's type, such as "abc" for an int key, makes
	 * the getter throw NumberFormatException.
	 */
	Properties properties = new Properties();
	long lastSeenTime = 0;
	long lastSyncTime = 0;
	/**
	 * This getter has no default. If the key is missing, getProperty returns null and
	 * Long.valueOf(null) throws NumberFormatException, so a setter call or a loaded string must
	 * supply the key before the first read.
	 */
	public long getDataLastActivityTime() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[14], encodedStrings[453], 406)));
	}
	/**
	 * The setter passes the same three decodeString arguments as its getter, which is what makes
	 * the pair address one key. Any change to the arguments must be made in both methods.
	 */
	public void setDataLastActivityTime(long dataLastActivityTime) {
		properties.setProperty(decodeString(encodedStrings[14], encodedStrings[453], 406), Long.toString(dataLastActivityTime));
	}
	public static final String DATA_ELLAPSED_TIME = "dataEllapsedTime";
	/**
	 * Same rule as the activity time getter: with no default, a missing key throws
	 * NumberFormatException.
	 */
	public long getDataEllapsedTime() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[17], encodedStrings[453], 472)));
	}
	public void setDataEllapsedTime(long dataEllapsedTime) {
		properties.setProperty(decodeString(encodedStrings[17], encodedStrings[453], 472), Long.toString(dataEllapsedTime));
	}
	public static final String DATA_STATE_VARS_ALGORITHM_STATE = "dataStateVarsAlgorithmState";
	/**
	 * The second getProperty argument is a default text returned when the key is absent. It goes
	 * through Integer.valueOf like a stored value, so it must parse as an int. The same default
	 * arguments (-encodedStrings[472], 70, 360) also serve the long and double getters below.
	 */
	public int getDataStateVarsAlgorithmState() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[27], encodedStrings[453], 315), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsAlgorithmState(int dataStateVarsAlgorithmState) {
		properties.setProperty(decodeString(encodedStrings[27], encodedStrings[453], 315), Integer.toString(dataStateVarsAlgorithmState));
	}
	public static final String DATA_STATE_VARS_LASTALGORITHM_STATE = "dataStateVarsLastAlgorithmState";
	public int getDataStateVarsLastAlgorithmState() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[83], encodedStrings[453], 261), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsLastAlgorithmState(int dataStateVarsAlgorithmState) {
		properties.setProperty(decodeString(encodedStrings[83], encodedStrings[453], 261), Integer.toString(dataStateVarsAlgorithmState));
	}
	
	public static final String DATA_STATE_VARS_PARKING_SPOT_LAT = "dataStateVarsParkingSpotLat";
	/**
	 * This uses the same first two arguments as the algorithm state getter but keyOffset 364
	 * instead of 315. The first argument only sets the key length; the third decides where in the
	 * table decodeString starts reading deltas.
	 */
	public double getDataStateVarsParkingSpotLat() {
		return Double.valueOf(properties.getProperty(decodeString(encodedStrings[27], encodedStrings[453], 364), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsParkingSpotLat(double dataStateVarsParkingSpotLatLen) {
		properties.setProperty(decodeString(encodedStrings[27], encodedStrings[453], 364), Double.toString(dataStateVarsParkingSpotLatLen));
	}
	public static final String DATA_STATE_VARS_PARKING_SPOT_LONG = "dataStateVarsParkingSpotLong";
	public double getDataStateVarsParkingSpotLong() {
		return Double.valueOf(properties.getProperty(decodeString(encodedStrings[228], encodedStrings[453], 182), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsParkingSpotLong(double dataStateVarsParkingSpotLong) {
		properties.setProperty(decodeString(encodedStrings[228], encodedStrings[453], 182), Double.toString(dataStateVarsParkingSpotLong));
	}
	
	public static final String DATA_STATE_VARS_TOTAL_ON_TIME = "dataStateVarsTotalOnTime";	
	public long getDataStateVarsTotalOnTime() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[30], encodedStrings[453], 238), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsTotalOnTime(long dataVarsTotalOnTime) {
		properties.setProperty(decodeString(encodedStrings[30], encodedStrings[453], 238), Long.toString(dataVarsTotalOnTime));
	}
	
	public static final String DATA_STATE_VARS_TOTAL_GPS_TIME = "dataStateVarsTotalGpsTime";
	public long getDataStateVarsTotalGpsTime() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[79], encodedStrings[453], 291), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsTotalGpsTime(long dataVarsTotalGpsTime) {
		properties.setProperty(decodeString(encodedStrings[79], encodedStrings[453], 291), Long.toString(dataVarsTotalGpsTime));
	}
	
	public static final String DATA_STATE_VARS_PARKING_TIME = "dataStateVarsParkingTime";
	public long getDataStateVarsParkingTime() {
		// The key offset is computed at each call from the table entry encodedStrings[0] minus
		// one, not from a literal.
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[30], encodedStrings[453], encodedStrings[0] - 1), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsParkingTime(long dataStateVarsParkingTime) {
		properties.setProperty(decodeString(encodedStrings[30], encodedStrings[453], encodedStrings[0] - 1), Long.toString(dataStateVarsParkingTime));
	}
	
	public static final String DATA_STATE_VARS_PARKING_STORED = "dataStateVarsParkingStored";
	public int getDataStateVarsParkingStored() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[13], encodedStrings[453], 108), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsParkingStored(int dataStateVarsParkingStored) {
		properties.setProperty(decodeString(encodedStrings[13], encodedStrings[453], 108), Integer.toString(dataStateVarsParkingStored));
	}
	
	public static final String DATA_STATE_VARS_MAX_DISTANCE_FROM_CAR = "dataStateVarsMaxDistanceFromCar";
	public int getDataStateVarsMaxDistanceFromCar() {
		// The key offset is the negated table entry encodedStrings[2]. The default text uses the
		// usual shared arguments.
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[83], encodedStrings[453], -encodedStrings[2]), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsMaxDistanceFromCar(int dataStateVarsMaxDistanceFromCar) {
		properties.setProperty(decodeString(encodedStrings[83], encodedStrings[453], -encodedStrings[2]), Integer.toString(dataStateVarsMaxDistanceFromCar));
	}
	
	public static final String DATA_STATE_VARS_TIME_SINCE_MAYBE_PARKED = "dataStateVarsTimeSinceMaybeParked";
	public long getDataStateVarsTimeSinceMaybeParked() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[81], encodedStrings[453], 563), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsTimeSinceMaybeParked(long dataStateVarsTimeSinceMaybeParked) {
		properties.setProperty(decodeString(encodedStrings[81], encodedStrings[453], 563), Long.toString(dataStateVarsTimeSinceMaybeParked));
	}
	
	public static final String DATA_STATE_VARS_WALKING_WAS_DETECTED = "dataStateVarsWalkingWasDetected";
	/**
	 * Boolean.valueOf yields true only for "true", ignoring case, so malformed stored text reads
	 * as false instead of throwing. The name key in the default's arguments is the static field,
	 * not the local in decodeString, so its offset is 92 | 0x1a2 = 0x1FE = 510 for as long as the
	 * field holds 92.
	 */
	public boolean getDataStateVarsWalkingWasDetected() {
		return Boolean.valueOf(properties.getProperty(decodeString(encodedStrings[83], encodedStrings[453], 425), decodeString(-encodedStrings[472], encodedStrings[30], key | 0x1a2)));
	}
	public void setDataStateVarsWalkingWasDetected(boolean dataStateVarsWalkingWasDetected) {
		properties.setProperty(decodeString(encodedStrings[83], encodedStrings[453], 425), Boolean.toString(dataStateVarsWalkingWasDetected));
	}
	
	public static final String DATA_STATE_VARS_BEFORE_DRV_TIME_OUT = "dataStateVarsBeforeFDrvTomeOut";
	public int getDataStateVarsBeforeFDrvTomeOut() {
		// This default uses the argument set (-encodedStrings[2], 67, -encodedStrings[2]), which
		// is also used by the approaching counter and the three service getters.
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[516], encodedStrings[453], 209), decodeString(-encodedStrings[2], 67, -encodedStrings[2])));
	}
	public void setDataStateVarsBeforeFDrvTomeOut(int dataStateVarsBeforeFDrvTomeOut) {
		properties.setProperty(decodeString(encodedStrings[516], encodedStrings[453], 209), Integer.toString(dataStateVarsBeforeFDrvTomeOut));
	}
	
	public static final String DATA_STATE_VARS_APPROACHING_REPORTED_CTR = "dataStateVarsApproachingReportedCtr";
	public int getDataStateVarsApproachingReportedCtr() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[32], encodedStrings[453], 514), decodeString(-encodedStrings[2], 67, -encodedStrings[2])));
	}
	public void setDataStateVarsApproachingReportedCtr(int dataStateVarsApproachingReportedCtr) {
		properties.setProperty(decodeString(encodedStrings[32], encodedStrings[453], 514), Integer.toString(dataStateVarsApproachingReportedCtr));
	}
	
	public static final String DATA_STATE_VARS_LAST_KNOWN_DISTANCE_FROM_CAR = "dataStateVarsLastKnownDistanceFromCar";
	public int getDataStateVarsLastKnownDistanceFromCar() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[138], encodedStrings[453], encodedStrings[138]), decodeString(-encodedStrings[472], 70, 360)));
	}
	public void setDataStateVarsLastKnownDistanceFromCar(int dataStateVarsLastKnownDistanceFromCar) {
		properties.setProperty(decodeString(encodedStrings[138], encodedStrings[453], encodedStrings[138]), Integer.toString(dataStateVarsLastKnownDistanceFromCar));
	}
	
	public static final String DATA_STATE_VARS_MINIMAL_DISTANCE_FROM_CAR = "dataStateVarsMinimalDistanceFromCar";
	public int getDataStateVarsMinimalDistanceFromCar() {
		// No default, like the activity time getter, so reading before any value is set or loaded
		// throws NumberFormatException.
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[32], encodedStrings[453], 148)));
	}
	public void setDataStateVarsMinimalDistanceFromCar(int dataStateVarsMinimalDistanceFromCar) {
		properties.setProperty(decodeString(encodedStrings[32], encodedStrings[453], 148), Integer.toString(dataStateVarsMinimalDistanceFromCar));
	}
	
	public static final String POWER_CONSAMPTIONS_MIN = "powerConsamptionsMin";
	public float getPowerConsamptionsMin() {
		// The key's second argument and offset both come from encodedStrings[80], the offset being
		// that entry ORed with 0x1e4. The default text is parsed by Float.valueOf and is shared by
		// the other power and standby getters.
		return Float.valueOf(properties.getProperty(decodeString(encodedStrings[14], encodedStrings[80], encodedStrings[80] | 0x1e4), decodeString(encodedStrings[21], encodedStrings[21] << 1, 405)));
	}
	public void setPowerConsamptionsMin(float powerConsamptionsMin) {
		properties.setProperty(decodeString(encodedStrings[14], encodedStrings[80], encodedStrings[80] | 0x1e4), Float.toString(powerConsamptionsMin));
	}
	
	public static final String POWER_CONSAMPTIONS_MAX = "powerConsamptionsMax";
	public float getPowerConsamptionsMax() {
		return Float.valueOf(properties.getProperty(decodeString(encodedStrings[14], encodedStrings[80], 66), decodeString(encodedStrings[21], encodedStrings[21] << 1, 405)));
	}
	public void setPowerConsamptionsMax(float powerConsamptionsMax) {
		properties.setProperty(decodeString(encodedStrings[14], encodedStrings[80], 66), Float.toString(powerConsamptionsMax));
	}
	
	public static final String ACC_WORK_IN_STANDBY = "accWorkInStandby";
	public int getAccWorkInStandby() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[17], encodedStrings[18], 133), decodeString(encodedStrings[21], encodedStrings[21] << 1, 405)));
	}
	public void setAccWorkInStandby(int accWorkInStandby) {
		properties.setProperty(decodeString(encodedStrings[17], encodedStrings[18], 133), Integer.toString(accWorkInStandby));
	}
	
	public static final String CAR_BLUETOOTH_PRESENT = "carBlueToothPresents";
	public int getCarBlueToothPresents() {
		// The second argument is a negated table entry, and the offset is that value ORed with
		// 0x145, both computed at each call.
		return Integer.valueOf(properties.getProperty(decodeString(encodedStrings[14], -encodedStrings[350], -encodedStrings[350] | 0x145), decodeString(encodedStrings[21], encodedStrings[21] << 1, 405)));
	}
	public void setCarBlueToothPresents(int carBlueToothPresents) {
		properties.setProperty(decodeString(encodedStrings[14], -encodedStrings[350], -encodedStrings[350] | 0x145), Integer.toString(carBlueToothPresents));
	}
	
	public static final String POWER_CONSAMPTIONS_AVERAGE = "powerConsamptionsAverage";
	public float getPowerConsamptionsAverage() {
		return Float.valueOf(properties.getProperty(decodeString(encodedStrings[30], encodedStrings[80], encodedStrings[80] | 0x250), decodeString(encodedStrings[21], encodedStrings[21] << 1, 405)));
	}
	public void setPowerConsamptionsAverage(float powerConsamptionsAverage) {
		properties.setProperty(decodeString(encodedStrings[30], encodedStrings[80], encodedStrings[80] | 0x250), Float.toString(powerConsamptionsAverage));
	}
	
	public long getServiceTotalTime() {
		// The service counters have no public key constant. Their keys come from
		// encodedStrings[138] combined with a different OR mask per counter: 0x224, 0x1c7 and
		// 0x186.
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[17], encodedStrings[138], encodedStrings[138] | 0x224), decodeString(-encodedStrings[2], 67, -encodedStrings[2])));
	}
	public void setServiceTotalTime(long v) {
		properties.setProperty(decodeString(encodedStrings[17], encodedStrings[138], encodedStrings[138] | 0x224), Long.toString(v));
	}
	public long getServiceCurrentTime() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[5], encodedStrings[138], encodedStrings[138] | 0x1c7), decodeString(-encodedStrings[2], 67, -encodedStrings[2])));
	}
	public void setServiceCurrentTime(long v) {
		properties.setProperty(decodeString(encodedStrings[5], encodedStrings[138], encodedStrings[138] | 0x1c7), Long.toString(v));
	}
	public long getServiceNumOfRuns() {
		return Long.valueOf(properties.getProperty(decodeString(encodedStrings[17], encodedStrings[138], encodedStrings[138] | 0x186), decodeString(-encodedStrings[2], 67, -encodedStrings[2])));
	}
	public void setServiceNumOfRuns(long v) {
		properties.setProperty(decodeString(encodedStrings[17], encodedStrings[138], encodedStrings[138] | 0x186), Long.toString(v));
	}

	long startTime = 0;

	public void loadFromString(String dataStr) {
		try {
			// The string is turned into bytes with the decoded charset name and parsed by
			// Properties.load. Entries found in the text overwrite same-named keys, and keys not
			// in the text keep their current values. A null dataStr throws NullPointerException,
			// which is not caught.
			properties.load(new ByteArrayInputStream(dataStr.getBytes(decodeString(-encodedStrings[472], encodedStrings[38], 506))));
		} catch (UnsupportedEncodingException e) {
			// Encoding and read failures are only printed. Entries parsed before the failure may
			// already be in the table.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String saveToString(){
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// store writes a comment line for the empty comment, then a timestamp comment, then
			// one escaped key=value line per entry in hash-table order. Because of the timestamp,
			// two saves of equal data can give different text.
			properties.store(outputStream, "");
			// The decoded charset name is the same as in loadFromString, so the bytes that store
			// writes come back out unchanged when reloaded there.
			return outputStream.toString(decodeString(-encodedStrings[472], encodedStrings[38], 506));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached only after an exception. Loading the empty string adds no entries.
		return "";
	}
	/**
	 * Holds the per-character deltas that decodeString reads. Each key or default is a window of
	 * this table that starts at keyOffset+4 and whose length is set by offset1.
	 */
	private static final byte[] encodedStrings = { 86, -81, -36, -28, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -39, 21, 18, 1, -41, 35, 1, 8, -9, -42, 37, 10, 1, -19, 13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -38, 20, 23, -52, 37, 10, 1, -19, 13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -38, 20, 23, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -19, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 33, -5, 3, -13, -1, 2, 0, -12, 24, 3, -7, -34, 37, -27, 33, -19, 13, -10, -2, 23, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -38, 28, 5, -5, 4, -12, 11, -40, 37, 10, 1, -19, 13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 29, -1, 5, -40, 35, -1, -7, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -49, 35, 1, 9, 3, -13, -31, -2, 46, 4, -34, 27, -2, -8, -22, 38, -1, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 27, 5, -19, 11, -29, 31, -26, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -39, 21, 18, 1, -51, 43, -5, 8, 3, -9, 11, -12, 5, -26, 33, -19, 19, -15, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 27, 5, -19, 11, -37, 41, 3, -31, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -50, 43, -5, 8, 3, -9, 11, -12, 5, -26, 33, -19, 19, -15, -2, 17, -48, 42, 9, -16, -17, 27, 0, 5, -12, -24, 34, -13, 14, -14, 9, 6, -1, 4, -1, 0, 0, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 29, -1, 5, -40, 21, 19, -14, 13, 4, -13, -6, 2, -23, 39, -8, -30, 23, -20, 35, -7, 5, 4, -3, 19, -19, -21, 21, 18, 1, -51, 34, 17, -11, 13, -13, 11, 5, -37, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -28, 10, 11, -1, -2, 5, -7, -16, 10, 18, -47, 33, 15, -15, -2, 17, -15, -1, -14, 13, 4, -13, -6, 2, -34, 50, -3, 0, -13, 9, 6, -32, 21, 4, -8, -3, 19, -19, -28, 39, 0, -11, 15, 3, -14, -1, -16, 21, 4, -8, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -38, 28, 5, -1, -14, -25, 11, -5, 11, 7, -14, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -50, 47, 0, 2, -3, -14, 2, 5, 1, 5, -7, -21, 19, 11, -1, 3, 2, -15, -1, -33, 49, -2, -14, 13, 4, -13, -6, 2, -17, 27, 5, -19, 11, -24, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 21, 4, -8, -18, 22, 5, -11, 2, -24, 20, 24, -23, 3, -21, 17, 17, -7, -6, -1, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -50, 53, -17, 13, -17, 6, -2};private static int key = 92;
	// Rebuilds a string from the running byte deltas stored in encodedStrings.
	private static String decodeString(int offset1, int offset2, int keyOffset) {
		// The result length is 37 - offset1. For instance, offset1 = 32 gives 5 characters. An
		// offset1 above 37 throws NegativeArraySizeException, and exactly 37 gives a zero-length
		// array that the first write then overruns.
		byte[] output = new byte[-offset1+37];
		// The first character's value is 115 - offset2. For instance, offset2 = 15 starts at 100.
		// No table entry is read for it.
		int keyRandomLen = 115-offset2;
		// The loop variable key shadows the static field key, so the running sum starts from
		// keyRandomLen and never from 92. j starts four past keyOffset.
		for (int i=0,j=keyOffset+4,key=keyRandomLen;;i++,j++){
			output[i] = (byte)key;
			// The loop stops right after writing the last slot, so it reads one delta fewer than
			// the length. With 5 characters it reads the deltas at keyOffset+4 through
			// keyOffset+7, and a single-character result reads none.
			if (i==(-offset1+36))
				break;
			// The running sum stays an int, and each write casts it to byte, so values wrap modulo
			// 256. For instance, a sum of 300 is stored as 44. An index past the table end throws
			// ArrayIndexOutOfBoundsException.
			key += encodedStrings[j];
		} 
		// The byte-and-high-byte String constructor with 0 maps each byte to the char of its
		// unsigned value. intern returns one shared instance per distinct text, but every call
		// still rebuilds the characters.
		return new String(output,0).intern();
	}
}
