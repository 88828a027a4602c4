/*
 * Holds one weather reading in public fields, plus integer condition codes for two sources and the
 * matching condition names. Both the Google and the Wunder codes come in groups of ten that start
 * at multiples of 16, so a name at array position i has the code i + (i / 10) * 6. The static
 * helpers convert between Fahrenheit and Celsius by truncating, and turn Google condition text
 * into a code. The constructor fills the basic readings; sCondition and the extra fields such as
 * heatIndex or uv are set directly by callers or stay NO_DATA.
 */
package com.valnozo.core.weather;

public class Weather {

   /**
    * Marks a missing reading. Float fields hold it as -1000.0f, so a comparison with NO_DATA works
    * for both int and float fields.
    */
   public static final int NO_DATA = -1000;
   public static final int UNKNOWN_CONDITION = -1;
   /**
    * Stored in source to record which feed a reading came from; GoogleWeatherHandler passes 0.
    */
   public static final int SOURCE_GOOGLE = 0;
   public static final int SOURCE_WUNDER = 1;
   public static final int GOOGLE_SUNNY = 0;
   public static final int GOOGLE_CLEAR = 1;
   public static final int GOOGLE_OVERCAST = 2;
   public static final int GOOGLE_RAIN = 3;
   public static final int GOOGLE_MIST = 4;
   public static final int GOOGLE_FOG = 5;
   public static final int GOOGLE_DUST = 6;
   public static final int GOOGLE_HAZE = 7;
   public static final int GOOGLE_SNOW = 8;
   public static final int GOOGLE_CLOUDY = 9;
   /**
    * Codes jump from 9 to 16, and in the same way after 25 and 41, so STORM, the eleventh name,
    * gets 16 and SNOW SHOWERS, the twenty-first, gets 32.
    */
   public static final int GOOGLE_STORM = 16;
   public static final int GOOGLE_THUNDERSTORM = 17;
   public static final int GOOGLE_SLEET = 18;
   public static final int GOOGLE_WINDY = 19;
   public static final int GOOGLE_ICY = 20;
   public static final int GOOGLE_SMOKE = 21;
   public static final int GOOGLE_FLURRIES = 22;
   public static final int GOOGLE_SHOWERS = 23;
   public static final int GOOGLE_LIGHT_RAIN = 24;
   public static final int GOOGLE_LIGHT_SNOW = 25;
   public static final int GOOGLE_SNOW_SHOWERS = 32;
   public static final int GOOGLE_ICE_SNOW = 33;
   public static final int GOOGLE_RAIN_AND_SNOW = 34;
   public static final int GOOGLE_FREEZING_DRIZZLE = 35;
   public static final int GOOGLE_PARTLY_SUNNY = 36;
   public static final int GOOGLE_PARTLY_CLOUDY = 37;
   public static final int GOOGLE_MOSTLY_SUNNY = 38;
   public static final int GOOGLE_MOSTLY_CLOUDY = 39;
   public static final int GOOGLE_CHANCE_OF_RAIN = 40;
   public static final int GOOGLE_CHANCE_OF_STORM = 41;
   public static final int GOOGLE_CHANCE_OF_SNOW = 48;
   public static final int GOOGLE_CHANCE_OF_TSTORM = 49;
   public static final int GOOGLE_SCATTERED_SHOWERS = 50;
   public static final int GOOGLE_SCATTERED_SNOW_SHOWERS = 52;
   /**
    * These are declared out of numeric order; decodeGoogleCondition returns 51 for SCATTERED
    * THUNDERSTORMS at position 33 and 52 for SCATTERED SNOW SHOWERS at position 34.
    */
   public static final int GOOGLE_SCATTERED_THUNDERSTORMS = 51;

