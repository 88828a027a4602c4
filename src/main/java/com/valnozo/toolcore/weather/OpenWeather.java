/*
 * Holds one immutable weather reading and formats it for display in units kept in static fields
 * shared by every instance. The constructor copies the raw values and the condition list and
 * multiplies the pressures by 100. Plain getters return stored values, while the *String getters
 * go through tempToString, windToString and pressureToString, which read the shared unit selectors
 * at call time. A set*Unit call on any instance therefore changes the output of all instances.
 * Condition codes map to icon-font glyph strings through range-bucketed switches, with
 * getExtractIcon covering 900..906.
 */
package com.valnozo.toolcore.weather;

import com.valnozo.toolcore.geometry.GeoUtils;

import java.util.ArrayList;
import java.util.List;

public class OpenWeather implements IWeather {
	private static final String TAG = "OpenWeather";
	/**
	 * Factor 9/5 used in celsiusToFahrenheit.
	 */
	private static final float C_TO_FH_COEFF = 1.8f;

	/**
	 * Defaults are Celsius, the base wind unit and hPa; they change only through the set*Unit
	 * methods, which ignore out-of-range selectors.
	 */
	private static int unitTemp = IWeather.TEMP_CELSIUS;
	private static int unitWind = IWeather.WIND_SPEED_METERS;
	private static int unitPressure = IWeather.PRESSURE_HPA;

	/**
	 * Display labels returned by the unit getters; they never drive conversion, so a selector
	 * passed with a mismatched text gives numbers in one unit labelled as another.
	 */
	private static String strUnitTemp 		= "C";
	private static String strUnitWind 		= "m/c";
	private static String strUnitPressure 	= "hPa";

	/**
	 * Kept in step with strUnitTemp by intSetTemperatureUnit.
	 */
	private static String strSignUnitTemp 	= "°C";

	/**
	 * Raw values as received: temperatures in Celsius, converted only when formatted, and wind in
	 * the unit that the 3.6 km/h factor implies is metres per second; any of them may hold
	 * NO_DATA.
	 */
	private final long time;
	private final float temp;
	private final float tempLow;
	private final float tempHigh;
	private final float wind;
	private final int windDir;
	private final float windGust;
	/**
	 * Owned list; the constructor adds the caller's entries one by one, so later changes to the
	 * caller's list do not alter it.
	 */
	private final ArrayList<OpenWeatherCondition> conditions = new ArrayList<OpenWeatherCondition>();
	private final float pressure;
	private final float pressureSea;
	private final float pressureGround;
	private final float humidity;
	private final float precip3Hours;
	private final float snow3Hours;

	/**
	 * Glyph strings of an icon font, chosen by getCoditionIcon, getCoditionIconShort and
	 * getExtractIcon; unlike the unit state, these are per-instance fields.
	 */
	private String mThunderStorm	= "\uf01e";
    private String mDrizzle 		= "\uf01c";
    private String mRain 			= "\uf019";
    private String mSnow 			= "\uf01b";
    private String mMist 			= "\uf003";
    private String mTornado 		= "\uf056";
    private String mSmoke 			= "\uf062";
    private String mFog 			= "\uf014";
    private String mDust 			= "\uf063";
    private String mSmog 			= "\uf074";
    private String mSqualls 		= "\uf011";
    private String mClear 			= "\uf00d";
    private String mCloudy			= "\uf013";

    private String mStrongWind		= "\uf050";
    private String mCold			= "\uf076";
    private String mHot				= "\uf072";
    private String mWindy			= "\uf021";
    private String mHail			= "\uf015";

    private String mLightning 		= "\uf016";
    private String mSprinkles 		= "\uf04e";

