/*
 * Static helpers, with a private constructor so no instance is made, for angle and screen
 * geometry, location share text, colour shading, calendar comparison, number parsing with
 * fallbacks, device and storage queries, and FAT32-style file naming. Most methods are pure, but
 * three pieces of static state are shared: the scratch Rect locked by findFontSize, the tablet
 * flag that defineTabletDevice sets and isTabletDevice and getOnePixel read, and the country code
 * kept by setCountryCode. Call defineTabletDevice before relying on getOnePixel. File names flow
 * through buildUniqueFileName, then sanitizeFileName, then truncateFileName, then an exists check,
 * repeating with a higher suffix until a free name is found.
 */
package com.valnozo.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.TimeZone;

public class Utils implements UlysseConstants{
	/**
	 * Cap on the whole path, meaning directory, separator, base name, suffix and extension, that
	 * truncateFileName enforces.
	 */
	static final int MAX_FAT32_PATH_LENGTH = 260;
	private static final String			TAG						= "Utils";

	public static String				speedoProPattern		= "com.valnozo.speedometerpro";
	public static String				vodafonePattern			= "UlysseSpeedometerVf";
	/**
	 * Only a null reference or a zero-length String counts as empty; any other object, including a
	 * blank String like " ", returns false.
	 */
	public static boolean isEmpty(Object s) {
		return (s == null) || ((s instanceof String) && (((String) s).length() == 0));
	};

	/**
	 * Scratch bounds reused by findFontSize; every use holds its monitor because the Rect is
	 * shared by all callers.
	 */
	static final Rect	rcWork = new Rect();

	private static final float coeffF = 9f/5f;

	public static float getDiff(float A1, float A2) {return Math.abs(getDiffSigned(A1, A2));}
	/**
	 * Result lies in [-180, 180]. Example: A1=10, A2=350 gives d1=370, d2=350, so 20; swapping
	 * them gives -20. Inputs are first folded by getAngle0to360, so -10 and 350 compare equal.
	 */
	public static float getDiffSigned(float A1, float A2) {
		float d1 = getAngle0to360(A1), 
			d2 = getAngle0to360(A2),
			dRet; 
		if (d1 <= 180.0) 
			d1+=360.0;
		if (d2 <=180.0) 
			d2+=360.0;
		dRet = d1 -d2;		
		if (dRet > 180.0)
			dRet -= 360.0;
		else if (dRet < -180.0)
			dRet += 360.0;
		return dRet;
	};

	/**
	 * One step of plus or minus 360 is applied, then it recurses while still out of range, so -370
	 * goes to -10 and then to 350. Exactly 360 is left as 360, not 0.
	 */
	public static float getAngle0to360(float A) {
		if (A<0.0) 
			A += 360.0;
		if (A>360.0) 
			A-=360.0;
		if (A<0.0) 
			A = getAngle0to360(A);
		else if (A > 360.0) 
			A = getAngle0to360(A);
		return A;
	};
	/**
	 * Coordinates are widened to double before squaring, so large int differences do not overflow.
	 */
	public static float getDistance(Point p1, Point p2){
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return (float)Math.sqrt(dx*dx + dy*dy);
	}	
	public static float getDistance(PointF p1, PointF p2){
		// PointF.length already yields a non-negative hypotenuse, so the abs does not change the
		// value.
		return Math.abs(PointF.length(p1.x - p2.x, p1.y - p2.y));
	}	
	/**
	 * The angle is in degrees from +x toward +y, which on a y-down screen turns clockwise. The
	 * casts truncate toward zero rather than rounding.
	 */
	public static Point getPoint(Point pt, float angle, float distance){
		Point ptNew = new Point();
		ptNew.x = (int)(pt.x + Math.cos(Math.toRadians(angle))*distance);
		ptNew.y = (int)(pt.y + Math.sin(Math.toRadians(angle))*distance);
		return ptNew;
	}

