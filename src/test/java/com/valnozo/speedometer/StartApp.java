package com.valnozo.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in Robolectric, its host, as a user would: the application from the manifest, then the
 * launcher activity or the component named by -Dstart, fed the GPS fixes given by -Dfixes.
 * <pre>
 *   -Dstart=com.valnozo.speedometer.UlysseSpeedometer     an activity (the default)
 *   -Dstart=service:CLASS[:ACTION]                          an intent to a service
 *   -Dstart=receiver:CLASS:ACTION                           an intent handed to a receiver, as the host does
 *   -Dstart=broadcast:ACTION                                a broadcast to whoever registered for it
 *   -Dextras=name=int,...                                   int extras for that intent
 *   -Dwait=SECONDS                                          time passing on the main looper before the fixes
 *   -Dfixes=lat,lon,speed,bearing,time;...                  GPS fixes (speed m/s, time ms; 0 = now)
 *   -Dfiles=PATH,...                                        files put in the app's private files first, by their names
 *   -Dnmea=SENTENCE;...                                     NMEA sentences (CR LF added) from the GPS, before the fixes
 *   -Dweather=http://127.0.0.1:PORT                         the weather server (default: this machine, port 9)
 *   -Dtap=x,y;...                                           taps on the window after the fixes (pixels)
 *   -Dclick=idName,...                                       views clicked after the taps, by id name
 *   -Danswer=positive,...                                   buttons pressed on the dialogs the screen opens
 *   -Dbind=CLASS,...                                        services the activity binds to, created on the bind
 *   -Dqualifiers=+h2000dp                                   device configuration (e.g. a taller screen to see long lists)
 * </pre>
 * It prints the view tree (class, id, shown text, visibility) and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final Map<String, Service> running = new HashMap<>();

	@Test
	public void start() throws Exception {
		if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		System.out.println("application: " + app.getClass().getName());
		// The phone's battery report, a sticky broadcast the host keeps: 76 %, discharging.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76).putExtra("scale", 100).putExtra("status", 3));
		// the weather server is this machine, never the one the app names
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("PREF_WEATHER_SERVER", System.getProperty("weather", "http://127.0.0.1:9")).commit();
		for (String file : System.getProperty("files", "").split(",")) {
			if (!file.isEmpty()) java.nio.file.Files.copy(new File(file).toPath(), new File(app.getFilesDir(), new File(file).getName()).toPath());
		}
		String start = System.getProperty("start", "com.valnozo.speedometer.UlysseSpeedometer");
		String[] part = start.split(":");
		Intent intent = new Intent();
		for (String e : System.getProperty("extras", "").split(",")) {
			if (e.contains("=")) intent.putExtra(e.substring(0, e.indexOf('=')), Integer.parseInt(e.substring(e.indexOf('=') + 1)));
		}
		Activity activity = null;
		if (part[0].equals("service")) {
			intent.setComponent(new ComponentName(app, part[1]));
			if (part.length > 2) intent.setAction(part[2]);
			Service service = service(app, part[1], intent);
			service.onStartCommand(intent, 0, 1);
			System.out.println("service started: " + service.getClass().getName());
		} else if (part[0].equals("receiver")) {
			intent.setAction(part[2]);
			BroadcastReceiver receiver = Class.forName(part[1]).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
			receiver.onReceive(app, intent);
			System.out.println("receiver ran: " + part[1] + " " + intent);
		} else if (part[0].equals("broadcast")) {
			intent.setAction(part[1]);
			app.sendBroadcast(intent);
			System.out.println("broadcast sent: " + intent);
			// The host hands it to the receivers the manifest declares for it too.
			for (android.content.pm.ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
				Class.forName(ri.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance()
						.onReceive(app, new Intent(intent));
				System.out.println("manifest receiver ran: " + ri.activityInfo.name);
			}
		} else {
			intent.setComponent(new ComponentName(app, start));
			// Services the screen binds to with BIND_AUTO_CREATE: the host creates them on the bind.
			for (String bind : System.getProperty("bind", "").split(",")) {
				if (bind.isEmpty()) continue;
				service(app, bind, new Intent().setComponent(new ComponentName(app, bind)));
			}
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(Class.forName(start).asSubclass(Activity.class), intent).create();
			runStartedServices(app);
			controller.start().postCreate(null).resume().visible();
			activity = controller.get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The user's answers to the dialogs the screen opens, newest first (positive, negative or neutral).
		for (String answer : System.getProperty("answer", "").split(",")) {
			android.app.Dialog dialog = null;
			for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs())
				if (shown.isShowing()) dialog = shown;
			if (answer.isEmpty() || !(dialog instanceof android.app.AlertDialog) || !dialog.isShowing()) continue;
			int which = answer.equals("negative") ? android.app.AlertDialog.BUTTON_NEGATIVE
					: answer.equals("neutral") ? android.app.AlertDialog.BUTTON_NEUTRAL : android.app.AlertDialog.BUTTON_POSITIVE;
			System.out.println("answer " + answer + " to \"" + shadowOf(dialog).getTitle() + "\": " + ((android.app.AlertDialog) dialog).getButton(which).performClick());
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices(app);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(Long.parseLong(System.getProperty("wait", "0"))));
		feedFixes(app);
		for (String tap : System.getProperty("tap", "").split(";")) {
			String[] xy = tap.trim().split(",");
			if (activity == null || xy.length < 2) continue;
			float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
			long now = android.os.SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
			activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
			// the time a list takes to turn a tap into a click
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			System.out.println("tap " + tap);
		}
		for (String id : System.getProperty("click", "").split(",")) {
			if (activity == null || id.isEmpty()) continue;
			View v = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
			System.out.println("click " + id + ": " + (v != null && v.performClick()));
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("started activity: " + started);
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			System.out.println("started service: " + started);
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			System.out.println("broadcast: " + sent + " extras " + sent.getExtras());
		if (activity != null) {
			View root = activity.getWindow().getDecorView();
			printTree(root, "");
			writePng(root, new File("target/start.png"));
		}
	}

	/** The host runs the services the app starts and lets the app bind to them, as Android does. */
	private static void runStartedServices(Application app) {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			System.out.println("started service: " + started);
			try {
				service(app, started.getComponent().getClassName(), started).onStartCommand(started, 0, 1);
			} catch (Exception e) {
				System.out.println("service not run: " + e);
			}
		}
	}

	/** The one instance of each service: created on its first start or bind, its binder given to whoever binds to
	 *  its component (new Intent(context, ServiceClass.class)), and no other's. */
	private static Service service(Application app, String name, Intent intent) throws Exception {
		Service service = running.get(name);
		if (service == null) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			running.put(name, service);
			System.out.println("service created: " + name);
			ComponentName component = new ComponentName(app, name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
					component, service.onBind(intent));
		}
		return service;
	}

	private static void feedFixes(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		for (String nmea : System.getProperty("nmea", "").split(";")) {
			if (nmea.isEmpty()) continue;
			shadowOf(lm).simulateNmeaMessage(nmea + "\r\n", System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("nmea: " + nmea);
		}
		for (String fix : System.getProperty("fixes", "").split(";")) {
			String[] f = fix.trim().split(",");
			if (f.length < 2) continue;
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(f[0]));
			l.setLongitude(Double.parseDouble(f[1]));
			if (f.length > 2) l.setSpeed(Float.parseFloat(f[2]));
			if (f.length > 3) l.setBearing(Float.parseFloat(f[3]));
			long t = f.length > 4 ? Long.parseLong(f[4]) : 0;
			l.setTime(t > 0 ? t : System.currentTimeMillis());
			l.setAccuracy(5);
			l.setAltitude(100);
			shadowOf(lm).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("fix: " + l);
		}
	}

	private static void printTree(View v, String indent) {
		String id = "";
		if (v.getId() != View.NO_ID) {
			try { id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = "#" + v.getId(); }
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v instanceof android.widget.Checkable) text += ((android.widget.Checkable) v).isChecked() ? " [x]" : " [ ]";
		String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
		System.out.println(indent + v.getClass().getName() + (id.isEmpty() ? "" : " id=" + id) + text + vis);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTree(g.getChildAt(i), indent + "  ");
		}
	}

	private static void writePng(View root, File file) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + file + " (" + w + "x" + h + ")");
	}
}
