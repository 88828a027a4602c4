/*
 * Holds a time of day with 24-hour and 12-hour hour, AM flag, minutes, seconds and milliseconds.
 */
package com.valnozo.lib;

public class TimeOfDay {
	public final int hour;
	public final int hour12;
	public final boolean isAM;
	public final int min;
	public final int sec;
	public final int msec;
	public TimeOfDay(int _hour, int _min, int _sec, int _msec) {
		super();
		this.hour = _hour;
		if (_hour >= 12)	isAM = false;
		else				isAM = true;
		// Hour 0 becomes 12 AM, 13 becomes 1 PM, and 12 stays 12 PM.
		if (_hour < 1)	_hour = 12;
		else if (_hour > 12) _hour -= 12;
		this.hour12 = _hour;

		
		this.min = _min;
		this.sec = _sec;
		this.msec = _msec;
	} 
}
