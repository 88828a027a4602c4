/*
 * Base activity of a speedometer dashboard: it builds the feature tools and their views, binds to
 * a background speed service, and hands those views to the service once every one exists. onCreate
 * registers receivers, seeds and loads preferences, starts the service, builds the tools and main
 * view, and sets up orientation handling. onResume binds the service, starts a one-second timer
 * and shows the EULA, what's-new, burn-in and permission prompts in turn; onPause saves the view
 * mode, unbinds or stops the service and cancels the timer. Each timer tick runs periodicUpdate on
 * the UI thread, which retries bindSensors until serviceReady is true and then applies the saved
 * startup view. Static fields such as appContext, paused and instanceCount are shared by every
 * instance, and subclasses supply the service activity class and optional hooks.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.GeocodeRequest;
import com.valnozo.util.GeocodeTask;
import com.valnozo.util.ResolverAdapter;
import com.valnozo.util.ToolView;
import com.valnozo.core.applauncher.AppCacheStore;
import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.applauncher.AppLauncherActivity;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.core.arrow.TripMenuAdapter;
import com.valnozo.core.data.RouteRecord;
import com.valnozo.core.preferences.AppPreferencesActivity;
import com.valnozo.core.preferences.InstallationId;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.screenshot.ShotsListActivity;
import com.valnozo.core.sensors.AddressFinder;
import com.valnozo.core.sensors.BatteryMonitor;
import com.valnozo.core.sensors.CompassTool;
import com.valnozo.core.sensors.GpsTool;
import com.valnozo.core.sensors.RacingTool;
import com.valnozo.core.sensors.SpeedAlarmPanel;
import com.valnozo.core.sensors.TrackLogger;
import com.valnozo.core.sensors.TripTimerPanel;
import com.valnozo.core.sensors.UnitsFormatter;
import com.valnozo.core.service.MotionSensorHandler;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.views.ExtendedToolView;
import com.valnozo.core.widget.BluetoothController;
import com.valnozo.core.widget.OrientationProcessor;
import com.valnozo.core.widget.TtsAnnouncer;
import com.valnozo.toolcore.events.TimedCount;
import com.valnozo.toolcore.help.HelpActivity;
import com.valnozo.toolcore.imaging.ScreenshotUtils;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.ImageWriter;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for shared preference changes, geocode results, tool view actions, completion of the
 * permission flow and sensor orientation changes; each callback is implemented further down.
 */
