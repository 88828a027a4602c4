/*
 * Declares the WeatherFactory class, which has no fields or methods.
 */
package com.valnozo.core.weather;

public class WeatherFactory {

}
