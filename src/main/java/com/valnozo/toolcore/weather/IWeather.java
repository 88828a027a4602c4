/*
 * Declares the read-only view of one weather reading and the numeric constants its users share.
 * Condition codes are grouped by hundreds: 2xx thunderstorm, 3xx drizzle, 5xx rain, 6xx snow, 7xx
 * atmosphere, 800 clear, 801 to 804 clouds, 900 to 906 extreme and 951 to 962 wind. Numeric
 * getters return raw values, and each paired String getter returns display text in the unit chosen
 * through the set*Unit methods.
 */
package com.valnozo.toolcore.weather;

import java.util.List;

public interface IWeather {

	/**
	 * WC_TORNADO2 (781) lies inside the atmosphere range 701..781, while WC_TORNADO, declared
	 * under Atmosphere, is 900 and falls in the extreme range 900..906, so icon code reaches the
	 * two through different branches.
	 */
	static final int WC_TORNADO2		= 781;
	static final int WC_TROPICAL_STORM	= 901;
	static final int WC_HURRICANE		= 902;
	static final int WC_COLD			= 903;
	static final int WC_HOT				= 904;
	static final int WC_WINDY			= 905;
	static final int WC_HAIL			= 906;

	/// Thunderstorm
	static final int WC_THUNDERSTORM_LIGHT_RAIN	 	= 200;
	static final int WC_THUNDERSTORM_RAIN 			= 201;
	static final int WC_THUNDERSTORM_HEAVY_RAIN 	= 202;
	static final int WC_THUNDERSTORM_LIGHT 			= 210;
	static final int WC_THUNDERSTORM 				= 211;
	static final int WC_THUNDERSTORM_HEAVY 			= 212;
	static final int WC_THUNDERSTORM_RAGGED 		= 221;
	static final int WC_THUNDERSTORM_LIGHT_DRIZZLE 	= 230;
	static final int WC_THUNDERSTORM_DRIZZLE 		= 231;
	static final int WC_THUNDERSTORM_HEAVY_DRIZZLE 	= 232;
	// Drizzle
	static final int WC_DRIZZLE_LIGHT 				= 300;
	static final int WC_DRIZZLE 					= 301;
	static final int WC_DRIZZLE_HEAVY 				= 302;
	static final int WC_DRIZZLE_LIGHT_RAIN 			= 310;
	static final int WC_DRIZZLE_RAIN 				= 311;
	static final int WC_DRIZZLE_HEAVY_RAIN 			= 312;
	static final int WC_DRIZZLE_SHOWER_RAIN 		= 313;
	static final int WC_DRIZZLE_HEAVY_SHOWER_RAIN 	= 314;
	static final int WC_DRIZZLE_SHOWER 				= 321;
	// Rain
	static final int WC_RAIN_LIGHT 					= 500;
	static final int WC_RAIN_MODERATE 				= 501;
	static final int WC_RAIN_HEAVY 					= 502;
	static final int WC_RAIN_VERY_HEAVY 			= 503;
	static final int WC_RAIN_EXTREME				= 504;
	static final int WC_RAIN_FREEZING 				= 511;
	static final int WC_RAIN_SHOWER_LIGHT 			= 520;
	static final int WC_RAIN_SHOWER 				= 521;
	static final int WC_RAIN_SHOWER_HEAVY 			= 522;
	static final int WC_RAIN_SHOWER_RAGGED 			= 531;
	//Snow
	static final int WC_SNOW_LIGHT 					= 600;
	static final int WC_SNOW 						= 601;
	static final int WC_SNOW_HEAVY 					= 602;
	static final int WC_SLEET 						= 611;
	static final int WC_SLEET_SHOWER 				= 612;
	static final int WC_SNOW_LIGHT_RAIN 			= 615;
	static final int WC_SNOW_RAIN 					= 616;
	static final int WC_SNOW_LIGHT_SHOWER 			= 620;
	static final int WC_SNOW_SHOWER 				= 621;
	static final int WC_SNOW_HEAVY_SHOWER 			= 622;
	// Atmosphere
	static final int WC_MIST 						= 701;
	static final int WC_SMOKE 						= 711;
	static final int WC_HAZE 						= 721;
	static final int WC_SAND_DUST_WHIRLS 			= 731;
	static final int WC_FOG 						= 741;
	static final int WC_SAND  						= 751;
	static final int WC_DUST 						= 761;
	static final int WC_VOLCANIC_ASH 				= 762;
	static final int WC_TORNADO 					= 900;
	static final int WC_SQUALLS 					= 771;
	// Clear
	static final int WC_CLEAR 						= 800;
	// Clouds
	static final int WC_FEW_CLOUDS 					= 801;
	static final int WC_SCATTERED_CLOUDS 			= 802;
	static final int WC_BROKEN_CLOUDS 				= 803;
	static final int WC_OVERCAST_CLOUDS 			= 804;
	// Wind
	static final int WC_WIND_CALM					= 951;
	static final int WC_WIND_LIGHT_BREEZE			= 952;
	static final int WC_WIND_GENTLE_BREEZE			= 953;
	static final int WC_WIND_MODERATE_BREEZE		= 954;
	static final int WC_WIND_FRESH_BREEZE			= 955;
	static final int WC_WIND_STRONG_BREEZE			= 956;
	static final int WC_WIND_HIGH					= 957;
	static final int WC_WIND_GALE					= 958;
	static final int WC_WIND_SEVERE_GALE			= 959;
	static final int WC_WIND_STORM					= 960;
	static final int WC_WIND_VIOLENT_STORM			= 961;
	static final int WC_WIND_HURRICANE				= 962;

