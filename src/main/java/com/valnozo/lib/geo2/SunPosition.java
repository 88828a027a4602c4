package com.valnozo.lib.geo2;

import com.valnozo.lib.TimeOfDay;

import java.util.Calendar;

public class SunPosition {
	
	private static double tpi,degs,rads, SunDia, AirRefr;
	private double L;
	static {
		tpi = 2 * Math.PI;
		degs = 180/ Math.PI;
		rads = Math.PI/180;
		SunDia = 0.53; // Sun's angular diameter, degrees
		AirRefr = 34.0/60; // athmospheric refraction degrees //
	}
	
	private double FNday (int y, int m, int d, float h) {
		// The integer divisions are intentional; they fold month lengths and leap years into whole
		// days.
		long luku    = - (7 * (y + (m + 9)/12) / 4);
		long luku3 = (long)(275 * m / 9 + d);
		luku += luku3;
		double fnday = y*367L + luku;
		// Shifts the day count to be relative to an epoch near the start of 2000. The h / 24 term
		// adds the fraction of the day.
		fnday -= 730531.5;
		fnday += h / 24.0;
		return fnday;
	}

	//---------------------------------------
	private double FNrange(double x) {
		double b = x / tpi;
		// Reduces x to [0, 2π). The cast truncates toward zero, so negative inputs need the
		// following correction.
		double a = tpi * (b - (long)(b));
		if (a < 0) a = tpi + a;
		return a;
	}

	//----------------------------------------
	private double f0 (double lat, double declin) {
		double fo,dfo;
		// Correction: different sign at S HS
		dfo = rads * (0.5 * SunDia + AirRefr); 
		if (lat < 0) {
			dfo = - dfo;
		}
		fo = Math.tan(declin + dfo) * Math.tan(rads*lat);
		// Clamping keeps asin in its domain during polar day. Values below -1 are not clamped, so
		// polar night can give NaN.
		if (fo > 0.99999) fo = 1; // to avoid overflow //
		fo = Math.asin(fo) + Math.PI / 2;
		return fo;
	}

	//----------------------------------------
	private double f1(double lat, double declin) {
		double fi,df1;
		// Correction: different sign at S HS
		df1 = rads * 6; 
		if (lat < 0) {
			df1 = - df1;
		}
		fi = Math.tan(declin + df1) * Math.tan(rads * lat) ;
		if (fi > 0.99999) fi = 1; // to avoid overflow //
		fi = Math.asin(fi) + Math.PI/2;
		return fi;
	}

	//---------------------------------------
	private double FNsun(double d) {
		// Stores the mean longitude in field L as a side effect; the constructor reads it
		// afterwards.
		L = FNrange(280.461 * rads + 0.9856474 * rads * d);
		double g = FNrange(357.528 * rads + 0.9856003 * rads * d);
		return FNrange(L + 1.915 * rads * Math.sin(g)
				+ 0.020 * rads * Math.sin(2 * g));
	}

	//-----------------------------------------
	private TimeOfDay showhrmn(double dhr) {
		int hr,min, sec;
		hr= (int) dhr;		
		min= (int) ((dhr - hr) * 60);
		// Truncates rather than rounds. Negative or over-24 hours pass straight into TimeOfDay.
		sec= (int) ((((dhr-hr)*60) - min) * 60);
		return new TimeOfDay(hr,min,sec, 0);
	}
	
	public final int year, month, day;
	public final TimeOfDay noontime, sunrise, sunset;
	public final TimeOfDay morningTwilightBegin, evningTwilightEnd;
	public final TimeOfDay daylength;
	public final double declination, altnoon;
	
	public SunPosition(Calendar cal, double latitude, double longitude ) {
		// loading today's date
		this.year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, which is why FNday receives month+1.
		this.month = cal.get(Calendar.MONTH);
		this.day = cal.get(Calendar.DAY_OF_MONTH);

		// middle of the day, because sunrise and sunset have time
		float h = 12f;
		// Uses the standard offset plus any daylight saving offset. Floating-point division
		// keeps partial-hour zones; for example, +5:30 becomes 5.5.
		double tzone = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/(1000*3600.0);
		
		double d,lambda,alpha,delta,LL;
		double equation,ha,hb,twx, daylen, settm,noont,twam,twpm,riset;
		double altmax;
		// Main program -------------
		d = FNday (year, month+1, day, h);
		// Use FNsun to find the ecliptic longitude of the
		//  Sun
		lambda = FNsun(d);
		// Obliquity of the ecliptic 
		double obliq = rads * 23.439 - rads * 0.0000004 * d;
		// Find the RA and DEC of the Sun
		alpha = Math.atan2(Math.cos(obliq) * Math.sin(lambda), Math.cos(lambda));
		delta = Math.asin(Math.sin(obliq) * Math.sin(lambda));
		// Find the Equation of Time
		// in minutes
		LL = L - alpha;
		// Keeps LL in the right revolution so the equation of time comes out in minutes near zero.
		if (L < Math.PI) LL += tpi;
		equation = 1440 * (1 - LL / tpi);
		ha = f0(latitude,delta);
		hb = f1(latitude,delta);
		twx = hb - ha;
		twx  = 12 * twx / Math.PI;
		// Conversion of angle to hours and minutes //
		daylen = degs * ha / 7.5;
		// arctic winter 		
		if (daylen < 0.0001) {daylen = 0.0;}
		riset = 12 - 12 * ha / Math.PI + tzone - longitude / 15 + equation / 60;
		settm = 12 + 12 * ha / Math.PI + tzone - longitude / 15 + equation / 60;
		// Noon lies halfway between rise and set, and does not get the 24-hour wrap.
		noont = riset + 12 * ha / Math.PI;
		altmax = 90 + (degs * delta) - latitude; 
		// Correction for S HS
		if (degs*delta > latitude) altmax = 90 +latitude-(degs*delta);
		// End of correction 
		twam = riset - twx; // morning twilight begin
		twpm = settm + twx; // evening twilight end
		// Only values above 24 wrap; negative times and the twilight values are left unwrapped.
		if (riset > 24.0) riset= riset - 24;
		if (settm > 24.0) settm= settm - 24;

		declination = degs * delta;
		daylength = showhrmn(daylen);
		morningTwilightBegin = showhrmn(twam);
		sunrise = showhrmn(riset);
		altnoon = altmax;
		noontime = showhrmn(noont);
		sunset =  showhrmn(settm);
		evningTwilightEnd = showhrmn(twpm);
	}
}
