package com.valnozo.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valnozo.core.R;
import com.valnozo.core.data.RouteRecord;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.events.GpsLocationProvider;
import com.valnozo.core.overlay.OverlayManager;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.sensors.AddressFinder;
import com.valnozo.core.sensors.BatteryMonitor;
import com.valnozo.core.sensors.CompassTool;
import com.valnozo.core.sensors.GpsTool;
import com.valnozo.core.sensors.RacingTool;
import com.valnozo.core.sensors.SpeedAlarmPanel;
import com.valnozo.core.sensors.TrackLogger;
import com.valnozo.core.sensors.UnitsFormatter;
import com.valnozo.core.trip.TrackPlayer;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.widget.ListenerList;

/**
 * Background speedometer service. It keeps the location provider and a second set of the screen's
 * tools running; the screen hands its tool views over to these tools once bound, so readings go on
 * while the screen is paused. A notification shows the last speed and today's distance.
 */
public class UlysseSpeedoService extends Service {

	private static final int NOTIFICATION_ID = 1;

	public class LocalBinder extends Binder {
		public UlysseSpeedoService getService() {
			return UlysseSpeedoService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	// tools that take over the views of the screen's tools
	public AddressFinder addressFinder = null;
	public BatteryMonitor batteryMonitor = null;
	public CompassTool compassTool = null;
	public GpsTool gpsTool = null;
	public RacingTool racingTool = null;
	public SpeedAlarmPanel limitsPanel = null;
	public TrackLogger speedProvider = null;

	private GpsLocationProvider locationProvider = null;
	private MotionSensorHandler motionSensor = null;
	private SpeedNotification notification = null;
	private OverlayManager overlayManager = null;
	private Class<?> activityClass = null;
	private RouteRecord lastSample = null;

	private boolean sensorsRunning = false;
	private boolean maxSpeedShot = false;
	private boolean uiShown = false;
	private boolean stopping = false;

	private final Handler handler = new Handler();

	private final Runnable tickTask = new Runnable() {
		public void run() {
			speedProvider.tick();
			racingTool.tick();
			compassTool.tick();
			updateNotification();
			overlayManager.updateOverlays(true);
			if (sensorsRunning)
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		addressFinder = new AddressFinder(this);
		batteryMonitor = new BatteryMonitor(this);
		compassTool = new CompassTool(this);
		gpsTool = new GpsTool(this);
		racingTool = new RacingTool(this);
		limitsPanel = new SpeedAlarmPanel(this);
		speedProvider = new TrackLogger(this);

		gpsTool.addListener(limitsPanel);
		gpsTool.addListener(compassTool);

		motionSensor = new MotionSensorHandler(this);
		overlayManager = new OverlayManager(this);
		reloadSettings();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The screen starts the service with SPEEDO_START; the sensors run from then on.
		if (intent != null && intent.getIntExtra("com.valnozo.speedo.SPEEDO_START", 0) == 1) {
			stopping = false;
			startSensors();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopSensors();
		motionSensor.unregister();
		speedProvider.saveTripBodies();
		overlayManager.destroy();
		super.onDestroy();
	}

	/** The activity class the notification opens. */
	public void setActivityClass(Class<?> cls, Context context) {
		activityClass = cls;
		notification = null;
		updateNotification();
	}

	public void setLastSample(RouteRecord sample) {
		lastSample = sample;
	}

	/** Rereads the profile settings into every tool and the overlay windows. */
	public void reloadSettings() {
		UnitsFormatter.getInstance(this).loadPreferences();
		addressFinder.onReset();
		batteryMonitor.onReset();
		compassTool.onReset();
		gpsTool.onReset();
		racingTool.onReset();
		limitsPanel.onReset();
		speedProvider.onReset();

		SharedPreferences prefs = ProfileManager.getActivePrefs(this);
		motionSensor.unregister();
		if (prefs != null && prefs.getBoolean("PREF_AUTO_NIGHT", true))
			motionSensor.register();
		// the peak-speed screenshot armed on the speedometer's camera mark
		maxSpeedShot = prefs != null && prefs.getBoolean("PREF_MAXSPEED_SHOT", false)
				&& prefs.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false);
		if (locationProvider != null)
			locationProvider.trackingEnabled = maxSpeedShot;
		// the overlay windows are shown again with the reread tool boxes and apps
		overlayManager.setSpeedEnabled(false);
		reloadOverlayApps();
		overlayManager.updateOverlays(true);
	}

	public void startSensors() {
		if (!sensorsRunning) {
			sensorsRunning = true;
			if (locationProvider == null)
				locationProvider = new GpsLocationProvider(this);
			else
				locationProvider.start();
			locationProvider.trackingEnabled = maxSpeedShot;
			addressFinder.setActive(false);
			compassTool.setActive(false);
			gpsTool.setPaused(false);
			batteryMonitor.setReceiving(false);
			racingTool.setPaused(false);
			limitsPanel.setEventsEnabled(false);
			speedProvider.setStopped(false);
			handler.postDelayed(tickTask, 1000);
		}
	}

	public void stopSensors() {
		if (sensorsRunning) {
			sensorsRunning = false;
			handler.removeCallbacks(tickTask);
			locationProvider.stop();
			addressFinder.setActive(true);
			compassTool.setActive(true);
			gpsTool.setPaused(true);
			batteryMonitor.setReceiving(true);
			racingTool.setPaused(true);
			limitsPanel.setEventsEnabled(true);
			speedProvider.setStopped(true);
		}
	}

	/** Registers the location listener again, e.g. after the location permission was granted. */
	public void restartSensors() {
		if (sensorsRunning) {
			locationProvider.stop();
			locationProvider.start();
		} else {
			startSensors();
		}
	}

	public void onUiShown() {
		uiShown = true;
		updateNotification();
	}

	public void onUiHidden() {
		uiShown = false;
	}

	public void onIdle() {
		updateNotification();
	}

	/** Stops the sensors and the service, and takes the notification away. */
	public void requestStop() {
		stopping = true;
		stopSensors();
		stopForeground(true);
		stopSelf();
	}

	// track replay for the map screen
	public void configureLocation(int control, int parameter) {
		TrackPlayer.getInstance(this).control(control, parameter);
	}

	public boolean isPlaying() {
		return TrackPlayer.getInstance(this).isPlaying();
	}

	// the player reports to the service, which passes its events on to the bound screens
	private final ListenerList<TrackPlayer.PlaybackListener> playbackListeners = new ListenerList<TrackPlayer.PlaybackListener>();
	private TrackPlayer.PlaybackListener playbackRelay = null;

	public void addListener(int trackIndex, TrackPlayer.PlaybackListener listener) {
		if (playbackRelay == null) {
			playbackRelay = new TrackPlayer.PlaybackListener() {
				public void onLocation(final Location location) {
					playbackListeners.dispatch(new ListenerList.ListenerCallback<TrackPlayer.PlaybackListener>() {
						public void call(TrackPlayer.PlaybackListener l) {
							l.onLocation(location);
						}
					});
				}

				public void onEnd() {
					playbackListeners.dispatch(new ListenerList.ListenerCallback<TrackPlayer.PlaybackListener>() {
						public void call(TrackPlayer.PlaybackListener l) {
							l.onEnd();
						}
					});
				}
			};
			TrackPlayer.getInstance(this).addListener(playbackRelay);
		}
		if (trackIndex >= 0)
			TrackPlayer.getInstance(this).setTrack(TrackStore.getTrack(trackIndex));
		playbackListeners.add(listener);
	}

	public void removeListener(TrackPlayer.PlaybackListener listener) {
		playbackListeners.remove(listener);
	}

	/** Switches the overlays over other apps on or off (the overlay setting of the current profile). */
	public void toggleOverlays() {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
			prefs.edit().putInt("PREF_OVERLAY_MODE", prefs.getInt("PREF_OVERLAY_MODE", 0) != 0 ? 0 : 1).commit();
		overlayManager.loadPreferences();
		overlayManager.updateOverlays(true);
	}

	// the overlay list screens: test an app's placement, reload the list after a change
	public void showOverlayText(String pkg) {
		overlayManager.setTestedApp(pkg);
	}

	public void setTestedOverlayApp(String pkg) {
		overlayManager.setTestedApp(pkg);
	}

	public void hideOverlay() {
		overlayManager.stopTest();
	}

	public void reloadOverlayApps() {
		overlayManager.loadPreferences();
		overlayManager.loadOverlayApps();
	}

	public void onClientBound() {
		overlayManager.setEditing(true);
	}

	public void onClientUnbound() {
		overlayManager.setEditing(false);
	}

	private void updateNotification() {
		if (stopping || activityClass == null)
			return;
		TripStatus today = speedProvider.getTrip(1);
		UnitsFormatter units = UnitsFormatter.getInstance(this);
		float speed = (float) (speedProvider.currentSpeed * units.getSpeedFactor());
		if (notification == null)
			notification = new SpeedNotification(this, (int) speed, activityClass);
		Notification n = notification.buildSummaryNotification(R.drawable.icon, (int) speed, speed,
				(float) (today.getTotalDistance() * units.getDistanceFactor()), today.getTotalTime() / 1000L,
				units.getSpeedUnits(), units.getDistanceUnits());
		if (sensorsRunning)
			startForeground(NOTIFICATION_ID, n);
		else
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
	}
}
