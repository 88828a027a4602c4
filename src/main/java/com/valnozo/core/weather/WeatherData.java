/*
 * Holds a current reading, null until set, and a forecast list; only the current is exposed.
 */
package com.valnozo.core.weather;

import java.util.ArrayList;

public class WeatherData {


	private WeatherUtils current = null;
	private ArrayList<WeatherUtils> forecasts = new ArrayList<WeatherUtils>(4);
	
	public WeatherData() {

	}	
	
	public WeatherUtils getCurrent() {
		return current;
	}

}
