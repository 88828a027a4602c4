package com.valnozo.toolcore.weather;

import java.util.ArrayList;
import java.util.List;

public class WeatherReport implements WeatherInfo {
	private final long timestamp;
	
	// 0 - C, 1 - F
	private static int temperatureUnitMode = 0;
	// 0 - m/s, 1 - km/h, 2 - mph
	private static int speedUnitMode = 0;	
	// 0 - mmHg, 1 - inHg, 2 - hPa, 3 - bar
	private static int pressureUnitMode = 2;

	private final float temperature;
	private final float tempMin;
	private final float tempMax;
	private final float windSpeed;
	private final int weatherCode;
	private final float windDirection;
	private final float humidity;
	private final float pressure;
	private final float rainVolume;
	private final float snowVolume;
	private final float windGust;
	private final float visibility;

	private static String temperatureUnit = "C";
	/**
	 * Initial speed symbol string as given; callers replace it through setSpeedUnit.
	 */
	private static String speedUnit = "m/c";
	private static String pressureUnit = "hPa";
	private static String degreeSymbol = "\u00B0C";
	
	
	public static float celsiusToFahrenheit(float celsius) {
		return celsius*1.8f + 32.0f;
	}
	
	private final ArrayList<ForecastEntry> forecasts = new ArrayList<ForecastEntry>();

	
	public WeatherReport(long updatedTimestamp, float temperature,
			float tempMin, float tempMax, float windSpeed, int weatherCode, float windDirection,
			List<ForecastEntry> forecasts, 
			float humidity, float pressure, 
			float rainVolume, float snowVolume, 
			float windGust, float visibility) {
		super();
		this.timestamp = updatedTimestamp;
		this.temperature = temperature;
		this.tempMin = tempMin;
		this.tempMax = tempMax;
		this.windSpeed = windSpeed;
		this.weatherCode = weatherCode;
		this.windDirection = windDirection;
		if(forecasts != null && forecasts.size() > 0) {
			for(ForecastEntry fe : forecasts)
				this.forecasts.add(fe);
		}
		this.humidity = humidity;
		// Input pressure is stored times 100, so formatPressure scales from that stored value.
		// Example: 1013 in gives 101300 stored and "1013.0" in mode 2.
		this.pressure = pressure*100.0f;
		this.rainVolume = rainVolume;
		this.snowVolume = snowVolume;
		this.windGust = windGust;
		this.visibility = visibility;

	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the temperature
	 */
	@Override
	public float getTemperature() {
		return temperature;
	}

	@Override
	public String getTemperatureText() {
		return formatTemperature(temperature);
	}

	private String formatTemperature(float temp) {
		
		// Values at or below -1000 are a no-data marker shown as "--".
		if(temp <= -1000.0f)
			return "--";

        if(temperatureUnitMode==1)
        	temp = celsiusToFahrenheit(temp); 

		// Rounded to a whole degree. Example: 21.6 C in mode 1 gives 70.88, shown as "71".
		return Integer.toString(Math.round(temp));
	}

    @Override
    public String getTempMinText() {
        return formatTemperature(tempMin);
    }

    @Override
    public String getTempMaxText() {
        return formatTemperature(tempMax);
    }


	/**
	 * @return the windSpeed
	 */
	@Override
	public String getWindSpeedText() {
		return formatWindSpeed(windSpeed);
	}

	private String formatWindSpeed(float speed) {
		
		if(speed <= -1000.0f)
			return "--";
		if(speedUnitMode == 1) {
			// Mode 1 converts from m/s to km/h, mode 2 to mph. Example: 10 m/s gives 36.0 or 22.4;
			// output has one decimal.
			speed = (float)(speed*3.6);
		} else if(speedUnitMode == 2) {
			speed = (float)(speed*2.236936);
		}

		return Float.toString(Math.round(speed*10.0f)/10.0f);
	}

	/**
	 * @return the weatherCode
	 */
	@Override
	public int getWeatherCode() {
		return weatherCode;
	}

	@Override
	public int getForecastCode(int delta) {
		// Indexes past the list end return code 800 (clear sky), not an exception; negative
		// indexes still throw.
		return (delta < forecasts.size()) ? forecasts.get(delta).getCode() : 800;
	}

	@Override
	public String getForecastDescription(int delta) {
		return (delta < forecasts.size()) ? forecasts.get(delta).getDescription() : "";
	}


	/**
	 * @return the pressure
	 */
	@Override
	public String getPressureText() {
		return formatPressure(pressure);
	}

	private String formatPressure(float pres) {
		if(pres <= -1000.0f)
			return "--";
		switch(pressureUnitMode) {
		case 0:
			pres = (float)(pres*0.0075006);
			break;
		case 1:
			pres = (float)(pres*0.0002952992125984252);
			break;
		case 2:
			pres = (float)(pres*0.01);
			break;
		case 3:
			pres = (float)(pres*0.00001);
			break;
		}
		// Rounded to two decimals. An unknown mode leaves the stored value unscaled.
		return Float.toString(Math.round(pres*100.0f)/100.0f);
	}


	private String iconThunderstorm = "\uf01e";
	private String iconDrizzle = "\uf01c";
	private String iconRain = "\uf019";
	private String iconSnow = "\uf01b";
	private String iconFog = "\uf003";
	private String iconTornado = "\uf056";
	private String iconSmoke = "\uf062";
	private String iconHaze = "\uf014";
	private String iconDust = "\uf063";
	private String iconVolcanicAsh = "\uf074";
	private String iconSquall = "\uf011";
	private String iconClearSky = "\uf00d";
	private String iconCloudy = "\uf013";

	private String iconWind = "\uf050"; 
	private String iconCold = "\uf076";
	private String iconHot = "\uf072";
	private String iconWindy = "\uf021";
	private String iconHail = "\uf015";
	private String iconUnknown = "\uf016";

	private String iconOther = "\uf04e";
	
	@Override
	public String getWeatherIcon(int code) {
		
		String out = "";

		// Codes outside every listed range, or gaps inside one such as 203, give an empty string,
		// not iconUnknown.
		if(code>= 200 && code <= 232) {
			// thunderstorm
			switch(code) {
			case 200: //Thunderstorm	thunderstorm with light rain	11d
			case 201: // thunderstorm with rain	11d
			case 202: // thunderstorm with heavy rain	11d
				out = iconThunderstorm;
				break;
			case 210: // light thunderstorm	11d
				out = iconThunderstorm;
				break;
			case 211: // thunderstorm	11d
				out = iconThunderstorm;
				break;
			case 212: // heavy thunderstorm	11d
				out = iconThunderstorm;
				break;
			case 221: // ragged thunderstorm	11d
				out = iconThunderstorm;
				break;
			case 230: // thunderstorm with light drizzle	11d
				out = iconThunderstorm;
				break;
			case 231: // thunderstorm with drizzle	11d
				out = iconThunderstorm;
				break;
			case 232: // thunderstorm with heavy drizzle	11d
				out = iconThunderstorm;
				break;
			}			
		} else if(code>= 300 && code <= 321) {
			// drizzle
			out = iconDrizzle;
		} else if(code>= 500 && code <= 531) {
			// rain
			out = iconRain;
		} else if(code>= 600 && code <= 622) {
			// snow
			out = iconSnow;
		} else if(code>= 701 && code <= 781) {
			// atmosphere
			switch(code) {
			case 701: // fog	50d
				out = iconFog;
				break;
			case 711: // smoke	fog	50d
				out = iconSmoke;
				break;
			case 721: // Haze	haze	50d
				out = iconHaze;
				break;
			case 731: // Dust	fog	50d
				out = iconDust;
				break;
			case 741: // Fog	fog	50d
				out = iconHaze;
				break;
			case 751: // sand	fog	50d
				out = iconDust;
				break;
			case 761: // dust	fog	50d
				out = iconDust;
				break;
			case 762: // Ash	fog	50d
				out = iconVolcanicAsh;
				break;
			case 771: // Squall	fog	50d
				out = iconSquall;
				break;
			case 781: // Tornado	tornado	50d
				out = iconTornado;
				break;
				
			}
			
		} else if(code>= 800 && code <= 804) {
			// clear sky
			switch(code) {
			case 800: // clear sky
				out = iconClearSky;
				break;
			case 801: // few clouds	02d
			case 802: // scattered clouds	03d
			case 803: // broken clouds	04d
			case 804: // overcast clouds	04d
				out = iconCloudy;
				break;
			}
		} else if(code>= 900 && code <= 906) {
			// extreme
			switch(code) {
			case 900: // Tornado	tornado	50d
				out = iconTornado;
				break;
			case 901: // Tropical storm	cloud	50d
				out = iconThunderstorm;
				break;
			case 902: // Hurricane	cloud	50d
				out = iconWind;
				break;
			case 903: // Cold	cloud	50d
				out = iconCold;
				break;
			case 904: // Hot	cloud	50d
				out = iconHot;
				break;
			case 905: // Windy	cloud	50d
				out = iconWindy;
				break;
			case 906: // Hail	cloud	50d
				out = iconHail;
				break;
			}
			
		} else if(code>= 951 && code <= 962) {
			// addition
			switch(code) {
			case 951: // calm fog	01d
			case 952: // light breeze	02d
			case 953: // gentle breeze	03d
				out = iconClearSky;
				break;
			case 954: // moderate breeze	04d
			case 955: // fresh breeze	09d
			case 956: // strong breeze	09d
				out = iconWindy;
				break;
			case 957: // high wind, near gale	50d
			case 958: // gale	50d
			case 959: // severe gale	cloud	50d
				out = iconWind;
				break;
			case 960: // storm	cloud	50d
				out = iconWind;
				break;
			case 961: // violent storm	cloud	50d
				out = iconTornado;
				break;
			case 962: // hurricane	tornado	50d
				out = iconTornado;
				break;
				
			}
			
		}
		
		return out;
	}
	
	
	@Override
	public void setTemperatureUnit(int number, String symbol) {
		applyTemperatureUnit(number, symbol);		
	}

	private static void applyTemperatureUnit(int number, String symbol) {
		
		// Out-of-range modes are ignored silently and the previous unit stays. Setters are static
		// under the hood, so all reports change.
		if(number<0 || number>1)
			return;
		temperatureUnitMode = number;
		temperatureUnit = symbol;
		degreeSymbol = "\u00B0" + symbol;
	}
	
	
	@Override
	public void setSpeedUnit(int number, String symbol) {
		applySpeedUnit(number, symbol);		
	}

	private static void applySpeedUnit(int number, String symbol) {
		if(number<0 || number>2)
			return;
		speedUnitMode = number;
		speedUnit = symbol;
	}

	@Override
	public void setPressureUnit(int number, String symbol) {
		applyPressureUnit(number, symbol);		
	}

	private static void applyPressureUnit(int number, String symbol) {
		if(number<0 || number>3)
			return;
		pressureUnitMode = number;
		pressureUnit = symbol;
	}

	@Override
	public String getTemperatureUnit() {
		return temperatureUnit;
	}

	@Override
	public String getDegreeSymbol() {
		return degreeSymbol;
	}

	@Override
	public String getSpeedUnit() {
		return speedUnit;
	}

	@Override
	public String getPressureUnit() {
		return pressureUnit;
	}

	
}