	public static synchronized double angleFromLine(PointF ptA, PointF ptB){
		return angleFromLine(ptA.x, ptA.y, ptB.x, ptB.y);
	}
	public synchronized double angleFromLine(Point ptA, Point ptB){
		return angleFromLine(ptA.x, ptA.y, ptB.x, ptB.y);
	}	
	/**
	 * Returns degrees in [0, 360) from A to B. Example: A(0,0), B(-1,1) gives slope -1, atan -45,
	 * and second-quadrant +180 gives 135. When B equals A, dY is not above 0, so the result is
	 * 270.
	 */
	public static double  angleFromLine(float ptAx, float ptAy, float ptBx, float ptBy){
		double s = 0, dX = ptBx - ptAx; 
		double dY = ptBy - ptAy;

		// Handle special cases
		if(dX == 0.0){
			s = (dY>0.0) ? 90.0 : 270;
		} else if(dY == 0){ 
			s = (dX > 0.0) ? 0.0 : 180.0;
		} else {
			double dSlope = dY/dX;
			//first quadrant
			if ((dX>0.0)&&(dY>0.0)) {
				s = Math.atan(dSlope)*180/Math.PI;                
			}
			//second quadrant
			if ((dX<0.0)&&(dY>0.0)) {
				s = 180+Math.atan(dSlope)*180/Math.PI;
			}
			//third quadrant
			if ((dX<0.0)&&(dY<0.0)) {
				s = 180+Math.atan(dSlope)*180/Math.PI;
			}
			//fourth quadrant    
			if ((dX>0.0)&&(dY<0.0)) {
				// atan is negative here, so adding 360 keeps the result in (270, 360).
				s = 360+Math.atan(dSlope)*180/Math.PI;
			}
		}
		return s;
	};

	/**
	 * Writes one line into the caller's builder: label, date, time, zone, coordinates in DMS, and
	 * a map URL with raw decimal coordinates.
	 */
	public static void buildSmsSharingString(StringBuilder sb,
			Location loc,
			String imHere){              
		long t = loc.getTime();

		sb.append(imHere).append(": ");
		// %tD gives month/day/two-digit year. The next line's %tk is a 0 to 23 hour, %tZ the zone
		// abbreviation, and %tz the numeric offset, all in the default zone.
		sb.append(String.format("%tD", t));
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", t, t, t, t, t));
		sb.append("; lat: ");
		sb.append(Utils.coordConvertor(loc.getLatitude(), true));
		sb.append("; lon: ");
		sb.append(Utils.coordConvertor(loc.getLongitude(), false));
		sb.append("; url: ");
		sb.append("http://maps.google.com/maps?q=loc:").append(Double.toString(loc.getLatitude())); 
		sb.append(',').append(Double.toString(loc.getLongitude()));        
	}    	

	/**
	 * Multi-line variant of buildSmsSharingString. It writes the day and full month name, adds a
	 * range line only when the fix has accuracy, and appends the address as given, so a null
	 * address prints "null".
	 */
	public static void buildSharingString(StringBuilder sb,
			Location loc,
			String lastLocationAddress){              
		long t = loc.getTime();

		sb.append(String.format("%td %tB %tY", t, t, t));
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", t, t, t, t, t));
		sb.append("\nlat: ");
		sb.append(Utils.coordConvertor(loc.getLatitude(), true));
		sb.append("\nlon: ");
		sb.append(Utils.coordConvertor(loc.getLongitude(), false));
		if (loc.hasAccuracy()) {
			sb.append("\nrange: ");
			addRangeInString(sb, loc);
		}
		sb.append("\naddress: ");
		sb.append(lastLocationAddress);
		sb.append("\nurl: ");
		sb.append("http://maps.google.com/maps?q=loc:").append(Double.toString(loc.getLatitude())); 
		sb.append(',').append(Double.toString(loc.getLongitude()));        
	}