   /**
    * Searched by decodeGoogleCondition, which maps the array position to its GOOGLE_ code.
    * Only the first ten entries line up with their codes, and the last two entries are in the
    * opposite order from codes 51 and 52.
    */
   private static final String GoogleStrings[] = { "SUNNY", // 0
         "CLEAR",                  // 1
         "OVERCAST",
         "RAIN",
         "MIST",
         "FOG",
         "DUST",
         "HAZE",
         "SNOW",                                //8
         "CLOUDY",
         "STORM",
         "THUNDERSTORM",
         "SLEET",
         "WINDY",
         "ICY",
         "SMOKE",
         "FLURRIES",
         "SHOWERS",
         "LIGHT RAIN",
         "LIGHT SNOW",
         "SNOW SHOWERS",
         "ICE SNOW",
         "RAIN AND SNOW",
         "FREEZING DRIZZLE",
         "PARTLY SUNNY",
         "PARTLY CLOUDY",
         "MOSTLY SUNNY",
         "MOSTLY CLOUDY",
         "CHANCE OF RAIN",
         "CHANCE OF STORM",
         "CHANCE OF SNOW",
         "CHANCE OF TSTORM",
         "SCATTERED SHOWERS",
         "SCATTERED THUNDERSTORMS",
         "SCATTERED SNOW SHOWERS",
   };

   /**
    * Qualifier codes for light or heavy; 0 means no qualifier.
    */
   public static final int WG_NO_SUB = 0;
   public static final int WG_SUB_LIGHT = 1;
   public static final int WG_SUB_HEAVY = 2;

   public static final int WG_CLEAR = 1;
   public static final int WG_OVERCAST = 2;
   public static final int WG_RAIN = 3;
   public static final int WG_MIST = 4;
   public static final int WG_FOG = 5;
   public static final int WG_DUST_WHIRLS = 6;
   public static final int WG_HAZE = 7;
   public static final int WG_SNOW = 8;
   public static final int WG_DRIZZLE = 9;
   /**
    * Like the Google codes, the Wunder codes jump to 16, 32, 48 and 64 after each group of ten.
    */
   public static final int WG_SNOW_GRAINS = 16;
   public static final int WG_ICE_CRYSTALS = 17;
   public static final int WG_ICE_PELLETS = 18;
   public static final int WG_HAIL = 19;
   public static final int WG_SMOKE = 20;
   public static final int WG_VOLCANIC_ASH = 21;
   public static final int WG_WIDESPREAD_DUST = 22;
   public static final int WG_SAND = 23;
   public static final int WG_SPRAY = 24;
   public static final int WG_SANDSTORM = 25;

   public static final int WG_LOW_DRIFTING_SNOW = 32;
   public static final int WG_LOW_DRIFTING_WIDESPREAD_DUST = 33;
   public static final int WG_LOW_DRIFTING_SAND = 34;
   public static final int WG_BLOWING_SNOW = 35;
   public static final int WG_BLOWING_WIDESPREAD_DUST = 36;
   public static final int WG_BLOWING_SAND = 37;
   public static final int WG_RAIN_MIST = 38;
   public static final int WG_RAIN_SHOWERS = 39;
   public static final int WG_SNOW_SHOWERS = 40;
   public static final int WG_ICE_PELLET_SHOWERS = 41;
   public static final int WG_HAIL_SHOWERS = 48;
   public static final int WG_SMALL_HAIL_SHOWERS = 49;
   public static final int WG_THUNDERSTORM = 50;
   public static final int WG_THUNDERSTORMS_AND_RAIN = 51;
   public static final int WG_THUNDERSTORMS_AND_SNOW = 52;
   public static final int WG_THUNDERSTORMS_AND_ICE_PELLETS = 53;
   public static final int WG_THUNDERSTORMS_WITH_HAIL = 54;
   public static final int WG_THUNDERSTORMS_WITH_SMALL_HAIL = 55;
   public static final int WG_FREEZING_DRIZZLE = 56;
   public static final int WG_FREEZING_RAIN = 57;
   public static final int WG_FREEZING_FOG = 64;
   public static final int WG_PARTLY_CLOUDY = 65;
   public static final int WG_MOSTLY_CLOUDY = 66;
   public static final int WG_SCATTERED_CLOUDS = 67;

