/*
 * Converts Fahrenheit to Celsius and holds private label tables for wind strength and weather
 * conditions.
 */
package com.valnozo.core.weather;

public class WeatherUtils {
	
	/**
	 * Subtracts 32 and scales by 5/9 in float, then the cast truncates toward zero: 50 gives 10,
	 * while 0 gives -17.78, which becomes -17 rather than -18.
	 */
	public static int toCelsius(int temp) {
		float ret = 0;
		ret = ((float)(temp - 32))*5/9;
		return (int) ret;
	}

	private static final String[] windUnits = { 
		"Light", "Heavy"
	};

	/**
	 * Entry 0 is a placeholder label ahead of the named conditions.
	 */
	private static final String[] conditionNames = {
		"NaN",
        "Clear",
        "Overcast",
        "Rain",
        "Mist",
        "Fog",
        "Dust Whirls",
        "Haze",
        "Snow",
        "Drizzle",
        "Snow Grains",
        "Ice Crystals",
        "Ice Pellets",
        "Hail",
        "Smoke",
        "Volcanic Ash",
        "Widespread Dust",
        "Sand",
        "Spray",
        "Sandstorm",
        "Low Drifting Snow",
        "Low Drifting Widespread Dust",
        "Low Drifting Sand",
        "Blowing Snow",
        "Blowing Widespread Dust",
        "Blowing Sand",
        "Rain Mist",
        "Rain Showers",
        "Snow Showers",
        "Ice Pellet Showers",
        "Hail Showers",
        "Small Hail Showers",
        "Thunderstormv",
        "Thunderstorms and Rain",
        "Thunderstorms and Snow",
        "Thunderstorms and Ice Pellets",
        "Thunderstorms with Hail",
        "Thunderstorms with Small Hail",
        "Freezing Drizzle",
        "Freezing Rain",
        "Freezing Fog",
        "Partly Cloudy",
        "Mostly Cloudy",
        "Scattered Clouds"
	};
	

}