	public OpenWeather(long time, float temp, float tempLow, float tempHigh, float wind, int wdir, float gust,
			List<OpenWeatherCondition> code,
			float hum, float press, float presssea, float pressureGround, float perc3h, float snow3h ) {
		this.time = time;
		this.temp = temp;
		this.tempLow = tempLow;
		this.tempHigh = tempHigh;
		this.wind = wind;
		this.windDir = wdir;
		this.windGust = gust;

		// A null or empty list leaves conditions empty, so getConditionsNum returns 0 and
		// getCoditionCode falls back to WC_CLEAR.
		if(code!=null && code.size()>0) {
			for (OpenWeatherCondition cCode : code) {
				conditions.add(cCode);
			}
		}

		this.humidity = hum;
		// All pressure fields are scaled by 100, so pressureToString's factors, which expect pascals,
		// fit them. Example: 1013 becomes 101300, shown
		// as 1013.0 in hPa.
		this.pressure = press * 100.0f;
		this.pressureSea = presssea * 100.0f;
		this.pressureGround = pressureGround * 100.0f;

		this.precip3Hours = perc3h;
		this.snow3Hours = snow3h;

	}

	private static String getCoditionTextInt(int code) {
		return "";
	}

	/**
	 * Example: 20 becomes 1.8 * 20 + 32 = 68, and -40 stays -40.
	 */
	public static float celsiusToFahrenheit(float tCelsius) {
		return (C_TO_FH_COEFF * tCelsius + 32.0f);
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public int getSource() {
		return SOURCE_OPEN_WEATHER;
	}

	@Override
	public float getTemperature() {
		return temp;
	}

	@Override
	public float getTemperatureLow() {
		return tempLow;
	}

	@Override
	public float getTemperatureHigh() {
		return tempHigh;
	}

	@Override
	public String getTemperatureString() {
		return tempToString(temp);
	}

	/**
	 * Rounds to a whole degree in the current unit; for example, 21.6 in Fahrenheit is 70.88,
	 * which gives "71".
	 */
	private String tempToString(float temperature) {
        String s;
        float fTemp = temperature;
        // Tested before conversion, so a NO_DATA value of -1000 prints -- instead of being
        // converted to -1768.
        if(fTemp <= NO_DATA){
            s = "--";
        } else {
            if(unitTemp == IWeather.TEMP_FAHRENGHEIT){
                fTemp = OpenWeather.celsiusToFahrenheit(fTemp);
            }
            // Math.round rounds halves up: 21.5 gives 22 and -2.5 gives -2.
            int iTemp = Math.round(fTemp);
            s = Integer.toString(iTemp);
        }
        return s;
    }

	@Override
	public String getTemperatureLowString() {
		return tempToString(tempLow);
	}

	@Override
	public String getTemperatureHighString() {
		return tempToString(tempHigh);
	}

	@Override
	public float getWind() {
		return wind;
	}

	@Override
	public String getWindString() {
		return windToString(wind);
	}

	/**
	 * Converts from the stored base unit and keeps one decimal; for example, 5 in MPH is 11.18468,
	 * which gives "11.2".
	 */
	private String windToString(float inWind) {
        String s;
        float fWind = inWind;
        if(fWind <= IWeather.NO_DATA){
            s = "--";
        } else {
            // WIND_SPEED_METERS leaves the value unconverted.
            if (unitWind == IWeather.WIND_SPEED_KPH) {
                fWind = (float) (fWind * 3.6); // conv to kph
            } else if (unitWind == IWeather.WIND_SPEED_MPH) {
                fWind = (float) (fWind * 2.236936); // conv to mph
            }
            // Rounding the tenfold value and dividing back keeps one decimal, for example 180 / 10
            // = 18.0 for 5 in KPH.
            int iWind = Math.round(fWind * 10f);
            s = Float.toString( ((float)iWind)/10f);
    }
        return s;
    }

	@Override
	public int getWindDirection() {
		return windDir;
	}

	@Override
	public String getWindDirectionText() {
		return GeoUtils.getDirectionText(windDir);
	}

	@Override
	public float getWindGust() {
		return windGust;
	}

	@Override
	public String getWindGustString() {
		return windToString(windGust);
	}

	public int getConditionsNum() {
		return conditions.size();
	}

	@Override
	public int getCoditionCode(int n) {
		// An index at or past the end yields WC_CLEAR, so a reading without conditions reports
		// clear sky.
		return (n<conditions.size()) ? conditions.get(n).getWeatherId() : WC_CLEAR;
	}

	@Override
	public String getCoditionText(int n) {
		return (n<conditions.size()) ? conditions.get(n).getDescr() : "";
	}

	@Override
	public float getPressure() {
		return pressure;
	}

	@Override
	public float getPressureSea() {
		return pressureSea;
	}

	@Override
	public float getPressureGround() {
		return pressureGround;
	}

	@Override
	public String getPressureString() {
		return pressureToString(pressure);
	}

	/**
	 * Factors convert from pascals, which matches the fields scaled by 100 in the constructor; the
	 * result keeps two decimals.
	 */
	private String pressureToString(float press) {
        String s;
        float fPress = press;
        // A raw NO_DATA was stored as -100000, which is still <= -1000, so missing pressure still
        // prints as --.
        if(fPress <= IWeather.NO_DATA){
            s = "--";
        } else {
            // There is no default branch; intSetPressureUnit keeps the selector within 0..3, so
            // one case always applies.
            switch (unitPressure){
                case PRESSURE_MMHG:
                    fPress = (float) (fPress * 0.0075006);
                    break;
                case PRESSURE_INCHHG:
                    fPress = (float) (fPress * 0.0002952992125984252);
                    break;
                case PRESSURE_HPA:
                    fPress = (float) (fPress * 0.01);
                    break;
                case PRESSURE_BAR:
                    fPress = (float) (fPress * 0.00001);
                    break;
            }
            // Example in mmHg: 101300 * 0.0075006 = 759.81078, and round(75981.078) / 100 prints
            // "759.81".
            int iPress = Math.round(fPress * 100f);
            s = Float.toString( ((float)iPress)/100f);
        }
        return s;
    }

	@Override
	public String getPressureSeaString() {
		return pressureToString(pressureSea);
	}

	@Override
	public String getPressureGroundString() {
		return pressureToString(pressureGround);
	}

	@Override
	public float getHumidity() {
		return humidity;
	}

	@Override
    public float getPrecipitationHour() {
        // Snow is used when it is present (non-zero and not NO_DATA), otherwise rain; the
        // three-hour amount is averaged, so 1.5 of snow gives 0.5 per hour.
        return (snow3Hours != 0 && snow3Hours != IWeather.NO_DATA) ? snow3Hours / 3.f : precip3Hours / 3.f;
	}

	@Override
    public float getPrecipitation3Hours() {
        return (snow3Hours != 0 && snow3Hours != IWeather.NO_DATA) ? snow3Hours : precip3Hours;
	}

	@Override
	public float getPrecipitationDay() {
		// Always NO_DATA, because no daily amount is stored.
		return IWeather.NO_DATA;
	}

	@Override
	public float getDewPoint() {
		// Magnus approximation with a = 17.27 and b = 237.7 on the Celsius temperature: sigma =
		// ln(RH/100) + aT/(b+T), dew point = b*sigma/(a-sigma). Example: T = 20 and RH = 50 give
		// sigma 0.6472 and about 9.3. A humidity of 0 makes the log negative infinity and the
		// result NaN.
		double log = Math.log(humidity/100);
		double sigma = log + ((17.27 * temp) / (237.7f + temp));
		float dPt = (float)((237.7f * sigma) / (17.27 - sigma));
		float dPt2 = temp - (100f - humidity)/5f;
		return dPt;
	}

	@Override
	public List<String> getIconFontLayers(List<Integer> conditions) {
		ArrayList<String> icons = null;
        // Null or empty input returns null rather than an empty list.
        if(conditions != null && conditions.size() != 0){
            icons = new ArrayList<>();
        }
        if(icons != null) {
            // The parameter named conditions hides the field, so this loop maps the caller's
            // codes, not this reading's conditions; unknown codes add "".
            for (int cond : conditions) {
                String sCond = getCoditionIcon(cond);
                icons.add(sCond);
            }
        }

        return icons;
	}

	@Override
	public String getCoditionIcon(int cond) {
		String res = "";

        // Each range picks a bucket, and a code inside a bucket without a matching case, such as
        // 205 or 705, leaves "". Codes outside every range, NO_DATA included, also return "".
        if(cond >= 200 && cond <= 232) {
            switch (cond) {
                case WC_THUNDERSTORM_LIGHT_RAIN:
                case WC_THUNDERSTORM_RAIN:
                case WC_THUNDERSTORM_HEAVY_RAIN:
                case WC_THUNDERSTORM_LIGHT:
                case WC_THUNDERSTORM:
                case WC_THUNDERSTORM_HEAVY:
                case WC_THUNDERSTORM_RAGGED:
                case WC_THUNDERSTORM_LIGHT_DRIZZLE:
                case WC_THUNDERSTORM_DRIZZLE:
                case WC_THUNDERSTORM_HEAVY_DRIZZLE:
                    res = mThunderStorm;
                    break;
            }
        } else if(cond >= 300 && cond <= 321) {
            res = mDrizzle; // No difference between types of drizzle
        } else if(cond >= 500 && cond <= 531) {
            res = mRain; // No difference between rain types
        } else if(cond >= 600 && cond <= 622) {
            res = mSnow; // No difference between snow types
        } else if(cond >= 701 && cond <= 781) {
            switch (cond) {
                case WC_MIST:
                    res = mMist;
                    break;
                case WC_SMOKE:
                    res = mSmoke;
                    break;
                case WC_FOG:
					res = mFog;
					break;
				case WC_HAZE:
					res = mFog;
					break;
                case WC_SAND_DUST_WHIRLS:
					res = mDust;
					break;
                case WC_DUST:
					res = mDust;
					break;
                case WC_VOLCANIC_ASH:
					res = mSmog;
					break;
                case WC_SQUALLS:
					res = mSqualls;
					break;
                case WC_TORNADO2:
					res = mTornado;
					break;
                case WC_SAND:
					res = mDust;
					break;
            }
        } else if (cond >= 800 && cond <= 804) {
            switch (cond) {
                case WC_CLEAR:
                    res = mClear;
                    break;
                case WC_FEW_CLOUDS:
                case WC_SCATTERED_CLOUDS:
                case WC_BROKEN_CLOUDS:
                case WC_OVERCAST_CLOUDS:
                    res = mCloudy;
                    break;
            }
        } else if(cond >= 900 && cond <= 906) {
        	// Every code from 900 to 906 has a case in getExtractIcon, so the null it starts with
        	// is never returned here.
        	res = getExtractIcon(cond);
        } else if(cond >= 951 && cond <= 962) { // Wind group codes
            switch (cond) {
                case WC_WIND_CALM:
                case WC_WIND_LIGHT_BREEZE:
                case WC_WIND_GENTLE_BREEZE:
                    res = mClear;
                    break;
                case WC_WIND_MODERATE_BREEZE:
                case WC_WIND_FRESH_BREEZE:
                case WC_WIND_STRONG_BREEZE:
                    res = mWindy;
                    break;
                case WC_WIND_HIGH:
                case WC_WIND_GALE:
                case WC_WIND_SEVERE_GALE:
                    res = mStrongWind;
                    break;
                case WC_WIND_STORM:
                    res = mStrongWind;
                    break;
                case WC_WIND_VIOLENT_STORM:
                    res = mTornado;
                    break;
                case WC_WIND_HURRICANE:
                    res = mTornado;
                    break;
            }
        }

		return res;
	}

	@Override
	public String getCoditionIconShort(int cond) {
		String res = "";

        // Unlike the full variant, any code in 200..232, even one with no constant such as 205,
        // gets the lightning glyph.
        if(cond >= 200 && cond <= 232) {
				res = mLightning;
        } else if(cond >= 300 && cond <= 321) {
            res = mSprinkles; // No difference between types of drizzle
        } else if(cond >= 500 && cond <= 531) {
            res = mSprinkles; // No difference between rain types
        } else if(cond >= 600 && cond <= 622) {
            res = mSnow; // No difference between snow types
        } else if(cond >= 701 && cond <= 781) {
            switch (cond) {
                case WC_MIST:
                    res = mMist;
                    break;
                case WC_SMOKE:
                    res = mSmoke;
                    break;
                case WC_FOG:
                    res = mFog;
                    break;
                case WC_HAZE:
                    res = mFog;
                    break;
                case WC_SAND_DUST_WHIRLS:
                    res = mDust;
                    break;
                case WC_DUST:
                    res = mDust;
                    break;
                case WC_VOLCANIC_ASH:
                    res = mSmog;
                    break;
                case WC_SQUALLS:
                    res = mSqualls;
                    break;
                case WC_TORNADO2:
                    res = mTornado;
                    break;
                case WC_SAND:
                    res = mDust;
                    break;
            }
        } else if (cond >= 800 && cond <= 804) {
            switch (cond) {
                case WC_CLEAR:
                    res = mClear;
                    break;
                case WC_FEW_CLOUDS:
                case WC_SCATTERED_CLOUDS:
                case WC_BROKEN_CLOUDS:
                case WC_OVERCAST_CLOUDS:
                    res = mCloudy;
                    break;
            }

        } else if(cond >= 900 && cond <= 906) {
        	res = getExtractIcon(cond);
        } else if(cond >= 951 && cond <= 962) { // Wind group codes
            switch (cond) {
                case WC_WIND_CALM:
                case WC_WIND_LIGHT_BREEZE:
                case WC_WIND_GENTLE_BREEZE:
                    res = mClear;
                    break;
                case WC_WIND_MODERATE_BREEZE:
                case WC_WIND_FRESH_BREEZE:
                case WC_WIND_STRONG_BREEZE:
                    res = mWindy;
                    break;
                case WC_WIND_HIGH:
                case WC_WIND_GALE:
                case WC_WIND_SEVERE_GALE:
                    res = mStrongWind;
                    break;
                case WC_WIND_STORM:
                    res = mStrongWind;
                    break;
                case WC_WIND_VIOLENT_STORM:
                    res = mTornado;
                    break;
                case WC_WIND_HURRICANE:
                    res = mTornado;
                    break;
            }
        }

		return res;
	}

	// Icons for the extreme group codes 900..906
	private String getExtractIcon(int cond) {
		String res = null;
		switch (cond){
			case WC_TORNADO:
				res = mTornado;
				break;
			// A tropical storm reuses the thunderstorm glyph and a hurricane reuses the
			// strong-wind glyph.
			case WC_TROPICAL_STORM:
				res = mThunderStorm;
				break;
			case WC_HURRICANE:
				res = mStrongWind;
				break;
			case WC_COLD:
				res = mCold;
				break;
			case WC_HOT:
				res = mHot;
				break;
			case WC_WINDY:
				res = mWindy;
				break;
			case WC_HAIL:
				res = mHail;
				break;
		}
		return res;
	}

	@Override
	public void setTemperatureUnit(int unit, String text) {
		OpenWeather.intSetTemperatureUnit(unit, text);
	}

	private static void intSetTemperatureUnit(int unit, String text) {
        // An out-of-range unit leaves both the selector and the text unchanged. A null text is
        // stored as is, while the sign text becomes "°null" through string concatenation.
        if(unit >= IWeather.TEMP_CELSIUS && unit <= IWeather.TEMP_FAHRENGHEIT){
            unitTemp = unit;
            strUnitTemp = text;
            strSignUnitTemp = "°" + text;
        }
    }

	@Override
	public void setWindUnit(int unit, String text) {
		OpenWeather.intSetWindUnit(unit, text);
	}

	private static void intSetWindUnit(int unit, String text) {
        // Accepts WIND_SPEED_METERS through WIND_SPEED_MPH (0..2).
        if(unit >= IWeather.WIND_SPEED_METERS && unit <= IWeather.WIND_SPEED_MPH){
            unitWind = unit;
            strUnitWind = text;
        }
    }

	@Override
	public void setPressureUnit(int unit, String text) {
		OpenWeather.intSetPressureUnit(unit, text);
	}

	private static void intSetPressureUnit(int unit, String text) {
        // Accepts PRESSURE_MMHG through PRESSURE_BAR (0..3), the same cases handled in
        // pressureToString.
        if(unit >= IWeather.PRESSURE_MMHG && unit <= IWeather.PRESSURE_BAR){
            unitPressure = unit;
            strUnitPressure = text;
        }
    }

	@Override
	public String getTemperatureUnit() {
		return strUnitTemp;
	}

	@Override
	public String getTemperatureSignAndUnit() {return strSignUnitTemp;}

	@Override
	public String getWindUnit() {
		return strUnitWind;
	}

	@Override
	public String getPressureUnit() {
		return strUnitPressure;
	}


}
