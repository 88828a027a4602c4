/*
 * Keeps a set of speed cameras loaded from files or a raw resource, and checks a vehicle's
 * position, speed and bearing against them. Each load runs raw bytes through a parse method that
 * turns every long enough record into a SpeedCamera. Loaded cameras are appended to the shared
 * cameras list, and sortedCameras is rebuilt from that list in ascending longitude. Both check
 * methods scan only sortedCameras, so they report nothing until a parse has run. Debug log text is
 * produced by decryptString from stringTable, and only when the logcat debug bit is set.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.Rc4;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CamerasDataBase {
	private static final String LOG_TAG = "FenronorPDCameras";
	public static final int NO_CAMERA_DETECTED = 0;
	public static final int STATIC_CAMERA = 1;
	public static final int TRAFFIC_LIGHTS_CAMERA = 2;
	public static final int RED_LIGHTS_CROSSING_CAMERA = 3;
	public static final int SPEED_CAMERA = 4;
	public static final int MOBILE_CAMERA_AMBUSH = 5;
	/**
	 * Every parsed camera in load order; constructors, update and Clear empty it, and each parse
	 * appends to it, so repeated loads accumulate entries.
	 */
	ArrayList<SpeedCamera> cameras = new ArrayList<SpeedCamera>();
	/**
	 * Null until the first parse; afterwards a fresh array holding the whole list sorted by
	 * longitude, replaced on every parse.
	 */
	SpeedCamera sortedCameras[] = null;
	public boolean Visible = false;
	public boolean Fetched = false;
	/**
	 * Set only by the resource-ID constructor.
	 */
	int[] rawResourceIds = null;
	public boolean isUpdated = false;


	/**
	 * Result of checkCamerasForAlert; cameraIndex indexes sortedCameras, not the cameras list.
	 */
	public class Alert {
		public Alert(boolean active, double speedLimit, int cameraIndex) {
			this.active = active;
			this.speedLimit = speedLimit;
			this.cameraIndex = cameraIndex;
		}

		boolean active;
		double speedLimit;
		int cameraIndex;
	}

	/**
	 * Coordinates in degrees; the constructor takes latitude first, then longitude.
	 */
	public class Point {
		public Point(double latY, double longX) {
			Lat = latY;
			Long = longX;
		}

		public double Lat;
		public double Long;
	}


	/**
	 * Speed is in m/s and bearingAngle in degrees clockwise from north. Returns on the first
	 * camera in longitude order that is near, lies ahead along the heading and whose limit is
	 * exceeded; otherwise returns an inactive alert.
	 */
	public Alert checkCamerasForAlert(double Longitude, double Latitude,
			int Speed, int bearingAngle, boolean compensate) {
		boolean cond_speed = false;
		// speed converted from m/s to km/h
		double speedKmh = 3.6 * Speed;
		if (sortedCameras != null) {
			for (int u = 0; u < sortedCameras.length; u++) {
				// Each camera is tested by great-circle distance; the longitude order gives no
				// early cutoff, so the whole array is scanned.
				boolean cond_proximity = (getAbsDistance(new Point(Latitude,
						Longitude), new Point(sortedCameras[u].mLatitude,
						sortedCameras[u].mLongitude)) < SPEED_CAMERA_NEAR);

				if (cond_proximity) {
					// Log text is built only when the DEBUG_LOGCAT_OUTPUT bit is set in
					// mDebugMode, so with logging off none of these strings are decoded.
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]),
								decryptString(252, -stringTable[35], maskValue & 0xbe));
					// With both angles in 0–359 this lies in 0–359; values near 0 and near 360
					// both mean the headings agree.
					int dA = Math.abs(bearingAngle
							- sortedCameras[u].mDirection);
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]),
								bearingAngle + decryptString(stringTable[32], stringTable[20], stringTable[289]) + dA);
					// Headings match when within 45 degrees either way, across the wrap: heading
					// 350 and camera direction 10 give dA 340, which is at least 315, so it still
					// matches.
					boolean cond_bearing = (dA > 45 && dA < 315) ? false : true;

					// Offset from vehicle to camera in degrees: yy northward, xx eastward.
					double yy = sortedCameras[u].mLatitude - Latitude;
					double xx = sortedCameras[u].mLongitude - Longitude;

					// Dot product of that offset with the unit heading vector, whose north part is
					// cos and east part is sin of the bearing.
					double prod = yy
							* Math.cos(((double) bearingAngle * Math.PI) / 180.0)
							+ xx
							* Math.sin(((double) bearingAngle * Math.PI) / 180.0);
					// Dividing by the offset length gives the cosine of the angle between the
					// heading and the direction to the camera.
					double prod_norm = prod / Math.sqrt(yy * yy + xx * xx);
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(decryptString(stringTable[289], -stringTable[40], stringTable[77]),
								decryptString(196, stringTable[10], stringTable[418]) + prod_norm);
					// Requires the camera to lie within about 37 degrees of straight ahead, since
					// acos(0.8) is about 36.9 degrees; a camera behind gives a negative value and
					// is rejected.
					if (prod_norm < 0.8)
						cond_bearing = false;


					if (cond_bearing) {
						if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
							Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]),
									decryptString(296, maskValue & 0xb6, (maskValue & 0xb6) | 8));
						if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
							Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]),
									decryptString(140, -stringTable[29], stringTable[21]) + speedKmh
									+ decryptString(146, stringTable[28], stringTable[289])
									+ sortedCameras[u].mSpeedLimit);
						
						// Strict comparison; with compensate the threshold rises by 10 percent, so
						// a 60 km/h limit alerts only above 66 km/h, and 90 km/h alerts either
						// way.
						cond_speed = speedKmh > (compensate ? sortedCameras[u].mSpeedLimit * 1.1 : sortedCameras[u].mSpeedLimit);
						if (cond_speed) {
							if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
								Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]),
										decryptString(stringTable[20], stringTable[32], 51));
							return new Alert(true,
									sortedCameras[u].mSpeedLimit, u);
						}
					}
				}
			}
		}
		// No match: active is false and the other two fields hold fixed values, so callers must
		// test active first.
		return new Alert(false, 90, 0);
	}

	/**
	 * Spherical law of cosines with degrees turned into radians and an Earth radius of 6,371,000
	 * m; the result is in meters. Example: two points 0.0045 degrees of latitude apart on one
	 * meridian are about 500 m apart.
	 */
	public double getAbsDistance(Point P1, Point P2) {
		double cosVlen = Math.cos(P1.Lat / 180 * Math.PI)
				* Math.cos(P2.Lat / 180 * Math.PI)
				* Math.cos(P2.Long / 180 * Math.PI - P1.Long / 180 * Math.PI)
				+ Math.sin(P1.Lat / 180 * Math.PI)
				* Math.sin(P2.Lat / 180 * Math.PI);
		return StrictMath.abs(Math.acos(cosVlen) * 6.371E6);
	}

	/**
	 * Returns true as soon as any camera's distance minus speedLimit falls below
	 * SPEED_CAMERA_DIST_METERS, so the argument widens the radius: a camera 4,050 m away with
	 * speedLimit 100 gives 3,950, which is below 4,000. Returns false when nothing is loaded.
	 */
	public boolean checkCamerasDistance(double Longitude, double Latitude,
			double speedLimit) {

		Point MobPoint = new Point(Latitude, Longitude);

		// One Point is reused for every camera; its fields are overwritten each pass.
		Point CamPoint = new Point(0, 0);


		boolean cond_speed = false;

		if (sortedCameras != null) {
			cond_speed = false;
			// Smallest absolute longitude and latitude differences seen, starting at 1000 degrees,
			// more than any real difference; they feed only the log line.
			double X = 1000;
			double Y = 1000;
			for (int u = 0; u < sortedCameras.length; u++) {

				CamPoint.Lat = sortedCameras[u].mLatitude;
				CamPoint.Long = sortedCameras[u].mLongitude;
				double distVal = getAbsDistance(MobPoint, CamPoint);

				cond_speed = ((distVal - speedLimit) < SPEED_CAMERA_DIST_METERS);


				double yy = Math.abs(sortedCameras[u].mLongitude - Longitude);
				if (yy < X) {
					X = yy;
				}

				double xx = Math.abs(sortedCameras[u].mLatitude - Latitude);
				if (xx < Y) {
					Y = xx;
				}

				// Stops at the first camera in range, so X and Y cover only cameras up to that
				// one.
				if (cond_speed) {
					break;
				}


			}
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]),
						cond_speed + decryptString(stringTable[32], stringTable[20], stringTable[289])
						+ (Y / SPEED_CAMERA_REGION_THR) + decryptString(stringTable[32], stringTable[20], stringTable[289])
						+ (X / SPEED_CAMERA_REGION_THR));

			return cond_speed;
		} else {
			return false;
		}
	}
	
	

	/**
	 * Byte table read only by decryptString.
	 */
	private static final byte[] stringTable = { 53, -82, -74, 97, -33, -13, -7, 17, 69, -77, 12, -23, 15, -4, 12, -11, 76, -83, 3, 
		11, 0, 1, 68, -1, 0, 0, 0, -45, 13, -6, -8, 8, 23, 12, 1, -30, -12, 8, -13, 17, -18, -19, 21, -2, -11, -4, 
		11, -6, 1, 78, -73, -5, 78, -68, -1, 2, -15, -7, 9, -4, 11, -5, 7, 71, -84, 12, 3, 69, -70, -3, -3, 7, 
		69, -29, 11, 0, 1, 33, -30, -12, 8, -13, 17, 29, -33, 3, -19, 14, -29, 11, 0, 1, 33, -30, -12, 8, -13, 17, 
		29, -33, 3, -19, 14, 35, -37, -9, 12, -1, 11, -9, 78, -83, 3, 11, 0, 1, 68, -67, 2, -12, 77, -70, -3, -3, 
		7, 69, -42, 0, -2, 16, 69, -87, 14, -11, 12, 72, -69, -9, 11, -12, 11, -5, -5, 7, 3, 11, 0, 1, 42, 26, 
		-83, 3, 11, 0, 1, 68, -76, 3, -4, 4, -11, 58, 26, -19, 15, 0, 1, -13, 82, -68, -1, 2, -15, -7, 9, -4,  
		15, 1, 68, -73, -10, 83, -45, 0, 3, -3, 82, -82, 13, 4, -3, -5, -5, 7, 71, -70, -3, -3, 7, 69, -15, 0, 
		-2, 82, -70, 5, -2, -17, 5, -3, 56, 26, 15, -19, 4, 67, 17, -83, -1, 2, 9, -5, 7, 71, -73, -10, 83, -19, 21,
		-2, -11, -4, 11, -6, 1, 78, -79, -1, 11, -9, 78, -83, 3, 11, 0, 1, 68, -67, 2, -12, 77, -70, -3, -3, 7,
		69, -41, -6, 7, 10, 68, -35, -30, -12, 8, -13, 17, 65, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -16, 2, -7, -54, -2, 77, -1, 0,
		15, -19, 4, 84, -83, -1, 2, 9, -5, 7, 71, -73, -10, 83, -41, -6, 7, 10, 68, -35, -30, -12, 8, -13, 17, 65, -79, 1, 78, -84, 12, 3,
		69, -82, 9, 2, -1, -12, 84, -68, -5, -9, 13, 2, -17, 11, -6, 1, 78, -1, 0, 0, -10, 0, -2, 16, 69, -87,
		14, -11, 12, 72, -83, 3, 11, 0, 1, 68, -67, 2, -12, 77, -70, -3, -3, 7, 69, 34, 3, -114, 111, -111, 114, -7, 8, 11, -3, -13, 82, -79, 9, 70, -76, 3, -5, 9, -14, 83, -73,
		-5, 78, -70, -3, -3, 7, 69, -19, 15, 0, 1, -13, 82, -65, -2, 0, -2, -11, -4, 15, 1, 68, -73, -10, 83, -30, -12, 8, -13, 17, 29, -29,
		-19, 19, 31, -31, -18, 14, 69, -85, 5, 12, 3, -19, 15, 1, 56, 12, -70, -3, -3, 7, 69, -73, -10, 83, -30, -12, 8, -13, 17, 29, -29,
		-19, 19, 31, -31, -18, 14, 69, -73, -5, 5, -11, 11, 8, -19, 15, 1, 56, 12, -70, -3, -3, 7, 69, -73, -10, 83, -44, -6, 9, 8, -10, 71, -77,
		84, -70, -3, -5, 10, 68, -84, 12, 3, 69, -70, -3, -3, 7, 69, 3, 11, 0, 1, 68, -67, 2, -12, 8, -13, 17, -18, 83, -68, 3, -19, 19, 65,
		1, 14, 25, -4, -5, -12, -3, 3, 11, 0, 1, 68, -67, 2, -12, 8, -13, 17, -18, 83, -76, 3, -5, 9, 69, -19, 21, -2,
		-11, -4, 11, -6, 1, 78, -73, -5, 78, -68, -1, 2, -15, -7, 9, -4, 11, -5, 7, 71, -84, 12, 3, 69,
		-70, -3, -3, 7, 69, -13, 13, -66, -19, 15, 0, 1, -13, 82, -73, -10, 83, -78, -7, 9, 0, 3, 11, 0, 1,
		68, -67, 2, -12, 77, -70, -3, -3, 7, 69, -67, -12, 1, -6, 15, -9, -6, -3, -3, 7, 69, -76, 3, -5, 9, 69};




	/**
	 * Loads the named files at once; when logging is on, fileNames[0] is read, so at least one
	 * name must be given.
	 */
	public CamerasDataBase(Context context, String... fileNames) {
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) Log.i(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
				decryptString(437, stringTable[77], stringTable[77] + 16)).append(fileNames[0]).toString());
		mContext = context;
		csvFileNames = fileNames;
		// The field initializer has just created the list, so this leaves it empty.
		if (cameras != null)
			cameras.clear();
		
		addCamerasFromCsv(csvFileNames);
	}
	
	/**
	 * Combined with bit masks to form decryptString arguments in log calls.
	 */
	private static int maskValue = 111;

	/**
	 * Degree thresholds; SPEED_CAMERA_REGION_THR only scales X and Y in the log of
	 * checkCamerasDistance.
	 */
	public static double SPEED_CAMERA_REGION_THR = 0.0225;
	public static double SPEED_CAMERA_NEAR_THR = 0.0045;

	/**
	 * Meter thresholds; they are public static and mutable, so a change affects every instance.
	 */
	public static double SPEED_CAMERA_NEAR = 500;
	public static double SPEED_CAMERA_DIST_METERS = 4000;
	
	private Context mContext;
	String[] csvFileNames;

	/**
	 * Loads nothing: the caller must call addCamerasFromCsv(Context, int) before the checks can
	 * report. csvFileNames stays unset, and update relies on it.
	 */
	public CamerasDataBase(Context context, int[] resIDs) {
		mContext = context;
		rawResourceIds = resIDs;
		if (cameras != null)
			cameras.clear();
	}

	/**
	 * Reloads from the names given to the constructor, so new file content replaces the old list.
	 * If no file is read, the list ends empty but sortedCameras keeps its previous array.
	 */
	public void update() {
		if (cameras != null) cameras.clear();
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) Log.i(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
				decryptString(406, stringTable[419], 49)).append(csvFileNames).toString());
		addCamerasFromCsv(csvFileNames);
	}

	/**
	 * Empties only the list; sortedCameras, and so both checks, keep the previous data.
	 */
	public void Clear() {
		if (cameras != null)
			cameras.clear();
	}
	
	/**
	 * Returns the live list, so callers' changes affect this object.
	 */
	public ArrayList<SpeedCamera> getItems() {
		return cameras;
	}
	
	/**
	 * Reads a text file from the ACTIVITY_PACKAGE context line by line, appending a decoded
	 * separator after each line. Any exception is logged and the text read so far is returned,
	 * which is empty if opening failed.
	 */
	private String readFileText(String fileName) {
		StringBuilder st = new StringBuilder();
    	
	   	  try
	   	  {
	   		 FileInputStream in;

	   		 in	=	mContext.createPackageContext(MobilityService.ACTIVITY_PACKAGE, 0).openFileInput(fileName);

	   	     in.available();
	   	     BufferedReader br = new BufferedReader(new InputStreamReader(in));
	   	     String line;
	   	     while((line = br.readLine()) != null)
	   	     {
	   	    	 st.append(line + decryptString(stringTable[20], stringTable[20], stringTable[20] + 106));
	   	    	 if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]), new StringBuilder(
							decryptString(604, stringTable[58], stringTable[87])).append(line).toString());
	   	    	 
	   	     }
	   	   }
	   	  catch (Exception e)
	   	  {
	   	      if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.i(decryptString(stringTable[8], stringTable[12], stringTable[77]), new StringBuilder(
							decryptString(334, stringTable[516], stringTable[19])).append(fileName).append(decryptString(stringTable[32], stringTable[20], stringTable[289])).append(e).toString());

	   	  }
	   	  
		return st.toString();
	}

    
    /**
     * Opens the file from this context when EXTERNAL_PACKAGE is set, otherwise from the
     * ACTIVITY_PACKAGE context. The buffer is sized by available() and filled with one read;
     * returns null if opening fails.
     */
    private byte[] readFileBytes(String fileName) {
		byte[] reader = null;
		
		try {
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(maskValue & 0x1f7, stringTable[418], stringTable[205])).append(fileName).toString());

			FileInputStream fis;

			if(MobilityService.EXTERNAL_PACKAGE)
				fis = mContext.openFileInput(fileName);
			else 
				fis = mContext.createPackageContext(MobilityService.ACTIVITY_PACKAGE, 0).openFileInput(fileName);

			int size = fis.available();

			reader = new byte[size];
			fis.read(reader);
		} catch (Exception ex) {
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(223, stringTable[83], stringTable[12])).append(ex).toString());
		}
		return reader;
    }
	
	/**
	 * Runs the bytes through Rc4.encrypt with a fixed 12-byte key and decodes the result with a
	 * named charset. It then splits the text into records and rebuilds the sorted array just as
	 * parseCameraCsv does.
	 */
	private void parseCameraData(byte[] bcsv){
		byte[] mCsv = null;
		byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
				decryptString(388, -stringTable[40], -stringTable[40])).append(bcsv[0]).append(decryptString(maskValue & 0x1f6, stringTable[21], stringTable[135])).append(bcsv[1]).append(
						decryptString(maskValue & 0x1f6, stringTable[21], stringTable[135])).append(bcsv[2]).toString());
    	if (bcsv == null)
    		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), decryptString(535, 48, stringTable[12]));
		
   		try 
   		{
			mCsv= Rc4.encrypt(key, bcsv);
		} 
		catch (Exception e) 
		{
    		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(-stringTable[104], -stringTable[104] - 5, stringTable[12])).append(e).toString());
		} 

		try 
		{
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(159, stringTable[418], -stringTable[40])).append(mCsv[0]).append(decryptString(maskValue & 0x1f6, stringTable[21], stringTable[135])).append(mCsv[1]).append(
							decryptString(maskValue & 0x1f6, stringTable[21], stringTable[135])).append(mCsv[2]).toString());
			// oo uses the named charset and feeds parsing; oo3 uses the platform default and is
			// only logged.
			String oo = new String(mCsv, decryptString(510, stringTable[62], stringTable[419]));
			String oo3 = new String(mCsv);
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(282, stringTable[87], stringTable[20])).append(oo).toString());
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(208, stringTable[12], stringTable[20])).append(oo3).toString());

			// The delimiter is a decoded string that String.split treats as a regular expression.
			String[] splitss = oo.split(decryptString(359, -stringTable[29], stringTable[8]));
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.i(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(365, stringTable[32], -stringTable[29])).append(splitss.length).toString());

			for (int x = 0; x<splitss.length; x++){
		    	if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
						decryptString(517, -stringTable[40], stringTable[21])).append(splitss[x]).toString());
		    	// Records shorter than 10 characters, such as a blank trailing line, are skipped
		    	// before SpeedCamera sees them.
		    	if (splitss[x].length() < 10) continue;
		    	SpeedCamera camera = new SpeedCamera(splitss[x]);
		    	// A camera is kept only when isWithinDetectionRange(0, 0) returns false.
		    	if (!camera.isWithinDetectionRange(0, 0))
		    		cameras.add(camera);
			}
    	} catch (UnsupportedEncodingException e) {
    		// The sort below still runs after this, over whatever was added before the failure.
    		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
    			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
    					decryptString(122, -stringTable[40], maskValue & 0xbb)).append(e).toString());
    		}
    	}
		
        // Built from the whole list, so cameras from earlier loads are included.
        sortedCameras = new SpeedCamera[cameras.size()];
        cameras.toArray(sortedCameras);
        
	    // Ascending longitude; equal longitudes compare as 0, and Arrays.sort on objects is
	    // stable, so ties keep list order.
	    Arrays.sort(sortedCameras, new Comparator()
	    {
	         @Override
	         public int compare(Object o1, Object o2)
	         {
	             return compareByLongitude( (SpeedCamera) o1, (SpeedCamera) o2);
	         }
	         
	         public int compareByLongitude(SpeedCamera o1, SpeedCamera o2)
	         {
	        	 if (o1.mLongitude < o2.mLongitude) return -1;
	        	 if (o2.mLongitude < o1.mLongitude) return +1;
	             return 0;
	         }
	     }
    );

	}
	/**
	 * Splits plain text into records, turns each one of at least 10 characters into a SpeedCamera,
	 * drops those matching isWithinDetectionRange(0, 0), then rebuilds and resorts sortedCameras
	 * from the whole list.
	 */
	private void parseCameraCsv(String csv)
	{
		String[] splitss = csv.split(decryptString(289, stringTable[20], stringTable[20] + 106));
		for (int x = 0; x<splitss.length; x++)
	    {
	    	if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
						decryptString(492, -stringTable[40], stringTable[21])).append(splitss[x]).toString());
	    	if (splitss[x].length() < 10) continue;
	    	SpeedCamera camera = new SpeedCamera(splitss[x]);
	    	if (!camera.isWithinDetectionRange(0, 0))
	    		cameras.add(camera);
	    }
        sortedCameras = new SpeedCamera[cameras.size()];
        cameras.toArray(sortedCameras);
        
	    Arrays.sort(sortedCameras, new Comparator()
	    {
	         @Override
	         public int compare(Object o1, Object o2)
	         {
	             return compareByLongitude( (SpeedCamera) o1, (SpeedCamera) o2);
	         }
	         
	         public int compareByLongitude(SpeedCamera o1, SpeedCamera o2)
	         {
	        	 if (o1.mLongitude < o2.mLongitude) return -1;
	        	 if (o2.mLongitude < o1.mLongitude) return +1;
	             return 0;
	         }
	     }
	    );

	}
	
	/**
	 * Files that cannot be read return null and are skipped. Each readable file is decoded with
	 * the platform charset and parsed, so with several files the sorted array is rebuilt once per
	 * file, and the last build holds all of them. Returns the live list.
	 */
	public ArrayList<SpeedCamera> addCamerasFromCsv(String... fileNames) {

		byte[] csv;

    	for(String csvFile : fileNames) {
			csv = readFileBytes(csvFile);
    		if (null != csv) {
    	    	if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
						decryptString(583, stringTable[42], stringTable[21])).append(new String(csv)).toString());
	    		parseCameraCsv(new String(csv));
    		}
		}
		
		return cameras;
	}
	
	/**
	 * Reads a raw resource, returns null if reading throws an IOException, and otherwise parses it
	 * through parseCameraData and returns the live list.
	 */
	public ArrayList<SpeedCamera> addCamerasFromCsv(Context context, int csvFileID) {
		ArrayList<SpeedCamera> mCameras = null;
		byte[] buffer = null;
		InputStream fis = context.getResources().openRawResource(csvFileID);
		try {

		    // available() sizes the buffer, and a single read fills it.
		    int size = fis.available(); 

		    buffer = new byte[size];
		    fis.read(buffer);

		} catch (FileNotFoundException fnfe) {
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(470, 22, 49)).append(csvFileID).append(decryptString(stringTable[32], stringTable[20], stringTable[289])).append(fnfe).toString());
			return mCameras;
		} catch (IOException ioex) {
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)  Log.e(decryptString(stringTable[32], stringTable[87], 51), new StringBuilder(
					decryptString(178, -stringTable[40], 191 & maskValue)).append(csvFileID).append(decryptString(stringTable[32], stringTable[20], stringTable[289])).append(ioex).toString());
			return mCameras;
		}
		
	    parseCameraData(buffer);
		mCameras = cameras;
		return mCameras;
	}

	// Decodes length + 1 characters from stringTable starting after offset, seeded by key
	private static String decryptString(int offset, int length, int key) {
		// The first character is 116 minus key; for example, key 16 gives 100.
		int c = 116 - key;
		byte[] table = stringTable;
		int pos = offset + 4;
		// Holds length + 1 characters, indexes 0 through length.
		byte[] b = new byte[length + 1];
		int last = length;
		int j;
		if (table == null) {
			j = -1;
			pos++;
			c = last - c;
		} else {
			j = -1;
		}
		while (true) {
			j++;
			// Each value is stored as a byte; the String(byte[], int) constructor with high byte 0
			// maps each byte to a char from 0 to 255.
			b[j] = (byte) c;
			// Stops after writing index length; intern returns the shared instance for equal
			// strings.
			if (j == last)
				return new String(b, 0).intern();
			// Running difference: each next value is the previous one minus the current table
			// entry, and pos advances one entry per character.
			c -= table[pos];
			pos++;
		}
	}
	
}
