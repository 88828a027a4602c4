/*
 * Requests weather for the latest stored location every REO_INTERVAL calls of oneSecUpdate and
 * keeps the current condition from each reply. It creates no view of its own and only adopts an
 * attached MultitoolView, to which it forwards night mode. Heading, orientation, car mode and
 * pause are ignored.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valnozo.core.network.ServerConnector;
import com.valnozo.core.views.MultitoolView;
import com.valnozo.core.weather.Weather;
import com.valnozo.core.weather.WeatherSet;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;

public class WeatherTool extends UlysseTool implements ServerConnector.OnWeatherReceiveListener {

	/**
	 * Counted in oneSecUpdate calls: the counter starts at 0, so the first request goes out on the
	 * 1800th call, and another follows every 1800 calls after each reset.
	 */
	public static final int REO_INTERVAL = 1800;
	
	private Location mLocation = null;
	private Weather mWeather = null;

	MultitoolView	mView = null;
	
	private int timer;
	
	private boolean nightMode = false;
	
	
	public WeatherTool(Context context) {
		super(context);
	}

	@Override
	public View createView(Context context, int width, int height,
			int iconWidth, int iconHeight) {
		return null;
	}
	
	@Override
	public void destroyView() {
	}

	@Override
	public void attachView(View v) {
		// Views of other types are ignored and leave mView unchanged.
		if (v instanceof MultitoolView) 
			mView = (MultitoolView)v;
	}

	@Override
	public void detachView() {
		mView = null;
	}

	@Override
	public boolean hasView() {
		return (mView != null);
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void setLocation(Location loc) {
		// Only this overload stores a location; it may still be null when a request fires and is
		// passed on unchanged.
		mLocation = loc;
	}

	@Override
	public void setHeading(float value) {
		// do nothing
	}

	@Override
	public void setDeviceOrientation(int value) {
		// do nothing
	}

	@Override
	public void oneSecUpdate() {
		timer++;
		if (timer >= REO_INTERVAL) {
			timer = 0;
			ServerConnector sc = new ServerConnector();
	        if (sc != null) {
	        	sc.getGoogleWeather(mLocation, this);
	        }
		}
	}

	@Override
	public void setCarMode(boolean enabled) {
		// do nothing
	}

	@Override
	public void onWeatherReceived(WeatherSet weatherSet, String error) {
		// A null set keeps the previous condition; the error string is not read.
		if (weatherSet != null) {
			mWeather = weatherSet.getWeatherCurrentCondition();
		}
	}

	@Override
	public void setPause(boolean value) {
		// do nothing
	}

	@Override
	public void setNightMode(boolean enabled) {
		nightMode = enabled;
		if (mView != null)
			mView.setNightMode(nightMode);
	}

	@Override
	public void onBeginProfileChange() {
		
	}

	@Override
	public void onProfileChanged() {
		
	}


	@Override
	public void setLocation(LocationEx location) {
		
	}

}