	/**
	 * Sentinel for a missing value; OpenWeather's formatters test value <= NO_DATA and print --
	 * instead of a number.
	 */
	static final int NO_DATA = -1000;

	/**
	 * Returned by getSource to identify which provider filled the reading.
	 */
	static final int SOURCE_OPEN_WEATHER	= 0;
	static final int SOURCE_WUNDER			= 1;
	static final int SOURCE_GOOGLE			= 2;

	/**
	 * Selectors run from 0 without gaps inside each family, because OpenWeather's setters accept a
	 * value only between the family's first and last constant; a new unit must follow the last one
	 * or it is ignored.
	 */
	static final int TEMP_CELSIUS = 0;
	static final int TEMP_FAHRENGHEIT = 1;

	static final int WIND_SPEED_METERS = 0;
	static final int WIND_SPEED_KPH = 1;
	static final int WIND_SPEED_MPH = 2;

	static final int PRESSURE_MMHG = 0;
	static final int PRESSURE_INCHHG = 1;
	static final int PRESSURE_HPA = 2;
	static final int PRESSURE_BAR = 3;

	int getSource();

	long getTime();

	float getTemperature();

	float getTemperatureLow();

	float getTemperatureHigh();

	String getTemperatureString();

	String getTemperatureLowString();

	String getTemperatureHighString();

	float getWind();

	String	getWindString();

	int getWindDirection();

	String getWindDirectionText();

	float getWindGust();

	String getWindGustString();

	/**
	 * Conditions are reached by index 0 to getConditionsNum() - 1 through getCoditionCode and
	 * getCoditionText.
	 */
	int getConditionsNum();

	int getCoditionCode(int n);

	String getCoditionText(int n);

	float getPressure();

	float getPressureSea();

	float getPressureGround();

	String getPressureString();

	String getPressureSeaString();

	String getPressureGroundString();

	float getHumidity();

	float getPrecipitationHour();

	float getPrecipitation3Hours();

	float getPrecipitationDay();

	float getDewPoint();

	/**
	 * Unlike getCoditionCode, these take a WC_ condition code rather than an index and return an
	 * icon-font glyph string.
	 */
	String getCoditionIcon(int code);

	String getCoditionIconShort(int code);

	List<String> getIconFontLayers(List<Integer> conditions);

	/**
	 * The int chooses how values are converted; the text is only stored and returned by the
	 * matching unit getter, so callers must pass the two consistently.
	 */
	void setTemperatureUnit(int unit, String text);

	void setWindUnit(int unit, String text);

	void setPressureUnit(int unit, String text);

	String getTemperatureUnit();

	String getTemperatureSignAndUnit();

	String getWindUnit();

	String getPressureUnit();

}
