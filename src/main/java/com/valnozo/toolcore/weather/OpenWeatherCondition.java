/*
 * Immutable pair of a condition code and description text, read by OpenWeather's condition
 * getters.
 */
package com.valnozo.toolcore.weather;

public class OpenWeatherCondition {

	public OpenWeatherCondition(int id, String description) {
		this.weatherId = id;
		this.descr = description;
	}
	
	public int getWeatherId() {
		return weatherId;
	}
	
	public String getDescr() {
		return descr;
	}
	
	private final int weatherId;
	private final String descr;
}
