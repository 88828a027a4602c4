/*
 * Keeps the most recent location from location events and, after a fixed count of ticks, asks a
 * weather fetcher for conditions there, with itself as the listener that receives the result. Only
 * the current conditions of a successful result are kept.
 */
package com.valnozo.core.sensors;

import android.content.Context;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.address.WeatherFetcher;
import com.valnozo.core.weather.WeatherData;
import com.valnozo.core.weather.WeatherUtils;
import com.valnozo.core.views.MultitoolView;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.util.ToolBase;
import de.greenrobot.event.EventBus;

public class WeatherPanel extends ToolBase implements WeatherFetcher.WeatherListener {
    final private static String[] WEATHER_PERMISSIONS = {
    	"android.permission.ACCESS_FINE_LOCATION",
    	"android.permission.ACCESS_COARSE_LOCATION",
    	"android.permission.INTERNET"
    };

    final private static String[] WEATHER_PERMISSIONS_BACKUP = {
    	"android.permission.ACCESS_FINE_LOCATION",
    	"android.permission.ACCESS_COARSE_LOCATION",
    	"android.permission.INTERNET"
    };

	private GeoLocation locator = null;
	private WeatherUtils weatherSource = null;
    MultitoolView weatherView = null;

    private int tickCounter = 0;
    private boolean loading = false;
    
    public WeatherPanel(Context context) {
        super(context);
        
        requestPermissions(context);
    }

	/**
	 * Registers the location permissions, plus internet access, with the application's data store
	 * under the name Weather.
	 */
	private void requestPermissions(Context context) {
		((SpeedometerApplication) context.getApplicationContext()).dataStore.register("Weather", 0, true, WEATHER_PERMISSIONS, WEATHER_PERMISSIONS_BACKUP);
	}
    
    public void setEventsEnabled(boolean enabled) {
		if (enabled) {
			EventBus.getDefault().unregister(this);
		} else {
			EventBus.getDefault().register(this);
		}
    }
    
    public void setLocator(GeoLocation gloc) {
    	locator = gloc;
    }

    public void onEvent(LocationPair event) {
    	setLocator(event.second);
    }

    /**
     * The counter reaches 1800 on the 1800th call, resets to 0 and starts one fetch, so fetches
     * come every 1800 ticks and none happens at first; the locator may still be null if no
     * location event has arrived.
     */
    public void onTick()
    {
    	if ( ++tickCounter >= 1800 ) {
    		tickCounter = 0;
    		WeatherFetcher fetcher = new WeatherFetcher();
    		if (fetcher != null)
    			fetcher.fetchWeather(locator, this);
    	}
    }
    
	@Override
	public void onWeatherResult(WeatherData result, String errorStr) {
		if (result != null)	{
			weatherSource = result.getCurrent();
		}
	}

    public void onShow() {}
    
    public void onHide() {}
}
