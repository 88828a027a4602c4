/*
 * Reads a weather XML feed through SAX callbacks: startDocument creates a fresh WeatherData, and
 * startElement flips a flag for each of the three section elements and reads the data attribute of
 * every other element. endElement clears only the forecast-information flag. The unit flag and the
 * last condition and temperature values are fields shared across callbacks, so one instance parses
 * one document at a time.
 */
package com.valnozo.core.weather;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherParser extends DefaultHandler {
	
	private WeatherData weatherData = null;
	private boolean inForecastInfo = false;
	private boolean inCurrentConditions = false;
	private boolean inForecastConditions = false;
	/**
	 * Set when unit_system reports SI and never set back to false here, so it carries into later
	 * documents parsed by the same instance.
	 */
	private boolean metricUnits = false;
	
	private String conditionText;
	private int conditionCode;
	/**
	 * Held in Celsius, from whichever of temp_f or temp_c arrived last.
	 */
	private int temperature;
	
	/**
	 * Null until startDocument has run.
	 */
	public WeatherData getWeatherData() {
		return weatherData;
	}
	
	@Override
	public void startDocument() {
		weatherData = new WeatherData();
	 }
	
	@Override
	public void endDocument() {
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		// Matches on localName, which SAX fills in only when the parser is namespace-aware.
		if (localName.equals("forecast_information")) {
			inForecastInfo = true;
		} else if (localName.equals("current_conditions")) {
			inCurrentConditions = true;
		} else if (localName.equals("forecast_conditions")) {
			inForecastConditions = true;
		} else {
			// Leaf elements carry their value in the data attribute; getValue returns null when it
			// is absent, and the equals and parseInt calls below then throw.
			String paramData = attributes.getValue("data");
			if (localName.equals("city")) {
			} else if (localName.equals("postal_code")) {
			} else if (localName.equals("latitude_e6")) {
			} else if (localName.equals("longitude_e6")) {
			} else if (localName.equals("forecast_date")) {
			} else if (localName.equals("current_date_time")) {
			} else if (localName.equals("unit_system")) {
				if (paramData.equals("SI")) {
					metricUnits = true;
				}
			} else if (localName.equals("day_of_week")) {
			} else if (localName.equals("icon")) {
			} else if (localName.equals("condition")) {
				conditionCode = parseCondition(paramData);
				conditionText = paramData;
			} else if (localName.equals("temp_f")) {
				// Fahrenheit input is converted first, so 50 is stored as 10.
				temperature = WeatherUtils.toCelsius(Integer.parseInt(paramData));
			} else if (localName.equals("temp_c")) {
				temperature = Integer.parseInt(paramData);
			} else if (localName.equals("humidity")) {
				parseHumidity(paramData);
			} else if (localName.equals("wind_condition")) {
				parseWind(paramData);
			} else if (localName.equals("low")) {
				int t = Integer.parseInt(paramData);
				if (!metricUnits) t = WeatherUtils.toCelsius(t);
			} else if (localName.equals("high")) {
				int t = Integer.parseInt(paramData);
				if (!metricUnits) t = WeatherUtils.toCelsius(t);

			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equals("forecast_information")) {
			inForecastInfo = false;
		} else if (localName.equals("current_conditions")) {
			
		} else if (localName.equals("forecast_conditions")) {
			
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length) {
		
	}
	
	private int parseCondition(String str) {
		return 0;
	}
	
	private void parseWind(String str) {
		
	}
	
	private void parseHumidity(String str) {
		
	}

}
