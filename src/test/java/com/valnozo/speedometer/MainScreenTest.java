package com.valnozo.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.valnozo.core.MetersListActivity;
import com.valnozo.core.R;
import com.valnozo.core.TracksListActivity2;
import com.valnozo.core.data.AlertSettings;
import com.valnozo.core.events.GpsLocationProvider;
import com.valnozo.core.preferences.AlarmPreference;
import com.valnozo.core.preferences.LimitEdit;
import com.valnozo.core.preferences.AppPreferencesActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.sensors.BatteryMonitor;
import com.valnozo.core.sensors.SpeedLimitUtils;
import com.valnozo.core.sensors.TrackLogger;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.core.views.MediaControlView;
import com.valnozo.core.views.TripStatView;
import com.valnozo.core.widget.SoundPlayer;
import com.valnozo.core.widget.TtsAnnouncer;
import com.valnozo.track.Track;
import com.valnozo.toolcore.events.TimedCount;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The main screen started from the launcher with its speed service, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	Application app;
	UlysseSpeedoService service;
	ActivityController<UlysseSpeedometer> screen;
	long time = System.currentTimeMillis();

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(UlysseSpeedometer.class).create();
		// the host runs the service the screen starts, and lets it bind
		Intent started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(UlysseSpeedoService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
		screen.start().postCreate(null).resume().visible();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void drive(float speed, int fixes) throws InterruptedException {
		for (int i = 0; i < fixes; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(48.85 + i * 0.001);
			l.setLongitude(2.35);
			l.setSpeed(speed);
			l.setTime(time += 5000);
			l.setAccuracy(5);
			shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
			idle();
			// fixes come apart: the track recorder writes each on its own thread
			Thread.sleep(300);
		}
	}

	@Test
	public void fixesDriveTheToolsOnScreen() throws Exception {
		// the host's battery report
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76).putExtra("scale", 100));
		drive(20, 3);
		// the screen's views were handed to the service's tools, which the fixes update
		assertTrue(service.limitsPanel.hasView() && service.gpsTool.hasView() && service.speedProvider.hasView());
		assertTrue(screen.get().findViewById(R.id.drawer_layout).isShown());
		assertEquals(20f, service.speedProvider.currentSpeed, 0.01f);
		assertEquals(222, service.speedProvider.getTrip(0).getTotalDistance(), 5);
		assertEquals(0f, service.compassTool.getBearing(), 1f);
		assertTrue(!service.gpsTool.firstFix);
		// the GPS ring shows the fix state (not "Gps off"), the gauge the battery level
		assertTrue(service.gpsTool.getGpsData().active);
		assertEquals(76, BatteryMonitor.batteryLevel);
	}

	@Test
	public void averageSpeedShowsWithMaxSpeedNotSaved() throws Exception {
		ProfileManager.getCurrentPrefs(app).edit().putBoolean("PREF_SAVE_MAX_SPEED", false).commit();
		service.reloadSettings();
		drive(20, 3);
		// the trip meters tick each second
		for (int s = 0; s < 15; s++)
			service.speedProvider.tick();
		// 222 m in 15 s
		assertEquals(14.8, service.speedProvider.getTrip(0).getAverageSpeed(), 1.5);
	}

	@Test
	public void profileResetReloadsTheRunningTripMeters() throws Exception {
		// the profile screen's reset asks the trip meters to reload on their next tick
		TrackLogger.requestReload();
		service.speedProvider.tick();
		drive(20, 2);
		assertEquals(111, service.speedProvider.getTrip(0).getTotalDistance(), 5);
	}

	@Test
	public void serviceNotifiesAndStopBroadcastClosesTheApp() throws Exception {
		drive(20, 2);
		service.onIdle();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(2, n.actions.length);
		// the notification's Exit action and the dock receiver both send ACTION_CONTROL with 2
		new DockReceiver().onReceive(app, new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
		idle();
		assertTrue(screen.get().isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void choosingAnotherPlayerPausesTheOnePlaying() {
		shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setIsMusicActive(true);
		AddressViewEx music = screen.get().findViewById(26);
		music.setMusicPlayer("com.example.player");
		Intent pause = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, pause.getAction());
		assertEquals("com.android.music", pause.getPackage());
	}

	@Test
	public void playTapSendsTheKeyAgainWhenThePlayerNeverAnswered() throws Exception {
		// no player here starts the music
		MediaControlView music = screen.get().findViewById(37);
		Field bounds = MediaControlView.class.getDeclaredField("playButtonBounds");
		bounds.setAccessible(true);
		Rect play = (Rect) bounds.get(music);
		int sent = shadowOf(app).getBroadcastIntents().size();
		for (int tap = 0; tap < 2; tap++) {
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
				music.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, play.centerX(), play.centerY(), 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		}
		// a press and a release of the play key for each tap
		assertEquals(sent + 4, shadowOf(app).getBroadcastIntents().size());
	}

	/** The host's geocoder, finding no address and counting the lookups. */
	@Implements(Geocoder.class)
	public static class EmptyGeocoder {
		static final AtomicInteger asked = new AtomicInteger();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			asked.incrementAndGet();
			return new ArrayList<Address>();
		}
	}

	@Test
	@Config(shadows = EmptyGeocoder.class)
	public void countryLookupThatFoundNothingIsAskedAgainAtTheNextStart() throws Exception {
		// the last network fix, whose country the screen looks up as it starts
		Location net = new Location(LocationManager.NETWORK_PROVIDER);
		net.setLatitude(45.76);
		net.setLongitude(4.84);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
		// each start tries three times
		for (int start = 0; start < 2; start++)
			Robolectric.buildActivity(UlysseSpeedometer.class).create();
		for (int i = 0; i < 100 && EmptyGeocoder.asked.get() < 6; i++)
			Thread.sleep(100);
		assertEquals(6, EmptyGeocoder.asked.get());
	}

	@Test
	public void dockingStartsTheScreen() {
		ProfileManager.getGlobalPrefs(app).edit().putBoolean("PREF_START_ON_DOCK", true).commit();
		new DockReceiver().onReceive(app, new Intent(UiModeManager.ACTION_ENTER_CAR_MODE));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(UlysseSpeedometer.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void menusOpenScreensAndToggleHudAndOrientation() {
		UlysseSpeedometer activity = screen.get();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer, 0, 0);
		assertEquals(TracksListActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.handleMenuAction(R.id.meters);
		assertEquals(MetersListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.handleMenuAction(R.id.hud);
		assertTrue(activity.hudMode);
		activity.onOrientationChosen(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void chosenOrientationIsRestoredAndPreselected() {
		UlysseSpeedometer activity = screen.get();
		activity.onOrientationChosen(3);
		// the preferences are read again on resume
		activity.reloadOnResume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		activity.onOrientationChosen(1);
		activity.showDialog(7);
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
	}

	@Test
	public void speedOverTheLimitPlaysTheAlarm() throws Exception {
		// a 50 mph limit, its tone for going over it picked in the limit editor
		Uri tone = Uri.parse("content://media/internal/audio/media/1");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AlertSettings limit = new AlertSettings(1, 50);
		limit.voice = true;
		ArrayList<AlertSettings> limits = new ArrayList<AlertSettings>();
		limits.add(limit);
		SpeedLimitUtils.saveLimits(limits, ProfileManager.getCurrentPrefs(app), 1);
		LimitEdit editor = Robolectric.buildActivity(LimitEdit.class, new Intent().putExtra("limit_id", "limit_ml_0_")).setup().get();
		editor.findViewById(R.id.btnSoundOver).performClick();
		ActivityController<AlarmPreference> alarm = Robolectric.buildActivity(AlarmPreference.class, shadowOf(editor).getNextStartedActivity()).setup();
		alarm.get().getListView().performItemClick(null, 1, 1);
		shadowOf(alarm.get()).receiveResult(shadowOf(alarm.get()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		alarm.pause();
		editor.findViewById(R.id.btnSave).performClick();
		service.reloadSettings();
		// 23.3 m/s is 52 mph: over the 50 mph limit, within its range
		drive(23.3f, 3);
		// the over tone is loaded into the alarm player (it starts when the alarm stream is audible)
		assertEquals(DataSource.toDataSource(app, tone), shadowOf(SoundPlayer.getInstance()).getDataSource());
		// with voice on, the announcer says the speed once its engine is up
		Field engine = TtsAnnouncer.class.getDeclaredField("tts");
		engine.setAccessible(true);
		TextToSpeech tts = (TextToSpeech) engine.get(TtsAnnouncer.getInstance(app));
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		drive(23.7f, 1);
		assertEquals("53", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void announcementBeforeTheEngineIsUpIsSpokenOnceItIs() throws Exception {
		TtsAnnouncer.getInstance(app).release();
		TtsAnnouncer announcer = TtsAnnouncer.getInstance(app);
		announcer.announce("52");
		Field engine = TtsAnnouncer.class.getDeclaredField("tts");
		engine.setAccessible(true);
		TextToSpeech tts = (TextToSpeech) engine.get(announcer);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("52", shadowOf(tts).getLastSpokenText());
	}

	File waitForFiles(String folder) throws InterruptedException {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		for (int i = 0; i < 50 && (dir.list() == null || dir.list().length == 0); i++)
			Thread.sleep(100);
		return dir;
	}

	@Test
	public void storageDeniedWhenRecordingStartsKeepsTheScreen() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		UlysseSpeedometer activity = screen.get();
		// the start's location request is granted
		activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		// recording starts on the move: its rationale is allowed, then the system request denied
		((TripStatView) activity.findViewById(100)).onSizeChanged(1, 0);
		drive(20, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		idle();
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void recordingFromTheTripMenuWritesTheTrack() throws Exception {
		TripStatView trip = (TripStatView) screen.get().findViewById(100);
		trip.onSizeChanged(1, 0);
		drive(20, 4);
		String file = waitForFiles("valnozo/tracks").list()[0];
		assertTrue(file.endsWith(".utrack"));
		// Record OFF: the file reads back with every moving point
		trip.onSizeChanged(2, 0);
		Track track = new Track("valnozo/tracks/", file, app, true);
		assertTrue(track.size() >= 4);
		assertEquals(48.853, track.getLast().getLatitude(), 1e-6);
	}

	final ArrayList<TimedCount> peaks = new ArrayList<TimedCount>();

	public void onEvent(TimedCount peak) {
		peaks.add(peak);
	}

	@Test
	public void peakSpeedSavesAScreenshot() throws Exception {
		// the max-speed shot switched on in the settings,
		// then armed by a tap on the dial's camera mark
		UlysseSpeedometer activity = screen.get();
		activity.handleMenuAction(R.id.settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		AppPreferencesActivity screen = Robolectric.buildActivity(AppPreferencesActivity.class, settings).setup().get();
		((CheckBoxPreference) screen.findPreference("PREF_MAXSPEED_SHOT_ENABLED")).setChecked(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		SpeedometerView meter = (SpeedometerView) activity.findViewById(23);
		meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)));
		Rect mark = meter.getMaxSpeedRect();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mark.centerX(), mark.centerY(), 0));
		idle();
		// the speed rises to a peak and falls: the location provider reports the peak to the screen
		EventBus.getDefault().register(this);
		drive(10, 1);
		drive(30, 1);
		drive(20, 1);
		EventBus.getDefault().unregister(this);
		assertEquals(1, peaks.size());
		assertTrue(waitForFiles("valnozo/screenshots").list()[0].endsWith(".jpg"));
	}

	@Test
	public void peakIsReportedAtThePeakFixTime() {
		GpsLocationProvider gps = new GpsLocationProvider(app);
		gps.trackingEnabled = true;
		EventBus.getDefault().register(this);
		long peak = 0;
		for (float speed : new float[] { 10, 30, 20 }) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setSpeed(speed);
			fix.setTime(time += 5000);
			if (speed == 30)
				peak = time;
			gps.onLocationChanged(fix);
		}
		EventBus.getDefault().unregister(this);
		assertEquals(peak, peaks.get(0).timeMillis);
	}
}
