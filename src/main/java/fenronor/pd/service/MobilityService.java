package fenronor.pd.service;

import fenronor.mobility.internal.AttributeStore;
import fenronor.mobility.internal.DeviceState;
import fenronor.mobility.internal.InstalledAppsTracker;
import fenronor.mobility.internal.LocationPoiTracker;
import fenronor.mobility.internal.LocationRecorder;
import fenronor.mobility.internal.LocationSensorManager;
import fenronor.mobility.internal.LocationTracker;
import fenronor.mobility.internal.LogManager;
import fenronor.mobility.internal.MotionDetector;
import fenronor.mobility.internal.PeriodicFlusher;
import fenronor.mobility.internal.PlaceTracker;
import fenronor.mobility.internal.ProfileBroadcaster;
import fenronor.mobility.internal.ServerConfigEntry;
import fenronor.mobility.internal.SystemTimeProvider;
import fenronor.mobility.internal.TrackingCoordinator;
import fenronor.mobility.internal.UserProfileConfigRequest;
import fenronor.mobility.internal.UserProfileManager;
import fenronor.mobility.internal.UserStateManager2;
import fenronor.pd.service.api.common.Point;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.appsdata.ApplicationsHistoryManager;
import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.usersleepdetection.UserSleepDetection;
import fenronor.pd.service.usersleepdetection.UserSleepState;
import fenronor.pd.service.userstate.EventSource;
import fenronor.pd.service.util.ServerAddresses;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The mobility service: keeps location tracking, the motion sensors and the parking detection running.
 */
public class MobilityService extends Service {

    public static final String TAG = "MobilityService";
    public static final String PREFERENCES_NAME = "fenronor_mobility";
    public static final String PREF_SERVER_URL = "server_url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";
    public static final String CAMERAS_FILE = "cameras.csv";
    public static final String FENRONOR_WALKING_TIME = "fenronor.pd.service.FENRONOR_WALKING_TIME";

    public static final int DEBUG_LOGCAT_OUTPUT = 1;
    public static final int DEBUG_PARK_ALL_OVER = 2;
    public static final int DEBUG_FLAG = 1;
    public static final int placeLogFlag = 2;
    public static int mDebugMode = 0;
    public static int logFlags = 0;

    public static String ACTIVITY_PACKAGE = "com.valnozo.speedometer";
    public static boolean EXTERNAL_PACKAGE = false;

    public static boolean termsPending = true;

    public static Context myContext;
    public static SharedPreferences mPreferencesData;
    public static int mExceptions = 0;
    public static String mExceptionStr = "";
    public static int mTotalTrials = 0;

    private static MobilityService instance;
    private static long nextAlarmTime;
    private static long lastMaintenanceTime;
    private static long pageRotationTime;
    private static long lastStartTime;
    private static boolean locationRequestRunning;
    private static String runningLocationRequestTag = "";
    private static boolean stationary = true;

    public int fixes;
    public Location lastLocation;
    public int accelerometerSamples;
    public int gpsStatusEvents;
    public int trackingChanges;

    public LocationManager locationManager;
    public SensorManager sensorManager;
    public MainAlgorithm mainAlgorithm;
    public MobilityDetector mobilityDetector;
    public MotionDetector motionDetector;
    public LocationSensorManager locationSensorManager;
    public LocationTracker locationTracker;
    public UserStateManager2 userStateManager;
    public PeriodicFlusher periodicFlusher;
    public ServerConfigEntry serverConfig;
    public UserProfileConfigRequest poiCategoryConfig;
    public UserProfileManager userProfileManager;
    public PlaceTracker placeTracker;
    public LocationRecorder locationRecorder;
    public LocationPoiTracker poiTracker;
    public UserSleepDetection sleepDetection;
    public LocationAlert locationAlert;
    public GeoFenceAlert geoFenceAlert;
    public SpeedControl speedControl;
    public TrackingCoordinator trackingCoordinator;
    public boolean tracking;
    public boolean walking;