   /**
    * Names for WG_SUB_LIGHT and WG_SUB_HEAVY, each stored one position below its code.
    */
   private static final String WunderSubStrings[] = { 
      "Light", 
      "Heavy",     
   };
   /**
    * Wunder condition names in code order. Position i gives code i + (i / 10) * 6: Snow Grains at
    * 10 is 16, Hail Showers at 30 is 48, Freezing Drizzle at 38 is 56 and Freezing Fog at 40 is
    * 64. Position 0 has no WG_ constant.
    */
   private static final String WunderStrings[] = { 
      "NaN",                    // 0
      "Clear",
      "Overcast",
      "Rain",
      "Mist",
      "Fog",
      "Dust Whirls",            // 6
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
      "Scattered Clouds",
   };

   /**
    * Fields are public and written directly, as GoogleWeatherHandler does with sCondition. Every
    * reading from temp to dewPoint starts at NO_DATA.
    */
   public int source = Weather.SOURCE_GOOGLE;
   public int temp = Weather.NO_DATA;
   public int tempLow = Weather.NO_DATA;
   public int tempHigh = Weather.NO_DATA;
   public float wind = Weather.NO_DATA;
   public int windDir = Weather.NO_DATA;
   public int condition = Weather.NO_DATA;
   public String sCondition = null;
   public float humidity = Weather.NO_DATA;
   public float pressure = Weather.NO_DATA;
   public int pressureTrend = Weather.NO_DATA;
   public int heatIndex = Weather.NO_DATA;
   public int windChill = Weather.NO_DATA;
   public int visibility = Weather.NO_DATA;
   public int uv = Weather.NO_DATA;
   public float precipHour = Weather.NO_DATA;
   public float precipDay = Weather.NO_DATA;
   public float dewPoint = Weather.NO_DATA;
   /**
    * Milliseconds since the epoch when the value comes from System.currentTimeMillis, as in
    * GoogleWeatherHandler.
    */
   public long time = 0;

   public String  WG_DEV_KEY = "YOUR_WG_DEV_KEY";

   /**
    * Fills only the readings passed in; aDevPoint is stored in dewPoint. pressureTrend, heatIndex,
    * windChill, visibility, uv, precipHour and precipDay keep NO_DATA, and sCondition stays null.
    */
   public Weather(int src, int t, int aLow, int aHigh, float w, int wdir, int sky, 
         float hum, float aPressure, float aDevPoint, long rtime) {
      source      = src;
      temp        = t;
      tempLow     = aLow;
      tempHigh    = aHigh;
      wind        = w;
      windDir     = wdir;
      condition   = sky;
      humidity    = hum;
      pressure    = aPressure;
      dewPoint    = aDevPoint;
      time        = rtime;
   }

   /**
    * Truncates toward zero instead of rounding: 212 gives (int)(0.5555556 * 180) = 100, and 0
    * gives (int)(-17.78) = -17.
    */
   public static int fahrenheitToCelsius(int tFahrenheit) {
      return (int)(FH_TO_C_COEFF * (tFahrenheit - 32)); 
   }

   /**
    * Also truncates: 37 gives (int)(66.6 + 32) = 98, and converting 98 back gives 36, so a round
    * trip can lose a degree.
    */
   public static int celsiusToFahrenheit(int tCelsius) {
      return (int)(C_TO_FH_COEFF * tCelsius + 32);
   }

   private static final float C_TO_FH_COEFF = 1.8f;

   private static final float FH_TO_C_COEFF = 0.5555556f;

   /**
    * Matches without regard to case by upper-casing cond, so "Partly Cloudy" finds position 25 and
    * returns 37, GOOGLE_PARTLY_CLOUDY. A null cond throws NullPointerException, and text with no
    * match returns UNKNOWN_CONDITION.
    */
   public static int decodeGoogleCondition(String cond) {
      int i = UNKNOWN_CONDITION;
      String testCond = cond.toUpperCase();

      for (i = 0; i < GoogleStrings.length; i++) {
         if (testCond.equals(GoogleStrings[i]))
            return i + (i / 10) * 6;
      }

      return UNKNOWN_CONDITION;
   }

}
