package com.valnozo.core.address;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.weather.WeatherData;
import com.valnozo.core.weather.WeatherParser;
import com.valnozo.toolcore.location.GeoLocation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches the weather report for a location on a background thread from the server named by the
 * PREF_WEATHER_SERVER setting, parses it with WeatherParser and hands the result to the listener
 * on the main thread.
 */
public class WeatherFetcher {

	public interface WeatherListener {
		public void onWeatherResult(WeatherData result, String errorStr);
	}

	private final Handler resultHandler = new Handler(Looper.getMainLooper());

	public void fetchWeather(final GeoLocation location, final WeatherListener listener) {
		if (location == null || listener == null)
			return;
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(null);
		final String server = prefs != null ? prefs.getString("PREF_WEATHER_SERVER", "") : "";
		if (server.length() == 0) {
			listener.onWeatherResult(null, "no weather server");
			return;
		}
		final String url = String.format(Locale.US, "%s?lat=%f&lon=%f", server, location.getLatitude(), location.getLongitude());

		new Thread("WeatherFetcher") {
			@Override
			public void run() {
				WeatherData data = null;
				String error = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					try {
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = con.getInputStream();
							WeatherParser parser = new WeatherParser();
							SAXParserFactory factory = SAXParserFactory.newInstance();
							factory.setNamespaceAware(true);
							factory.newSAXParser().parse(in, parser);
							data = parser.getWeatherData();
						} else {
							error = "HTTP " + con.getResponseCode();
						}
					} finally {
						con.disconnect();
					}
				} catch (Exception e) {
					error = String.valueOf(e.getMessage());
					Log.e("WeatherFetcher", error);
				}
				final WeatherData result = data;
				final String errorStr = error;
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onWeatherResult(result, errorStr);
					}
				});
			}
		}.start();
	}
}