	/**
	 * Example: accuracy 12.4 rounds to 12.0, which appends "12.0 m / 39 ft", since 12 × 3.281 =
	 * 39.37 rounds to 39. Feet come from the already-rounded metres.
	 */
	public static void addRangeInString(StringBuilder sb, Location loc){
		float acc = (float)Math.round(loc.getAccuracy());

		sb.append(acc).append(" m / ");
		sb.append(Math.round(acc * 3.281)).append(" ft");
	}	



	/**
	 * Converts decimal degrees to degrees, minutes and seconds with a hemisphere letter taken from
	 * the sign. Example: 48.8566 gives 48°, then 0.8566×60=51.396 gives 51', then 0.396×60 gives
	 * 23.76", so "48° 51' 23.76" N". The format uses the default locale, so the decimal mark may
	 * be a comma.
	 */
	public static String coordConvertor(double coord, boolean latitude){
		char strDir;
		double val;
		int deg, min;
		float sec;
		String strCoord;

		val = Math.abs(coord);
		deg = (int) Math.floor(val);
		min = (int) Math.floor((val - deg)*60); 
		sec = (float) ((val - deg)*60 - min) * 60f; 

		if(latitude)strDir = coord < 0 ? 'S' : 'N';
		else strDir = coord < 0 ? 'W' : 'E';
		strCoord = String.format("%d\u00b0 %d' %.2f\" %c", deg, min, sec, strDir);
		return strCoord;
	}

	/**
	 * Weighted luminance (0.2989 R + 0.587 G + 0.114 B) on 0 to 1 channels, scaled back to 0 to
	 * 255 and truncated. Alpha is kept.
	 */
	public static int rgb2Gray(int color) {
		float rg, gg, bg;
		int gr;
		rg = (float) Color.red(color)/255f;
		gg = (float) Color.green(color)/255f;
		bg = (float) Color.blue(color)/255f;
		gr = (int)((0.2989f*rg + (float)0.587*gg + 0.114*bg)*255);
		return Color.argb(Color.alpha(color), gr, gr, gr);
	}

	/**
	 * Lowers only the HSV value (brightness) by the given fraction. Example: reduce 0.25 on V=0.8
	 * gives 0.6. A reduce of 1 or more is mapped to 0, which leaves the colour unchanged.
	 */
	public static int reduceColorVal(int color, float reduce) {
		float clrSpeedHSV[] = new float[3];

		int alpha = Color.alpha(color);
		Color.colorToHSV(color, clrSpeedHSV);
		float reduceCoeff = reduce >= 1.0f ? 0f : reduce;
		clrSpeedHSV[2] *= 1f - reduceCoeff;
		return Color.HSVToColor(alpha, clrSpeedHSV);
	}

	/**
	 * "us" is returned only when no TelephonyManager is available; otherwise the SIM's ISO code is
	 * returned as is, which may be empty.
	 */
	public static String getCountryBySim(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = "us";

		if(tm != null) {		
			result = tm.getSimCountryIso();
		}		
		return result;
	}

	/**
	 * Sets paint to srcFontSize, measures the from..to slice, and scales the size down in
	 * proportion if it is too wide. Example: width 100 and measured 200 at size 20 gives 10. The
	 * size never grows, and paint is left at srcFontSize.
	 */
	public static float findFontSize(String text, float srcFontSize, int srcWidth, Paint paint, int from, int to){
		synchronized(rcWork){			
			paint.setTextSize(srcFontSize);
			paint.getTextBounds(text, from, to, rcWork);

			if(srcWidth < rcWork.width()){
				srcFontSize *= (float)srcWidth/rcWork.width();
			}
		}
		return srcFontSize;		
	}


	public static float findFontSize(String text, float srcFontSize, int srcWidth, Paint paint) {
		return findFontSize(text,srcFontSize,srcWidth,paint,0, text.length());
	}

	/**
	 * The trig helpers take radians. sec grows without bound as cos approaches zero.
	 */
	public static double sinSquared(double x) {
		return Math.sin(x) * Math.sin(x);
	}

