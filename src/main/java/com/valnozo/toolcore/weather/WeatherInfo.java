/*
 * Contract for one weather sample: a timestamp, readings returned as unit-formatted text,
 * condition codes per forecast slot, icons, and setters that pick each display unit by mode number
 * and symbol.
 */
package com.valnozo.toolcore.weather;

public interface WeatherInfo {
	long getTimestamp();
	float getTemperature();
	String getTemperatureText();
	String getTempMinText();
	String getTempMaxText();
	String getWindSpeedText();
	int getWeatherCode();
	int getForecastCode(int index);
	String getForecastDescription(int index);
	String getPressureText();
	
	String getWeatherIcon(int index);
	
	void setTemperatureUnit(int mode, String text);
	void setSpeedUnit(int mode, String text);
	void setPressureUnit(int mode, String text);
		
	String getTemperatureUnit();
	String getDegreeSymbol();
	String getSpeedUnit();
	String getPressureUnit();
}
