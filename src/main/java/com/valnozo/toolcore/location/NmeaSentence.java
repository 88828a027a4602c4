/*
 * Base for parsed sentences, with shared helpers that run a field through NmeaParser.parseValue
 * and then apply a hemisphere sign or a unit conversion, plus enums describing fix state.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.util.TextUtils2;

public abstract class NmeaSentence {

	public abstract int getFieldCount();
	
	/**
	 * An empty value gives 0.0 without reading the hemisphere. Otherwise the format must map to a
	 * Double-returning converter, and "S" in either case makes the result negative.
	 */
	protected static double parseLatitudeValue(String value, String format, String hemisphere)
	{
		double result = 0.0;
		if(TextUtils2.isNotEmpty(value)){
			result = (Double) NmeaParser.parseValue(value, format);
			if(hemisphere.equalsIgnoreCase("S"))
				result = - result;
		}
		return result;
	}
	
	protected static double parseLongitudeValue(String value, String format, String hemisphere){
		double result = 0.0;
		if(TextUtils2.isNotEmpty(value)){
			result = (Double) NmeaParser.parseValue(value, format);
			if(hemisphere.equalsIgnoreCase("W"))
				result = - result;
		}
		return result;
	}
	
	/**
	 * Value of speed converting to m/s
	 */
	protected static double parseSpeed(String speedString, String speedFormat, String speedUnit){
		// There is no empty check here, so speedString must hold a number. A value of 10 with unit
		// "N" gives about 5.144, 36 with "K" gives 10, and any other unit leaves the value
		// unchanged.
		double result = (Double) NmeaParser.parseValue(speedString, speedFormat);
		
		if(TextUtils2.isNotEmpty(speedUnit)){
			if(speedUnit.equalsIgnoreCase("N"))
				result /= 1.943844;
			else if(speedUnit.equalsIgnoreCase("K"))
				result /= 3.6; //kmph to m/s
		}
		return result;
	}
	
	/**
	 * Matches the letter case-insensitively; null or any unlisted letter gives unknown.
	 */
	protected static FixType parseFixType(String value){
		if(value == null)
			return FixType.unknown;
		else if(value.equalsIgnoreCase("A"))
			return FixType.autonom;
		else if(value.equalsIgnoreCase("D"))
			return FixType.dgps;
		else if(value.equalsIgnoreCase("E"))
			return FixType.est;
		//'N' = No fix, treated as invalid position
		else if(value.equalsIgnoreCase("N"))
			return FixType.invalid;
		else if(value.equalsIgnoreCase("S"))
			return FixType.simulator;
		else
			return FixType.unknown;
	}
	
	/**
	 * Fix dimension
	 */
	public enum Dimension
	{
		none, t2d, t3d, unknown
	}
	
	/**
	 * Fix quality indicator
	 */
	public enum FixQuality
	{
		invalid, gps, dgps, pps, rtk, frtk, drm, manual, simulation, unknown
	}
	
	/**
	 * How fix was aquired
	 */
	public enum FixType
	{
		 autonom, dgps, est, invalid, simulator, unknown
	}
	
	/**
	 * Current satellite selection mode
	 */
	public enum SelectionMode
	{
		manual, auto, unknown
	}
}