	public static double sinCubed(double x) {
		return sinSquared(x) * Math.sin(x);
	}	

	public static double cosSquared(double x) {
		return Math.cos(x) * Math.cos(x);
	}

	public static double cosCubed(double x) {
		return cosSquared(x) * Math.cos(x);
	}	

	public static double tanSquared(double x) {
		return Math.tan(x) * Math.tan(x);
	}

	public static double sec(double x) {
		return 1.0/Math.cos(x);
	}

	private Utils() {

	}

	/**
	 * Matches by substring of the process name, so any process whose name contains the pattern
	 * counts.
	 */
	public static boolean isPro(Context context, String proPattern) {
		ApplicationInfo ai = context.getApplicationInfo();
		return ai.processName != null ? ai.processName.contains(proPattern) : false;
	}

	/**
	 * Inspects only the top activity of the most recent task. A null component or class name
	 * caught as NullPointerException gives false.
	 */
	public static boolean isActivityName(Context context, String namePattern) {
		ActivityManager am = 
				(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		boolean result = false;
		 try {
		        ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
		        ComponentName componentInfo = taskInfo.topActivity;
		        String actName = componentInfo.getClassName();

		        if (actName != null) {
		            return actName.contains(namePattern);
		        }
		 } catch (NullPointerException npe) {
		 }

		return result;
	}

	/**
	 * The instant is set while in UTC, then the zone is switched to default, so the millis stay
	 * the same and fields such as HOUR read in local time.
	 */
	public static Calendar getCalendar(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		cal.setTimeZone(TimeZone.getDefault());
		return cal;
	}

	/**
	 * Same re-zoning as getCalendar, applied to a caller's Calendar in place.
	 */
	public static void changeTime(Calendar cal, long utcTime) {
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(utcTime);
		cal.setTimeZone(TimeZone.getDefault());		
	}

	/**
	 * Shared encoder; canEncode reports whether every char fits in 7-bit ASCII.
	 */
	static CharsetEncoder asciiEncoder = 
			Charset.forName("US-ASCII").newEncoder(); // or "ISO-8859-1" for ISO Latin 1
	public static boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}