public abstract class SpeedometerBaseActivity extends BaseRefreshActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GeocodeTask.GeocodeCallback, 
		ToolView.ActionListener, PermissionsChecker.PermissionsListener, OrientationProcessor.OrientationListener
{
	/**
	 * Tag used for every log call in this class, including the ones from the static GPS assistance
	 * thread.
	 */
	private static String logTag = "SpeedometerBaseActivity";

	/**
	 * Set to the most recently created instance in onCreate; the static GPS assistance thread and
	 * several dialog callbacks read preferences through it, so it must be set before
	 * requestGpsAssistance runs.
	 */
	static protected Context appContext = null;

	/**
	 * Static and shared by all instances, starting as true; onResume clears it and onPause sets it
	 * back, and shutdownServices runs only when onPause sees it still cleared, so a second pause
	 * does not repeat the shutdown.
	 */
	static protected boolean paused = true;

	/**
	 * Parses the legacy string form of the API level once; the integer is compared against 5, 9
	 * and 13 in the version checks below.
	 */
	public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	
	protected static String exitCarModeAction = "android.app.action.EXIT_CAR_MODE"; //$NON-NLS-1$
	protected static String exitDeskModeAction = "android.app.action.EXIT_DESK_MODE"; //$NON-NLS-1$

	// Counter to estimate how many instances of application are running
	protected static int instanceCount = 0;

	
	/**
	 * Kept parallel with permissionRationales: entry i of one array pairs with entry i of the
	 * other in requestStartupPermissions, so both must keep the same length and order.
	 */
	private final static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private final static int[] permissionRationales = new int[]{R.string.rationale_fine_location, R.string.rationale_coarse_location};
	
	/* GPS assistance data was injected */
	static protected boolean gpsAssistanceLoaded = false;

	// shows up if application is not licensed
	private static boolean unlicensedShown = false;
	
	private static int spareCounter = 0;
	
	/**
	 * Static flag written only by ScreenStateReceiver; true while the display is on.
	 */
	public static boolean screenOn = true;

	protected boolean locationRequested = false;
	
	/**
	 * Obtained in onCreate and used there once to read the last known network location.
	 */
	protected LocationManager locationManager = null;
	
	/* GPS status receiver */
	protected LocationProcessor gpsStatus = null;

	/**
	 * Created when the activity object is constructed on the main thread, so runnables posted to
	 * it (secondTask from the timer thread) run on the UI thread.
	 */
	protected Handler uiHandler = new Handler();

	/**
	 * These tools are created in onCreate and start out owning their views; bindSensors later
	 * moves each view to the matching tool inside the bound service.
	 */
	public RacingTool  racingTool = null;
	public TrackLogger tripComputer = null;
	public GpsTool gpsTool = null;

	public SpeedAlarmPanel  limitsPanel = null;
	public TripTimerPanel tripTimerPanel = null;
	public AddressFinder addressFinder = null;
	public CompassTool compassTool = null;
	public BatteryMonitor batteryMonitor = null;

	
	/**
	 * Created once by ensureMainView and wrapped in mainContainer; most UI methods below
	 * dereference it without a null check, so they assume onCreate reached ensureMainView.
	 */
	protected WorkspaceBase mainView = null;
	
	// main view setting
	protected boolean fullScreen = true;
	
	/* orientation change listener */
	protected OrientationProcessor orientationController = null;

	/* Android older than GingerBread */
	protected boolean olderDevice = false;
	
	/* Lock orientation after the device keeps it for a while */
	protected boolean fixOrientation = false;

	/* Flag indicating whether assistance information was requested */
	protected boolean assistanceRequested = false;
	
	/**
	 * Registered in onCreate for the control and overlay-switch actions and unregistered in
	 * exitApp.
	 */
	protected ControlReceiver controlReceiver = new ControlReceiver();

	/* Exit when undocked */
	protected boolean undockOnExit = true;
	/* Turn off on power cable disconnection */
	protected boolean stopOnPowerOff = false;
	
	/* installation profile string and its parsed fields */
	protected String currentProfile = null;
	/**
	 * Stays null unless the installation id splits into exactly five fields; it is passed to the
	 * service through setLastSample on connect and resume.
	 */
	protected RouteRecord profile = null;
	
	/* Bluetooth adapter control */
	protected BluetoothController bluetoothMonitor = null;
	
	/**
	 * Recreated on each visible onResume and cancelled in both onPause and exitApp, so at most one
	 * one-second timer runs while the activity is shown.
	 */
	protected Timer refreshTimer = null;
	
  	/**
  	 * Created lazily in onCreate for the country lookup; its request code 100 is the one onResult
  	 * checks.
  	 */
  	private GeocodeTask geocodeTask = null;
	private boolean unusedFlag = false;

	/**
	 * Built in onCreate by requestStartupPermissions; checkPermissions, onRequestPermissionsResult
	 * and onActivityResult all forward to it without a null check.
	 */
	private PermissionsChecker permissionHelper = null;
	/**
	 * The first checkPermissions call runs the full check and sets this; later calls only refresh
	 * the helper.
	 */
	protected boolean permissionsChecked = false;
	
	/* Allows starting the mobility service */
	protected boolean allowBackground = true;

	private LocationStarter locationStarter = null;

	/**
	 * Guards startMobilityService so the mobility service is started at most once per onCreate;
	 * onCreate resets it to false.
	 */
	private boolean mobilityStarted = false;
	/**
	 * Set when the permission flow finishes before the service is connected; onServiceConnected
	 * consumes it by restarting the sensors.
	 */
	private boolean connectPending = false;

	/** Receiver of screen on/off events
	 */
	private BroadcastReceiver screenStateReceiver = null;

	/**
	 * Drawer that wraps mainView; opening it is how the UI is suspended and closing it how it is
	 * resumed.
	 */
	protected DrawerMenuView mainContainer = null;
	/**
	 * Parsed from PREF_DEVICE_ORIENTATION in loadPreferences; onCreate maps 0 to free rotation, 5
	 * and 6 to listener-driven rotation modes, and 1 to 4 to fixed orientations.
	 */
	int devicePreference = 0;
	/**
	 * Holds a Configuration orientation value, refreshed on resume and compared in
	 * onConfigurationChanged so layout is redone only on a real change.
	 */
	protected int currentOrientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * Installed version read in onResume; stays 0 when the package information cannot be read.
	 */
	protected int versionCode = 0;
	
	/**
	 * True only on a fresh install as decided in loadPreferences; the first periodicUpdate clears
	 * it and calls onFirstRun once.
	 */
	protected boolean firstRun = false;
	/**
	 * Cleared the first time bindSensors reports every view handed over, so applyStartupView runs
	 * once per activity instance.
	 */
	protected boolean startupPending = true;
	
	/**
	 * Location shared by the share dialog; when it is null the dialog builds its message from an
	 * empty Location instead.
	 */
	Location lastLocation = null;
	
	// screen orientation is locked
	protected boolean orientationLocked = false;
	// seconds counted before locking orientation
	protected int stationaryTicks = 0;
	
	/* Reserved parameters */
	protected int reserveA = 0;
	protected int reserveB = 0;
	protected int reserveC = 0;
	protected int reserveD = 0;
	// Current orientation mode: 0 - reverse landscape, 1 - portrait, 2 - landscape, 3 - reverse portrait
	protected int orientationMode = 1;
	protected int reserveE = 0;
	protected int reserveF = 0;

	protected int hintA = -1;
	protected int hintB = -1;
	protected int hintC = -1;
	protected int hintD = -1;

	/**
	 * With a 200 ms period this derives 1000 / 200 = 5 ticks per second; changing the period
	 * changes the tick rate the same way.
	 */
	protected int updatePeriodMs = 200;
	protected int updateTicksPerSecond = 1000 / updatePeriodMs;
	protected int tickCounter = 0;
	/**
	 * Wall-clock second, in whole seconds since the epoch, of the last periodicUpdate; both
	 * runnables below compare against it or set it.
	 */
	protected long lastSecond = 0;

	/**
	 * Runs every updatePeriodMs while not paused but calls periodicUpdate at most once per
	 * wall-clock second, then reposts itself; once paused is true it removes itself instead of
	 * reposting.
	 */
	private Runnable periodicTask = new Runnable() {
		public void run() {
            // Integer division drops the milliseconds, so at a 200 ms period about five runs see
            // the same second and only the first of them passes the comparison below.
            long now = System.currentTimeMillis() / 1000; // seconds
			if (now > lastSecond)
			{
				lastSecond = now;
				periodicUpdate();
			}
			
  			if (!paused) {
            	uiHandler.postDelayed(this, updatePeriodMs);
            }
            else
            	uiHandler.removeCallbacks(this);
       }
	};	
	
	/**
	 * Posted to uiHandler by the one-second timer thread, so periodicUpdate always runs on the UI
	 * thread; it records the current second so periodicTask will not repeat the update within it.
	 */
	private Runnable secondTask = new Runnable() {
		public void run() {
			long now = System.currentTimeMillis() / 1000; // seconds
    		lastSecond = now;
    		periodicUpdate();
		}
	};
	
	/**
	 * Set whenever a child activity is started for a result and cleared at the top of
	 * onActivityResult.
	 */
	protected boolean activityResultPending = false;
	
	// HUD mode active
	public boolean hudMode = false;

	// loads application icons
	protected AppIconLoader iconLoader = null;

	// flag to set settings to service object as soon as it's instantiated 
	protected boolean settingsPending = false;

	/**
	 * Feed the ResolverAdapter of the share dialog; they must be set before dialog 3 is first
	 * created.
	 */
	protected Intent pickerIntent = null;
	protected Intent [] pickerIntents = null;

	protected int exitCode = 0;
	
	/**
	 * Read from PREF_ALLOW_BACKGROUND; when true shutdownServices only unbinds and the started
	 * service keeps running, when false it asks the service to stop first.
	 */
	protected boolean allowBackgroundService = true;
	
	// Reuse last screen orientation on start. 
	protected boolean keepLastOrientation = false;
	// same values as orientationMode
	protected int lastOrientation = -1;
	
	/**
	 * carModeForced is the preference value, while carModeRegistered tracks whether this activity
	 * is currently registered with the transitions delegate, so unregistering happens only after a
	 * registration.
	 */
	protected boolean carModeForced = false;
	protected boolean carModeRegistered = false;
	
	/**
	 * Result of bindService; unbindSpeedoService and the service calls below check it so they do
	 * not touch a connection that was never made.
	 */
	protected boolean serviceBound = false;
	protected boolean bluetoothActivated = false;
	
	/**
	 * The Bluetooth thread flips this with getAndSet, so only the first thread that finds it false
	 * goes on to enable the adapter.
	 */
	protected AtomicBoolean bluetoothEnablingFlag = new AtomicBoolean(false);
	/**
	 * Atomic copy of the paused state that background threads can read; the Bluetooth thread does
	 * nothing when it is set.
	 */
	protected AtomicBoolean pausedFlag = new AtomicBoolean(false);

	/** Bound speedometer service. */
	protected UlysseSpeedoService speedoService = null;

	/* connection to service with sensor data */
	protected final ServiceConnection speedoConnection = new ServiceConnection() {
		// Runs on the main thread once binding completes: it first applies any settings or sensor
		// restarts requested before the connection existed, then passes the activity class and
		// profile to the service and tries to attach the views.
		public void onServiceConnected(ComponentName name, IBinder service) {
			UlysseSpeedoService.LocalBinder binder = (UlysseSpeedoService.LocalBinder)service;
			speedoService = binder.getService();
			// settingsPending is set by applyServiceSettings when it ran before the connection;
			// reloading here keeps those settings from being lost.
			if (settingsPending) {
				settingsPending = false;
				speedoService.reloadSettings();
				speedoService.restartSensors();
				speedoService.onUiShown();
			}
			if (connectPending) {
				connectPending = false;
				speedoService.restartSensors();
			}
			
			// Any exception from the service here is swallowed so a failing service call cannot
			// stop the view handover below.
			try {
				if (speedoService != null) {
					speedoService.setActivityClass(getServiceClass(), appContext);
					speedoService.setLastSample(profile);
					speedoService.onIdle();
				}
			} catch (Exception e) {
			}

			// Views are handed over only while the activity is visible; when paused the next
			// periodicUpdate after resume retries.
			synchronized (serviceReady) {
				if (!serviceReady && !paused) {
					// send context object to let service schedule actions in UI thread
					bindSensors();
				}
			}
		}
		
		// Only the reference is cleared; serviceBound keeps its value until unbindSpeedoService
		// runs.
		public void onServiceDisconnected(ComponentName name) {
			speedoService = null;
		}
	};

	/**
	 * The activity class the service is told to use, passed on every connect and resume.
	 */
	protected abstract Class<?> getServiceClass();
	
	/**
	 * Becomes true only when bindSensors moved every tool view to the service in one pass; until
	 * then periodicUpdate keeps calling bindSensors.
	 */
	protected Boolean serviceReady = false; 
	/**
	 * Shown while the app picker is being built and dismissed in onActivityResult for request
	 * codes 14 and 16.
	 */
	protected ProgressDialog progressDialog = null;

	/**
	 * Persistent app lists for the left and right launcher areas, each backed by its own list and
	 * cache XML file; onActivityResult adds picked apps to them.
	 */
	public AppCacheStore primaryLauncher = null;
	public AppCacheStore mediaLauncher = null;

	/**
	 * Recorded by resumeService and pauseService when the service is not bound.
	 */
	protected boolean serviceStartPending = false;;
	protected boolean serviceResumePending = false;

	/**
	 * Leaves the app: stops the timer, optionally turns Bluetooth off, and with forced set also
	 * stops and unbinds the service before sending the task back and finishing the whole affinity.
	 */
	public void exitApp(boolean forced)
	{
		// onPause and onResume skip their visible-state work while this flag is set, so the
		// closing activity does not rebind the service on the way out.
		ThemeManager.enabled = true;
		
		try {
			// The exit-intent path in onCreate calls this before the receiver is registered, so
			// the IllegalArgumentException for an unregistered receiver is expected there and
			// ignored.
			unregisterReceiver(controlReceiver);
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {			
		}
		
		// stop second ticks
		if (refreshTimer != null)
		{
			// cancel stops further runs and purge drops cancelled tasks from the timer queue; the
			// field is nulled so onPause does not cancel it again.
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		// Set before the Bluetooth step so a Bluetooth thread that has not yet started its work
		// sees the pause and does nothing.
		pausedFlag.set(true);
		// stop Bluetooth support
		if (sdkVersion >= 5)
			disableBluetoothIfRequested();
		
		// Only a forced exit stops the service; otherwise it stays bound and started and keeps
		// working in the background.
		if (forced)
		{
			// stop Service
			try {
					
					if (speedoService != null) {
						speedoService.requestStop();
					}
			} catch (Exception e) {
			}
			
			// disconnect from status service	
			try {
				unbindSpeedoService();
			} catch (Exception e) {
			}
		}

		if (carModeRegistered)
			unregisterCarMode();

		// The task goes to the back first so the screen underneath appears at once, then every
		// activity of this affinity is finished.
		moveTaskToBack(true);
		finishAffinity();
	}

	/**
	 * Synchronized with updateBluetoothState so enabling and disabling decisions on the same
	 * instance do not interleave; it acts only when a Bluetooth controller was obtained and
	 * PREF_BT_DEACTIVATE is set.
	 */
	protected synchronized void disableBluetoothIfRequested() {
		if (bluetoothMonitor != null) {
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
			if (prefs != null) {
				// Disable Bluetooth if requested by preferences
				if (prefs.getBoolean("PREF_BT_DEACTIVATE", false)) {
					bluetoothMonitor.disableAdapter();
				}
			}
		}
	}

	/**
	 * Registers this activity with the shared transitions delegate and records the fact so
	 * unregisterCarMode and exitApp know a registration exists.
	 */
	protected void registerCarMode() {
		AppGlobals.ActivityTransitions.getInstance().getDelegate().register(this);
		carModeRegistered = true;
	}

	protected void unregisterCarMode() {
		AppGlobals.ActivityTransitions.getInstance().getDelegate().unregister(this);
		carModeRegistered = false;
	}
	
	/**
	 * Points the current thread's context class loader at the loader of this class, so later class
	 * lookups on the main thread resolve through the application loader.
	 */
	protected static void fixContextClassLoader()
	{
	    ClassLoader newClassLoader= SpeedometerBaseActivity.class.getClassLoader() ;
        Thread.currentThread().setContextClassLoader(newClassLoader) ;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run before the intent is inspected and before any window or view
		// work.
		super.onCreate(savedInstanceState);

		// An exit intent skips every setup step below, so fields such as mainView and the tools
		// stay null for this instance; ThemeManager.enabled makes onResume skip its UI work.
		if (isExitIntent(getIntent()))
		{
			ThemeManager.enabled = true;
			exitApp(false);
		}
		else
		{
			// Cleared for a normal start so onResume and onPause do their visible-state work.
			ThemeManager.enabled = false;
                        // Control commands also come from other apps; Android 13 and later ask for that to be said.
                        IntentFilter controlFilter = new IntentFilter("com.valnozo.speedometer.action.ACTION_CONTROL" /*$NON-NLS-1$*/);
                        controlFilter.addAction("com.valnozo.speedometer.action.OVERLAY_SWITCH");
                        if (Build.VERSION.SDK_INT >= 33)
                        	registerReceiver(controlReceiver, controlFilter, Context.RECEIVER_EXPORTED);
                        else
                        	registerReceiver(controlReceiver, controlFilter);

			// Reset so startMobilityService can start the mobility service again for this
			// instance.
			mobilityStarted = false;

			final TtsAnnouncer tts = TtsAnnouncer.getInstance(getApplicationContext());

			// init profiles
			ProfileManager.init(this);
			// application wide settings
			loadPreferences();

			fixContextClassLoader();

			// The service is started, not only bound, so it keeps running after onPause unbinds;
			// the extra marks this start as coming from the activity.
			Intent servIntent = new Intent(this, UlysseSpeedoService.class);
			servIntent.putExtra("com.valnozo.speedo.SPEEDO_START", 1);
			startService(servIntent);

			// Counts onCreate calls across instances; updateBluetoothState acts only when the
			// count is at least 2.
			instanceCount++;
			
			/* determine if device runs as tablet */
			AppUtils.detectTablet(this);

			// For Application Context
			appContext = this;

			// Reads the installation id string and splits it; the check below accepts exactly five
			// fields, since length - 1 == 4 means length 5.
			currentProfile = InstallationId.getInstallId(appContext);
			String[] profFields = InstallationId.splitFields(currentProfile);
			if (profFields.length - 1 == 4)
			{ 
				// Any other field count leaves profile null, and the service then receives null
				// through setLastSample.
				profile = new RouteRecord(profFields[0], profFields[1], profFields[2], profFields[3], profFields[4]);
			}

			// prepare permission requests
			requestStartupPermissions();

			// start async loading GPS assistance
			requestGpsAssistance();

			// init logic for detecting Car Mode
			if (carModeForced && !AppGlobals.ActivityTransitions.getInstance().getDelegate().isRegistered(this))
			{
				registerCarMode();
			}
			else if (getIntent().getIntExtra("com.valnozo.dockon_car_mode#", 0) != 0)
			{
				// docked start needs no special handling
			}

			// app style
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// load preferences for main view
			applyPreferences();

			if (sdkVersion < 9)
				olderDevice = true;

			// No sleep during work
			Window currentWindow = getWindow();
			currentWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Created before the tools; periodicUpdate reads its signal level and enabled flag
			// every second.
			gpsStatus = new LocationProcessor(this);

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
			}
			// getLastKnownLocation throws SecurityException when location permission is not
			// granted yet; lastLoc then stays null and the country lookup is skipped.
			Location lastLoc = null;
			try {
				lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			catch (SecurityException se) {
			}

				// get current country from last known network location
			if (lastLoc != null)
			{
  				// Request code 100 is the one onResult handles; it stores the country code of the
  				// first address returned.
  				if (geocodeTask == null)
  					geocodeTask = new GeocodeTask();

  					geocodeTask.context = this;
  				geocodeTask.execute(new GeocodeRequest(lastLoc, 100, this));
			}

			// Every tool is built with this activity; onReset then lets each one initialise its
			// own state before the main view is built.
			racingTool = new RacingTool(this);
			gpsTool = new GpsTool(this);
			tripComputer = new TrackLogger(this);
			limitsPanel = new SpeedAlarmPanel(this);
			tripTimerPanel = new TripTimerPanel(this);
			addressFinder = new AddressFinder(this);
			compassTool = new CompassTool(this);
			batteryMonitor = new BatteryMonitor(this);
			
			// read preferences etc
			if (racingTool != null) racingTool.onReset();
			if (gpsTool != null) gpsTool.onReset();
			if (tripComputer != null) tripComputer.onReset();
			if (limitsPanel != null) limitsPanel.onReset();
			if (tripTimerPanel != null) tripTimerPanel.onReset();
			if (addressFinder != null) addressFinder.onReset();
			if (compassTool != null) compassTool.onReset();
			if (batteryMonitor != null) batteryMonitor.onReset();

			// A 32-bit window format with dithering is requested before the content view exists.
			currentWindow.setFormat(PixelFormat.RGBA_8888);
			currentWindow.addFlags(WindowManager.LayoutParams.FLAG_DITHER); 

			// Both launcher stores share one icon loader; the two file-name pairs keep the left
			// and right lists apart.
			iconLoader = new AppIconLoader(this);
			primaryLauncher = new AppCacheStore(this, iconLoader, getPackageManager(), "speed_apps.xml", "speed_apps_cache.xml");
			mediaLauncher = new AppCacheStore(this, iconLoader, getPackageManager(), "media_apps.xml", "media_apps_cache.xml");

			// The main view must exist before the timer starts, because bindSensors hands over the
			// views the tools receive from it.
			ensureMainView();

			// monitor orientation changes
			orientationController = new OrientationProcessor(this);

			if (orientationController != null)
			{	
				// devicePreference 0 frees rotation without a listener; 5 and 6 use rotation modes
				// 2 and 1 with this activity listening; any other value, including the default -1,
				// uses mode 3 and, for 1 to 4, locks one fixed orientation.
				switch (devicePreference)
				{
				case 0:
					orientationController.setRotationMode(0);
		   			orientationController.removeListener(this);
					break;
				case 5:
					orientationController.setRotationMode(2);
		   			orientationController.addListener(this);
					break;
				case 6:
					orientationController.setRotationMode(1);
		   			orientationController.addListener(this);
					break;
				default:
					orientationController.setRotationMode(3);
		   			orientationController.removeListener(this);
					switch (devicePreference)
					{
					// lock portrait
					case 1:
						orientationController.setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					// lock landscape
					case 2:
						orientationController.setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					// lock reverse landscape
					case 3:
						orientationController.setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					// lock reverse portrait
					case 4:
						orientationController.setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;
					}
					break;
				}
			}

			// Hardware volume keys on this screen adjust the alarm stream.
			setVolumeControlStream(AudioManager.STREAM_ALARM);
			
			// Screen on and off broadcasts are registered here and unregistered in onDestroy; the
			// receiver toggles the keep-screen-on flag and the static screenOn value.
			final IntentFilter mScreenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			mScreenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenStateReceiver = new ScreenStateReceiver();
			registerReceiver(screenStateReceiver, mScreenStateFilter);

			/* start mobility detection service on older Android versions */
			if (Build.VERSION.SDK_INT <= 21)
				startMobilityService();
			
			// Built last, once the location manager and the tools are in place.
			locationStarter = new LocationStarter(this);
		}
	}

	/**
	 * Starts the mobility service by explicit class name inside this package, once per onCreate
	 * and only while background work is allowed.
	 */
	private void startMobilityService() {
		if (allowBackground && !mobilityStarted) {
			mobilityStarted = true;
			Intent intent = new Intent();
			intent.setAction("fenronor.pd.service.MobilityService");
			intent.setClassName(this.getPackageName(), "fenronor.pd.service.MobilityService");
			startService(intent);

		}
	}

	/**
	 * Adds a Bluetooth admin request only when the profile lists startup Bluetooth devices; with
	 * no devices or no preferences nothing is added.
	 */
	private void addBluetoothPermission(PermissionsChecker permissionHelper, Resources resources) {
		SharedPreferences prefs = ProfileManager.getActivePrefs(this);
		if (prefs != null) {
			Set<String> btNames = prefs.getStringSet("PREF_STARTUP_BT_DEVICES", null);
			if (btNames != null && btNames.size() > 0) {
				String BLUETOOTH = "android.permission.BLUETOOTH_ADMIN";
				permissionHelper.addRequest(BLUETOOTH, resources.getString(R.string.rationale_bluetooth));
			}
		}
	}

	/**
	 * Only queues the requests and sets the listener; nothing is asked until checkPermissions runs
	 * from onResume or from the what's-new dialog.
	 */
	private void requestStartupPermissions() {
		permissionHelper = new PermissionsChecker(this);
		Resources r = getResources();

		for (int i = 0, size = locationPermissions.length; i < size; i++) {
			permissionHelper.addRequest(locationPermissions[i], r.getString(permissionRationales[i]));
		}
		addBluetoothPermission(permissionHelper, r);

		permissionHelper.setPermissionsListener(this);
	}

	@Override
	public void onPermissionsDone() {
		if (speedoService != null)
			speedoService.restartSensors();
		else
			connectPending = true;
		startMobilityService();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (String perm : permissions) {
			if (perm.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (speedoService != null)
					speedoService.restartSensors();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (isExitIntent(intent))
		{
			exitApp(false);
		}
	}

	/**
	 * An intent means exit when it carries the boolean exit extra or an int "extra" of 2, the same
	 * code ControlReceiver treats as exit; a null intent never does.
	 */
	private boolean isExitIntent(Intent intent)
	{
		return intent != null && (intent.getBooleanExtra("com.valnozo.speedometer.ACTION_EXIT", false) || intent.getIntExtra("extra", 0) == 2);
	}

	/**
	 * Runs on a new thread because the location commands may block; the loaded flag is set only
	 * when both commands return without throwing, so ensureGpsAssistance retries otherwise.
	 */
	public static void requestGpsAssistance() {
		try {
			Thread th = new Thread(new Runnable() {
			public void run() {
				if (AppUtils.isNetworkAvailable(appContext))
				{
    				LocationManager locationManager = (LocationManager) appContext.
    				getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null)
					{
						try {
   							locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null); //$NON-NLS-1$
  					 		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null); //$NON-NLS-1$
							gpsAssistanceLoaded = true;
						}
						catch (Exception e)
						{
							android.util.Log.e(logTag, "loading assistance exception: " + e.getMessage()); //$NON-NLS-1$
						}
					}
				}
			}
		   });
		th.start();
		} catch(OutOfMemoryError e) {
			Log.e(logTag, e.getMessage());
		}		
	}

	/**
	 * Idempotent: the view, the drawer and the context-menu registration happen only on the first
	 * call.
	 */
	protected void ensureMainView()
	{
		if (mainView == null)
		{
			mainView = createMainView(this);

			mainContainer = new DrawerMenuView(this);
			mainContainer.setMainView(mainView);  
			setContentView(mainContainer);
			  
			registerForContextMenu(mainView);
		}
	}

	/**
	 * Creates the main view of the activity
	 * @param context
	 * @return
	 */
	protected WorkspaceBase createMainView(Activity context) {
		return new WorkspaceBase(context);
	}

	// stop UI updates for saving battery
	public void suspendMainView()
	{
		// Opening the drawer is what suspends the main view's updates.
		mainContainer.open();
	}

	// restore UI updates
	public void resumeMainView()
	{
		mainContainer.close();
	}

	/* read user preferences */
	protected void loadPreferences()
	{
		// global preferences
		SharedPreferences appPrefs = ProfileManager.getActivePrefs(this);
		if (appPrefs != null)
		{
			firstRun = appPrefs.getBoolean("FirstRun", true); //$NON-NLS-1$

			int oldVersionCode = appPrefs.getInt("PREF_VERSION_CODE", 0);
			if (oldVersionCode != 0)
				firstRun = false;

			// Clears the flag right away so a crash before the first periodicUpdate still leaves
			// this a one-time step.
			if (firstRun)
			{
				SharedPreferences.Editor editor = appPrefs.edit();

				if (editor != null)
				{
					editor.putBoolean("FirstRun", false); //$NON-NLS-1$
					editor.commit();
				}
			}
		}

		// profile preferences
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			// Car mode settings
			carModeForced =  prefs.getBoolean("PREF_FORCED_CARMODE", false);
      		String devOrien = prefs.getString("PREF_DEVICE_ORIENTATION", "-1");
      		// Integer.parseInt throws NumberFormatException if the stored string is not a number;
      		// the default "-1" parses.
      		devicePreference = Integer.parseInt(devOrien);

			if (firstRun)
			{
				String country = AppUtils.getSimCountry(this);
				Editor editor = prefs.edit();

				if (editor != null)
				{
					// An empty SIM country, "us" or "gb" gets speed and distance units "1" with a
					// 12-hour clock; any other country gets "0" units, a 24-hour clock, Celsius
					// and elevation units "0".
					if (country.length() == 0 || country.equalsIgnoreCase("us") || country.equalsIgnoreCase("gb")) {
						editor.putString("PREF_SPEED_UNITS", "1");
						editor.putString("PREF_DISTANCE_UNITS", "1");
						editor.putBoolean("PREF_24_CLOCK", false);
					} else {
						editor.putString("PREF_SPEED_UNITS", "0");
						editor.putString("PREF_DISTANCE_UNITS", "0");
						editor.putBoolean("PREF_24_CLOCK", true);
						editor.putBoolean("PREF_TEMP_CELSIUS", true);
						editor.putString("PREF_ELEVATION_UNITS", "0");
					}
					editor.commit();
				}
	
				if (appPrefs != null)
				{
					editor = prefs.edit();

					if (editor != null)
					{
						// Defaults the status bar colour preference to false on API levels above 9
						// and true on older ones.
						editor.putBoolean("PREF_STATBAR_COLOR", sdkVersion > 9 ? false : true);
						editor.commit();
					}
				}
			}
						
			// Car-mode audio settings go to the announcer on every load, not only on a first run.
			applyCarModePrefs(prefs);
		}		
	}

	@Override
	protected void onDestroy() {

		if (addressFinder != null) addressFinder.setView(null);
		if (batteryMonitor != null) batteryMonitor.setView(null);
		if (compassTool != null) compassTool.setView(null);
		if (gpsTool != null) gpsTool.setView(null);
		if (racingTool != null) racingTool.setView(null);
		if (limitsPanel != null) limitsPanel.setView(null);
		if (tripComputer != null) { 
			tripComputer.setClockView(null);
			tripComputer.setPrimaryScroller(null);
			tripComputer.setSecondaryScroller(null);
			tripComputer.setTodayView(null);
			tripComputer.setYesterdayView(null);
			tripComputer.setWeekView(null);
			tripComputer.setMonthView(null);
			tripComputer.setTotalView(null);
			tripComputer.setView(null);
			tripComputer.setCustom1View(null);
			tripComputer.setCustom2View(null);
			tripComputer.setCustom3View(null);
		}

		if (mainView != null) {
			mainView.refreshAll();
		}	
		
		final TtsAnnouncer tts = TtsAnnouncer.getInstance(getApplicationContext());
		if (tts != null) { tts.release(); }

		try {
			if (screenStateReceiver != null) {
				unregisterReceiver(screenStateReceiver);
				screenStateReceiver = null;
			}
		} catch (Exception e) {		
		}

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// The visible state is cleared only for a pause that is not finishing and while the theme is
		// not in exit mode.
		if (!isFinishing() && !ThemeManager.enabled)
		{
			AppInfo.setActivityVisible(this, false);
		}

		// pausedFlag is set and the event subscription dropped before super.onPause, so background
		// threads and bus events stop acting on a hidden UI.
		pausedFlag.set(true);
		EventBus.getDefault().unregister(this);
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		super.onPause();
		
		// Runs the shutdown only on a visible-to-paused transition; the static flag also stops a
		// second activity instance from shutting down twice.
		if (!paused) {
			paused = true;
			shutdownServices();
		}
	}
	
	/**
	 * Reverses the work of onResume: removes the GPS listeners, saves the current view mode as the
	 * startup view, disables orientation tracking, runs the pause hook and detaches from the
	 * service.
	 */
	protected void shutdownServices()
	{
		gpsTool.removeListener(limitsPanel);
		gpsTool.removeListener(compassTool);
		
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			Editor editor = prefs.edit();

			if (editor != null)
			{
				// applyStartupView reads this back: any value other than 0 starts the next session
				// in HUD mode.
				editor.putString("PREF_STARTUP_VIEW", Integer.toString(mainView.getViewMode()));
				editor.commit();
			}
		}
		
		if (orientationController != null)
			orientationController.disable();

		onPauseHook();

		// With background work allowed the started service keeps running after the unbind;
		// otherwise it is asked to stop first and then unbound.
		if (allowBackgroundService)
		{
			unbindSpeedoService();
		}
		else
		{
			// stop Service
			try {
				if (speedoService != null) {
					speedoService.requestStop();
				}
			} catch (Exception e) {
			}

			// disconnect from status service	
			unbindSpeedoService();
		}
		
		// Any dialog view still shown over the main view is removed before the activity goes to
		// the background.
		mainView.removeDialogView();
		// start garbage collector
		System.gc();
	}
	
	@Override
	protected void onResume() {
		// Cleared before super.onResume so background threads see the activity as active as early
		// as possible.
		pausedFlag.set(false);
		super.onResume();
		
		// Skipped while finishing or while ThemeManager is in exit mode, which keeps an exiting
		// activity from rebinding the service.
		if (!isFinishing() && !ThemeManager.enabled)
		{
			resumeMainView();
			
			paused = false;
			
			AppInfo.setActivityVisible(this, true);
			EventBus.getDefault().register(this);
			currentOrientation = AppGlobals.ActivityTransitions.getInstance().getDelegate().getOrientation(this);
			
			// Flags of 0 only connect to a running service and do not create one; the start in
			// onCreate is what keeps it alive.
			bindSpeedoService();
			
			// The binding completes asynchronously, so speedoService is usually still null on the
			// first resume; onServiceConnected repeats these calls once it arrives.
			try {
				if (speedoService != null) {
					speedoService.setActivityClass(getServiceClass(), appContext);
					speedoService.setLastSample(profile);
					speedoService.onIdle();
					speedoService.onUiShown();
				}
			} catch (Exception e) {
			}

			// start timer for UI updates
			refreshTimer = new Timer();
	
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.post(secondTask);        	     
				}
			};
			// First tick after one second and then once a second; the timer thread only posts
			// secondTask, so periodicUpdate runs on the UI thread.
			refreshTimer.schedule(timerTask, 1000, 1000);

			if (mainView != null) {
				mainView.refreshWeather();
			}

			// Get installed version code
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(),
  		              PackageManager.GET_META_DATA);
			}
			catch (PackageManager.NameNotFoundException e) {
			}
			int currentVersionCode = 0;
			if (packageInfo != null)
			{
				versionCode = packageInfo.versionCode;
				currentVersionCode = packageInfo.versionCode;
			}
			else 
				versionCode = 0;

			// currentVersionCode is replaced by the stored version, which is 0 when none has been
			// saved yet.
			SharedPreferences appPrefs = ProfileManager.getActivePrefs(this);
			if (appPrefs != null)
				currentVersionCode = appPrefs.getInt("PREF_VERSION_CODE", 0);

			// preferences of car mode for current profile
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
			if (prefs != null)
			{
				keepLastOrientation = prefs.getBoolean("PREF_KEEP_LAST_ORIENTATION", false);
				lastOrientation = prefs.getInt("PREF_LAST_ORIENTATION", -1);
				readOrientationPrefs(prefs);
			}
			
			// appPrefs is dereferenced here without the null check used around it.
			boolean eulaPresent = appPrefs.getBoolean("EULA_OK", false);
			
			boolean showNotice = false;
			
			// A notice is shown when a stored version exists and differs from the installed one,
			// or when the EULA was never accepted; for stored 40 and installed 41 it saves 41 and
			// shows what's new.
			if ((currentVersionCode != 0 && currentVersionCode != versionCode) || !eulaPresent)
			{
				showNotice = true;

				if (appPrefs != null)
				{
					Editor editor = appPrefs.edit();
	
					editor.putInt("PREF_VERSION_CODE", versionCode);		
					editor.commit();
				}
				
				// Without an accepted EULA dialog 8 asks for it first; accepting it then leads to
				// showWhatsNew.
				if (!eulaPresent)
					showDialog(8);
				else
					showWhatsNew(versionCode);
			}
			else {
				// A stored version of 0 with an accepted EULA means nothing to announce, so the
				// installed version is saved quietly.
				if (currentVersionCode == 0 && appPrefs != null)
				{
					Editor editor = appPrefs.edit();
					editor.putInt("PREF_VERSION_CODE", versionCode);		
					editor.commit();
				 }
			}
			
			boolean dialogShown = showNotice;
			
			showBurnInIfNeeded();
			
			// When a notice is shown the permission check waits; the what's-new OK button runs
			// checkPermissions instead.
			if (!dialogShown)
				checkPermissions();
			
			// Re-adds the listeners that shutdownServices removed on the last pause.
			gpsTool.addListener(limitsPanel);
			gpsTool.addListener(compassTool);

			// tune auto-orientation feature
			if (keepLastOrientation && lastOrientation != -1)
			{
				// force saved device orientation
				setOrientation(lastOrientation, false);
			}
			else
				orientationController.enable();

			// Bluetooth handling is gated on API level 5 or higher.
			if (sdkVersion >= 5)
				updateBluetoothState();
			
			if (hudMode)
				enableHud();
			
			// unlicensedShown is static and set when the dialog is built, so every later resume
			// shows the unlicensed dialog again.
			if (unlicensedShown)
				showDialog(5);
		}
	}

	/**
	 * Runtime permission checks run only above API 21; the first call runs the full check and
	 * later calls only refresh.
	 */
	protected void checkPermissions() {
		if (Build.VERSION.SDK_INT > 21) {
			if (!permissionsChecked) {
				Log.i(logTag, "Start permissions checking");
				permissionsChecked = true;
				permissionHelper.checkPermissions();
			} else {
				permissionHelper.refresh();
			}
		}
	}

	public void showInfoDialog()
	{
		showDialog(1);		
	}
		
	/**
	 * When no preferences are available the warning counts as already shown, so dialog 9 appears
	 * only when BURNIN_OK is stored false or missing.
	 */
	private void showBurnInIfNeeded()
	{
		SharedPreferences appPrefs = ProfileManager.getActivePrefs(this);
		boolean warningShowed = appPrefs != null ? appPrefs.getBoolean("BURNIN_OK", false) : true;
		if (!warningShowed)
			showDialog(9);
	}
	
	/**
	 * Maps the stored device orientation to a saved mode: 1 gives portrait (1), 2 landscape (2), 3
	 * reverse landscape (0) and 4 reverse portrait (3), each with keepLastOrientation on; 0, 5 and
	 * 6 turn keeping off.
	 */
	protected void readOrientationPrefs(SharedPreferences prefs)
	{
		int deviceOrientation = -1;
		try {
			deviceOrientation = Integer.parseInt(prefs.getString("PREF_DEVICE_ORIENTATION", "-1"));
		}
		catch (ClassCastException cce)
		{
			// A value stored with the wrong type throws ClassCastException; it is removed and
			// deviceOrientation stays -1, so nothing here changes.
			Editor editor = prefs.edit();
			editor.remove("PREF_DEVICE_ORIENTATION");
			editor.commit();
		}
		if (deviceOrientation != -1)
		{
			keepLastOrientation = true;
			switch (deviceOrientation)
			{
			case 0:
			case 5:
			case 6:
				keepLastOrientation = false;
			break;
			case 1:
				lastOrientation = 1;
				break;
			case 2:
				lastOrientation = 2; 
				break;
			case 3:
				lastOrientation = 0; 
				break;
			case 4:
				lastOrientation = 3;
				break;
			}
		}
	}

	/**
	 * Shows what's new in the installed version of application
	 * 
	 * @param newVersionCode
	 */
	protected void showWhatsNew(int newVersionCode)
	{
		// put auto-control for new version installations
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			Editor editor = prefs.edit();

			// Only upgrades to a version below 32 reset the status bar colour preference.
			if (newVersionCode < 32)
			{
				editor.putBoolean("PREF_STATBAR_COLOR", sdkVersion < 9 ? true : false);
			}
			// Reads the overlay flag with its default and writes it back, so the default becomes
			// an explicitly stored value.
			boolean showSpeedLimit = prefs.getBoolean("PREF_SHOW_SPEED_OVERLAY", true);
			editor.putBoolean("PREF_SHOW_SPEED_OVERLAY", showSpeedLimit);

			editor.commit();
		}
		// Dialog 2 is the what's-new dialog, whose OK button continues with the permission check.
		showDialog(2);
	}

	/**
	 * Hook run once from the first periodicUpdate after a fresh install; the base class does
	 * nothing.
	 */
	protected void onFirstRun() {
	}

	/**
	 * Runs about once a second on the UI thread while visible: it retries the view handover,
	 * refreshes the panels that asked for it, requests GPS assistance once the network is up and
	 * counts towards the automatic orientation lock.
	 */
	protected void periodicUpdate()
	{
		if (firstRun)
		{
			firstRun = false;
			onFirstRun();
		}
		
		synchronized (serviceReady) {
			if (!serviceReady) {
				// send context object to let service schedule actions in UI thread
				bindSensors();
			}
		}
		
		boolean gpsActive = false;
		// GPS counts as active only while the provider is enabled and there is some signal, or no
		// timeout yet, or no first fix yet.
		if ((gpsStatus.signalLevel != 0.0f || !gpsTool.gpsTimedOut || !gpsTool.firstFix) && gpsStatus.enabled)
			gpsActive = true;

		tripTimerPanel.setGpsActive(gpsActive);
		
		if (tripTimerPanel.needsUpdate)
			tripTimerPanel.update();

		if (addressFinder.needsUpdate)
			addressFinder.update();

		if (compassTool.needsUpdate)
			compassTool.update();
		
		// update 2-d graphics
		if (sdkVersion > 13)
			mainView.refreshPanels();
		
		// assistanceRequested is per instance, so each instance asks at most once, and
		// ensureGpsAssistance skips the request when the static loaded flag is already set.
		if (!assistanceRequested && AppUtils.isNetworkAvailable(this))
		{
			assistanceRequested = true;
			ensureGpsAssistance();
		}

		/* If orientation is not locked yet, lock the current one after a while */
		if (!orientationLocked && fixOrientation)
		{ 
			// Counts updates, one per second from the timer; ticks 1 to 29 do nothing, and at 30
			// the current sensor orientation is locked with a toast, after which orientationLocked
			// stops the counting.
			stationaryTicks++;
			if (stationaryTicks > 15)
			{
				if (stationaryTicks >= 30)
				{
					if (fixOrientation)
						setOrientation(orientationController.getOrientation(), true);
				}
			}
		}
	}
	
	/* Request GPS assistance if possible */
	protected void ensureGpsAssistance()
	{
		// Static loaded flag, so assistance is requested again only while no earlier attempt has
		// succeeded.
		if (!gpsAssistanceLoaded)
			requestGpsAssistance();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		// The activity handles orientation configuration changes itself; relayout happens only
		// when the orientation really differs from the last one recorded.
		super.onConfigurationChanged(newConfig); 
		
		android.util.Log.d(logTag, "onConfigurationChanged:" + orientationName(newConfig.orientation));

		if (newConfig.orientation != currentOrientation) {

			android.util.Log.d(logTag, "Orientation changed to:" + orientationName(newConfig.orientation));

			if (mainView != null)
				mainView.requestLayout();
			
		    currentOrientation = newConfig.orientation;
		}
	}
	
	/**
	 * Produces labels for the debug log only; unknown values give "UNKNOWN".
	 */
	private static String orientationName(int ori) {
		String result;
		switch (ori) {
			case 0:
				result = "LANDSCAP"; 
				break;
			case 1:
				result = "PORTRAIT"; 
				break;
			case 8:
				result = "REVERSE_LANDSCAPE"; 
				break;
			case 9:
				result = "REVERSE_PORTRAIT"; 
				break;
			default:
				result = "UNKNOWN"; 
		}
		
		return result;
	}
	
	/**
	 * Returns false for an unknown item id so the caller can pass the item on; every known id is
	 * handled here and returns true.
	 */
	public boolean handleMenuAction(int itemID)
	{
		boolean result = true;
		if (itemID ==  R.id.contact)
		{
			sendSupportEmail();
		}
		else
		if (itemID ==  R.id.purchase)
		{
			openMarket();
		}
		else 
		if (itemID ==  R.id.meters)
		{
			openMeters();
		}
		else 
		if (itemID ==  R.id.tracks)
		{
			openTracks();
		}
		else 
		if (itemID ==  R.id.shots)
		{
			openShots();
		}
		else
		if (itemID ==  R.id.exit)
		{
			exitApp(true);
		}
		else
		if (itemID ==  R.id.help)
		{
			showHelp();
		}
		else
		if (itemID ==  R.id.settings)
		{
			openSettings();
		}
		else
		if (itemID ==  R.id.orient)
		{
			showDialog(7);
		}
		else
		if (itemID ==  R.id.hud)
		{
			// main UI to/from HUD
			if (mainView.getViewMode() == 1)
				disableHud();
			else
				enableHud();			
		}
		else
			result = false;
		
		return result;
	}

	/**
	 * Builds a plain-text mailto intent whose subject differs depending on whether the paid
	 * package is running in this process; it is started as a new task.
	 */
	public void sendSupportEmail()
	{
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
  		mailIntent.setType("text/plain"); //$NON-NLS-1$

  		if (AppUtils.isInProcess(this, AppUtils.packageName))
		{
  			// paid version
  			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ulysse Speedometer Pro support");  //$NON-NLS-1$
		}
		else
		{
			// free version
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ulysse Speedometer support");  //$NON-NLS-1$
		}
		mailIntent.setData(Uri.parse("mailto:support@mail.example")); //$NON-NLS-1$
		
		mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mailIntent);
	}
	
	/**
	 * Opens the store app listing first and falls back to the web listing when no activity handles
	 * the store URI.
	 */
	public void openMarket()
	{
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri .parse("market://details?id=com.valnozo.speedometerpro"))); //$NON-NLS-1$
	  	} catch (android.content.ActivityNotFoundException anfe) {
	  		startActivity(new Intent(Intent.ACTION_VIEW, Uri .parse("http://play.google.com/store/apps/details?id=com.valnozo.speedometerpro"))); //$NON-NLS-1$
		}
	}
	
	public void openMeters()
	{
		startMetersList();
	}
	
	protected void startMetersList() {
		// Request code 10 makes onActivityResult reapply every preference when the list closes.
		startActivityForResult(new Intent(this, MetersListActivity.class), 10 /*RESULT_INTERNAL_SETTINGS*/);
		AppGlobals.ActivityTransitions.getInstance().getDelegate().applyTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
		activityResultPending = true;
	}

	public void openTracks()
	{
		startTracksList();
	}
		
	protected void startTracksList() {
		startActivityForResult(new Intent(this, TracksListActivity2.class), 10 /*RESULT_INTERNAL_SETTINGS*/);
		AppGlobals.ActivityTransitions.getInstance().getDelegate().applyTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
		activityResultPending = true;
	}
	
	public void openShots()
	{
			startActivityForResult(new Intent(this, ShotsListActivity.class), 10 /*RESULT_INTERNAL_SETTINGS*/);
			AppGlobals.ActivityTransitions.getInstance().getDelegate().applyTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
			activityResultPending = true;
	}
	
	/**
	 * Passes fourteen topic strings keyed topic_0 to topic_13, the first being the what's-new text
	 * for the running edition; "topics" receives 14 - 1 = 13.
	 */
	public void showHelp() {
		final String helpPages[] = { "topic_0", "topic_1", 
									 "topic_2", "topic_3",
									 "topic_4", "topic_5",
									 "topic_6", "topic_7",
									 "topic_8", "topic_9",
									 "topic_10", "topic_11",
									 "topic_12", "topic_13",
		 			};
		
		Intent helpView = new Intent(this, HelpActivity.class);

		Bundle params = new Bundle();
		params.putString("title", AppInfo.getAppTitle(getApplicationContext()));
		if (AppUtils.isInProcess(this, AppUtils.packageName))
			params.putString(helpPages[0], getString(R.string.whats_new_dialog_msg_pro));
		else
			params.putString(helpPages[0], getString(R.string.whats_new_dialog_msg));
		params.putString(helpPages[1], getString(R.string.help_preamble));
		params.putString(helpPages[2], getString(R.string.help_speedometer));
		params.putString(helpPages[3], getString(R.string.help_mft));
		params.putString(helpPages[4], getString(R.string.help_gps));
		params.putString(helpPages[5], getString(R.string.help_trip_computer));
		params.putString(helpPages[6], getString(R.string.help_battery));
		params.putString(helpPages[7], getString(R.string.help_limits));
		params.putString(helpPages[8], getString(R.string.help_hud));
		params.putString(helpPages[9], getString(R.string.help_overlays));
		params.putString(helpPages[10], getString(R.string.help_address));
		params.putString(helpPages[11], getString(R.string.help_music));
		params.putString(helpPages[12], getString(R.string.help_tracks));
		params.putString(helpPages[13], getString(R.string.help_screenshot));
		
		params.putInt("topics", helpPages.length - 1);
		helpView.putExtras(params);
		startActivityForResult(helpView, 10);
		AppGlobals.ActivityTransitions.getInstance().getDelegate().applyTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
		activityResultPending = true;
	}

	public void openSettings()
	{
		startSettings();
	}
		
	/**
	 * Uses request code 10 like the lists, so settings are reapplied when the screen closes,
	 * without the zoom transition.
	 */
	protected void startSettings() {
		startActivityForResult(new Intent(this, AppPreferencesActivity.class), 10 /*RESULT_INTERNAL_SETTINGS*/);
		activityResultPending = true;
	}
	
	// switch UI to HUD mode
	public void enableHud()
	{
		hudMode = true;
    	SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
	
			if (editor != null)
			{
				editor.putBoolean("PREF_IS_HUD_MODE", true);    			
				editor.commit();
			}
		}
	  
		mainView.setViewMode(1);
		// The lock is taken once; a later disableHud does not release it, so the orientation stays
		// fixed after leaving HUD.
		if (!orientationLocked)
		{
	    	setOrientation(orientationController.getOrientation(), false);
	   		orientationLocked = true;
		}

		AppGlobals.ActivityTransitions.getInstance().getDelegate().setFullscreen(this, true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	     	             	 	WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Persists dashboard mode, switches to view mode 0 and restores full screen or not from the
	 * fullScreen preference.
	 */
	public void disableHud()
	{
		hudMode = false;
	    		
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
	
			if (editor != null)
			{
				editor.putBoolean("PREF_IS_HUD_MODE", false);    			
				editor.commit();
			}
		}

		mainView.setViewMode(0);
		
		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		AppGlobals.ActivityTransitions.getInstance().getDelegate().setFullscreen(this, false);
	}

	/**
	 * Used for starting application and creation view for its launch button 
	 * @param intent
	 * @return
	 */
	public ShortcutCell resolveLauncherItem(Intent intent) {
		
		ShortcutCell shortcut = null;

		if (null != intent) {
			ComponentName componentName = intent.getComponent();
			if (null != componentName) {
				PackageManager pm = getPackageManager();
				ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				
				Bitmap iconBitmap = null;

				if (null != resolveInfo)
					iconBitmap = iconLoader.getResolvedIcon(componentName, resolveInfo);
				
				if (null != resolveInfo)
					shortcut = new ShortcutCell(pm, resolveInfo, iconBitmap, intent);
			}
		}
		
		return shortcut;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cleared before the switch so any result, including an unknown request code, ends the
		// pending state.
		activityResultPending = false;

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 10 covers settings, the lists, help and screenshots: theme and activity
			// preferences are reapplied, the layout refreshed and the service asked to reload.
			case 10 /*RESULT_INTERNAL_SETTINGS*/:
			{
					final boolean oldAllowBackground = allowBackgroundService;
					applyToolcorePreferences();
					applyPreferences();

					// applying settings
					if (mainView != null)
						mainView.refreshLayout();
					
					applyServiceSettings();		
			}
			break;				
			// Request code 11 is the app launcher started by launchAppLauncher.
			case 11:
				// exit from app launcher
				if (mainView != null)
					mainView.hideMenuOverlay();
				break;				
			// Request code 14 comes from pickApplication; the picked app joins the left list, and
			// it is saved and shown only when the store reports it added.
			case 14:
				if (progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}	
				if (data != null){
	   	  			final ShortcutCell shortcut = resolveLauncherItem(data);
					if (shortcut != null){
						boolean added = primaryLauncher.addItem(shortcut, -1L);
						if (added)
						{
							primaryLauncher.save();
		   		    	    mainView.addLeftApp(shortcut);
						}
					}
				}
				break;
			// Request code 16 comes from pickMediaPlayer and fills the right list the same way.
			case 16:
				if (progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}	
				if (data != null){
	   	  			final ShortcutCell shortcut = resolveLauncherItem(data);
					if (shortcut != null){
						boolean added = mediaLauncher.addItem(shortcut, -1L);
						if (added)
						{
							mediaLauncher.save();
		   		    	    mainView.addRightApp(shortcut);
						}
					}
				}
				break;
		    // Both codes belong to the permissions helper, which handles its own follow-up
		    // screens.
		    case 2200:
			case 2201:
				permissionHelper.onActivityResult(requestCode, resultCode, data);
			break;
		}
		// A result code of 100 from any child activity also triggers onAppSettingsChanged.
		if (resultCode == 100)
		{
        	onAppSettingsChanged();
		}
	}

	/**
	 * Lets the theme manager reread its settings from the current profile before the activity
	 * preferences are applied.
	 */
	private void applyToolcorePreferences() {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			final ThemeManager themeManager = ThemeManager.getInstance(getApplicationContext());
			if (themeManager != null) themeManager.loadPreferences(prefs);
		}
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			case 1:
				dialog = createInfoDialog();
				break;
			case 2:
				dialog = createWhatsNewDialog();
				break;
			case 3:
				dialog = createShareDialog();
				break;
			case 4:
				dialog = createHelpDialog();
				break;
			case 5:
				dialog = createUnlicensedDialog();
				break;
			case 6:
				dialog = createTripMeterDialog();
				break;
			case 7:
				dialog = createOrientationDialog();
				break;
			case 8:
				dialog = createEulaDialog();
			break;
			case 9:
				dialog = createBurnInDialog();
			break;
			case 10:
				dialog = createPrivacyDialog();
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Converts an orientation mode to a screen orientation constant: 0 reverse landscape, 2
	 * landscape, 3 reverse portrait, and 1 or any other value portrait.
	 */
	private int toDeviceOrientation(int newMode)
	{
		int deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (newMode)
		{
			case 0:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
			case 2:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
			case 3:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		
		return deviceOrientation;
	}
	
	/**
	 * Converts the dialog item to a mode (0 to portrait 1, 1 to landscape 2, 2 to reverse
	 * landscape 0, 3 to reverse portrait 3), applies it and saves it for later starts; any other
	 * item reuses the previous lastOrientation.
	 */
	public void onOrientationChosen(int newMode)
	{
		// dialog item to orientation mode
		switch (newMode)
		{
			case 0:
					lastOrientation = 1;
				break;
			case 1:
				lastOrientation = 2;
				break;
			case 2:
				lastOrientation = 0;
				break;
			case 3:
				lastOrientation = 3;
				break;
		}

		setOrientation(lastOrientation, false);

		keepLastOrientation = true;
		
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putBoolean("PREF_KEEP_LAST_ORIENTATION", keepLastOrientation);
				editor.putInt("PREF_LAST_ORIENTATION", lastOrientation);
				// Stores the device preference value for the chosen mode, with mode 0 stored as 3
				// and mode 3 as 4 so readOrientationPrefs maps them back to reverse landscape and
				// reverse portrait. Modes 1 and 2 are stored as their own numbers.
				editor.putString("PREF_DEVICE_ORIENTATION", Integer.toString(lastOrientation == 0 ? 3 : lastOrientation == 3 ? 4 : lastOrientation));
				editor.commit();
			}
		}
	}

	protected Dialog createOrientationDialog() {

		int option = 0;
		// Preselects the dialog item from orientationMode: 0 selects item 2, 2 item 1, 3 item 3,
		// and portrait selects item 0.
		switch (orientationMode)
		{
			case 0: 
				option = 2;
			break;
			case 2:
				option = 1; 
			break;
			case 3: 
				option = 3; 
		}
		
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setTitle(R.string.dlg_orientation_title) // 
				.setSingleChoiceItems(R.array.dialog_orientation_names, 
									  /* default button */ option,
										new DialogInterface.OnClickListener() {
											// Choosing an item applies it at once and closes the
											// dialog, so the close button is only needed to
											// dismiss it without a change.
											public void onClick(DialogInterface arg0, int arg1){
												
												onOrientationChosen(arg1);
											
												dismissDialog(7);
											}
				}) 
				.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

		return dialog;
	}

	/**
	 * Help dialog whose other two buttons open the what's-new and info dialogs.
	 */
	protected Dialog createHelpDialog() {
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(R.string.help_title) //
				.setMessage(R.string.help_main_whole) //
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton(R.string.info_dialog_whats_new, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(2);
					}
				})
				.setNeutralButton(R.string.menu_info , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(1);
					}
				})
				.create();
		// Each dialog copies the full-screen flag so showing it does not bring the status bar
		// back.
		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	protected Dialog createPrivacyDialog() {
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(R.string.dialog_privacy_policy_title) //
				.setMessage(R.string.privacy_policy) //
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		
		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	/**
	 * Its OK button runs checkPermissions, finishing the check that onResume held back while a
	 * notice was due.
	 */
	protected Dialog createWhatsNewDialog() {
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(R.string.dialog_whats_new_title) //
				.setMessage(AppUtils.isInProcess(this, AppUtils.packageName) ? R.string.whats_new_dialog_msg_pro : R.string.whats_new_dialog_msg) //
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
						dialog.dismiss();
						checkPermissions();
					}
				}).create();

		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}
	
	/**
	 * Built and shown directly rather than through showDialog, so a new dialog is made on every
	 * call; accepting records the EULA only when it was not yet recorded.
	 */
	protected void showPrivacyPolicy()
	{
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(R.string.dialog_privacy_policy_title) //
				.setMessage(R.string.privacy_policy) //
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
						SharedPreferences appPrefs = ProfileManager.getActivePrefs(appContext);

						if (appPrefs != null && !appPrefs.getBoolean("EULA_OK", false))
						{
							SharedPreferences.Editor editor = appPrefs.edit();
							if (editor != null)
							{
								editor.putBoolean("EULA_OK", true);
								editor.commit();
							}
							showWhatsNew(versionCode);
						}
					}
				})		
				.setNegativeButton(R.string.deny_action, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User declined EULA so exit */
						exitApp(true); 
					}
				})
				.create();

		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}
	
	/**
	 * Accepting records EULA_OK and continues with what's new, declining exits and stops the
	 * service, and the neutral button shows the privacy policy.
	 */
	protected Dialog createEulaDialog() {
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(R.string.eula_dialog_title) //
				.setMessage(R.string.eula_text) //
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
						SharedPreferences appPrefs = ProfileManager.getActivePrefs(appContext);
						if (appPrefs != null)
						{
							SharedPreferences.Editor editor = appPrefs.edit();

							if (editor != null)
							{
								editor.putBoolean("EULA_OK", true);
								editor.commit();
							}
						}
						showWhatsNew(versionCode);
					}
				})		
				.setNegativeButton(R.string.deny_action, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User declined EULA so exit */
						exitApp(true); 
					}
				})
				.setNeutralButton(R.string.dialog_privacy_policy_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showPrivacyPolicy();
					}
				})
				.create();

		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	/**
	 * OK stores BURNIN_OK so showBurnInIfNeeded stops showing the warning.
	 */
	protected Dialog createBurnInDialog() {
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(R.string.burn_in_title) //
				.setMessage(R.string.burn_in_warning) //
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
						SharedPreferences appPrefs = ProfileManager.getActivePrefs(appContext);
						if (appPrefs != null)
						{
							SharedPreferences.Editor editor = appPrefs.edit();
							if (editor != null)
							{
								editor.putBoolean("BURNIN_OK", true);
								editor.commit();
							}
						}
					}
				})
				.create();

		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	/**
	 * The message always uses the paid-edition info string; the second button opens dialog 10, the
	 * privacy policy.
	 */
	protected Dialog createInfoDialog() {
		String msg = this.getResources().getString(R.string.info_dialog_msg_pro);
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setTitle(AppInfo.getAppTitle(getApplicationContext())) //
				.setMessage(msg) //
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
					}
				})
				.setNegativeButton(R.string.dialog_privacy_policy_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(10);
					}
				})
				.create();

		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	/**
	 * Lists the targets resolved from pickerIntent and pickerIntents; choosing one sends the last
	 * known location as text.
	 */
	protected Dialog createShareDialog()
	{
		final ResolverAdapter resolver = new ResolverAdapter(this, pickerIntent, pickerIntents,
				R.id.text1,
				R.id.text2,
				R.id.icon,
				0);

		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.select_provider)).setSingleChoiceItems(resolver, -1,

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				ResolveInfo ri = resolver.getResolveInfo(which);
				
				Intent intent = resolver.getIntentAt(which);
				if (intent != null) {
					StringBuilder msg = new StringBuilder();
					Location loc = lastLocation;
					if (loc == null)
						loc = new Location("none");
					// different format for SMS and other Intents
					if (intent.getComponent().getPackageName().contentEquals("com.android.mms"))
						AppUtils.appendLocationShort(msg, loc, getResources().getString(R.string.i_am_here));
					else
						AppUtils.appendLocationLong(msg, loc, "");
	
					intent.putExtra(Intent.EXTRA_TEXT, msg.toString());
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.i_am_here));
					startActivity(intent);

					dismissDialog(3);
				}
            }
		}).create();
		
        if (fullScreen) dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dlg;
	}

	/**
	 * Setting the static flag here makes onResume show this dialog again on each later resume;
	 * every button and a cancel exit the app with a forced stop.
	 */
	protected Dialog createUnlicensedDialog() {

		unlicensedShown = true;
		return new AlertDialog.Builder(this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(R.string.unlicensed_dialog_body)
				.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitCode = 21;
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName())); //$NON-NLS-1$
						startActivity(marketIntent);
						exitApp(true);
					}
				})
				.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									exitCode = 27;
									exitApp(true);
							}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								public void onCancel(DialogInterface dialog) {
									exitCode = 27;
									exitApp(true);
									dialog.dismiss();
		}
	}).create();
}

	/**
	 * Adapter rows 1 to 3 map to meters 6 to 8 and rows 4 to 8 to meters 1 to 5; row 0 stores 0,
	 * and rows above 8 write nothing but still close the dialog.
	 */
	protected Dialog createTripMeterDialog() {

		TripMenuAdapter tripModeAdapter = new TripMenuAdapter(appContext,
																		   4);
		Dialog dialog = new AlertDialog.Builder(this) //
				.setIcon(R.drawable.icon) //
				.setAdapter(tripModeAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int selection = 0;
						switch (which)
						{
							case 1: selection = 6; break;
							case 2: selection = 7; break;
							case 3: selection = 8; break;
								
							case 4: selection = 1; break;
							case 5: selection = 2; break;
							case 6: selection = 3; break;
							case 7: selection = 4; break;
							case 8: selection = 5; break;
						}
						if (which <= 8)
						{
							SharedPreferences prefs = ProfileManager.getCurrentPrefs(appContext);
							if (prefs != null)
							{
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("PREF_SELECTED_TRIP_METER", selection);
								editor.commit();
							}
							
							// applying settings
							onAppSettingsChanged();
						}					
						dismissDialog(6);
						}
				}).setTitle(R.string.dialog_whats_new_title) //
				.setMessage(R.string.whats_new_dialog_msg) //
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
					}
				}).create();
		
		if (fullScreen) dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}
	
	/**
	 * Rereads the profile preferences into fields, then applies full screen, car-mode registration
	 * and unit formatting; it runs on create and after each settings screen.
	 */
	protected void applyPreferences()
	{
		// remember old value
		boolean oldCarMode = carModeForced;
		
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			allowBackgroundService = prefs.getBoolean("PREF_ALLOW_BACKGROUND", true);
		    
			fullScreen = prefs.getBoolean("PREF_FULL_SCREEN", true);
			boolean oldValue = fixOrientation;
			fixOrientation = prefs.getBoolean("PREF_FIX_ORIENTATION", true);
			keepLastOrientation = prefs.getBoolean("PREF_KEEP_LAST_ORIENTATION", false);
			int temp = prefs.getInt("PREF_LAST_ORIENTATION", -1);
			// A stored -1 leaves the current lastOrientation in place instead of clearing it.
			if (temp != -1) lastOrientation = temp;
			
			// The device orientation preference wins over the stored keep-last values because it
			// is read afterwards.
			readOrientationPrefs(prefs);
			
			carModeForced = prefs.getBoolean("PREF_FORCED_CARMODE", false);
			// The stationary counter restarts only when the lock feature has just been turned on,
			// so periodicUpdate waits another 30 ticks.
			if (fixOrientation)
			{
				if (fixOrientation != oldValue)
					stationaryTicks = 0;
			}

			undockOnExit = prefs.getBoolean("PREF_UNDOCK_EXIT", true);
			stopOnPowerOff = prefs.getBoolean("PREF_STOP_POWER_OFF", false);
			
			applyCarModePrefs(prefs);
		}

		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Registration changes only when the forced car-mode setting changed.
		if (oldCarMode != carModeForced)
		{
			if (carModeForced)
				registerCarMode();
			else
				unregisterCarMode();
		}
		
		UnitsFormatter.getInstance(this).loadPreferences();
	}

	/**
	 * Parses the off-hook audio route from a string preference; a non-numeric value throws
	 * NumberFormatException.
	 */
	public void applyCarModePrefs(SharedPreferences prefs)
	{
		boolean allowSpeakerphone = prefs.getBoolean("PREF_CARMODE_SPEAKERPHONE", true);
		int audioRoute = Integer.parseInt(prefs.getString("PREF_CARMODE_OFFHOOK", "0"));

		TtsAnnouncer tts = TtsAnnouncer.getInstance(getApplicationContext());
		if (tts != null)
		{
			tts.setAudioRoute(audioRoute);
			tts.setSpeakerphoneAllowed(allowSpeakerphone);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		boolean result = true;
		
		// select orientation message according to current mode
		MenuItem item = menu.findItem(R.id.orient);
		if (item != null)
		{
    		if (orientationLocked)
    		{
    			item.setEnabled(true);
    	    	item.setVisible(true);
    	    	
    	    	switch (orientationMode)
    	    	{
    	    		case 0:
    	    			item.setTitle(R.string.menu_portrait);
    	    			break;
    	    		case 1:
    	    			item.setTitle(R.string.menu_landscape_left);
    	    			break;
    	    		case 2:
    	    			if (sdkVersion < 9)
    	    				item.setTitle(R.string.menu_portrait);
    	    			else
    	    				item.setTitle(R.string.menu_landscape_right);
    	    			break;
    	    	}
    		}
    		else
    		{
    			item.setEnabled(false);
    	    	item.setVisible(false);
    		}
		}
  			
  		// select HUD in options menu 
  		item = menu.findItem(R.id.hud);
  		if (item != null)
		{
  			// View mode 1 means HUD is showing, so the item offers the dashboard instead.
  			if (mainView.getViewMode() == 1)
 				item.setTitle(R.string.menu_dashboard);
  			else
  				item.setTitle(R.string.menu_hud);
		}
  		
  		item = menu.findItem(R.id.purchase);
  		if (item != null)
  		{
  			// The purchase item is hidden when the paid package is running in this process.
  			item.setVisible(!AppUtils.isInProcess(this, AppUtils.packageName));
  		}
	
		return result;
	}

	/**
	 * Locks the screen to a mode, for example mode 0 gives reverse landscape, or NOSENSOR on
	 * devices older than API 9 that lack reverse orientations; it also locks the orientation
	 * controller and saves the mode.
	 */
	protected void setOrientation(int newMode, boolean showMsg)
	{
		orientationMode = newMode;
		String msg = "";
		if (newMode == 1)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			msg = this.getResources().getString(R.string.set_portrait);
		}
		else
		if (newMode == 0)
		{
			if (olderDevice)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			
			msg = this.getResources().getString(R.string.set_landscape);
		}
		else
		if (newMode == 3)
		{
			if (olderDevice)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

			msg = this.getResources().getString(R.string.set_portrait);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			msg = this.getResources().getString(R.string.set_landscape);
		}
		
		// Once locked, sensor callbacks in onOrientation stop changing the orientation and
		// periodicUpdate stops counting.
		orientationLocked = true;
		
		if (showMsg)
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		
		// tune auto-orientation feature
		orientationController.setRotationMode(3);
		// Rotation mode 3 with a locked orientation is the same setting onCreate uses for the
		// fixed-orientation preferences.
		orientationController.setLockedOrientation(toDeviceOrientation(newMode));
		
		// write setting into preferences
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			editor.putInt("PREF_LAST_ORIENTATION", newMode);
			editor.commit();
		}
		try {
			UlysseSpeedoService service = speedoService;
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
				
		// Back closes the topmost open overlay in this order: compass, speed, bikers, menu and
		// navigation, and then leaves HUD; each of these consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (mainView.compassOpen)
			{
				mainView.hideCompassMenu();
				return result;
			}
			else if (mainView.speedOpen)
			{
				mainView.hideSpeedMenu();
				return result;
			}
			else if (mainView.bikersOpen)
			{
				mainView.hideBikersMenu();
				return result;
			}
			else if (mainView.menuOpen)
			{
				mainView.hideMenuOverlay();
				return result;
			}
			else if (mainView.navOpen)
			{
				mainView.hideNavMenu();
				return result;
			}
			else if (mainView.getViewMode() == 1)
			{
				disableHud();
				return result;
			}
			// without background work leave car mode on back button
			else if (!allowBackgroundService)
			{
				if (carModeRegistered)
				{
					unregisterCarMode();
				}
			}
		}
		
		result = super.onKeyDown(keyCode, event);

		return result;
	}

	protected void bindSpeedoService()
	{
		// Remembers whether the bind call succeeded, which unbindSpeedoService and the service
		// calls check.
		serviceBound = bindService(new Intent(this, UlysseSpeedoService.class), speedoConnection, 0);
	}

	/**
	 * Tells the service the UI is hidden before unbinding; exceptions from an already-gone
	 * connection are ignored and serviceBound is cleared either way.
	 */
	protected void unbindSpeedoService()
	{
		if (serviceBound)
		{
			try {
				if (speedoService != null) {
					speedoService.onUiHidden();
				}
				unbindService(speedoConnection);
				speedoService = null;
			} catch (Exception e) {
			}
			serviceBound = false;
		}
	}
	

	/**
	 * Enables Bluetooth if requested by preferences
	 */
	protected synchronized void updateBluetoothState() {

		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null) {

			boolean switchOn = prefs.getBoolean("PREF_BT_ACTIVATE", false);

			if (bluetoothMonitor == null)
				bluetoothMonitor = BluetoothController.getInstance(this);
			
			if (bluetoothMonitor != null)
			{
				if (instanceCount >= 2) {
					bluetoothActivated = bluetoothMonitor.isEnabled();
					if (switchOn)
					{
						// do it in separate thread to get rid of ANR
						final Activity activity = this;
						// Enabling the adapter can block, so it runs off the UI thread and skips
						// the work when the activity is paused or another thread already started
						// enabling.
						Thread th = new Thread(new Runnable() {
							public synchronized void run() {
								try {
									if (!pausedFlag.get()) {
										if (!bluetoothEnablingFlag.getAndSet(true)) {
											BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
											if (adapter != null) {
												adapter.enable();
											} else {
												// no default adapter: ask to enable after a delay
												wait(3000);
												bluetoothMonitor.requestEnable(activity, 13);
											}
										}
									}
								}
								catch (InterruptedException ie) {
								}
							}
						});
						th.start();
					}
				}
			}			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	};
	
	@Override
	protected void onStop() {
		super.onStop();
	};

	/** Called when a shared preference is changed */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		applyServiceSettings();
	}

	/**
	 * Reloads service settings when connected; otherwise settingsPending makes onServiceConnected
	 * reload, restart the sensors and mark the UI shown.
	 */
	public void applyServiceSettings()
	{
		if (serviceBound && speedoService != null)
		{
			settingsPending = false;
			try {
				speedoService.reloadSettings();
			} catch (Exception e) {
			}
		}
		else
			settingsPending = true;
	}
	
	/* connect widgets and sensors in service to UI controllers */
	public synchronized void bindSensors()
	{
		try {
			if (!serviceReady && speedoService != null) {
				boolean ready = true;
				
				// The address finder's view is attached only when the paid package is in process.
				if (AppUtils.isInProcess(this, AppUtils.packageName)) {
    				if (addressFinder.hasView()) {
    					speedoService.addressFinder.setView(addressFinder.getView());
    					addressFinder.clearView();
    				}
    				else ready = false;
				}
				
				if (batteryMonitor.hasView())
				{
					ToolView view = (ToolView) batteryMonitor.getView();
					// The battery and GPS views are marked inactive before the service takes them
					// over.
					view.setActive(false);
					speedoService.batteryMonitor.setView(view);
					batteryMonitor.clearView();
				}
				else
					ready = false;
				
				if (compassTool.hasView())
				{
					speedoService.compassTool.setView(compassTool.getView());
					compassTool.clearView();
				}
				else ready = false;
					
				if (gpsTool.hasView()) {
					ToolView sv = (ToolView) gpsTool.getView();
					sv.setActive(false);
					speedoService.gpsTool.setView(sv);
					gpsTool.clearView();
				}
				else ready = false;
				
				if (racingTool.hasView()) {
					ToolView sv = (ToolView) racingTool.getView();
					speedoService.racingTool.setView(sv);
					racingTool.clearView();
						// The racing view reports its actions straight to the service's racing
						// tool.
						sv.setOnActionListener(speedoService.racingTool);
				}
				else ready = false;
				
				if (limitsPanel.hasView()) {
					ToolView sv = (ToolView) limitsPanel.getView();
					speedoService.limitsPanel.setView(sv);
					limitsPanel.clearView();
				}
				else ready = false;
				
				if (tripComputer.hasView())
				{
					// The trip computer's activity link moves to the service's speed provider
					// along with its clock, scroller and slot views.
					tripComputer.setActivity(null);
					speedoService.speedProvider.setActivity(this);

					speedoService.speedProvider.setClockView(tripComputer.getClockView());
					tripComputer.setClockView(null);
					speedoService.speedProvider.setPrimaryScroller(tripComputer.getPrimaryScroller());
					tripComputer.setPrimaryScroller(null);
					speedoService.speedProvider.setSecondaryScroller(tripComputer.getSecondaryScroller());
					tripComputer.setSecondaryScroller(null);
					// we don't call directly objects in UI thread, so use ExtendedToolView object
					ExtendedToolView slot = tripComputer.getTodayView();
					// Each slot reports actions to this activity, whose onAction stores the
					// selected trip meter.
					slot.setOnActionListener(this);	
					speedoService.speedProvider.setTodayView(slot);
					tripComputer.setTodayView(null);

					slot = tripComputer.getYesterdayView();
					slot.setOnActionListener(this);	
					speedoService.speedProvider.setYesterdayView(slot);
					tripComputer.setYesterdayView(null);

					slot = tripComputer.getWeekView();
					slot.setOnActionListener(this);	
					speedoService.speedProvider.setWeekView(slot);
					tripComputer.setWeekView(null);

					slot = tripComputer.getMonthView();
					slot.setOnActionListener(this);	
					speedoService.speedProvider.setMonthView(slot);
					tripComputer.setMonthView(null);

					slot = tripComputer.getTotalView();
					slot.setOnActionListener(this);	
					speedoService.speedProvider.setTotalView(slot);
					tripComputer.setTotalView(null);

					slot = (ExtendedToolView) tripComputer.getView();
					slot.setOnActionListener(this);	
					speedoService.speedProvider.setView(slot);
					tripComputer.setView(null);
					
					// The service is told the UI is shown only when every earlier view was present
					// as well.
					if (ready)
						speedoService.onUiShown();
				}
				else ready = false;
					
				if (ready)
				{
					serviceReady = ready;
    				if (startupPending)
    				{
    					startupPending = false;
    					applyStartupView();
    				}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * A stored startup view other than 0 starts in HUD mode; 0 leaves HUD if it is on, and without
	 * preferences 0 is assumed.
	 */
	protected void applyStartupView() {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		int startView = prefs != null ? Integer.parseInt(prefs.getString("PREF_STARTUP_VIEW", "0")) : 0;
		if (startView != 0)
			enableHud();
		else
		{
			if (hudMode)
				disableHud();
		}
	}
	
	/**
	 * Hook for subclasses, run from shutdownServices before the service is unbound.
	 */
	protected void onPauseHook() {
	}

	/**
	 * Selector 9 stores dashboard mode 2, 10 stores 1 and anything else 0, then opens the app
	 * launcher with request code 11; any failure to start it shows a toast.
	 */
	public void launchAppLauncher(int selector)
	{
		int appMode = 0;
		switch (selector)
		{
			case 9:
				appMode = 2; break;
			case 10:
				appMode = 1; break;
		}
		
	    SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			editor.putInt("PREF_DASHBOARD_MODE", appMode);
			editor.commit();
		}

		Intent appLauncher = new Intent(this, AppLauncherActivity.class);
		try {
			startActivityForResult(appLauncher, 11);
			AppGlobals.ActivityTransitions.getInstance().getDelegate().applyTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
			activityResultPending = true;
		} catch (android.content.ActivityNotFoundException anfe) {
			Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
		} catch (java.lang.SecurityException sece) {
			Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Hook for subclasses, called after trip-meter changes, view actions and result code 100; the
	 * base class does nothing.
	 */
	public void onAppSettingsChanged()
	{
	}

	/**
	 * Request code 15 has no case in onActivityResult, so only a result code of 100 has an effect
	 * when the web view closes.
	 */
	public void openWebView() {
		try {
			Intent webView = new Intent(this, WebViewActivity.class);
			if (null != webView) {
				startActivityForResult(webView, 15);
				AppGlobals.ActivityTransitions.getInstance().getDelegate().applyTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
				activityResultPending = true;
			}
		} catch (android.content.ActivityNotFoundException anfe) {
			Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
		} catch (java.lang.SecurityException sece) {
			Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onAction(ToolView view, int type, int param1, int param2, int param3) {
        
		if (type == 2)
		{
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(appContext);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("PREF_SELECTED_TRIP_METER", param1);
					editor.commit();
				}
			}
		} 

		onAppSettingsChanged();

		return false;
    }
	
	/**
	 * Shows a non-cancelable progress dialog and opens the system activity picker over launcher
	 * apps; onActivityResult with code 14 dismisses it and adds the choice.
	 */
	public void pickApplication(){
		// Let the user pick one of the launcher activities
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));
        
        final Resources resources = getResources();
		progressDialog = ProgressDialog.show(SpeedometerBaseActivity.this, 
				  resources.getString(R.string.progress_dlg_working),
        		  resources.getString(R.string.progress_dlg_collect_data), true, false);

		// start actual collection of applications
        launchPicker(pickIntent, 14);
	}
	
	/**
	 * Same flow with a different title and request code 16, so the choice goes to the media list.
	 */
	public void pickMediaPlayer(){
		// Let the user pick one of the launcher activities
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_mediaplayer));

        final Resources resources = getResources();
		progressDialog = ProgressDialog.show(SpeedometerBaseActivity.this, 
				  resources.getString(R.string.progress_dlg_working),
        		  resources.getString(R.string.progress_dlg_collect_data), true, false);

		// start actual collection of applications
        launchPicker(pickIntent, 16);
	}

	/**
	 * A missing picker or a refused launch shows a toast instead of crashing; a SecurityException
	 * is also logged.
	 */
	void launchPicker(Intent pickIntent, int requestCode) {
		try {
			startActivityForResult(pickIntent, requestCode);	        	
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			android.util.Log.e(logTag, "Launcher does not have the permission to launch " + pickIntent +
					". Make sure to create a MAIN intent-filter for the corresponding activity " + 
	     			"or use the exported attribute for this activity.", e);
		}
	}

	public void onHudExit() {
		resumeService();
	}

	/**
	 * Reapplies preferences and the saved orientation, refreshes the layout and restores HUD or
	 * dashboard from the startup view.
	 */
	public void reloadOnResume()
	{
		pauseService();

		// load new preferences
		applyPreferences();
		// display with new settings
	    if (lastOrientation != -1)
			// force saved device orientation
			setOrientation(lastOrientation, false);			

	    if (mainView != null)
	    	mainView.refreshLayout();

	    // apply settings of HUD/full screen to saved orientation
	    applyStartupView();
	}
	
	public void resumeService()
	{
		if (serviceBound && speedoService != null)
		{
			serviceStartPending = false;
			try {
				speedoService.stopSensors();
			} catch (Exception e) {
			}
		}
		else
			serviceStartPending = true;
	}
	
	public void pauseService()
	{
		if (serviceBound && speedoService != null)
		{
			serviceResumePending = false;
			try {
				speedoService.startSensors();
			} catch (Exception e) {
			}
		}
		else
			serviceResumePending = true;
	}
	
	@Override
	public void onResult(GeocodeTask task, int requestCode, int status, int provider, List<Address> data, String errMessage) {
		switch (requestCode){
			case 100:
			{
				if (status == 2 && data != null && data.size() > 0)
				{
  					Address addr = data.get(0);
    				AppUtils.setCountryCode(addr.getCountryCode());
				}
			}
		}
	}

	@Override
	public void onOrientation(int newOrientation) {
			
		if (!orientationLocked) 
		{
			if (newOrientation == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
			if (newOrientation == 0)
			{
				if (olderDevice)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			else
			if (newOrientation == 3)
			{
				if (olderDevice)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the bikers menu and is consumed; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mainView.showBikersMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/***** EventBus handlers *****/
	public void onEvent(TimedCount count) {
		// When a timed countdown reaches zero the main view is captured and saved as a JPEG at
		// quality 40, named after the current track or, with no track, after the event time.
		if (count.count == 0 && mainView != null) {
			final Bitmap bitmap = ScreenshotUtils.capture(mainView, null);
			final String trackName = TrackStore.getCurrentName();
			ImageWriter.save(bitmap, trackName == null ? ScreenshotUtils.format(count.timeMillis) : trackName,
				Bitmap.CompressFormat.JPEG, 40);
		}
	}

	public void onEvent(MotionSensorHandler.SensorStateEvent state) {
		final SharedPreferences prefs = ProfileManager.getActivePrefs(appContext);
		if (prefs != null) {
			// With automatic night mode on, the covered state of the motion sensor becomes the
			// night mode setting and the main view reloads its preferences.
			if (prefs.getBoolean("PREF_AUTO_NIGHT", true)) {
				final Editor editor = prefs.edit();
				editor.putBoolean("PREF_NIGHT_MODE", state.covered);
				editor.commit();
				mainView.loadPreferences();
			}
		}
	}

	public void onEvent(TrackLogger.RecordStartEvent event) {
		// Starting a track recording without storage write permission shows the recording
		// rationale.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showTrackRecordingRationale(this);
		}
	}
	
	/** Receiver for control commands like exiting Car Mode.
	 */
	protected class ControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.valnozo.speedometer.action.ACTION_CONTROL"))
			{
				int command = intent.getIntExtra("extra", 0);
				if (command == 1)
				{
			    	// try the paid version first, then the free one
					boolean handled = false;
					try {
						Class<?> mainCls = Class.forName("com.valnozo.speedometerpro.UlysseSpeedometerPro");
						if (mainCls != null)
						{
							Intent speedoIntent = new Intent(context, mainCls);
							speedoIntent.putExtra("com.valnozo.dockon#", 1);
							context.startActivity(speedoIntent);
							handled = true;
				    	}
			    	}
			    	catch (ClassNotFoundException cnfe) {
			    	}
					if (!handled)
					{
						try {
							Class<?> mainCls = Class.forName("com.valnozo.speedometer.UlysseSpeedometer");
							if (mainCls != null)
							{
								Intent speedoIntent = new Intent(context, mainCls);
								speedoIntent.putExtra("com.valnozo.dockon#", 1);
								context.startActivity(speedoIntent);
							}
						}
						catch (ClassNotFoundException cnfe) {
						}
					}
				}
				else if (command == 2)
				{
					exitApp(true);
				}
			} else if (action.equals("com.valnozo.speedometer.action.OVERLAY_SWITCH")) {
				if (serviceBound && speedoService != null)
					speedoService.toggleOverlays();
			}
		}
	}

	/** Receiver to catch changes in screen state
	 */
	public class ScreenStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Window window = getWindow();

				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

						window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						screenOn = false;
				}
				else
						if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

								window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

								screenOn = true;
						}
		}
	}
}
