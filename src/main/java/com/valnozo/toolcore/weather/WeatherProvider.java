/*
 * Supplies current weather for a location, from an in-memory cache when possible and otherwise by
 * an HTTP request to the OpenWeatherMap current-weather endpoint. getWeather answers with cached
 * entries near the location and under an hour old, or calls requestWeather, which starts a
 * DownloadWeatherTask unless one is already in flight. The task downloads the JSON, parses it into
 * one WeatherCacheEntry, replaces any matching entry in the shared static cache and then hands the
 * list to the request's callback. updateLocation also triggers a request, with the WeatherService
 * as callback, each time the position moves 10000 or more from the last one used.
 */
package com.valnozo.toolcore.weather;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.toolkit.shared.events.DistanceEvent;

import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.location.WeatherCacheEntry;
import com.valnozo.toolcore.utils.AsyncTask;
import com.valnozo.toolcore.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherProvider {

    /**
     * Set when a download starts and cleared when it finishes or fails to start, so at most one
     * download runs at a time.
     */
    private final static AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private static volatile WeatherProvider instance;
    /**
     * The context given to the last constructor call; getInstance compares against it.
     */
    private static Context appContext;

    /**
     * Language code sent with each request; replaced by the default locale's language when the
     * provider is built.
     */
    private static String language = "en"; 
    
    /**
     * Reference point for updateLocation's distance check; null until the first location arrives.
     */
    private static Location lastLocation = null;

    /**
     * Shared by storeResults and getWeather, which both lock on the list while using it.
     */
    private final static ArrayList<WeatherCacheEntry> cachedEntries = new ArrayList<WeatherCacheEntry>();
    
    private final WeatherService service;

    private WeatherProvider (Context context) {
        appContext = context;
        language = Locale.getDefault().getLanguage();
        service = new WeatherService(context);
        service.start();
    }

    /**
     * Passes a cutoff one hour before now to each cached entry.
     */
    private void expireOldEntries () {
        long time = System.currentTimeMillis() - 60 * 60 * 1000;
        for (WeatherCacheEntry e : cachedEntries)
            e.expire(time);
        
    }
    
    /**
     * onProgress gets 0 when a download starts and 1 once its result is stored; onResult gets null
     * when the download or the parse fails.
     */
    public interface WeatherCallback {
        public void onProgress (int progress);
        public void onResult (List<WeatherCacheEntry> result);
    }
     
    private static class WeatherRequest {
        public final String url;
        public final WeatherCallback listener;
        
        public WeatherRequest (String url, WeatherCallback callback) {
            this.url = url;
            this.listener = callback;
        }
    }
    
    /**
     * Each task serves one request; the callback is read from the first parameter in
     * doInBackground and stays null until then, which is why the progress and result hooks check
     * it.
     */
    private static class DownloadWeatherTask extends AsyncTask<WeatherRequest, Integer, List<WeatherCacheEntry>> {

        private WeatherCallback listener = null;
        
        @Override
        protected List<WeatherCacheEntry> doInBackground(WeatherRequest... params) {
            listener = params[0].listener;
            List<WeatherCacheEntry> result = null;
            try {
                publishProgress(0);
                result = loadJsonFromNetwork(params[0].url);
            } catch (IOException e) {
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<WeatherCacheEntry> result) {
            // The flag is cleared before the callback runs, so a callback may start the next
            // request itself.
            requestInFlight.set(false);
            if (listener != null) 
                listener.onResult (result);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener != null) 
                listener.onProgress (values[0]);
         
        }
        
        //METHOD WHICH WILL DOWNLOAD DATA FROM URL.
        private static String downloadUrl(String myurl) throws IOException {
            // Allows 3 s to connect and 1.5 s between reads. The body is read before the status is
            // checked; getInputStream throws IOException for 4xx and 5xx codes, which ends in
            // doInBackground's catch, and any other non-200 code gives null.
            HttpURLConnection conn= null;
            
            URL url = new URL(myurl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(1500 /* milliseconds */);
            conn.setConnectTimeout(3000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
        
            conn.connect();
            InputStream is = conn.getInputStream();
        
            String weatherString = StreamUtils.readString(is, "UTF-8");
            
            is.close();
            
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? weatherString : null;
        }

        /**
         * Gives null when the tag is missing or not an object; the getters below accept that null.
         */
        private static JSONObject getObject (String tagName, JSONObject jObj) {
        	JSONObject subObj = null; 
            try {
            	subObj = jObj.getJSONObject(tagName);
            } catch (JSONException e) {
            }
            return subObj; 
        }
            
        private static String getString (String tagName, JSONObject jObj) {
        	String tagValue = null; 
            try {
            	if (null != jObj) tagValue = jObj.getString(tagName);
            } catch (JSONException e) {
            }
            return tagValue; 
        }
         
       /**
        * The number getters return -1000 when the object is null or the tag is missing or not
        * numeric; getString returns null instead.
        */
       private static float getFloat (String tagName, JSONObject jObj) {
            float tagValue = -1000; 
            try {
                if (null != jObj) tagValue = (float)(jObj.getDouble(tagName));
            } catch (JSONException e) {
            }
            return tagValue; 
         }

        private static long getLong (String tagName, JSONObject jObj) {
            long tagValue = -1000; 
            try {
                if (null != jObj) tagValue = jObj.getLong(tagName);
            } catch (JSONException e) {
            }
            return tagValue; 
         }
         
        private static int getInt (String tagName, JSONObject jObj) {
            int tagValue = -1000; 
            try {
                if (null != jObj) tagValue = jObj.getInt(tagName);
            } catch (JSONException e) {
            }
            return tagValue; 
         }

        /**
         * Builds one entry from a current-weather response. Invalid JSON, a missing coord object
         * or a missing weather array give null; other missing values fall back to the getters'
         * defaults.
         */
        public static List<WeatherCacheEntry> jsonParse(String jsonString) throws IOException {
            List<WeatherCacheEntry> weatherList = null; 
            JSONObject jObj = null; 
            JSONObject subObj = null; 
            JSONArray subArray = null; 
            try {
                jObj = new JSONObject(jsonString);
            }
            catch (JSONException e) {
                return weatherList;
            }
            
            // The location only carries the coordinates, narrowed to float by getFloat.
            Location location = new Location("");
        
            // coord =>  lat, lon
            subObj = getObject ("coord", jObj);
            if (null != subObj) {
                location.setLatitude(getFloat ("lat", subObj));
                location.setLongitude(getFloat ("lon", subObj));
            } else {
                return null;
            }
            
            // sys => country, sunrise, sunset
            subObj = getObject ("sys", jObj);
            // sys may be absent; then country is null and both times are -1000, and dt below is
            // converted from seconds to milliseconds, e.g. 60 becomes 60000.
            String country = getString ("country", subObj);
            long sunrise = getLong ("sunrise", subObj);
            long sunset = getLong ("sunset", subObj);
            
            // name
            String name = getString ("name", jObj);
            // dt: datetime, sec
            long dt = getLong ("dt", jObj)*1000;

            WeatherCacheEntry entry = new WeatherCacheEntry (location, name, country);
            WeatherData wData = null; 
            
            try {
                // weather => id, description
                subArray = jObj.getJSONArray("weather");
            } catch (JSONException e) {
                return null;
            }
            // Default id for an empty array; after the loop it holds the last id read.
            int weatherId = 800; 
            ArrayList<WeatherCondition> clist = new ArrayList<WeatherCondition> ();
            
            // A non-object element stops the loop, keeping the conditions read so far.
            for (int i = 0; i < subArray.length (); i++) {
                try {
                    subObj = subArray.getJSONObject(i);
                } catch (JSONException e) {
                    break;
                }
                weatherId = getInt ("id", subObj);
                String description = getString ("description", subObj);
                clist.add (new WeatherCondition (weatherId, description));
            }
            // Guarantees at least one condition, with the last id read, or 800 if none was, and an
            // empty description.
            if (0 == clist.size())
                clist.add (new WeatherCondition (weatherId, ""));
        
         // main => temp, pressure, humidity, temp_min, temp_max
            subObj = getObject ("main", jObj);
            int humidity = getInt ("humidity", subObj);
            int pressure = getInt ("pressure", subObj);
            // Temperatures arrive in kelvin and become Celsius, e.g. 293.15 gives 20.0.
            float temp_high = getFloat ("temp_max", subObj) - 273.15f;
            float temp_low = getFloat ("temp_min", subObj) - 273.15f;
            float temp = getFloat ("temp", subObj)  - 273.15f;
        
        // wind => speed, direction
            subObj = getObject ("wind", jObj);
            float windSpeed = getFloat ("speed", subObj);
            int windDirection = getInt ("deg", subObj);
        
        // clouds
            subObj = getObject ("clouds", jObj);
            int cloudiness = getInt ("all", subObj);
            
            // Values this response does not supply are passed as -1000, the marker the getters use
            // for absent tags.
            wData = new WeatherData(
                    dt, temp, temp_low, temp_high,
                    windSpeed, windDirection,
                    -1000, 
                    clist, 
                    humidity, pressure,
                    -1000, 
                    -1000, 
                    -1000, 
                    -1000 );
            
            entry.setData(wData);
            // The list always holds exactly this one entry.
            weatherList = new ArrayList<WeatherCacheEntry> ();
            weatherList.add(entry);
    
        return weatherList; 
        }

        // Downloads and parses the weather, caches the result and reports progress.
        private List<WeatherCacheEntry> loadJsonFromNetwork(String urlString) throws IOException {
            
            String weatherString = downloadUrl (urlString);
            
            List<WeatherCacheEntry> weatherEntries = null; 
            if (null != weatherString) {
                weatherEntries = jsonParse (weatherString);
            }
            
            // Stored before progress 1 is published, so a listener reacting to that progress
            // already finds the entry cached; a null result stores nothing.
            storeResults (weatherEntries);
            publishProgress (1);
            return weatherEntries;
        }
        
        private void storeResults (List<WeatherCacheEntry> weatherEntries) {
            if (null == weatherEntries)
                return;
            
            synchronized (cachedEntries) {
                int i = 0; 
                // For each new entry, the first cached entry that isSameAs it with tolerance 1000
                // is removed and the new one appended, e.g. cache [A, B] with a new entry matching
                // B becomes [A, new].
                for (WeatherCacheEntry wData : weatherEntries) {
                    for (WeatherCacheEntry ce : cachedEntries) {
                        if (wData.isSameAs (ce, 1000)) {
                            // i counts the entries passed in this scan; breaking right after the
                            // removal keeps the for-each iterator from advancing over the changed
                            // list.
                            cachedEntries.remove(i);
                            break;
                        }
                        i++;
                    }
                    cachedEntries.add (wData);
                    i = 0; 
                }
            }
            
            
            
        }
    }

    /**
     * Does nothing until getInstance has built the provider.
     */
    public static void addListener (WeatherListener listener) { 
        if (null != instance)
            instance.service.addListener(listener);
    };
    
    public static void removeListener (WeatherListener listener) { 
        if (null != instance)
            instance.service.removeListener(listener);
    };
    
    /**
     * Delivered on the main thread; forwards the event's location to updateLocation.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent (DistanceEvent event) {
        updateLocation (event.location);
    }

    /**
     * The first location is only recorded. Later ones trigger a request once GeoLocation.distance
     * from the recorded point reaches 10000, and only then does the recorded point move, so small
     * steps add up against the same reference.
     */
    public static void updateLocation (Location location) {
        if (null == lastLocation){
            lastLocation = new Location (location);
        } else {
            double distance = GeoLocation.distance (location, lastLocation);
            if ( distance >= 10000) {
                lastLocation.set(location);
                if (null != instance) {
                    instance.requestWeather(location, instance.service);
                }
            } 
        }
    }
    
    /**
     * Locale.US keeps a dot as decimal separator; %f prints six decimals, e.g. latitude 52.5
     * becomes 52.500000.
     */
    private static String buildRequestUrl (Location location) throws IllegalStateException, IOException{
        return String.format(Locale.US, "https://api.openweathermap.org/data/2.5/weather?&lat=%f&lon=%f&lang=%s&APPID=%s", 
                location.getLatitude(), location.getLongitude(), language, "YOUR_OPENWEATHERMAP_API_KEY");
    }
    
    /**
     * A null location or callback returns without calling back. A hit calls onResult at once, on
     * the calling thread, with every cached entry that isNear within 5000 and has data from the
     * past hour per findWithin; otherwise the result comes later from a download.
     */
    public void getWeather(Location location, WeatherCallback callback) {

        if (null == location || null == callback)
            return;
        
        List<WeatherCacheEntry> cached = null;
        synchronized (cachedEntries) {
            long time = System.currentTimeMillis();
            long timePast = time - 60 * 60 * 1000;
            if (cachedEntries.size() != 0) {
                for (WeatherCacheEntry e : cachedEntries) {
                    if (e.isNear(location, 5000) && (e.findWithin(time, timePast) != null)) {
                        if (null == cached) 
                            cached = new ArrayList<WeatherCacheEntry> ();
                        cached.add(e);
                    }
                }
            }
        }
        
        if (null != cached) {
            callback.onResult(cached);
        } else {
            requestWeather(location, callback);
        }
        
    }
    
    /**
     * While a download is in flight this request is dropped and its callback never called. Each
     * failure to start clears the flag so later requests can go ahead; old entries are expired
     * whether or not a download started.
     */
    private void requestWeather (Location location, WeatherCallback callback) {
        if (!requestInFlight.getAndSet(true)) {
            String urlString = null;
            try {
    
                urlString = buildRequestUrl (location);
                (new DownloadWeatherTask()).execute(new WeatherRequest (urlString, callback));
            } catch (OutOfMemoryError ex) {
                String message = ex.getMessage();
                if (null != message) 
                    Log.e("WeatherProvider", message);
                requestInFlight.set(false);
            } catch (IllegalStateException ex) {
                String message = ex.getMessage();
                if (null != message) 
                    Log.e("WeatherProvider", message);
                requestInFlight.set(false);
            } catch (IOException e) {
                String message = e.getMessage();
                if (null != message) 
                    Log.e("WeatherProvider", message);
                requestInFlight.set(false);
            }
        }
        expireOldEntries ();
    }
    
    /**
     * Stops the service but keeps the instance.
     */
    public static void stopService() {
        if (null != instance)
            instance.service.stop();
    };
    
    /**
     * The context is compared only on the locked path: once instance is set the unlocked check
     * returns it for any context, and a different context makes a new provider only when it
     * reaches the else branch.
     */
    public static WeatherProvider getInstance(Context context) {
        WeatherProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (WeatherProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new WeatherProvider(context);
                } else
                    if (appContext != context) {
                        instance = null;
                        instance = localInstance = new WeatherProvider(context);
                    }
            }
        }
        
        return localInstance;
    }
    
}