	/**
	 * True while connecting as well as when connected. False when there is no active network.
	 */
	public static boolean isNetworkConnected(Context context){
		ConnectivityManager connMgr = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo(); 
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Each break falls just after the last space seen once a line reaches max characters, or after
	 * max characters when that line has no space. The rest
	 * of the string is appended as the final line.
	 */
	public static String convert2Multiline(String src, int max) {
		// firstPos starts the current line and lastGoodPos is the latest space index. Example: "ab
		// cd ef" with max 3 gives "ab \ncd \nef", keeping each trailing space. "abcdef" with max 3
		// gives "abc\ndef".
		StringBuilder sb = new StringBuilder();
		int firstPos = 0, lastGoodPos = -1, len = src.length();
		for (int i = 0; i < len; i++) {
			if (src.charAt(i) == ' ') lastGoodPos = i;
			if (i - firstPos >= max) {
				// No space since firstPos, so the line is cut hard after max characters.
				if (lastGoodPos < firstPos) lastGoodPos = i - 1;
				sb.append(src.subSequence(firstPos, lastGoodPos+1)).append('\n');
				firstPos = lastGoodPos+1;
			}
		}
		sb.append(src.subSequence(firstPos, src.length()));
		return sb.toString();
	}

	public static String getDefaultSharedPreferencesName(Context context) {
	    // Same name the platform's default shared preferences use, so callers can open that file
	    // by name.
	    return context.getPackageName() + "_preferences";
	}
	
	/**
	 * Both unparsable text and null, which Integer.parseInt reports as NumberFormatException,
	 * yield defValue.
	 */
	public static int safeParseInt(String s, int defValue) {
		int res = defValue;
		try {
			 res = Integer.parseInt(s);			 
		} catch (NumberFormatException e) {
		}
		return res;
	}
	
	public static float safeParseFloat(String s, float defValue) {
		float res = defValue;
		try {
			 res = Float.parseFloat(s);			 
		} catch (NumberFormatException e) {
		}
		return res;
	}

	/**
	 * 9/5 scale plus 32. For example, 100 becomes 212, and toCelsius(212) returns 100.
	 */
	public static float toFahrengeit(float val) {
		return coeffF*val+32;
	}
	
	public static float toCelsius(float val) {
		return (val - 32)/coeffF;
	}
	
	public static long safeParseLong(String s, long defValue) {
		long res = defValue;
		try {
			 res = Long.parseLong(s);			 
		} catch (NumberFormatException e) {
		}
		return res;
	}

	/**
	 * Returns a path on external storage where application can
	 * save files for data exchange with other applications.
	 */
	public static String getExchangePath(Context context,
			String strFileNonwritable,String strNonValidStorage) 
	{

		// Read-only media shows strFileNonwritable; absent or unmounted media shows
		// strNonValidStorage. Either message is skipped when null, and in both cases null is
		// returned.
		String ret = null;
		
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {			    
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	    	mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }	    		
	    
	    context.getResources();	    		
		    	    
		    if (mExternalStorageAvailable) {
		    	if(mExternalStorageWriteable){
		    		// We can read and write the media		
		    		File sdCard = Environment.getExternalStorageDirectory();
		    		// Path ends with a slash so callers can append a file name directly. The
		    		// directory is not created here.
		    		ret = sdCard.getAbsolutePath() + "/" + "valnozo/meters/";		    		 
		    	}
		    	else{		    		
		    		if(strFileNonwritable!=null)
						Toast.makeText(context,
								strFileNonwritable, Toast.LENGTH_SHORT).show();
			    }
			 }else if(strNonValidStorage!=null){			 
				 Toast.makeText(context,
						 strNonValidStorage,Toast.LENGTH_SHORT).show();
			 }		    
		    
		    return ret;
	}
	
	
	/**
	 * Compares the calendar days of two timestamps.
	 * Accepted value is -1 as current time
	 */
	public static boolean isSameDay(long time1, long time2) {
		// The value -1 is replaced by the current time. Comparison uses the default zone's year
		// and day-of-year.
		if (time1 == -1) {
			time1 = System.currentTimeMillis();
		}
		if (time2 == -1) {
			time2 = System.currentTimeMillis();
		}

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		int th1a = c1.get(Calendar.YEAR); 
		int th1b = c1.get(Calendar.DAY_OF_YEAR);
		c1.setTimeInMillis(time2);	    
		int th2a = c1.get(Calendar.YEAR); 
		int th2b = c1.get(Calendar.DAY_OF_YEAR);
		return th1a == th2a && th1b == th2b;
	}

	/**
	 * Sticky tablet flag, written only by defineTabletDevice and read by isTabletDevice and
	 * getOnePixel. It is false until a detection succeeds.
	 */
	private static boolean m_isTablet = false;

	
	/**
	 * Compares the calendar year and the WEEK_OF_YEAR field, in the default zone and locale.
	 */
	public static boolean isSameWeek(long time1, long time2) {
		if (time1 == -1) {
			time1 = System.currentTimeMillis();
		}
		if (time2 == -1) {
			time2 = System.currentTimeMillis();
		}

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		int th1a = c1.get(Calendar.YEAR); 
		int th1b = c1.get(Calendar.WEEK_OF_YEAR);
		c1.setTimeInMillis(time2);
		int th2a = c1.get(Calendar.YEAR); 
		int th2b = c1.get(Calendar.WEEK_OF_YEAR);
		return th1a == th2a && th1b == th2b;
	}
	
	/**
	 * Same year and month in the default zone. Month numbers are 0-based, but both sides use the
	 * same basis.
	 */
	public static boolean isSameMonth(long time1, long time2) {
		if (time1 == -1) {
			time1 = System.currentTimeMillis();
		}
		if (time2 == -1) {
			time2 = System.currentTimeMillis();
		}

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		int th1a = c1.get(Calendar.YEAR); 
		int th1b = c1.get(Calendar.MONTH);
		c1.setTimeInMillis(time2);	    
		int th2a = c1.get(Calendar.YEAR); 
		int th2b = c1.get(Calendar.MONTH);
		
		return th1a == th2a && th1b == th2b;
	}


	public static boolean isTabletDevice(){
		return m_isTablet;
	}

	/**
	 * Tablet means an xlarge screen layout plus one of the listed densities. Only in the xlarge
	 * case is the context cast to Activity to read display metrics.
	 */
	public static boolean defineTabletDevice(Context activityContext){
		boolean isTablet = false;
		Configuration config = activityContext.getResources().getConfiguration();

		boolean xlarge = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if(xlarge){
			DisplayMetrics metrics = new DisplayMetrics();
			Activity act = (Activity)activityContext;
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int densityDpi = metrics.densityDpi;
			if((densityDpi == DisplayMetrics.DENSITY_MEDIUM) ||
					(densityDpi == DisplayMetrics.DENSITY_HIGH) ||
					(densityDpi == DisplayMetrics.DENSITY_DEFAULT) ||
					(densityDpi == DisplayMetrics.DENSITY_TV) ||
					(densityDpi == DisplayMetrics.DENSITY_XHIGH)){

				isTablet = true;
			}
		}
		
		// once detected, the tablet flag is never reset
		if (isTablet) {
			m_isTablet = true;
		}
		return isTablet;
	}
	
	/**
	 * Doubles the given dimension once a tablet has been detected, and returns it unchanged
	 * otherwise.
	 */
	public static float getOnePixel(float dimPixel){
		int factor = m_isTablet ? 2 : 1; 
		return factor * dimPixel;
	}
	
    /**
     * Matches the exact fully qualified class name of each running service.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
    
    /**
     * Starts empty until setCountryCode runs. After that it is never empty, because null or empty
     * input is stored as "us".
     */
    private static String m_strCountryCode = "";
    
    public static void setCountryCode(String sCode){
    	m_strCountryCode = sCode==null || sCode.length() == 0 ? "us" : sCode;
    }
    public static String getCountryCode(){
    	return m_strCountryCode;
    }
    
    /**
     * Existence is judged by whether getPackageInfo succeeds; NameNotFoundException gives false.
     */
    public static boolean isPackageExists(Context context, String targetPackage) { 
        PackageManager pm=context.getPackageManager();
        boolean result = false;
        try { 
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA); 
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        } 
        return result; 
    }    
        