    public final FixListener locationListener = new FixListener(this);
    public final AccelerometerListener sensorListener = new AccelerometerListener(this);
    public final GpsStatusListener gpsStatusListener = new GpsStatusListener(this);
    public final TrackingListener trackingListener = new TrackingListener(this);
    public final ServiceDeviceState deviceState = new ServiceDeviceState(this);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        myContext = this;
        mPreferencesData = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        ACTIVITY_PACKAGE = getPackageName();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mainAlgorithm = new MainAlgorithm();
        mainAlgorithm.init();
        // no parking spot known yet (-1000)
        mainAlgorithm.set_state(0, 0, -1000, -1000, 0, 0, 0, System.currentTimeMillis(), -1, false, -1, 0);
        mobilityDetector = new MobilityDetector();
        mobilityDetector.init();
        motionDetector = new MotionDetector();
        motionDetector.reset();
        speedControl = new SpeedControl(this, CAMERAS_FILE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("start " + (intent != null ? intent.getAction() : null));
        if (locationTracker != null && locationTracker.isActive()) {
            // the location tracker's alarm (AlarmReceiver) starts the service again for its next round
            locationTracker.requestLocation();
        }
        startTracking();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static MobilityService getInstance() {
        return instance;
    }

    /**
     * Registers the location, sensor and GPS status listeners and creates the tracking parts. Without the location
     * permission it starts none of them, so that a later start asks again.
     */
    public static void startTracking() {
        MobilityService service = instance;
        if (service == null || service.tracking) {
            return;
        }
        service.tracking = true;
        try {
            service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                    service.locationListener);
        } catch (SecurityException e) {
            log("no location permission");
            service.tracking = false;
            return;
        }
        Sensor accelerometer = service.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            service.sensorManager.registerListener(service.sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        service.createTrackingParts();
    }

    private void createTrackingParts() {
        try {
            locationSensorManager = new LocationSensorManager(this);
        } catch (Exception e) {
            partStopped("LocationSensorManager", e);
        }
        try {
            LocationTracker tracker = LocationTracker.getInstance();
            tracker.init(locationSensorManager, this);
            tracker.start(TAG, !stationary, stationary);
            locationTracker = tracker;
        } catch (Exception e) {
            partStopped("LocationTracker", e);
        }
        try {
            userStateManager = new UserStateManager2(this, deviceState);
        } catch (Exception e) {
            partStopped("UserStateManager2", e);
        }
        try {
            periodicFlusher = new PeriodicFlusher(this);
            serverConfig = new ServerConfigEntry(this, deviceState, periodicFlusher, true);
            poiCategoryConfig = new UserProfileConfigRequest(this, deviceState, periodicFlusher, true);
            userProfileManager = new UserProfileManager(new AttributeStore(this), serverConfig, poiCategoryConfig,
                    new InstalledAppsTracker(new ApplicationsHistoryManager(new JSONObject()), true),
                    new ProfileBroadcaster(this, true), true);
        } catch (Exception e) {
            partStopped("ConfigManager", e);
        }
        try {
            placeTracker = new PlaceTracker(this, userStateManager, new PlaceTracker.StateListener() {
                @Override
                public boolean isEnabled() {
                    return (logFlags & DEBUG_FLAG) > 0;
                }

                @Override
                public void onEvent() {
                    onWifiScanDue();
                }
            }, userProfileManager);
        } catch (Exception e) {
            partStopped("PlaceTracker", e);
        }
        try {
            locationRecorder = new LocationRecorder(this);
        } catch (Exception e) {
            partStopped("LocationRecorder", e);
        }
        try {
            poiTracker = new LocationPoiTracker(this, getServerUrl());
            poiTracker.listeners.add(new LocationPoiTracker.Listener() {
                @Override
                public void onPoiChanged(POI poi) {
                }

                @Override
                public void onPoiScored(POI poi, float weight) {
                    if (userStateManager != null) {
                        userStateManager.dispatchEvent(EventSource.POI_SCORE, weight, poi);
                    }
                }
            });
        } catch (Exception e) {
            partStopped("LocationPoiTracker", e);
        }
        sleepDetection = new UserSleepDetection(new SystemTimeProvider(), motionDetector,
                new UserSleepDetection.SleepStateCallback() {
                    @Override
                    public boolean hasConfidenceBoost() {
                        return ((BatteryManager) getSystemService(Context.BATTERY_SERVICE)).isCharging();
                    }

                    @Override
                    public void onSleeping(float confidence) {
                        if (userStateManager != null) {
                            userStateManager.dispatchEvent(EventSource.SLEEP, confidence);
                        }
                    }

                    @Override
                    public boolean isUserActive() {
                        return !stationary;
                    }

                    @Override
                    public void onAwake(float confidence) {
                        if (userStateManager != null) {
                            userStateManager.dispatchEvent(EventSource.AWAKE, confidence);
                        }
                    }
                });
        sleepDetection.sessionStart = System.currentTimeMillis();
        sleepDetection.stateInfo.state = UserSleepState.MOVING;
        sleepDetection.enabled = true;
        try {
            locationAlert = new LocationAlert(this);
            geoFenceAlert = new GeoFenceAlert(this);
        } catch (Exception e) {
            partStopped("LocationAlert", e);
        }
        try {
            trackingCoordinator = new TrackingCoordinator(this, trackingListener);
        } catch (Exception e) {
            partStopped("TrackingCoordinator", e);
        }
    }

    /**
     * A part whose hidden strings can't be read (their tables are empty) stops here; the service goes on without it.
     */
    void partStopped(String part, Exception e) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, part, e);
    }

    private void stopTracking() {
        if (!tracking) {
            return;
        }
        tracking = false;
        locationManager.removeUpdates(locationListener);
        sensorManager.unregisterListener(sensorListener);
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    public void onFix(Location location) {
        lastLocation = location;
        fixes++;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, location);
        runMainAlgorithm(location);
        if (locationRecorder != null) {
            try {
                locationRecorder.handleLocation(location, System.currentTimeMillis());
            } catch (Exception e) {
                partStopped("LocationRecorder", e);
                locationRecorder = null;
            }
        }
        sleepDetection.updateSleepState();
        if (locationAlert != null) {
            // mode 1: driving (the alerts allow 50 m/s), moving: walking (2 m/s); a good fix is within 100 m
            locationAlert.onLocationUpdate(location.getSpeed() > MainAlgorithm.DRIVING_SPEED ? 1 : 0, walking,
                    location.getAccuracy() < 100, location);
        }
        if (poiTracker != null) {
            try {
                poiTracker.onLocation(location, stationary ? 0 : 1);
            } catch (Exception e) {
                partStopped("LocationPoiTracker", e);
                poiTracker = null;
            }
        }
        if (placeTracker != null) {
            try {
                placeTracker.onLocationUpdate(location);
            } catch (Exception e) {
                partStopped("PlaceTracker", e);
                placeTracker = null;
            }
        }
        speedControl.checkAlert(this, location.getLongitude(), location.getLatitude(), (int) location.getSpeed(),
                (int) location.getBearing(), false);
    }

    /**
     * Feeds a fix to the parking detection: a fix faster than the driving speed counts as driving, a slower moving
     * fix (or the accelerometer's motion while not driving) as walking.
     */
    private void runMainAlgorithm(Location location) {
        boolean driving = location.getSpeed() > MainAlgorithm.DRIVING_SPEED;
        boolean walking = !driving && (location.getSpeed() >= 0.5f || mobilityDetector.getState() == 1);
        int state = mainAlgorithm.getState();
        mainAlgorithm.run(state >= 3, state == 1, walking, driving ? 1 : 0, walking ? 1 : 0, 0, 0,
                location.getLatitude(), location.getLongitude(), location.getSpeed(), 1, 0, location.getAccuracy(),
                false, 0, location, false, 0, 0, 0, false, 0);
        this.walking = walking;
        stationary = !driving && !walking;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DETECTION, mainAlgorithm.getState(),
                mainAlgorithm.getParkingSpotLat(), mainAlgorithm.getParkingSpotLong());
    }

    /**
     * The place tracker asks for the access points around: it gets those of the latest Wi-Fi scan.
     */
    private void onWifiScanDue() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ArrayList<String> aids = new ArrayList<String>();
        if (wifi != null && wifi.getScanResults() != null) {
            for (ScanResult result : wifi.getScanResults()) {
                aids.add(result.BSSID);
            }
        }
        placeTracker.onScanResults(lastLocation, aids);
    }

    public static void notifyEvent(MobilityService service, int event) {
        log("event " + event);
    }

    public static void startMainLoop(int reason) {
        log("main loop " + reason);
        startTracking();
    }

    /**
     * Feedback beep of the detection (its sound number is logged); only when beeps are enabled.
     */
    public static void playSound(int sound) {
        if (!isBeepEnabled() || instance == null) {
            return;
        }
        log("sound " + sound);
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    public static boolean isStable() {
        return instance == null || instance.mobilityDetector.getState() == 0;
    }

    public static boolean isStationary() {
        return stationary;
    }

    public static boolean isDebugLoggingEnabled() {
        return (mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0;
    }

    public static void log(String message) {
        if (isDebugLoggingEnabled()) {
            Log.d(TAG, message);
        }
    }

    public static void SendLogToServer(String message) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.NETWORK, message);
    }

    private static SharedPreferences prefs() {
        return mPreferencesData;
    }

    public static boolean isAutoStartEnabled() {
        return prefs() != null && prefs().getBoolean("auto_start", true);
    }

    public static String getStartMode() {
        return prefs() == null ? "" : prefs().getString("start_mode", "");
    }

    public static int getFeedbackLevel() {
        return prefs() == null ? 0 : prefs().getInt("feedback_level", 0);
    }

    public static boolean isFeedbackMuted() {
        return prefs() != null && prefs().getBoolean("feedback_muted", false);
    }

    public static boolean isBeepEnabled() {
        return prefs() != null && prefs().getBoolean("beep", false);
    }

    public static boolean isLocationListenerEnabled() {
        return prefs() == null || prefs().getBoolean("location_listener", true);
    }

    public static boolean isLocationUpdatesEnabled() {
        return prefs() == null || prefs().getBoolean("location_updates", true);
    }

    public static void WriteIntToPreferences(String key, int value) {
        mPreferencesData.edit().putInt(key, value).apply();
    }

    public static String getServerUrl() {
        return prefs() == null ? DEFAULT_SERVER_URL : prefs().getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * Points an address of the SDK's servers at the server setting (this machine by default), keeping its path.
     */
    public static String serverUrl(String url) {
        Uri server = Uri.parse(getServerUrl());
        return Uri.parse(url).buildUpon().scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority())
                .build().toString();
    }

    public static long getNextAlarmTime() {
        return nextAlarmTime;
    }

    public static void setNextAlarmTime(long time) {
        nextAlarmTime = time;
    }

    public static long getLastMaintenanceTime() {
        return lastMaintenanceTime;
    }

    public static void setLastMaintenanceTime(long time) {
        lastMaintenanceTime = time;
    }

    public static long getPageRotationTime() {
        return pageRotationTime;
    }

    public static void setPageRotationTime(long time) {
        pageRotationTime = time;
    }

    public static void setLocationRequestRunning(boolean running) {
        locationRequestRunning = running;
    }

    public static void setRunningLocationRequestTag(String tag) {
        runningLocationRequestTag = tag;
    }

    public static void onLastStartChanged() {
        lastStartTime = System.currentTimeMillis();
    }

    public static void onDatabaseUpgraded() {
        lastMaintenanceTime = 0;
        pageRotationTime = 0;
    }

    public static int getResourseIdByName(String packageName, String type, String name) {
        return myContext.getResources().getIdentifier(name, type, packageName);
    }

    /**
     * The service's location listener: records each fix it is given.
     */
    public static class FixListener implements LocationListener {

        private final MobilityService service;

        public FixListener(MobilityService service) {
            this.service = service;
        }

        @Override
        public void onLocationChanged(Location location) {
            service.onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * The service's accelerometer listener.
     */
    public static class AccelerometerListener implements SensorEventListener {

        private final MobilityService service;

        public AccelerometerListener(MobilityService service) {
            this.service = service;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            service.accelerometerSamples++;
            service.mobilityDetector.detect(event.values[0], event.values[1], event.values[2]);
            if (service.motionDetector != null) {
                try {
                    service.motionDetector.onAcceleration(service, event.values[0], event.values[1], event.values[2]);
                } catch (Exception e) {
                    service.partStopped("MotionDetector", e);
                    service.motionDetector = null;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * The service's GPS status listener.
     */
    public static class GpsStatusListener implements GpsStatus.Listener {

        private final MobilityService service;

        public GpsStatusListener(MobilityService service) {
            this.service = service;
        }

        @Override
        public void onGpsStatusChanged(int event) {
            service.gpsStatusEvents++;
        }
    }

    /**
     * The service's listener on the tracking records.
     */
    public static class TrackingListener implements TrackingCoordinator.Listener {

        private final MobilityService service;

        public TrackingListener(MobilityService service) {
            this.service = service;
        }

        @Override
        public void onChanged() {
            service.trackingChanges++;
        }

        @Override
        public void onReady() {
        }
    }

    /**
     * The service's device state and configuration, read from its preferences.
     */
    public static class ServiceDeviceState implements DeviceState {

        private final MobilityService service;

        public ServiceDeviceState(MobilityService service) {
            this.service = service;
        }

        private SharedPreferences prefs() {
            return service.getSharedPreferences(MobilityService.PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        public int getConfigRefreshHours() {
            return prefs().getInt("config_refresh_hours", 24);
        }

        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        public String getServerUrl(ServerAddresses address) {
            return MobilityService.getServerUrl() + address.path;
        }

        public String getApiKey() {
            return prefs().getString("api_key", "");
        }

        @Override
        public boolean isPrimaryHomeConfirmed() {
            return prefs().getBoolean("primary_home_confirmed", false);
        }

        @Override
        public boolean isSecondaryHomeConfirmed() {
            return prefs().getBoolean("secondary_home_confirmed", false);
        }

        @Override
        public boolean wasWalking() {
            return service.walking;
        }

        @Override
        public float getStateScore() {
            return service.mobilityDetector.getState();
        }

        public Location getLastLocation() {
            return service.lastLocation;
        }

        private Point getPlace(String key) {
            SharedPreferences prefs = prefs();
            if (!prefs.contains(key + "_lat")) {
                return null;
            }
            return new Point(prefs.getFloat(key + "_lat", 0), prefs.getFloat(key + "_lon", 0));
        }

        public Point getHomePlace() {
            return getPlace("home");
        }

        public Point getOfficePlace() {
            return getPlace("office");
        }
    }
}
