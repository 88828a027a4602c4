/*
 * Holds one current reading and a growable list of forecast readings. GoogleWeatherHandler sets
 * the current reading and appends forecasts to the list returned by getWeatherForecastConditions.
 */
package com.valnozo.core.weather;

import java.util.ArrayList;

public class WeatherSet {

  private Weather mCurrentCondition = null;
  private ArrayList<Weather> mForecastConditions = new ArrayList<Weather>(4);

  public Weather getWeatherCurrentCondition() {
    return mCurrentCondition;
  }

  public void setWeatherCurrentCondition(Weather myCurrentWeather) {
    mCurrentCondition = myCurrentWeather;
  }

  public ArrayList<Weather> getWeatherForecastConditions() {
    return mForecastConditions;
  }

  /**
   * Throws IndexOutOfBoundsException when no forecast has been added.
   */
  public Weather getLastWeatherForecastCondition() {
    return mForecastConditions.get(mForecastConditions.size() - 1);
  }

}