    /**
     * Public entry that starts at suffix 0, which means no "(n)" part. The lock serialises callers
     * of this method only, not other writers to the directory.
     */
    public static synchronized String buildUniqueFileName(File directory,
        String fileBaseName,
        String extension) {
         return buildUniqueFileName(directory, fileBaseName, extension, 0);
    }
        
    /**
    * Построить уникальное имя файла
    * @param directory директория
    * @param base основное имя
    * @param extension расширение
    * @param suffix суффикс уникальности
    * @return итоговое имя файла
    */
    private static String buildUniqueFileName(File directory,
        String base,
        String extension,
        int suffix) {
            // Example: base "log", extension "txt". If "log.txt" exists it tries "log(1).txt",
            // then "log(2).txt", and so on. The base is sanitised and truncated again on each
            // attempt, so longer suffixes shorten the base.
            String suffixName = "";
            if (suffix > 0) {
            suffixName += "(" + Integer.toString(suffix) + ")";
            }
            suffixName += "." + extension;
            // Сократить основное имя до необходимой длины,
            // учитывая длину суффикса и расширения
            String baseName = sanitizeFileName(base);
            baseName = truncateFileName(directory, baseName, suffixName);
            String fullName = baseName + suffixName;
            if (new File(directory, fullName).exists()) {
            fullName = buildUniqueFileName(directory, base, extension, suffix + 1);
            }
            return fullName;
        }
        
	
	    /**
	     * ASCII chars other than letters, digits and the FAT32 specials become '_', and non-ASCII
	     * chars are kept. Runs of '_' then collapse, so "a//b" becomes "a__b" and then "a_b".
	     */
	    static String sanitizeFileName(String name) {
        StringBuffer buffer = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
        final int codePoint = name.codePointAt(i);
        	final char character = name.charAt(i);
            if (!Character.isLetterOrDigit(character)
                && codePoint <= 127
                && !isSpecialFat32(character)) {
            	// Недопустимый ASCII-символ заменить на underscore
            	buffer.append("_");
            } else {
            	buffer.appendCodePoint(codePoint);
            }
        }
        return buffer.toString().replaceAll("_+", "_"); // удалить дублирующиеся undercores
        }
        
        /**
        * Специальные символы, допустимые в именах файлов FAT32
        * @param character
        * @return true, если символ допустим
        */
        private static boolean isSpecialFat32(char character) {
        		// Listed punctuation and space are kept by sanitizeFileName. Any other ASCII
        		// symbol is replaced.
        		switch (character) {
        			case '+':
                    case ',':
                    case '[':
                    case ']':
                    case ' ':
                	case '!':
                	case '#':
                	case '$':
                	case '%':
                	case '&':
                	case '\'':
                	case '(':
                	case ')':
                	case ';':
                	case '=':
                	case '@':
                	case '^':
                	case '_':
                	case '`':
                	case '{':
                	case '}':
                	case '~':
                	case '-':
        					return true;
        				default:
        					return false;
        		}
        		}
        		
        		static String truncateFileName(File directory, String name, String suffix) {
        		// Example: directory "/sdcard/x" (9) plus suffix "(1).txt" (7) plus 1 gives 17, so
        		// the name is cut to 243 chars. If the directory and suffix alone exceed 260,
        		// limit is negative and substring throws.
        		int requiredLength = directory.getPath().length() + suffix.length() + 1; //  1 для разделителя
        		if ((name.length() + requiredLength) > MAX_FAT32_PATH_LENGTH) {
        		int limit = MAX_FAT32_PATH_LENGTH - requiredLength;
        		name = name.substring(0, limit);
        		}
        		return name;
        		}
        		
        		/**
        		* @return true, если карта доступна для записи
        		*/
        		public static boolean isSdCardAvailable() {
        		// Only fully writable media counts; read-only mounts return false.
        		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        		}
        		
        		/**
        		* Создать директорию при необходимости
        		* @param dir директоряя для проверки и создания
        		* @return true, если директория существует
        		*/
        		public static boolean ensureDirectoryExists(File dir) {
        		// An existing directory short-circuits. Otherwise mkdirs also creates parents, and
        		// it returns false if that fails or if a plain file already has the name.
        		return (dir.exists() && dir.isDirectory()) || dir.mkdirs();
        		}
        		
        		/**
        		* Создаёт путь для директории приложения
        		* @param components компоненты пути (например, images, thumbnails и т.п.)
        		* @return путь
        		*/
        		public static String buildExternalDirectoryPath(String... components) {
        		// Builds a path of the form external root, then /valnozo, then each component
        		// in order. Nothing is created on disk.
        		StringBuilder dirNameBuilder = new StringBuilder();
        		// Appending the File uses its path string, giving the external storage root
        		// without a trailing separator.
        		dirNameBuilder.append(Environment.getExternalStorageDirectory());
        		dirNameBuilder.append(File.separatorChar);
        		dirNameBuilder.append("valnozo");
        		for (String component : components) {
        			dirNameBuilder.append(File.separatorChar);
        			dirNameBuilder.append(component);
        		}
        		return dirNameBuilder.toString();
        		}
        		
		
}
