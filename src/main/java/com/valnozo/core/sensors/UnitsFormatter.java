/*
 * Process-wide holder of distance and speed unit labels and conversion factors, read from the
 * current profile's preferences. loadPreferences sets them, while the getters and format only read
 * them. Until loadPreferences runs, the labels are "km" and "km/h", distanceFactor is 0.001 and
 * speedFactor is 0.
 */
package com.valnozo.core.sensors;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valnozo.core.preferences.ProfileManager;

public class UnitsFormatter
{
	// number formatter
	private final static String[] formats = {
		"%.0f",
		"%.1f",
		"%.2f",
		"%.3f",
	};
	private static UnitsFormatter instance = null;
	
	private int distanceUnitIndex = 0;
	private int speedUnitIndex = 0;
	
	String distanceUnits = "km";
	String speedUnits = "km/h";
	
	private final Context context;
	
	protected double distanceFactor = 0.001;
	private double speedFactor = 0.0;
	
	private UnitsFormatter(Context context)
	{
		this.context = context;
	}
	
	public static UnitsFormatter getInstance(Context context)
	{
	    // Double-checked locking: the context from the first call is kept, and contexts passed
	    // later are ignored.
	    UnitsFormatter result = instance;
	    if (result == null) {
	    	synchronized (UnitsFormatter.class) {
	    		result = instance;
	            if (result == null) {
	                instance = result = new UnitsFormatter(context);
	            }
	        }
	    }
	    return result;
	}
	
	public void loadPreferences()
	{
		// Without a preferences object, every label and factor keeps its previous value.
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if ( prefs != null)
		{
			//DISTANCE_UNITS
			distanceUnitIndex = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));

			Resources resources = context.getResources();
			// The default branch sits before case 3, but matching is by value, so 3 still selects
			// its own case. Any other index, including 0, gets the default.
			switch (distanceUnitIndex)
			{
			case 1:
				distanceUnits = resources.getString(R.string.dist_units_miles_f);
				distanceFactor = 0.000621;
				break;
			case 2:
				distanceUnits = resources.getString(R.string.dist_units_miles_y);
				distanceFactor = 0.000621;
				break;
			default:
				distanceUnits = resources.getString(R.string.dist_units_km);
				distanceFactor = 0.001;
				break;
			case 3:
				distanceUnits = resources.getString(R.string.dist_units_naval);
				distanceFactor = 0.00054;
				break;
			}
			
			// SPEED_UNITS
			speedUnitIndex = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			
			// The speed choice runs second, so knots or km/h overwrite the distance label picked
			// above; distanceFactor is set to match that label.
			switch(speedUnitIndex)
			{
			case 1:
				speedUnits = resources.getString(R.string.speed_units_ml);
				speedFactor = 2.236936;
				break;
			case 2:
				speedUnits = resources.getString(R.string.speed_units_knots);
				distanceUnits = resources.getString(R.string.dist_units_naval);
				distanceFactor = 0.00054;
				speedFactor = 1.943844;
				break;
			default:
				speedUnits = resources.getString(R.string.speed_units_km);
				distanceUnits = resources.getString(R.string.dist_units_km);
				distanceFactor = 0.001;
				speedFactor = 3.6;
				break;
			}
		}
	}
	
	public String format(double value, int precision) {
		// Precision is clamped to 0..3. Example: 1500 m with factor 0.001 and precision 1 gives
		// "1.5". String.format uses the default locale, so the decimal separator may be a comma.
		int index = precision > 3 ? 3 : precision;
		return String.format(formats[index < 0 ? 0 : index], value * distanceFactor);
	}
	
	public String getDistanceUnits()
	{
		return distanceUnits;
	}

	public String getSpeedUnits()
	{
		return speedUnits;
	}

	public double getSpeedFactor()
	{
		return speedFactor;
	}

	public double getDistanceFactor()
	{
		return distanceFactor;
	}


}
