/*
 * Parses one delimited camera record into its public fields (longitude, latitude, type, speed
 * limit, direction type, direction, location text and number) and tests whether a position falls
 * inside a square window around the camera. The field delimiter and all log tags and messages are
 * rebuilt at run time by decryptString from the class's byte table. Parse errors are caught and
 * only logged, so a bad record still yields an object whose unparsed fields keep their zero or
 * empty defaults.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public class SpeedCamera {

	private static final String TAG = "SpeedCameras";
	public static final int SPEED_BELOW_THE_LIMIT = 0;
	public static final int SPEED_LIMIT_EXCEEDING = 1;
	public static final int UNDEFINED_SPEED_LIMIT = 2;
	/**
	 * Both windows are compared directly with coordinate differences, so they share the
	 * coordinates' units; the detection window is five times the alert window. They are public
	 * static and not final, so a change made anywhere applies to every camera at once.
	 */
	public static double ALERT_GEO_DISTANCE = 0.0045;
	public static double DETECTION_GEO_DISTANCE = 0.0225;

	public double mLongitude = 0;
	public double mLatitude = 0;
	public int mType = 0;
	public int mSpeedLimit = 0;
	public int mDirType = 0;
	public int mDirection = 0;
	public String mLocation = "";
	public String mNumber = "";

	public SpeedCamera(String cameraData)
	{
		// split takes a regular expression, so the decoded delimiter is matched as a regex; the
		// fields are then read by position 0 to 7.
		String[] pieces = cameraData.split(decryptString(115, 59, encodedData[11]));
		// This check only logs and parsing still runs: a record with fewer than eight pieces
		// throws at the first missing index, which the catch below absorbs, leaving the fields
		// assigned before it set.
		if(pieces.length<6 && (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
			byte get_egd = encodedData [ 44 ];
			Log.e(decryptString(get_egd , get_egd &0x21, encodedData [ 126 ] ), decryptString(96, encodedData[121], encodedData[121]>>>1)+cameraData);
		}
		try {
			mLongitude = Double.parseDouble(pieces[0]);
			mLatitude = Double.parseDouble(pieces[1]);
			mType = Integer.parseInt(pieces[2]);
			mSpeedLimit = Integer.parseInt(pieces[3]);
			mDirType = Integer.parseInt(pieces[4]);
			mDirection = Integer.parseInt(pieces[5]);
			mLocation = pieces[6];
			mNumber = pieces[7];
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
				byte get_egd = encodedData [ 44 ];
				Log.e(decryptString(get_egd , get_egd &0x21, encodedData [ 126 ] ), decryptString(encodedData[32],  encodedData[30],  -encodedData[16]) + mLatitude
						+ decryptString(encodedData[13],  encodedData[11] ,  encodedData[19]) + mLongitude + decryptString(117,  encodedData[11] ,  encodedData[61]) + mSpeedLimit);
			}
		}
		catch(Exception e)
		{
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
				byte get_egd = encodedData [ 44 ];
				Log.e(decryptString(get_egd , get_egd &0x21, encodedData [ 126 ] ), decryptString(encodedData[17],  encodedData[121] ,  23)+cameraData);
			}
		}
	}
	
	/**
	 * The test is a box, not a circle, and a distance exactly equal to the window counts as
	 * inside; with a camera at 50.0, 30.0, the point 50.02, 30.01 differs by 0.02 and 0.01 and is
	 * in range, while 50.03 differs by 0.03 > 0.0225 and is not.
	 */
	boolean isWithinDetectionRange(double lat, double lng)
	{
		if(Math.abs(lng - mLongitude) > DETECTION_GEO_DISTANCE || Math.abs(lat - mLatitude) > DETECTION_GEO_DISTANCE)
		{
			return false;
		}
		else 
		{
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
				Log.i(decryptString(-encodedData [ 75 ],  encodedData [ 0 ] ,  -encodedData [ 26 ]), decryptString(-encodedData [ 22 ],-encodedData [ 22 ] -5, -encodedData [ 9 ]));
			return true;
		}
	}
	private static final byte[] encodedData = {  51,  -10,  26,  27,  46,  -12,  7,  9,  -7,  -22,  -11,  0,  31,  13,  -7,  14,  -16,  19,  77,  4,  0,  -6,  -44,  -25,  45,  7,  -8,  -7,  11,  -70,  78,  -83,  68,  13,  0,  9,  -16,  14,  3,  -83,  66,  -64,  84,  2,  -1,  -8,  6,  -6,  -70,  31,  11,  -78,  81,  0,  -5,  6,  7,  -83,  68,  10,  4,  5,  -13,  -68,  85,  -4,  -78,  68,  -1,  13,  -7,  14,  -16,  -8,  19,  -86,  68,  -1,  13,  -7,  14,  -16,  -64,  66,  20,  -83,  77,  -10,  20,  -57,  -25,  30,  -10,  1,  0,  -32,  31,  13,  -7,  14,  -16,  38,  -2,  -1,  9,  -74,  84,  2,  -1,  -8,  6,  -6,  -70,  71,  10,  4,  -4,  -11,  20,  -83,  -31,  35,  77,  -2,  5,  -3,  12,  -57,  -25   };
	private static int seed = 176;

	// Decodes a string stored as running byte deltas in encodedData.
	private static String decryptString(int offset, int firstChar, int extraLength) {
		// Builds extraLength + 3 bytes: the first is firstChar + 32, and each later byte is the
		// previous one plus the next table entry minus 1, reading from index offset + 5 onward;
		// for example firstChar 65 and offset 10 start at 97 and then add encodedData[15] - 1.
		int length = extraLength + 3;

		byte[] key = new byte[ length ];
		int charAt = offset + 4;
		int value = firstChar + 32;
		key[0] = (byte) value;
		for (int i = 1; i < length; i++) {
			charAt++;
			value = encodedData [ charAt ] + value - 1;
			key[i] = (byte) value;
		}
		// The high-byte constructor gives each char a high byte of 0, so a byte that wrapped
		// negative becomes a char from 128 to 255; intern returns one shared instance per distinct
		// text.
		String toReturn = new String(key, 0);
		return toReturn.intern();
	}
}
