/*
 * Holds read-only calendar fields taken from java.util.Calendar in the default time zone and
 * locale. Each constructor starts from the current moment via Calendar.getInstance(), optionally
 * replaces a date or a time of day, then reads every field back along with the epoch milliseconds.
 * Fields the caller did not supply keep the current moment's values, and hasDate and hasTime
 * record which parts were supplied.
 */
package com.valnozo.toolcore.util;

import java.util.Calendar;

public class CalendarTime {
	final public int dayOfMonth;
	/**
	 * Calendar.DAY_OF_WEEK value, where Sunday is 1 and Saturday is 7.
	 */
	final public int dayOfWeek;
	final public int dayOfYear;
	final public int hourOfDay;
	/**
	 * Zero-based like Calendar.MONTH: January is 0.
	 */
	final public int month;
	final public int year;
	final public int minute;
	final public int second;
	final public int millisecond;

	final public boolean hasDate;
	final public boolean hasTime;
	
	final public long timeMillis;

	public CalendarTime() {
		Calendar calendar = Calendar.getInstance();
		timeMillis = calendar.getTimeInMillis();
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
		hasDate = true;
		hasTime = true;
	}

	/**
	 * timeMillis is kept as given, and every other field is derived from it in the default time
	 * zone.
	 */
	public CalendarTime(final long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
		timeMillis = time;
		
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		hasDate = true;
		hasTime = true;
	}

	/**
	 * mon is zero-based. A year below 100 is pivoted: 51 to 99 become 1951 to 1999, and 0 to 50
	 * become 2000 to 2050, so 87 gives 1987 and 24 gives 2024.
	 */
	public CalendarTime(int day, int mon, int yr) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MONTH, mon);
		if(yr < 100)
			if(yr > 50)
				yr += 1900;
			else
				yr += 2000;
		calendar.set(Calendar.YEAR, yr);
		
		// Reading the millis makes the lenient Calendar recompute, so out-of-range input rolls
		// over; for example, day 32 of month 0 becomes February 1.
		timeMillis = calendar.getTimeInMillis();
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
		hasDate = true;
		// The time fields still hold the current clock values, not midnight.
		hasTime = false;
	}

	/**
	 * Only the time of day is replaced, so the date fields stay today's.
	 */
	public CalendarTime(int hour, int min, int sec, int ms) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		calendar.set(Calendar.MILLISECOND, ms);
		
		timeMillis = calendar.getTimeInMillis();
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
		hasDate = false;
		hasTime = true;
	}
}
