/*
 * Builds a WeatherSet from the SAX events of an XML weather feed whose values are held in each
 * element's data attribute. startDocument creates a new set, and startElement copies the data into
 * pending fields. At the end of each current_conditions or forecast_conditions element, endElement
 * packs those fields into a Weather, stores it and resets them. A unit_system of SI read before
 * low and high keeps those two values from being converted from Fahrenheit. getWeatherSet returns
 * null until a document starts.
 */
package com.valnozo.core.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeatherHandler extends DefaultHandler {

  private WeatherSet myWeatherSet = null;

  /**
   * Pending values for the block being parsed, shared by startElement, endElement and resetData.
   * Until the first resetData they hold Java's zero defaults, so the first block stores 0, not
   * NO_DATA, for any field its elements did not set.
   */
  private int temp;
  private int tempLow;
  private int tempHigh;
  private float wind;
  private int windDir;
  private int condition;
  private String sCondition;
  private String dayOfWeek;
  private float humidity;
  private float pressure;
  private float devPoint;
  private long time;
  private boolean usingSITemperature = false;

  public GoogleWeatherHandler() {
    super();
  }

  public WeatherSet getWeatherSet() {
    return myWeatherSet;
  }

  @Override
  public void startDocument() throws SAXException {

    // initialize the weatherSet
    myWeatherSet = new WeatherSet();

  }

  @Override
  public void endDocument() throws SAXException {

  }

  private boolean in_forecast_information = false;
  private boolean in_current_conditions = false;
  private boolean in_forecast_conditions = false;

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    
    if (localName.equals("forecast_information")) {
      in_forecast_information = true;
      return;
    }
    if (localName.equals("current_conditions")) {
      in_current_conditions = true;
      return;
    }
    if (localName.equals("forecast_conditions")) {
      in_forecast_conditions = true;
      return;
    }
    
    // This is null when the element has no data attribute. In that case the equals call for
    // unit_system throws NullPointerException, and parseInt throws NumberFormatException.
    String dataAttribute = atts.getValue("data");

    if (localName.equals("city")) {
      // city is ignored
    } else if (localName.equals("postal_code")) {
      // postal_code is ignored
    } else if (localName.equals("latitude_e6")) {
      // latitude is ignored
    } else if (localName.equals("longitude_e6")) {
      // longitude is ignored
    } else if (localName.equals("forecast_date")) {
      // forecast_date is ignored
    } else if (localName.equals("current_date_time")) {
      // time is ignored
    } else if (localName.equals("unit_system")) {
      if (dataAttribute.equals("SI")) {
        usingSITemperature = true;
      }
    } else if (localName.equals("day_of_week")) {
      // day of week is ignored
    } else if (localName.equals("icon")) {
      // icons are irrelevant
    } else if (localName.equals("condition")) {
      // parseConditions returns 0 for every input, so the condition text itself is kept in
      // sCondition next to it.
      condition = parseConditions(dataAttribute);
      sCondition = dataAttribute;
    } else if (localName.equals("temp_f")) {
      // temp_f and temp_c both write temp, so whichever comes later in the block wins. For
      // example, temp_f 50 becomes (int)(0.5555556 * 18) = 10.
      temp = Weather.fahrenheitToCelsius(Integer.parseInt(dataAttribute));
    } else if (localName.equals("temp_c")) {
      temp = Integer.parseInt(dataAttribute);
    } else if (localName.equals("humidity")) {
      parseHumidity(dataAttribute);
    } else if (localName.equals("wind_condition")) {
      parseWind(dataAttribute);
    } else if (localName.equals("low")) {
      tempLow = Integer.parseInt(dataAttribute);
      if (!usingSITemperature) {
        tempLow = Weather.fahrenheitToCelsius(tempLow);
      }
    } else if (localName.equals("high")) {
      tempHigh = Integer.parseInt(dataAttribute);
      if (!usingSITemperature) {
        tempHigh = Weather.fahrenheitToCelsius(tempHigh);
      }
    }

  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (localName.equals("forecast_information")) {
      in_forecast_information = false;
      return;
    }

    // A Weather is built at the end of every element, but only the two block ends below keep it.
    // Source 0 is SOURCE_GOOGLE, and the time is the moment of parsing.
    Weather myCurrentWeather = new Weather(0, temp, tempLow, tempHigh, wind, windDir, condition, 
        humidity, pressure, devPoint, System.currentTimeMillis());
    myCurrentWeather.sCondition = sCondition;
    
    if (localName.equals("current_conditions")) {
      in_current_conditions = false;
      myWeatherSet.setWeatherCurrentCondition(myCurrentWeather);
      // Clearing after storing stops one block's values from carrying into the next; for example,
      // a forecast without temp gets NO_DATA instead of the current temperature.
      resetData();
    } else if (localName.equals("forecast_conditions")) {
      in_forecast_conditions = false;
      myWeatherSet.getWeatherForecastConditions().add(myCurrentWeather);
      resetData();
    }
  }

  private void parseHumidity(String in) {
  }

  private void parseWind(String in) {
  }

  private int parseConditions(String in) {
    return 0;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
  }
  
  /**
   * sCondition is not cleared here, so a block with no condition element inherits the previous
   * block's text.
   */
  private void resetData() {
    temp = Weather.NO_DATA;
    tempLow = Weather.NO_DATA;
    tempHigh = Weather.NO_DATA;
    wind = Weather.NO_DATA;
    windDir = Weather.NO_DATA;
    condition = Weather.NO_DATA;
    humidity = Weather.NO_DATA;
    pressure = Weather.NO_DATA;
    devPoint = Weather.NO_DATA;
    time = 0; 
    
  }
}
