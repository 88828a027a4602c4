/*
 * Declares a public class that has no fields or methods.
 */
package com.valnozo.toolcore.weather;

public class OpenWeatherHttpClient {
}
