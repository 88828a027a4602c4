/*
 * Callback that receives each weather sample a monitor publishes.
 */
package com.valnozo.toolcore.weather;

public interface WeatherListener {

	public void setWeather(WeatherInfo info);
}
