package com.valnozo.core.weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valnozo.core.preferences.Profiles;
import com.valnozo.toolcore.weather.WeatherFetcher;
import com.valnozo.toolcore.weather.WeatherFetcherTest;
import com.valnozo.toolcore.weather.WeatherInfo;
import com.valnozo.toolcore.weather.WeatherListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class WeatherViewTest {
	private HttpServer server;

	// the fetcher is a process singleton; each test has a new application
	@Before
	@After
	public void dropFetcher() throws Exception {
		if (server != null) server.stop(0);
		WeatherFetcherTest.forgetFetcher();
	}

	// a fresh profile, the weather server answering light rain in Munich, and a GPS fix there
	private Application serveLightRainAtTheFix() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Profiles.fresh(app);
		server = WeatherFetcherTest.serve(app, WeatherFetcherTest.lightRain("Munich", "11.58", "48.14", 17), new ArrayList<String>());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.14);
		fix.setLongitude(11.58);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		return app;
	}

	@Test
	public void weatherForTheFixIsFetchedFromTheSetServerAndShown() throws Exception {
		Application app = serveLightRainAtTheFix();

		// as the application starts the fetcher and the main screen adds its weather panel
		WeatherFetcher.init(app);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeatherView view = new WeatherView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 600, 300);

		final StringBuilder shown = new StringBuilder();
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				shown.append(text).append('|');
			}
		};
		for (int i = 0; i < 100 && shown.indexOf("light rain") < 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			shown.setLength(0);
			view.draw(canvas);
		}
		// 290.15 K is 17 °C, shown in the default unit as 63 °F
		assertTrue(shown.toString(), shown.indexOf("63|") >= 0 && shown.indexOf("light rain") >= 0);
	}

	@Test
	public void closedMenuLeavesTheViewListedOnceSoTheScreenEndUnlistsIt() throws Exception {
		Application app = serveLightRainAtTheFix();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeatherFetcher.init(app);
		final ArrayList<WeatherInfo> shown = new ArrayList<WeatherInfo>();
		WeatherView view = new WeatherView(activity) {
			@Override
			public void setWeather(WeatherInfo weather) {
				shown.add(weather);
			}
		};
		// the screen closes a menu (it disables the tools), then ends
		view.setActive(false);
		view.refresh();

		final ArrayList<WeatherInfo> published = new ArrayList<WeatherInfo>();
		WeatherFetcher.addListener(new WeatherListener() {
			@Override
			public void setWeather(WeatherInfo weather) {
				published.add(weather);
			}
		});
		for (int i = 0; i < 100 && published.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse(published.isEmpty());
		assertTrue(shown.isEmpty());
	}
}
