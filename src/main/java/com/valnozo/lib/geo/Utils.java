/*
 * Static helpers for angles in degrees, distances and offsets between screen points, and text for
 * sharing a Location. Both sharing builders append to a caller-supplied StringBuilder and format
 * the time with the default locale and time zone. The private constructor means only code in this
 * class can create an instance. The instance methods that take Point reuse two per-instance PointF
 * fields as scratch space.
 */
package com.valnozo.lib.geo;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;

import java.util.Date;

public class Utils implements UlysseConstants {
	
	/**
	 * Overwritten on each angleFromLine(Point, Point) call, so no new objects are allocated per
	 * call.
	 */
	private PointF wPf1 = new PointF();
	private PointF wPf2 = new PointF();
	
	private Utils() {}
	
	/**
	 * Check for empty string
	 */
	public static boolean isEmpty(Object s) {
		if (s == null)
			return true;
		if ((s instanceof String) && (((String)s).length() == 0))
			return true;
		return false;
	}

	/**
	 * The result is the unsigned shortest turn between two headings, from 0 to 180.
	 */
	public static float getDiff(float A1, float A2) {
		return Math.abs(getDiffSigned(A1, A2));
	}
	public static float getDiffSigned(float A1, float A2) {
		float d1 = getAngle0to360(A1);
		float d2 = getAngle0to360(A2);
		// Both angles are moved into (180, 540] before subtracting, then the result is brought into
		// -180..180, the shortest turn. Example: A1 = 10, A2 = 350 gives 370 - 350 = 20.
		if (d1 <= 180.0f) d1+=360.0f;
		if (d2 <= 180.0f) d2+=360.0f;
		float dRet = d1 - d2;
		if (dRet > 180.0f) dRet -= 360.0f;
		else if (dRet < -180.0f) dRet += 360.0f;
		return dRet;
	}
	public static float getAngle0to360(float A) {
		// Each call shifts by 360 only once and recurses while still out of range; -730 becomes
		// -370, then -10, then 350. Both 0 and 360 are returned unchanged.
		if (A < 0) A = A + 360;

		if (A > 360) A = A - 360;

		if (A < 0)
			A = getAngle0to360(A);
		else if (A > 360)
			A = getAngle0to360(A);

		return A;
	}

	public static float getDistance( Point p1, Point p2 ) {
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return (float)Math.sqrt((dx * dx) + (dy * dy));		
	}

	public static float getDistance( PointF p1, PointF p2 ) {
		return Math.abs(PointF.length(p1.x - p2.x, p1.y - p2.y));
	}
	
	public static Point getPoint(Point pt, float angle, float distance) {
		Point ptNew = new Point();
		// The int casts truncate toward zero; angle 90 with distance 10 from (0,0) gives (0,10).
		ptNew.x = (int)(pt.x + Math.cos(Math.toRadians( angle)) * distance);
		ptNew.y = (int)(pt.y + Math.sin(Math.toRadians( angle)) * distance);
		return ptNew;
	}
	
//	 0-360 degrees
	double angleFromLine(Point ptA, Point ptB) {
		wPf1.set(ptA.x, ptA.y);
		wPf2.set(ptB.x, ptB.y);
		return angleFromLine(wPf1, wPf2);
	}
	double angleFromLine(PointF ptA, PointF ptB) {
		double r;
		
		double dX = ptB.x - ptA.x;
		double dY = ptB.y - ptA.y;
		// Vertical and horizontal lines are handled first so the slope is never divided by zero.
		// Identical points take this branch and give 90.
		if (dX == 0) {
			r = dY > 0 ? 270.0 : 90.0; 
		} else if (dY == 0) {
			r = dX > 0 ? 0.0 : 180.0; 
		} else {
			double dSlope = dY / dX;
			r = 0;
			if (dX > 0 && dY > 0) r = 360 - Math.atan(dSlope) * 180.0 / Math.PI;
			if (dX < 0 && dY > 0) r = 180 - Math.atan(dSlope) * 180.0 / Math.PI;
			if (dX < 0 && dY < 0) r = 180 + Math.atan(dSlope) * 180.0 / Math.PI;
			if (dX > 0 && dY < 0) r = 0 + Math.atan(dSlope) * 180.0 / Math.PI;
		}			
		return r;
	}
	
	public static void buildSmsSharingString(StringBuilder sb, Location loc, String imHere ) {
		long t = loc.getTime();
		Date d = new Date(t);
		sb.append(imHere).append(": ");
		sb.append(String.format("%tD", t));
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", t, t, t, t, t));
		// Labels hold degrees, minutes and seconds, while the URL uses raw decimal degrees.
		sb.append("; lat: ").append(coordConvertor(loc.getLatitude(), true));
		sb.append("; lon: ").append(coordConvertor(loc.getLongitude(), false));
		sb.append("; url: ").append("http://maps.google.com/maps?q=loc:").append(Double.toString(loc.getLatitude())).append(',').append(Double.toString(loc.getLongitude()));
	}
	
	public static void buildSharingString(StringBuilder sb, Location loc, String lastLocationAddress ) {
		long t = loc.getTime();
		Date d = new Date(t);
		
		sb.append(String.format("%td %tB %tY", t, t, t));
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", t, t, t, t, t));
		sb.append("\nlat: ").append(coordConvertor(loc.getLatitude(), true));
		sb.append("\nlon: ").append(coordConvertor(loc.getLongitude(), false));
		if (loc.hasAccuracy()) {
			sb.append("\nrange: ");
			addRangeInString(sb, loc);
		}
		// A null address is appended as the text "null".
		sb.append("\naddress: ").append(lastLocationAddress);
		sb.append("\nurl: ").append("http://maps.google.com/maps?q=loc:").append(Double.toString(loc.getLatitude())).append(',').append(Double.toString(loc.getLongitude()));
	}

	/**
	 * append location accuracy in meters and feet
	 */
	public static void addRangeInString(StringBuilder sb, Location loc) {
		// Rounding into a float makes the meters print with one decimal, as "12.0"; feet come from
		// 12 × 3.281 = 39.372, rounded to 39.
		float acc = Math.round(loc.getAccuracy());
		sb.append(acc).append(" m / ").append(Math.round(acc*3.281)).append(" ft");
	}
	
	/**
	 * convert coordinate in decimal form into normal coordinate in degrees, minutes and seconds
	 * @param coord
	 * @return
	 */
	public static String coordConvertor(double coord, boolean isLatitude) {
		double val = Math.abs(coord);
		// The absolute value is split, and the sign only selects the hemisphere letter. Example:
		// 48.8584 gives 48 degrees, then 0.8584 × 60 = 51.504 gives 51 minutes, and 0.504 × 60
		// gives 30.24 seconds.
		int deg = (int) Math.floor(val);
		int min = (int) Math.floor((val - deg)*60f);
		float sec = (float)((val - deg)*60f - min) * 60f; 
		String s = String.format("%d∞ %d' %.2f\" %c", deg, min, sec, 
				isLatitude ? (coord<0 ? 'S' : 'N') : (coord<0 ? 'W' : 'E')
		);
		return s;
	}

}
