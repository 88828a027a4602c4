package com.valnozo.toolcore.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.valnozo.core.events.GpsLocationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/**
 * The weather monitor the app starts fetches the weather for the last known place from a local
 * stand-in of the weather server and hands it to the weather views.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {
	private HttpServer server;

	@Before
	public void forgetEarlierFetcher() throws Exception {
		forgetFetcher();
	}

	/**
	 * The fetcher is a process singleton, and static state outlives a Robolectric test: the one
	 * the application started stops and is forgotten.
	 */
	public static void forgetFetcher() throws Exception {
		WeatherFetcher.reload();
		Field instance = WeatherFetcher.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field last = WeatherFetcher.class.getDeclaredField("lastLocation");
		last.setAccessible(true);
		last.set(null, null);
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	private Application serve(final String body, final List<String> queries) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = serve(app, body, queries);
		return app;
	}

	/** A stand-in of the weather server on this machine answering body, and the app pointed at it. */
	public static HttpServer serve(Application app, final String body, final List<String> queries) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().toString());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("PREF_WEATHER_SERVER", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return server;
	}

	/** The server's report of light rain in a German town, its sun up now: celsius degrees, a degree either way as its range. */
	public static String lightRain(String name, String lon, String lat, int celsius) {
		final long now = System.currentTimeMillis() / 1000;
		return "{\"coord\":{\"lon\":" + lon + ",\"lat\":" + lat + "},"
				+ "\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\"}],"
				+ "\"main\":{\"temp\":" + (273 + celsius) + ".15,\"pressure\":1012,\"humidity\":81,\"temp_min\":"
				+ (272 + celsius) + ".15,\"temp_max\":" + (274 + celsius) + ".15},"
				+ "\"wind\":{\"speed\":4.1,\"deg\":250},\"clouds\":{\"all\":75},\"dt\":" + now + ","
				+ "\"sys\":{\"country\":\"DE\",\"sunrise\":" + (now - 3600) + ",\"sunset\":" + (now + 3600) + "},\"name\":\"" + name + "\"}";
	}

	@Test
	public void weatherForLastKnownPlaceReachesListener() throws Exception {
		final List<String> queries = new CopyOnWriteArrayList<String>();
		WeatherInfo shown = shownForLastKnownPlace(serve(lightRain("Berlin", "13.4", "52.52", 10), queries), 52.52, 13.4);
		assertNotNull(shown);
		assertTrue(queries.get(0), queries.get(0).startsWith("/data/2.5/weather?&lat=52.520000&lon=13.400000&lang="));
		assertTrue(queries.get(0).endsWith("&APPID=YOUR_OPENWEATHERMAP_APP_ID"));
		assertEquals(10.0f, shown.getTemperature(), 0.01f);
		assertEquals(500, shown.getWeatherCode());
	}

	/** The weather the app shows for its last known place, or null when none came. */
	private WeatherInfo shownForLastKnownPlace(Application app, double lat, double lon) throws Exception {
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(lat);
		place.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, place);

		// as SpeedometerApplication starts it and the weather view listens
		WeatherFetcher.init(app);
		final AtomicReference<WeatherInfo> shown = new AtomicReference<WeatherInfo>();
		WeatherFetcher.addListener(new WeatherListener() {
			public void setWeather(WeatherInfo info) {
				shown.set(info);
			}
		});

		for (int i = 0; i < 100 && shown.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return shown.get();
	}

	@Test
	public void reportWithoutSunWindAndCloudsReachesListener() throws Exception {
		final List<String> queries = new CopyOnWriteArrayList<String>();
		final long now = System.currentTimeMillis() / 1000;
		Application app = serve("{\"coord\":{\"lon\":9.99,\"lat\":53.55},\"weather\":[{\"id\":800,\"description\":\"clear\"}],"
				+ "\"main\":{\"temp\":288.15},\"dt\":" + now + ",\"name\":\"Hamburg\"}", queries);
		WeatherInfo shown = shownForLastKnownPlace(app, 53.55, 9.99);
		assertNotNull(shown);
		assertEquals(15.0f, shown.getTemperature(), 0.01f);
	}

	@Test
	public void movingTenKilometresFetchesTheWeatherAgain() throws Exception {
		final List<String> queries = new CopyOnWriteArrayList<String>();
		final long now = System.currentTimeMillis() / 1000;
		final String body = "{\"coord\":{\"lon\":13.4,\"lat\":52.62},\"weather\":[{\"id\":800,\"description\":\"clear\"}],"
				+ "\"main\":{\"temp\":293.15},\"wind\":{},\"clouds\":{},\"dt\":" + now + ",\"sys\":{},\"name\":\"Oranienburg\"}";
		Application app = serve(body, queries);
		WeatherFetcher.init(app);
		final AtomicReference<WeatherInfo> shown = new AtomicReference<WeatherInfo>();
		WeatherFetcher.addListener(new WeatherListener() {
			public void setWeather(WeatherInfo info) {
				shown.set(info);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		// the speed service's provider posts each fix on the bus
		new GpsLocationProvider(app);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (double lat : new double[] { 52.52, 52.62 }) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(13.4);
			fix.setSpeed(20);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}

		for (int i = 0; i < 100 && shown.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// fetched once, 11 km from the first fix
		assertEquals(1, queries.size());
		assertTrue(queries.get(0), queries.get(0).startsWith("/data/2.5/weather?&lat=52.620000&lon=13.400000&lang="));
		assertEquals(20.0f, shown.get().getTemperature(), 0.01f);
	}
}
