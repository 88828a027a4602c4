/*
 * Keeps a process-wide cache of current-weather reports and fills it by downloading and parsing
 * current-weather JSON for a location. A single instance, created by getInstance or init, starts a
 * WeatherMonitor and subscribes to location events. Each fix at least 10 km from the previous one
 * starts a download whose results go to that monitor. getWeather answers from the shared
 * recentReports list when it can and otherwise starts a download. Downloads run in
 * WeatherFetchTask, and the static loading flag lets only one run at a time; the task parses the
 * body into Tracks, merges them into recentReports and reports progress and results to the
 * request's listener.
 */
package com.valnozo.toolcore.weather;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.location.Track;
import com.valnozo.toolcore.util.BackgroundTask;
import com.valnozo.toolcore.util.TextUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class WeatherFetcher {
	
	/**
	 * The constructor replaces this with the default locale's language code, e.g. "fr", which is
	 * sent as the lang query parameter.
	 */
	private static String language = "en";

	/**
	 * Volatile so that the unsynchronized first read in getInstance sees a fully constructed
	 * object.
	 */
	private static volatile WeatherFetcher	instance	= null;
	/**
	 * Static and set by the constructor; buildUrl reads preferences through it, and getInstance
	 * compares it against the caller's context.
	 */
	private static Context					context		= null;
	/**
	 * True from the moment fetchFromNetwork claims a download until the task's onPostExecute or a
	 * failed start clears it.
	 */
	private static final AtomicBoolean		loading		= new AtomicBoolean(false);
	/**
	 * Shared by every instance and the task; all reads and writes synchronize on the list itself.
	 */
	private final static ArrayList<Track>	recentReports = new ArrayList<Track>(); 
	/**
	 * Holds the first fix seen, then the last fix that started a download; it is updated in place
	 * rather than replaced.
	 */
	private static Location					lastLocation = null;
	private final WeatherMonitor            dataSource;
	
	private WeatherFetcher(final Context ctx) {
		context = ctx;
		
		final Locale l = Locale.getDefault();
		language = l.getLanguage();
		
		dataSource = new WeatherMonitor(ctx);
		dataSource.startMonitoring();
		// fixes are posted as LocationPair on the default bus (GpsLocationProvider)
		EventBus.getDefault().register(this);
	}

	public static WeatherFetcher getInstance(final Context ctx) {

		// double checking idiom. 
		// first check is needed for non-synchronized speed, 
		// second check is needed in case another thread changed it (after it was null) while we are waiting
		WeatherFetcher result = instance;
		if (result == null) {
			synchronized (WeatherFetcher.class) {
				result = instance;
				if (result == null) {
					instance = result = new WeatherFetcher(ctx);
				}
				else if (context != ctx) {
					// Reached only when another thread set instance between the unsynchronized
					// read and the lock; if that instance holds a different context, it is
					// replaced by one built for ctx.
					instance = null;
					instance = result = new WeatherFetcher(ctx);
				}
			}
		}
		return result;
	}
	
	/**
	 * Only forces creation, so that later static calls such as addListener find an instance.
	 */
	public static void init(final Context ctx) {
		getInstance(ctx);
	}
	
	// Reuses stored reports within 5 km that have a sample from the last hour; otherwise loads from the network.
	public void getWeather(final Location location, final WeatherFetcherListener listener) {
		// Both arguments are required; if either is null the listener is never called.
		if (location == null || listener == null) 
			return;
		
		ArrayList<Track> results = null;
		synchronized (recentReports) {
			if (recentReports.size() > 0) {
				final long now = System.currentTimeMillis();
				for (Track report : recentReports) {
					if (report.isWithin(location, 5000.0f)) {
						if (null != report.findSample(now, now - 3600000L)) {
							if (results == null) {
								results = new ArrayList<Track>();
							}
							results.add(report);
						}
					}
				}
			}
		}
		
		if (null != results) {
			// On a cache hit the listener is called on the caller's thread before getWeather
			// returns.
			listener.onWeatherLoaded(results);
			return;
		}

		fetchFromNetwork(location, listener);
	}
	
	private void fetchFromNetwork(final Location location, final WeatherFetcherListener listener) {
		// getAndSet claims the flag atomically; if a download is already running, this request is
		// dropped and its listener receives nothing.
		if (!loading.getAndSet(true)) {
			try {
				final String url = buildUrl(location);
				(new WeatherFetchTask()).execute(new WeatherRequest[] { new WeatherRequest(url, listener) });
			}
			catch (final OutOfMemoryError e) {
				final String msg = e.getMessage();
				if (msg != null)
					Log.e("WeatherProvider", msg);
	
				// The flag must be cleared here because no task will run to clear it; otherwise
				// every later fetch would be refused.
				loading.set(false);
			}
			catch (final IllegalStateException e) {
				final String msg = e.getMessage();
				if (msg != null)
					Log.e("WeatherProvider", msg);
	
				loading.set(false);
			}
			catch (final IOException e) {
				final String msg = e.getMessage();
				if (msg != null)
					Log.e("WeatherProvider", msg);
	
				loading.set(false);
			}
		}
		// Runs whether or not a download started, passing each stored track a cutoff one hour
		// before now.
		purgeOldReports();
	}
		
	private void purgeOldReports() {
		final long now = System.currentTimeMillis();
		final long tail = now - 3600000L; 
		
		synchronized (recentReports) {
			for (Track track : recentReports) {
				track.trimBefore(tail);
			}
		}
	}
	
	private static String buildUrl(final Location location) throws IOException {
		// The PREF_WEATHER_SERVER setting (e.g. http://127.0.0.1:8080) replaces the weather server.
		final String server = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PREF_WEATHER_SERVER", "https://api.openweathermap.org");
		// With Locale.US the %f placeholders always use a dot and six decimals, so latitude
		// 48.1372 becomes lat=48.137200.
		final String url = server + "/data/2.5/weather?&lat=%f&lon=%f&lang=%s&APPID=%s";
		return String.format(Locale.US, url, 
				location.getLatitude(), 
				location.getLongitude(), 
				language, 
				"YOUR_OPENWEATHERMAP_APP_ID");
	}

	private static class WeatherRequest {
		public final String	url;
		public final WeatherFetcherListener listener;

		public WeatherRequest(String url, WeatherFetcherListener listener) {
			this.url = url;
			this.listener = listener;
		}
	}
	
	/**
	 * Stops the monitor and unsubscribes but leaves instance set, so getInstance keeps returning
	 * this object.
	 */
	public static void reload() {
		if (null != instance) {
			instance.dataSource.stopMonitoring();
			EventBus.getDefault().unregister(instance);
		}
	}

    public static void onLocationChanged(final Location location) {
    	if (lastLocation == null) {
    		lastLocation = new Location(location);
    	}
    	else {
	        double distance = GeoLocation.distanceBetween(location, lastLocation);
	
	        // After the first fix, a move of 9,900 m does nothing and leaves lastLocation
	        // unchanged, so small steps add up until one fix is 10,000 m or more from it.
	        if (distance >= 10000.0) {
	        	lastLocation.set(location);
	        	if (null != instance) {
	        		// dataSource is passed as the listener, so the monitor receives the progress
	        		// and the loaded reports.
	        		instance.fetchFromNetwork(location, instance.dataSource);
	        	}
	        }
    	}
    }

   
    /**
     * Called by EventBus for each posted LocationPair; only the pair's second location is used.
     */
    public void onEvent(final LocationPair positions) {
    	onLocationChanged(positions.second);
    }

	/**
	 * This method and removeListener do nothing until an instance exists.
	 */
	public static void addListener(final WeatherListener listener) {
		if (null != instance) {
			instance.dataSource.addListener(listener);
		}
	}

	public static void removeListener(final WeatherListener listener) {
		if (null != instance) {
			instance.dataSource.removeListener(listener);
		}
	}

	
	/**
	 * onProgress receives 0 before the download and 1 after results are stored; onWeatherLoaded
	 * receives null when the download or parsing yields nothing.
	 */
	public static interface WeatherFetcherListener {
		public void onProgress(int percent);
		public void onWeatherLoaded(List<Track> reports);
	}
	
	private static class WeatherFetchTask extends BackgroundTask {

		/**
		 * Set in fetchWeather from the request so that the later progress and result callbacks
		 * reach the same listener.
		 */
		private WeatherFetcherListener listener = null;

		@Override
		protected void onPostExecute(final Object result) {
			// the next request may start a new task
			loading.set(false);
			deliverResult((List<Track>) result);
		}

		@Override
		protected void onProgressUpdate(final Object[] progress) {
			onProgress((Integer[]) progress);
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			return fetchWeather((WeatherRequest[]) params);
		}
		
		protected List<Track> fetchWeather(final WeatherRequest... request) {
			// Only the first request is read; fetchFromNetwork always passes exactly one.
			listener = request[0].listener;
			List<Track> result = null; 
			try {
				publishProgress(new Integer[] { 0 });
				
				result = fetchAndStore(request[0].url);
			}
			catch (final IOException e) {
				// no result is delivered
			}
			return result;
		}
	
		protected void onProgress(final Integer... params) {
			if (listener != null)
				listener.onProgress(params[0]);
		}
		
		protected void deliverResult(final List<Track> reports) {
			if (listener != null)
				listener.onWeatherLoaded(reports);
		}
	
		private List<Track> fetchAndStore(final String url) throws IOException {
			List<Track> result = null;
			final String eweather = download(url);
			if (eweather != null) {
				result = parseWeather(eweather);
			}
			// A null result is ignored, so a failed download leaves the cache untouched but still
			// publishes progress 1.
			mergeIntoRecent(result);
			
			publishProgress(new Integer[] { 1 });
			
			return result;
		}
		
		// Stores the new reports, replacing a stored report for nearly the same place.
		private void mergeIntoRecent(List<Track> result) {
			if (result != null) {
				synchronized(recentReports) {
					for (Track track : result) {
						int index = 0;
						for (Track recent : recentReports) {
							// Only the first stored track within 1000 m is removed; the break also
							// ends the for-each right after remove, which would otherwise throw
							// ConcurrentModificationException.
							if (track.isWithin(recent, 1000.0f)) {
								recentReports.remove(index);
								break;
							}
							index++;
						}
						// New tracks are appended at the end, after the older ones.
						recentReports.add(track);
					}
				}
			}
		}

		// Returns the response body, or null unless the server answered with HTTP 200.
		private static String download(final String url) throws IOException {
			final HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
			// Timeouts are in milliseconds: 3 s to connect and 1.5 s between reads.
			con.setReadTimeout(1500);
			con.setConnectTimeout(3000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();
			InputStream inputStream = con.getInputStream();

			final String result = TextUtils2.readStream(inputStream, "UTF-8");
			inputStream.close();

			if (HttpURLConnection.HTTP_OK == con.getResponseCode())
				return result;

			return null;
		}
	
		/**
		 * Returns the named child object, or null if it is missing.
		 */
		private static JSONObject getObject(final String tagName, final JSONObject jObj) {
			JSONObject subObj = null;
			try {
				subObj = jObj.getJSONObject(tagName);
			}
			catch (final JSONException e) {
			}
			return subObj;
		}
	
		private static String getString(final String tagName, final JSONObject jObj) {
			String tagValue = null;
			if (jObj == null)
				return tagValue;
			try {
				tagValue = jObj.getString(tagName);
			}
			catch (final JSONException e) {
			}
			return tagValue;
		}
	
		private static float getFloat(final String tagName, final JSONObject jObj) {
			// -1000 marks a missing parent object, a missing key or a non-numeric value; callers
			// pass it on unchecked.
			float tagValue = -1000.0f;
			if (jObj == null)
				return tagValue;
			try {
				final double dParam = jObj.getDouble(tagName);
				tagValue = (float) dParam;
			}
			catch (final JSONException e) {
			}
			return tagValue;
		}
	
		private static int getInt(final String tagName, final JSONObject jObj) {
			int tagValue = -1000;
			if (jObj == null)
				return tagValue;
			try {
				tagValue = jObj.getInt(tagName);
			}
			catch (final JSONException e) {
			}
			return tagValue;
		}
	
		private static long getLong(final String tagName, final JSONObject jObj) {
			long tagValue = -1000;
			if (jObj == null)
				return tagValue;
			try {
				tagValue = jObj.getLong(tagName);
			}
			catch (final JSONException e) {
			}
			return tagValue;
		}
	
		public static List<Track> parseWeather(final String eweather) {
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(eweather);
			}
			catch (final JSONException e1) {
			}
	
			// A body that is not a JSON object yields null.
			if (null == jObj)
				return null;
	
			final Location loc = new Location("");
			final JSONObject jCoord = getObject("coord", jObj);
			// Without coord the response yields no track at all.
			if (null == jCoord)
				return null;
	
			loc.setLatitude(getFloat("lat", jCoord));
			loc.setLongitude(getFloat("lon", jCoord));
			final JSONObject jSys = getObject("sys", jObj);
			// jSys may be null; the helpers then return null for strings and -1000 for numbers.
			final String country = getString("country", jSys);
			final long sunrise = getLong("sunrise", jSys) * 1000;
			final long sunset = getLong("sunset", jSys) * 1000;
			final String name = getString("name", jObj);
			// dt is in Unix seconds, so 1700000000 becomes 1700000000000 ms.
			final long time = getLong("dt", jObj) * (long) 1000;
	
			final Track weather = new Track(loc, name, country);
	
			JSONArray jWeatherArray = null;
			try {
				jWeatherArray = jObj.getJSONArray("weather");
			}
			catch (final JSONException e) {
				return null;
			}
	
			// If the array yields no entries, these defaults produce a single entry with id 800
			// and an empty description; otherwise weatherId ends as the id of the last entry read.
			int weatherId = 800;
			String description = "";
	
			final List<ForecastEntry> conditions = new ArrayList<ForecastEntry>();
			for (int i = 0; i < jWeatherArray.length(); i++) {
				JSONObject jWeather = null;
				try {
					jWeather = jWeatherArray.getJSONObject(i);
				}
				catch (final JSONException e) {
					// A non-object element stops the loop and keeps the entries read before it.
					break;
				}
				
				weatherId = getInt("id", jWeather);
				description = getString("description", jWeather);
				conditions.add(new ForecastEntry(weatherId, description));
			}
			if (conditions.size() == 0) {
				conditions.add(new ForecastEntry(weatherId, ""));
			}
			
			// temperatures arrive in Kelvin
			final JSONObject jMain = getObject("main", jObj);
			final int humidity = getInt("humidity", jMain);
			final int pressure = getInt("pressure", jMain);
			// For example, 293.15 becomes 20.0; a missing value gives -1000 - 273.15 = -1273.15
			// rather than the -1000 sentinel.
			final float tempMax = getFloat("temp_max", jMain) - 273.15f;
			final float tempMin = getFloat("temp_min", jMain) - 273.15f;
			final float temperature = getFloat("temp", jMain) - 273.15f;
	
			final JSONObject jWind = getObject("wind", jObj);
			final float windSpeed = getFloat("speed", jWind);
			final int windDirection = getInt("deg", jWind);
	
			final JSONObject jClouds = getObject("clouds", jObj);
			final int clouds = getInt("all", jClouds);
	
			final WeatherReport report = new WeatherReport(
					time, temperature, tempMin, tempMax, 
					windSpeed, weatherId, windDirection, 
					conditions, humidity, pressure, 
					-1000.0f, -1000.0f, -1000.0f, -1000.0f);
			weather.addSample(report);
	
			// Once parsing gets this far, the list always holds exactly one track.
			final List<Track> weathers = new ArrayList<Track>();
			weathers.add(weather);
			return weathers;
		}
	}
}
