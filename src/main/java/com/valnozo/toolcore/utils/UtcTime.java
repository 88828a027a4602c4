/*
 * Immutable snapshot of a calendar moment split into fields. Constructors take the current time,
 * explicit date and/or time parts, epoch milliseconds or a Calendar. Each fills a Calendar and
 * reads every field back from it, so lenient out-of-range inputs come back normalized. isDate and
 * isTime record whether date, time or both were supplied.
 */
package com.valnozo.toolcore.utils;

import java.util.Calendar;

public class UtcTime {
	public final long	time; // absolute time in milliseconds
	public final int 	day; // 1..31
	public final int 	weekDay; // 1..7
	public final int 	yearDay; // 1..366
	public final int  	month; // 0..11
	public final int  	year; // four digits
	public final int  	hour; // 0..23
	public final int  	min; // 0..59
	public final int  	sec; // 0..59
	public final int  	msec; // 0..999
	/**
	 * Fields that were not supplied still hold the current moment's values rather than zeros.
	 */
	public final boolean	isDate;
	public final boolean 	isTime;
	
	public UtcTime(){
		// getInstance gives the current moment in the default time zone; weekDay 1 is
		// Calendar.SUNDAY.
		Calendar c = Calendar.getInstance();
		time = c.getTimeInMillis();
		day = c.get(Calendar.DAY_OF_MONTH);
		weekDay = c.get(Calendar.DAY_OF_WEEK);
		yearDay = c.get(Calendar.DAY_OF_YEAR);
		month = c.get(Calendar.MONTH); // 0..11 !!!
		year = c.get(Calendar.YEAR);
		hour = c.get(Calendar.HOUR_OF_DAY);		
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		msec = c.get(Calendar.MILLISECOND);
		isDate = isTime = true;
	}
	
	/**
	 * Fields not set keep the current moment's values. Calendar is lenient by default, so d = 32
	 * with mon = 0 reads back as day 1 of month 1.
	 */
	public UtcTime(int d, int mon, int y, int h, int min, int s, int ms){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, d);
		c.set(Calendar.MONTH, mon);
		// two-digit years: above 50 means 19xx, otherwise 20xx
		c.set(Calendar.YEAR, y < 100 ? (y > 50 ? (y+1900) : (y+2000)) : y);
		c.set(Calendar.HOUR_OF_DAY, h);		
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, ms);
		time = c.getTimeInMillis();
		day = c.get(Calendar.DAY_OF_MONTH);
		weekDay = c.get(Calendar.DAY_OF_WEEK);
		yearDay = c.get(Calendar.DAY_OF_YEAR);
		month = c.get(Calendar.MONTH);  // 0..11 
		year = c.get(Calendar.YEAR);
		hour = c.get(Calendar.HOUR_OF_DAY);		
		this.min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		msec = c.get(Calendar.MILLISECOND);
		isDate = isTime = true;
	}

	/**
	 * Fields are broken out in the default time zone; time keeps ms exactly.
	 */
	public UtcTime(long ms){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		day = c.get(Calendar.DAY_OF_MONTH);
		month = c.get(Calendar.MONTH);  // 0..11
		year = c.get(Calendar.YEAR);
		hour = c.get(Calendar.HOUR_OF_DAY);		
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		msec = c.get(Calendar.MILLISECOND);
		time = ms;
		weekDay = c.get(Calendar.DAY_OF_WEEK);
		yearDay = c.get(Calendar.DAY_OF_YEAR);
		isDate = isTime = true;
	}
	
	/**
	 * Fields come from c in whatever time zone it carries.
	 */
	public UtcTime(Calendar c){
		day = c.get(Calendar.DAY_OF_MONTH);
		month = c.get(Calendar.MONTH);  // 0..11
		year = c.get(Calendar.YEAR);
		hour = c.get(Calendar.HOUR_OF_DAY);		
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		msec = c.get(Calendar.MILLISECOND);
		time = c.getTimeInMillis();
		weekDay = c.get(Calendar.DAY_OF_WEEK);
		yearDay = c.get(Calendar.DAY_OF_YEAR);
		isDate = isTime = true;
	}

	/**
	 * Hour through msec keep the clock time at construction, not midnight, and time includes them;
	 * isTime false marks them as not supplied.
	 */
	public UtcTime(int d, int mon, int y){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, d);
		c.set(Calendar.MONTH, mon);
		// Same two-digit rule as the seven-argument constructor: 99 → 1999, 50 → 2050, 100 stays
		// 100.
		c.set(Calendar.YEAR, y < 100 ? (y > 50 ? (y+1900) : (y+2000)) : y);
		time = c.getTimeInMillis();
		day = c.get(Calendar.DAY_OF_MONTH);
		weekDay = c.get(Calendar.DAY_OF_WEEK);
		yearDay = c.get(Calendar.DAY_OF_YEAR);
		month = c.get(Calendar.MONTH);  // 0..11 
		year = c.get(Calendar.YEAR);
		hour = c.get(Calendar.HOUR_OF_DAY);		
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		msec = c.get(Calendar.MILLISECOND);
		isDate = true;
		isTime = false;
	}

	/**
	 * The date stays today in the default time zone; isDate false marks it as not supplied.
	 */
	public UtcTime(int h, int min, int s, int ms){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);		
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, ms);
		time = c.getTimeInMillis();
		day = c.get(Calendar.DAY_OF_MONTH);
		weekDay = c.get(Calendar.DAY_OF_WEEK);
		yearDay = c.get(Calendar.DAY_OF_YEAR);
		month = c.get(Calendar.MONTH);  // 0..11 
		year = c.get(Calendar.YEAR);
		hour = c.get(Calendar.HOUR_OF_DAY);		
		this.min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);
		msec = c.get(Calendar.MILLISECOND);
		isDate = false;
		isTime = true;
	}
}
