/*
 * Floats a set of tool windows (speedometer, compass, trip meter, altimeter, plus optional park
 * and weather) over other apps whenever the foreground package matches a configured overlay entry,
 * placing them per entry and per orientation. The constructor loads preferences, the overlay entry
 * list and the recent media cells, then registers on the EventBus; location and fix events then
 * push speed, bearing, altitude and trip data into the tool views. updateOverlays is the periodic
 * driver: it lazily creates the windows, adds them to the window manager, resolves the foreground
 * package and shows or hides the tools. In test mode it shows the edit panel instead, and
 * hidePanel writes the edited positions back to preferences. Screen size and tool size values are
 * static, so every instance and the static layout helpers share them.
 */
package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.core.applauncher.AppCacheStore;
import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.applauncher.AppLauncherDialogs;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.events.LocationHolder;
import com.valnozo.core.events.TimeToFixEvent;
import com.valnozo.core.overlay2.Indicator;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MediaControlView;
import com.valnozo.core.widget.hexmenu.HexMenu;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.util.LicenseChecker;
import com.valnozo.util.SizeListener;
import com.valnozo.util.ToolView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives tool size, tool menu, launcher context action, overlay drag and hex menu callbacks;
 * several of these are empty or return false, while onOverlayChanged stores dragged positions and
 * onToolSelected maps a tapped window to its touch action.
 */
@SuppressWarnings("deprecation")
public class OverlayManager implements SizeListener, ToolView.ToolMenuListener,
		AppLauncherDialogs.ContextActionListener, DraggableOverlayView.OverlayChangeListener,
		HexMenu.OnActionListener {

	private final Context context;
	/**
	 * True on API 16 and 17 only; on those levels each redraw path also toggles the window GONE
	 * and then VISIBLE around a zero horizontal offset.
	 */
	private static final boolean isApi16To17 = Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 18;
	/**
	 * True from API 20 upward.
	 */
	private static final boolean isApiAbove19 = Build.VERSION.SDK_INT > 19;
	/**
	 * On API 18 and above OverlayFrame.layoutOverlay calls updateViewLayout; below that it removes
	 * the view and adds it back.
	 */
	private static final boolean supportsUpdateViewLayout = Build.VERSION.SDK_INT >= 18;
	/**
	 * Static and recomputed on every updateOverlays pass; it decides whether that pass shows the
	 * tools (or the panel in test mode) or hides them.
	 */
	private static boolean speedometerActive = false;
	/**
	 * Defaults only; updateScreenMetrics, showPanel and showMenu overwrite both with the live
	 * display metrics.
	 */
	private static int screenWidth = 800;
	private static int screenHeight = 480;
	/**
	 * Kept apart from the live display so updateOverlays can spot a rotation by comparing it with
	 * isPortraitDisplay and then re-apply the entry layout.
	 */
	private static boolean isPortrait = false;
	/**
	 * Derived from the shorter screen side, e.g. 800x480 gives (int)(0.29166666 * 480) = 139.
	 */
	private static int toolSize = 92;
	/**
	 * Starts as toolSize and is replaced by PREF_OVERLAYTOOL_SIZE in loadPreferences;
	 * layoutAppPositions reads it for every default position and size.
	 */
	private static int overlaySize = toolSize;
	private static int overlaySizeBase = overlaySize;
	/**
	 * layoutAppPositions copies iconSize into AppEntry.alpha, so a fresh default entry gets 128.
	 */
	private static int baseIconSize = 128;
	private static int iconSize = baseIconSize;
	private static int iconSizeCopy = iconSize;
	private static int toolPadding = 92;
	/**
	 * Top of the first tool window when addViewsToWindow stacks the windows; set by
	 * updateScreenMetrics.
	 */
	private static int toolOffsetY = 130;
	/**
	 * Fraction of the screen height at which the first tool is centred, e.g. 0.375 * 480 - 139 / 2
	 * = 180 - 69 = 111.
	 */
	private static float centerRatio = 0.375f;

	/**
	 * Lets updateOverlays and refreshTrip skip all work while the screen is off.
	 */
	private PowerManager powerManager;

	/**
	 * Flipped by toggleOverride; while true, updateOverlays takes the same branch as mode 0
	 * whatever speedOverlayMode holds.
	 */
	private boolean manualOverride = false;

	/**
	 * Each tool pairs a DraggableOverlayView window with the tool view it hosts; the window
	 * carries the id and tool type that come back through onOverlayChanged and onToolSelected.
	 */
	private DraggableOverlayView speedWindow = null;
	SpeedometerOverlay speedTool = null;
	SpeedometerOverlay spareSpeedTool = null;

	private DraggableOverlayView compassWindow = null;
	CompassOverlayView compassTool = null;
	CompassOverlayView spareCompassTool = null;

	private DraggableOverlayView tripWindow = null;
	TripMeterOverlay tripTool = null;
	TripMeterOverlay spareTripTool = null;

	private DraggableOverlayView altitudeWindow = null;
	AltitudeView altitudeTool = null;
	AltitudeView spareAltitudeTool = null;
	
	/**
	 * Every park step null-checks this window and its tool before using them.
	 */
	private DraggableOverlayView parkWindow = null;
	BaseOverlayView parkTool = null;
	BaseOverlayView spareParkTool = null;
	
	private DraggableOverlayView weatherWindow = null;
	WeatherOverlay weatherTool = null;
	
	/**
	 * The icon loader is shared with the media store, which is backed by media_apps.xml and its
	 * cache file; the constructor copies the first maxRecent of its cells into recentItems.
	 */
	protected AppIconLoader iconLoader = null;
	protected AppCacheStore mediaApps = null;

	/**
	 * Launcher packages other than this app, filled once in the constructor; filterPackage accepts
	 * them without the seen-twice rule.
	 */
	private List<String> homePackages = new ArrayList<String>();

	/**
	 * True when the latest updateOverlays pass chose to display the tools; the speed, compass,
	 * altitude and trip update paths ignore data while it is false.
	 */
	private boolean toolsShown = false;
	/**
	 * Set by setTestedApp and cleared by stopTest; while it is set, the edit panel is shown in
	 * place of the tools.
	 */
	private boolean testMode = false;
	private boolean overlayEnabled = false; // user overlay mode
	/**
	 * Read from the PREF_SPEED_OVERLAY_MODE string, default "1": mode 0 shows tools for any
	 * foreground package other than this app and falls back to the maps entry; mode 1 shows them
	 * only for packages that have an entry.
	 */
	private int speedOverlayMode = 1;
	/**
	 * Written by the TimeToFixEvent handler and passed to speedTool.setSpeed on every redraw.
	 */
	public int orientation = 0;

	private boolean speedToolEnabled = true;
	private boolean compassEnabled = true;
	private boolean tripEnabled = true;
	private boolean extraToolEnabled = true;
	private boolean altitudeEnabled = true;
	private boolean parkEnabled = true;
	private boolean weatherEnabled = true;	
	
	/**
	 * Held by updateOverlays and setTestedApp, so the test-mode fields and the window state change
	 * under one monitor.
	 */
	private Object lock = new Object();
	/**
	 * Never null, because setCurrentPackage maps null to ""; updateOverlays starts each pass from
	 * this value.
	 */
	private String currentPackage = "";
	/**
	 * Remembers an "android..." package seen once, so filterPackage accepts it only when the next
	 * lookup returns the same name.
	 */
	String lastAppPackage = null;
	/**
	 * With lastUpdateTime this throttles the foreground package lookup to at most one per 3000 ms.
	 */
	private int updateIntervalMs = 3000;
	private long lastUpdateTime = 0;
	/**
	 * Stays false until addViewsToWindow succeeds, so each updateOverlays pass retries adding the
	 * windows.
	 */
	private boolean viewsAdded = false;

	/**
	 * Null when the maps activity is not installed; loadOverlayApps merges any stored maps entry
	 * into this object.
	 */
	private AppEntry defaultMapsApp = null;

	/**
	 * Kept so redrawSpeed can repaint after an orientation event without waiting for a new fix.
	 */
	private float lastSpeed = 0;
	private String testedApp = null;
	/**
	 * Number of updateOverlays passes without a matching entry, outside this app, that test mode
	 * tolerates before it stops; setTestedApp sets it to 3.
	 */
	private int testCountdown = 0;

	/**
	 * The entry being edited in test mode; layoutPanelItems builds the panel from it and
	 * readPanelItems writes the panel back into it.
	 */
	AppEntry currentApp = null;

	/**
	 * Per-tool touch actions parsed from preferences: handleToolAction treats 1 as sending
	 * clickIntent and 2 as toggling the media menu, and any other value does nothing.
	 */
	private int speedTouchMode = 0;
	private int compassTouchMode = 0;
	private int tripTouchMode = 0;
	private int altitudeTouchMode = 0;
	private int parkTouchMode = 0;
	private int weatherTouchMode = 0;
	private boolean hapticFeedback = true;

	/**
	 * Rebuilt from preferences by loadOverlayApps; findAppByPackage and onOverlayChanged return or
	 * update the first entry whose package matches.
	 */
	private ArrayList<AppEntry> overlayApps = new ArrayList<AppEntry>();
	/**
	 * Entry whose layout was last applied; updateOverlays re-applies a layout when it is null,
	 * when the package changes in mode 1, or when the orientation flips.
	 */
	private AppEntry activeApp = null;

	/**
	 * Makes setToolsVisible(true, ...) run its layout and show steps only on the hidden-to-shown
	 * transition.
	 */
	private boolean toolsVisible = false;

	private String placeholderText = "";
	/**
	 * Sent when a tool with touch mode 1 is tapped; stays null until setClickIntent supplies one.
	 */
	private PendingIntent clickIntent = null;

	AlertDialog dialog = null;
	TextView hintText = null;

	/**
	 * Edit panel shown in test mode; its portrait and landscape items are read back into
	 * currentApp by hidePanel.
	 */
	private FabMenuOverlay panelView = null;
	protected boolean panelOpen = false;	
	private OverlayFrame backgroundOverlay = null;

	/**
	 * Media control bar, created lazily by createMenu and added to the window manager once.
	 */
	private ToolView toolMenu = null;
	protected boolean menuOpen = false;

	/**
	 * Replaced in the constructor by the R.string.new_speedcall text.
	 */
	private String addHintText = "Tap to add\na new item";
	/**
	 * Number of media cells copied into recentItems, which also bounds the ids onMenuItemClick
	 * accepts (70 to 72).
	 */
	protected int maxRecent = 3;

	// List of cells, shown in media menu
	protected LinkedList<Cell> recentItems = new LinkedList<Cell>();

	/**
	 * Created on first use in onMenuItemClick and reused afterwards.
	 */
	private AppLauncherDialogs appPicker = null;
	private boolean editing = false;

	/**
	 * computeToolSize runs before createDefaultMapsApp because layoutAppPositions reads
	 * overlaySize; loadPreferences then overrides overlaySize, so the default maps layout is based
	 * on the computed size and not on the preference.
	 */
	public OverlayManager(Context context) {
		this.context = context;

		this.powerManager = (PowerManager) this.context
				.getSystemService(Context.POWER_SERVICE);

		computeToolSize(this.context);

		this.defaultMapsApp = createDefaultMapsApp(this.context);

		iconLoader = new AppIconLoader(this.context);
		mediaApps = new AppCacheStore(this.context, iconLoader,
				this.context.getPackageManager(), "media_apps.xml",
				"media_apps_cache.xml");

		loadPreferences();
		loadOverlayApps();
		addHintText = this.context.getResources().getString(
				R.string.new_speedcall);
		// Copies at most maxRecent cells and skips null ones, e.g. stored items [a, null, c, d]
		// give recentItems [a, c], while [a, b] gives [a, b].
		if (this.recentItems != null && mediaApps != null) {
			mediaApps.load();
			List<Cell> items = mediaApps.getItems();

			if (items != null && items.size() > 0) {
				for (int i = 0; i < maxRecent; i++) {
					if (i < items.size()) {
						Cell cell = items.get(i);
						if (cell != null) {
							recentItems.add(cell);
						}
					}
				}
			}
		}

		loadHomePackages(context);
		// Registered last so the onEvent handlers only run once every field above is initialised;
		// destroy unregisters.
		EventBus.getDefault().register(this);
	}

	/**
	 * Queries every activity that answers ACTION_MAIN with CATEGORY_HOME and keeps each package
	 * name except this app's own.
	 */
	private void loadHomePackages(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
		if (ris != null) {
			for (ResolveInfo ri : ris) {
				if (!ri.activityInfo.packageName.equals(context.getPackageName())) {
					homePackages.add(ri.activityInfo.packageName);
				}
			}
		}
	}

	/**
	 * Linear scan using contentEquals; pkg must not be null, since contentEquals is called with
	 * it.
	 */
	private boolean isHomePackage(String pkg) {
		for (String hPkg : homePackages) {
			if (hPkg.contentEquals(pkg))
				return true;
		}
		return false;
	}

	/**
	 * Sets both toolSize and overlaySize from the shorter side, e.g. 1280x720 gives
	 * (int)(0.29166666 * 720) = 209.
	 */
	private void computeToolSize(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		int sensW = metrics.widthPixels;
		int sensH = metrics.heightPixels;

		toolSize = (int) (0.29166666f * Math.min(sensW, sensH));
		overlaySize = toolSize;
	}

	/**
	 * Writes default positions for both orientations from the static overlaySize and iconSize;
	 * park and weather positions are not set here.
	 */
	public static void layoutAppPositions(Context context, AppEntry app) {
		// read default positions and proportions
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		int scrWidth = metrics.widthPixels;
		int scrHeight = metrics.heightPixels;

		// make the width the longer side
		if (scrHeight >= scrWidth) {
			// After the swap scrWidth is the long side, so portrait positions use the short side
			// as the width: on 800x480 with overlaySize 139, portSpeedX = (int)2.78 = 2,
			// portSpeedY = 300 - 69 = 231, portCompassY = (int)(231 + 152.9) = 383 and portTripX =
			// 480 - (2 + 139) = 339.
			int tmp = scrWidth;
			scrWidth = scrHeight;
			scrHeight = tmp;
		}

		// portrait: speedometer
		app.landToolSize = overlaySize;
		app.alpha = iconSize;
		app.portToolSize = overlaySize;
		app.portSpeedX = (int) (0.020f * overlaySize);
		app.portSpeedY = (int) (0.375f * scrWidth - overlaySize / 2);

		// compass
		app.portCompassX = app.portSpeedX;
		app.portCompassY = (int) (app.portSpeedY + 1.1f * overlaySize);
		app.portCompassSize = overlaySize;

		// trip
		app.portTripX = scrHeight - (app.portSpeedX + overlaySize);
		app.portTripY = app.portSpeedY;

		app.landTripWidth = overlaySize;

		app.landTripHeight = overlaySize;

		// altitude
		app.portAltX = app.portTripX;
		app.portAltY = app.portCompassY;
		app.portAltSize = overlaySize;

		// landscape: speedometer
		app.landSpeedX = (int) (0.020f * overlaySize);
		app.landSpeedY = (int) (0.375f * scrHeight - overlaySize / 2);

		// compass
		app.landCompassX = app.landSpeedX;
		app.landCompassY = (int) (app.landSpeedY + 1.1f * overlaySize);
		app.landCompassSize = overlaySize;

		// trip
		app.landTripX = scrWidth - (app.landSpeedX + overlaySize);
		app.landTripY = app.landSpeedY;

		app.landTripWidth = overlaySize;

		app.landTripHeight = overlaySize;

		// altitude
		app.landAltX = app.landTripX;
		app.landAltY = app.landCompassY;
		app.landAltSize = overlaySize;
	}

	/**
	 * Builds the maps entry with a fixed package and activity, applies the default layout, then
	 * reads the activity label from the PackageManager; it returns null when that activity cannot
	 * be resolved.
	 */
	public static AppEntry createDefaultMapsApp(Context context) {
		// read default positions and proportions
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		int scrWidth = metrics.widthPixels;
		int scrHeight = metrics.heightPixels;

		AppEntry mapsApp = new AppEntry(scrWidth, scrHeight);

		if (mapsApp != null) {
			PackageManager packageManager = context.getPackageManager();

			mapsApp.packageName = "com.google.android.apps.maps"; // package name
			mapsApp.activityName = "com.google.android.maps.MapsActivity"; // Activity
																			// name

			layoutAppPositions(context, mapsApp);

			try {
				ComponentName ci = new ComponentName(mapsApp.packageName, mapsApp.activityName);
				ActivityInfo info = packageManager.getActivityInfo(ci, 0);
				mapsApp.label = info.loadLabel(packageManager).toString();

			} catch (NameNotFoundException e) {
				// A missing maps activity turns the whole result into null, so callers null-check
				// before using it.
				mapsApp = null;
			}
		}

		return mapsApp;
	}

	/**
	 * The maps entry in the form of the older overlay list; null when maps is not installed.
	 */
	public static AppOverlayItem createGoogleNavItem(Context context) {
		AppEntry mapsApp = createDefaultMapsApp(context);
		if (mapsApp == null)
			return null;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// The item is sized from the current display metrics and copies only the package, activity
		// and label of the maps entry.
		AppOverlayItem item = new AppOverlayItem(metrics.widthPixels, metrics.heightPixels);
		item.appPkg = mapsApp.packageName;
		item.appClass = mapsApp.activityName;
		item.appName = mapsApp.label;
		return item;
	}

	/**
	 * Turning the overlay off hides the tools at once; turning it on waits for the next
	 * updateOverlays pass. loadPreferences also rewrites overlayEnabled from PREF_OVERLAY_MODE.
	 */
	public void setSpeedEnabled(boolean enable) {
		overlayEnabled = enable;
		if (!overlayEnabled) {
			setToolsVisible(enable, null);
		}
	}

	public void setCurrentPackage(String pkg) {
		if (pkg == null)
			currentPackage = "";
		else
			currentPackage = pkg;
	}

	/**
	 * Returns pkg when it should become the current package, or null to keep the previous one. pkg
	 * must be non-null once the entry lookup fails, because contains is called on it.
	 */
	private String filterPackage(String pkg) {
		AppEntry entry = findAppByPackage(pkg);
		// A package with an entry is accepted at once and clears any pending system-package
		// candidate.
		if (entry != null) {
			// reset
			lastAppPackage = null;
			return pkg;
		} else {
			// This app's packages and launcher packages are accepted without touching
			// lastAppPackage.
			if (pkg.contains("com.valnozo.speedometer") || isHomePackage(pkg)) {
				// allow all our pkg
				// and home pkg
				return pkg;
			} else if (pkg.startsWith("android")) {
				// system packages are accepted only when seen twice in a row
				if (lastAppPackage == null) {
					lastAppPackage = pkg;
					return null;
				} else {
					if (lastAppPackage.compareTo(pkg) == 0) {
						return pkg;
					} else {
						lastAppPackage = pkg;
						return null;
					}
				}
			} else {
				// Any other package without an entry is rejected, so the previous currentPackage
				// stays in force.
				return null;
			}
		}
	}

	/**
	 * Main refresh pass: it does nothing while the screen is off, and otherwise creates and adds
	 * the windows if needed, resolves the foreground package and shows the tools or the panel, or
	 * hides them. reliability is forwarded to each tool view.
	 */
	@SuppressWarnings("incomplete-switch")
	public void updateOverlays(boolean reliability) {
		if (!powerManager.isScreenOn()) return;
		AppEntry currApp = null;
			
		synchronized (lock) {			

			// Windows are created lazily on the first pass with the screen on.
			if (speedWindow == null) {
				createViews();
			}

			// Retried on each pass until the window manager accepts the windows, for example once
			// the overlay permission is granted.
			if (!viewsAdded) {
				viewsAdded = addViewsToWindow();
			}

			if (!overlayEnabled) {
				toolsShown = false;
				stopTest();
				setToolsVisible(false, null);
			} else {

				// Starts from the package set by setCurrentPackage; the foreground lookup replaces
				// it only when filterPackage accepts its result.
				String pack = currentPackage;
				long currTime = System.currentTimeMillis();
				// update only once in 3 seconds
				if ((lastUpdateTime + updateIntervalMs) < currTime) {
					lastUpdateTime = currTime;
					final String cp = filterPackage(LicenseChecker.getForegroundPackage(context));
					if (cp != null)
						pack = cp;
					if (pack.compareTo(currentPackage) != 0) {
						currentPackage = pack;
					}
				}

				// A substring test, so any package whose name contains the speedometer package
				// counts as this app.
				boolean thisApp = pack.contains("com.valnozo.speedometer");

				// Mode 0 or manual override: any other package activates the tools, using its own
				// entry when one exists.
				if (speedOverlayMode == 0 || manualOverride) {
					if (!thisApp) {
						speedometerActive = true;
						currApp = findAppByPackage(pack);
					} else {
						speedometerActive = false;
					}

					// With no entry, test mode ends; otherwise the maps entry supplies the layout,
					// unless this app is in front.
					if (currApp == null) {
						if (testMode) {
							stopTest();
						} else {
							if (!thisApp) {
								currApp = findAppByPackage("com.google.android.apps.maps");
							}
						}
					}
				} else if (speedOverlayMode == 1) {
					// Mode 1 uses a package's entry only; a package without one leaves currApp
					// null and the tools hidden.
					if (!thisApp) {
						currApp = findAppByPackage(pack);
					}
				}

				// for all modes
				if (currApp != null) {
					// In test mode the tools stay active only while the foreground package
					// contains testedApp, and a rotation re-applies currentApp's layout. Clearing
					// activeApp makes the layout apply again once test mode ends.
					if (testMode) {
						speedometerActive = testedApp != null && pack.contains(testedApp);
						if (!speedometerActive) {
							stopTest();
						} else {
							if (isPortrait != isPortraitDisplay(context)) {
								applyAppLayout(currentApp);
								isPortrait = isPortraitDisplay(context); 
							}
						}
						activeApp = null;
					} else if (activeApp == null
							|| (speedOverlayMode == 1 && !activeApp.packageName
									.contentEquals(pack))
							|| (isPortrait != isPortraitDisplay(context))) {						
						// Re-applies the layout when no entry is active yet, when mode 1 moved to
						// a different package, or when the display rotated.
						isPortrait = isPortraitDisplay(context);
						applyAppLayout(currApp);
						activeApp = currApp;
					}
					// Set even if stopTest ran just above; testMode is then false, so the block
					// below shows the tools and not the panel.
					speedometerActive = true;
				} else if (speedOverlayMode != 0 && !manualOverride) {
					// No entry in mode 1: the tools hide, and test mode counts down one of its
					// passes each time another app is in front, stopping at zero.
					speedometerActive = false;

					if (testMode && !thisApp) {
						testCountdown--;
						if (testCountdown <= 0) {
							stopTest();
							testCountdown = 0;
						}
					}
				}

				// update visibility
				if (speedometerActive) {
					if (!testMode) {
						if (speedWindow != null) {
							setToolsVisible(true, currApp);

							speedTool.setRelability(reliability);
							compassTool.setRelability(reliability);
							tripTool.setRelability(reliability);
							altitudeTool.setRelability(reliability);
							if (parkTool != null)
								parkTool.setRelability(reliability);
							if (weatherTool != null)
								weatherTool.setRelability(true);
						}
						// Set after the windows are made visible, so the data handlers only start
						// drawing once a visible pass has run.
						toolsShown = true;
						showTripTool();
					} else {
						showPanel();
					}
				} else {
					toolsShown = false;
					setToolsVisible(false, null);
				}
			}
		}
	}

	/**
	 * Set overlay view positions, depending on portrait mode
	 */
	@SuppressWarnings("incomplete-switch")
	private void applyAppLayout(AppEntry app) {
		// apply current position
		if (app != null) {
			if (isPortraitDisplay(context)) {
				if (speedWindow != null) {
					speedWindow.setBounds(app.portSpeedX, app.portSpeedY, app.portToolSize, app.alpha);
					speedWindow.setColors(Color.BLACK, app.alpha);
				}
				if (compassWindow != null) {
					compassWindow.setBounds(app.portCompassX, app.portCompassY, app.portToolSize, app.alpha);
					compassWindow.setColors(Color.BLACK, app.alpha);
				}
				if (tripWindow != null) {
					tripWindow.setBounds(app.portTripX, app.portTripY, app.portToolSize, app.alpha);
					tripWindow.setColors(Color.BLACK, app.alpha);
				}
				if (altitudeWindow != null) {
					altitudeWindow.setBounds(app.portAltX, app.portAltY, app.portToolSize, app.alpha);
					altitudeWindow.setColors(Color.BLACK, app.alpha);
				}
				if (parkWindow != null) {
					parkWindow.setBounds(app.portParkX, app.portParkY, app.portToolSize, app.alpha);
					parkWindow.setColors(Color.BLACK, app.alpha);
				}
				if (weatherWindow != null) {
					weatherWindow.setBounds(app.portWeatherX, app.portWeatherY, app.portToolSize, app.alpha);
					weatherWindow.setColors(Color.BLACK, app.alpha);
				}
			} else {
				if (speedWindow != null) { 
					speedWindow.setBounds(app.landSpeedX, app.landSpeedY, app.landToolSize, app.alpha);
					speedWindow.setColors(Color.BLACK, app.alpha);
				}
				if (compassWindow != null) {
					compassWindow.setBounds(app.landCompassX, app.landCompassY, app.landToolSize, app.alpha);
					compassWindow.setColors(Color.BLACK, app.alpha);
				}
				if (tripWindow != null) {
					tripWindow.setBounds(app.landTripX, app.landTripY, app.landToolSize, app.alpha);
					tripWindow.setColors(Color.BLACK, app.alpha);
				}
				if (altitudeWindow != null) {
					altitudeWindow.setBounds(app.landAltX, app.landAltY, app.landToolSize, app.alpha);
					altitudeWindow.setColors(Color.BLACK, app.alpha);
				}
				if (parkWindow != null) {
					parkWindow.setBounds(app.landParkX, app.landParkY, app.landToolSize, app.alpha);
					parkWindow.setColors(Color.BLACK, app.alpha);
				}
				if (weatherWindow != null) {
					weatherWindow.setBounds(app.landWeatherX, app.landWeatherY, app.landToolSize, app.alpha);
					weatherWindow.setColors(Color.BLACK, app.alpha);
				}
			}
			
			// Panel bar along the bottom, e.g. at height 480 and toolSize 139 it starts at y 341
			// with height (int)104.25 = 104.
			if (panelView != null) {
				updateScreenMetrics();
				panelView.setBounds(0, screenHeight - toolSize, screenWidth, (int)(0.75f*toolSize));
			}
			
			if (backgroundOverlay != null) {
				// Background area spans 90% by 70% of the screen, e.g. 720x336 on 800x480, which
				// OverlayFrame then treats as landscape.
				backgroundOverlay.layoutOverlay(0, 0, (int)(0.9f * screenWidth), (int)(0.7f * screenHeight));
			}
		}
	}

	/**
	 * A square display counts as portrait here; API 14 and later read the size through getSize,
	 * and older levels use the deprecated width and height getters.
	 */
	public static boolean isPortraitDisplay(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		boolean isPort;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			android.graphics.Point rect = new android.graphics.Point();
			display.getSize(rect);
			isPort = rect.x <= rect.y;
		} else {
			isPort = display.getWidth() > display.getHeight() ? false : true;
		}
		
		return isPort;
	}

	/**
	 * Example 800x480: isPortrait false, toolSize 139, toolPadding (int)2.78 = 2, toolOffsetY
	 * (int)(180 - 69) = 111. Unlike isPortraitDisplay, a square screen counts as landscape here.
	 */
	public void updateScreenMetrics() {
		// compute and set current positions
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		if (screenHeight > screenWidth) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		toolSize = (int) (0.29166666f * Math.min(screenWidth, screenHeight));
		toolPadding = (int) (0.020f * toolSize);
		toolOffsetY = (int) (centerRatio * screenHeight - toolSize / 2);
	}

	/**
	 * Each tool is built once: measured with exact specs, given its preferences, centred with
	 * updateLayout, then prepared. Windows get id and tool type 0 speed, 1 compass, 2 trip, 3
	 * altitude and 5 weather, matching the tool numbers in onOverlayChanged and onToolSelected.
	 */
	@SuppressWarnings("incomplete-switch")
	private void createViews() {

		try {

			updateScreenMetrics();

			if (speedTool == null) {
				speedTool = new SpeedometerOverlay(
						context.getApplicationContext());
				// The speedometer is measured overlaySize wide and toolSize high, while the other
				// tools use toolSize on both sides.
				speedTool.measure(View.MeasureSpec.makeMeasureSpec(overlaySize,
						View.MeasureSpec.EXACTLY), View.MeasureSpec
						.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
				speedTool.loadPreferences();

				speedTool.updateLayout(toolSize / 2, toolSize / 2);
				speedTool.prepare();
			}

			if (speedWindow == null) {
				speedWindow = new DraggableOverlayView(context);
				speedWindow.setId(0);
				speedWindow.setToolType(0);
			}

			if (compassTool == null) {
				compassTool = new CompassOverlayView(
						context.getApplicationContext());
				compassTool.measure(View.MeasureSpec.makeMeasureSpec(toolSize,
						View.MeasureSpec.EXACTLY), View.MeasureSpec
						.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
				compassTool.loadPreferences();
				compassTool.updateLayout(toolSize / 2 + toolSize, toolSize / 2);
				compassTool.prepare();
			}

			if (compassWindow == null) {
				compassWindow = new DraggableOverlayView(context);
				compassWindow.setId(1);
				compassWindow.setToolType(1);
			}

			if (tripTool == null) {
				tripTool = new TripMeterOverlay(context.getApplicationContext());
				tripTool.measure(
						View.MeasureSpec.makeMeasureSpec(toolSize,
								View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(toolSize,
								View.MeasureSpec.EXACTLY));
				tripTool.loadPreferences();
				tripTool.updateLayout(toolSize / 2, toolSize / 2 + toolSize);
				tripTool.prepare();
			}

			if (tripWindow == null) {
				tripWindow = new DraggableOverlayView(context);
				tripWindow.setId(2);
				tripWindow.setToolType(2);
			}

			if (altitudeTool == null) {
				altitudeTool = new AltitudeView(context.getApplicationContext());
				altitudeTool.measure(View.MeasureSpec.makeMeasureSpec(
						toolSize, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(toolSize,
								View.MeasureSpec.EXACTLY));
				altitudeTool.loadPreferences();
				altitudeTool.updateLayout(toolSize / 2 + toolSize, toolSize / 2 + toolSize);
				altitudeTool.prepare();
			}

			if (altitudeWindow == null) {
				altitudeWindow = new DraggableOverlayView(context);
				altitudeWindow.setId(3);
				altitudeWindow.setToolType(3);
			}
			
			if (weatherTool == null) {
				weatherTool = new WeatherOverlay(context.getApplicationContext());
				weatherTool.measure(View.MeasureSpec.makeMeasureSpec(
						toolSize, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(toolSize,
								View.MeasureSpec.EXACTLY));
				weatherTool.loadPreferences();
				weatherTool.updateLayout(toolSize / 2 + toolSize, toolSize / 2 + toolSize);
				weatherTool.prepare();
			}

			if (weatherWindow == null) {
				weatherWindow = new DraggableOverlayView(context);
				weatherWindow.setId(5);
				weatherWindow.setToolType(5);
			}

			// Every window is wired to this manager as its drag listener and receives its touch
			// mode from preferences.
			speedWindow.setToolView(speedTool);
			speedWindow.setOnOverlayChangedListener(this);
			speedWindow.setTouchMode(speedTouchMode);

			compassWindow.setToolView(compassTool);
			compassWindow.setOnOverlayChangedListener(this);
			compassWindow.setTouchMode(compassTouchMode);

			tripWindow.setToolView(tripTool);
			tripWindow.setOnOverlayChangedListener(this);
			tripWindow.setTouchMode(tripTouchMode);

			altitudeWindow.setToolView(altitudeTool);
			altitudeWindow.setOnOverlayChangedListener(this);
			altitudeWindow.setTouchMode(altitudeTouchMode);
			
			if (parkWindow != null) {
				parkWindow.setToolView(parkTool);
				parkWindow.setOnOverlayChangedListener(this);
				parkWindow.setTouchMode(parkTouchMode);
			}
			
			if (weatherWindow != null) {
				weatherWindow.setToolView(weatherTool);
				weatherWindow.setOnOverlayChangedListener(this);
				weatherWindow.setTouchMode(weatherTouchMode);
			}

			// The panel view is prepared and every tool starts hidden; only a later visible pass
			// shows them.
			initPanel();
			hideTools();

		} catch (NullPointerException ex) {
			// NOP
		}
	}

	/**
	 * Stacks the windows one tool size apart starting at toolOffsetY, e.g. with 111 and 139 the
	 * speed window is at y 111, compass 250, trip 389, altitude 528, and park and weather both at
	 * 667. The windows neither take touches nor focus.
	 */
	private boolean addViewsToWindow() {
		LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = toolPadding;
		params.y = toolOffsetY;
		params.width = toolSize;
		params.height = toolSize;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		boolean viewAdded = false;
		try {
			    
			// The same params object is changed between calls, so each addView sees the y value
			// current at that moment.
			wm.addView(speedWindow,params);
			params.y = toolOffsetY + toolSize;
			wm.addView(compassWindow, params);
			params.y = params.y + toolSize;
			wm.addView(tripWindow, params);
			params.y = params.y + toolSize;
			wm.addView(altitudeWindow, params);
			params.y = params.y + toolSize;
			if (parkWindow != null) {
				wm.addView(parkWindow, params);
			}
			if (weatherWindow != null) {
				wm.addView(weatherWindow, params);
			}
			viewAdded = true;
		} catch (SecurityException ex) {
			// NOP
		} catch (WindowManager.BadTokenException e) {
			// NOP
		}
		
		// False when adding is refused, for example without the overlay permission, so
		// updateOverlays tries again on its next pass.
		return viewAdded;
	}

	/**
	 * A speed that arrives while the tools are hidden or the speedometer is disabled is dropped
	 * and does not update lastSpeed.
	 */
	private void updateSpeedView(float speed) {
		if (speedWindow != null && toolsShown && speedToolEnabled) {
			lastSpeed = speed;
			redrawSpeed();
		}
	}

	/**
	 * Needs speedTool and speedWindow to exist; both callers check speedWindow first.
	 */
	private void redrawSpeed() {
		speedTool.setHidden(false);

		speedTool.setSpeed(lastSpeed, orientation, isApi16To17);
		if (isApi16To17) {
			speedWindow.setVisibility(View.GONE);
			speedWindow.offsetLeftAndRight(0);
			speedWindow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Altitude is only drawn while the tools are shown and the altimeter is enabled; on API 16 and
	 * 17 the visibility toggle is applied to the tool view itself.
	 */
	public void updateAltitude(double altitude) {
		if (altitudeWindow != null && toolsShown && altitudeEnabled) {
			altitudeTool.setHidden(false);
			altitudeTool.setSpeed(altitude, isApi16To17);
			if (isApi16To17) {
				altitudeTool.setVisibility(View.GONE);
				altitudeTool.offsetLeftAndRight(0);
				altitudeTool.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Enters test mode under the lock. With a package it makes that package current, reloads
	 * preferences and entries, selects its entry as currentApp and rebuilds the panel items, which
	 * needs panelView from createViews; a null package only sets the flag and the countdown.
	 */
	public void setTestedApp(String pack) {
		synchronized (lock) {
			testMode = true;			
			if (pack != null) {
				SharedPreferences pref = ProfileManager.getCurrentPrefs(context);
				if (pref != null) {
					testedApp = pref.getString("PREF_OVERLAY_TESTED_APP", null);
				}
				testedApp = pack;
				
				currentPackage = pack;
				loadPreferences();
				loadOverlayApps();
				currentApp = findAppByPackage(testedApp);

				layoutPanelItems();
			}
			// Resets the tolerance to three passes without a match before test mode stops itself.
			testCountdown = 3;
		}
	}

	/**
	 * Snapshots the touch modes so only windows whose mode changed are updated, then reloads each
	 * tool's own preferences. Integer.parseInt throws NumberFormatException on a non-numeric
	 * stored string, and without a preference set the fields keep their values.
	 */
	public void loadPreferences() {
		int prevSpeedTouchMode = speedTouchMode;
		int prevCompassTouchMode = compassTouchMode;
		int prevTripTouchMode = tripTouchMode;
		int prevAltitudeTouchMode = altitudeTouchMode;
		int prevParkTouchMode = parkTouchMode;
		int prevWeatherTouchMode = weatherTouchMode;

		SharedPreferences pref = ProfileManager.getCurrentPrefs(context);

		if (pref != null) {

			hapticFeedback = pref.getBoolean(
					"PREF_HAPTIC_FEEDBACK", true);

			speedOverlayMode = Integer.parseInt(pref.getString(
					"PREF_SPEED_OVERLAY_MODE", "1"));
			// the overlay list screens switch the overlay on when an app is added or tested
			overlayEnabled = pref.getInt("PREF_OVERLAY_MODE", 0) != 0;

			speedToolEnabled = pref.getBoolean(
					"PREF_OVERLAYTOOL_SPEEDOMETER", true);
			compassEnabled = pref.getBoolean(
					"PREF_OVERLAYTOOL_COMPASS", true);
			tripEnabled = pref
					.getBoolean("PREF_OVERLAYTOOL_TRIP", false);
			altitudeEnabled = pref.getBoolean(
					"PREF_OVERLAYTOOL_ALTIMETER", false);
			parkEnabled = pref.getBoolean(
					"PREF_OVERLAYTOOL_PARK", false);
			weatherEnabled = pref.getBoolean(
					"PREF_OVERLAYTOOL_WEATHER", true);

			speedTouchMode = Integer.parseInt(pref.getString(
					"PREF_OVERLAYTOUCH_SPEEDOMETER", "0"));
			compassTouchMode = Integer.parseInt(pref.getString(
					"PREF_OVERLAYTOUCH_COMPASS", "0"));
			tripTouchMode = Integer.parseInt(pref.getString(
					"PREF_OVERLAYTOUCH_TRIP", "0"));
			altitudeTouchMode = Integer.parseInt(pref.getString(
					"PREF_OVERLAYTOUCH_ALTIMETER", "0"));
			parkTouchMode = Integer.parseInt(pref.getString(
					"PREF_OVERLAYTOUCH_PARK", "0"));
			weatherTouchMode = Integer.parseInt(pref.getString(
					"PREF_OVERLAYTOUCH_WEATHER", "0"));

			// Defaults to the current toolSize when no size preference is stored.
			overlaySize = pref.getInt("PREF_OVERLAYTOOL_SIZE",
					toolSize);
		}

		if (prevSpeedTouchMode != speedTouchMode) {
			if (speedWindow != null) {
				speedWindow.setTouchMode(speedTouchMode);
			}
		}
		if (prevCompassTouchMode != compassTouchMode) {
			if (compassWindow != null) {
				compassWindow.setTouchMode(compassTouchMode);
			}
		}
		if (prevTripTouchMode != tripTouchMode) {
			if (tripWindow != null) {
				tripWindow.setTouchMode(tripTouchMode);
			}
		}
		if (prevAltitudeTouchMode != altitudeTouchMode) {
			if (altitudeWindow != null) {
				altitudeWindow.setTouchMode(altitudeTouchMode);
			}
		}
		if (prevParkTouchMode != parkTouchMode) {
			if (parkWindow != null) {
				parkWindow.setTouchMode(parkTouchMode);
			}
		}
		if (prevWeatherTouchMode != weatherTouchMode) {
			if (weatherWindow != null) {
				weatherWindow.setTouchMode(weatherTouchMode);
			}
		}

		if (speedTool != null) {
			speedTool.loadPreferences(); // reload prefs
		}
		if (compassTool != null) {
			compassTool.loadPreferences(); // reload prefs
		}
		if (tripTool != null) {
			tripTool.loadPreferences();// reload prefs
		}
		if (altitudeTool != null) {
			altitudeTool.loadPreferences();// reload prefs
		}
		if (parkTool != null) {
			parkTool.loadPreferences();// reload prefs
		}
		if (weatherTool != null) {
			weatherTool.loadPreferences();// reload prefs
		}
	}

	/**
	 * Detaches the windows and the media bar only while the overlay permission is held; an
	 * IllegalArgumentException from a view that is not attached ends the removals quietly. The
	 * window fields are nulled so a later updateOverlays pass would build new windows, while the
	 * tool views are kept.
	 */
	public void destroy() {
		if (speedWindow != null) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context)
						: (ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED)) {
					try {
						wm.removeView(speedWindow);
						wm.removeView(compassWindow);
						wm.removeView(tripWindow);
						wm.removeView(altitudeWindow);
						if (parkWindow != null)
							wm.removeView(parkWindow);
						if (weatherWindow != null)
							wm.removeView(weatherWindow);
						if (toolMenu != null) {
							wm.removeView(toolMenu);
						}
					} catch (IllegalArgumentException ex) {
						// NOP
					}
				}
			}
			speedWindow = null;
			compassWindow = null;
			tripWindow = null;
			altitudeWindow = null;
			parkWindow = null;
			weatherWindow = null;
		}
		// Unregisters even when no windows were ever created.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * While test mode is on, requires the four core windows to exist; it clears their hidden
	 * labels, closes the panel and background and reloads the entries. hidePanel saves the edited
	 * entry before loadOverlayApps reads the list back, so the edits survive the reload.
	 */
	public void stopTest() {
		if (testMode) {
			// stop test MODE
			speedWindow.setHiddenState(false, "");
			compassWindow.setHiddenState(false, "");
			tripWindow.setHiddenState(false, "");
			altitudeWindow.setHiddenState(false, "");
			if (parkWindow != null)
				parkWindow.setHiddenState(false, "");
			if (weatherWindow != null)
				weatherWindow.setHiddenState(false, "");

			hidePanel();
			hideBackground();
			loadOverlayApps();
		}
		// Cleared in every case, so calling this outside test mode is harmless.
		testMode = false;
	}

	/**
	 * Shows the trip tool only when the tools are on screen and the trip tool is enabled.
	 */
	public void showTripTool() {
		if (tripWindow != null && toolsShown && tripEnabled) {
			tripTool.setHidden(false);
			if (isApi16To17) {
				tripWindow.setVisibility(View.GONE);
				tripWindow.offsetLeftAndRight(0);
				tripWindow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Forwards trip status whether or not the tools are shown, so the trip view holds current data
	 * when it appears.
	 */
	public void setTripStatus(TripStatus st) {
		if (tripTool != null) {
			tripTool.setTripStatus(st);
		}
	}

	/**
	 * Heading is drawn only while the tools are shown and the compass is enabled.
	 */
	public void updateCompass(int track) {
		if (compassWindow != null && toolsShown && compassEnabled) {
			compassTool.setHidden(false);
			compassTool.setHeading(track, isApi16To17);
			if (isApi16To17) {
				compassWindow.setVisibility(View.GONE);
				compassWindow.offsetLeftAndRight(0);
				compassWindow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the first entry whose package matches exactly, skipping null entries; an empty list
	 * or a null name gives null.
	 */
	private AppEntry findAppByPackage(String packageName) {
		if (overlayApps.size() == 0 || packageName == null)
			return null;

		Iterator<AppEntry> iter = overlayApps.iterator();
		while (iter.hasNext()) {
			AppEntry app = iter.next();
			if (app != null && app.packageName != null
					&& app.packageName.contentEquals(packageName))
				return app;
		}
		return null;
	}

	/**
	 * Rebuilds overlayApps from PREF_APP_OVERLAY_NUM entries stored under the prefix plus index
	 * plus "_", e.g. index 2 reads keys starting with prefix + "2_". Loading stops at the first
	 * entry that fails; without a preference set the list stays empty.
	 */
	public void loadOverlayApps() {
		// read screen size for the new entries
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int scrWidth = metrics.widthPixels;
		int scrHeight = metrics.heightPixels;

		// Restores the fixed maps package on the default entry so the comparison below matches
		// stored maps entries.
		if (defaultMapsApp != null)
			defaultMapsApp.packageName = "com.google.android.apps.maps"; // package name

		synchronized (overlayApps) {
			overlayApps.clear();

			SharedPreferences prefer = ProfileManager
					.getActivePrefs(context);
			if (prefer != null) {

				String prefPrefix = OverlayAppsListActivity.AppListAdapter
						.prefKeyPrefix();
				boolean defaultAdded = false;
				int numApps = prefer.getInt("PREF_APP_OVERLAY_NUM", 0);
				StringBuilder prefBuilder = new StringBuilder();

				for (int i = 0; i < numApps; i++) {
					prefBuilder.setLength(0);
					prefBuilder.append(prefPrefix).append(i).append('_');
					AppEntry app = new AppEntry(scrWidth, scrHeight);
					if (app.load(prefer, prefBuilder.toString())) {
						// the maps app is loaded into the default entry
						if (defaultMapsApp == null
								|| !app.packageName.equals(defaultMapsApp.packageName)) {
							overlayApps.add(app);
						} else if (defaultMapsApp != null) {
							defaultMapsApp.load(prefer,
									prefBuilder.toString());
							overlayApps.add(defaultMapsApp);
							defaultAdded = true;
						}
					} else {
						break;
					}
				}

				// The maps entry is appended when none was stored; if maps is not installed, null
				// is appended, which findAppByPackage skips.
				if (!defaultAdded) {
					overlayApps.add(defaultMapsApp);
				}
			}
		}
	}

	/**
	 * Maps a tapped window's tool type to that tool's touch action; weather (type 5) and unknown
	 * types do nothing.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public void onToolSelected(int type) {
		switch (type) {
		case 0:
			handleToolAction(speedTouchMode);
			break;
		case 1:
			handleToolAction(compassTouchMode);
			break;
		case 2:
			handleToolAction(tripTouchMode);
			break;
		case 3:
			handleToolAction(altitudeTouchMode);
			break;
		case 4:
			handleToolAction(parkTouchMode);
			break;
		}
	}

	/**
	 * Stores a dragged position in the first entry for pack, under the current orientation's
	 * fields; nothing is saved to preferences here and tool numbers above 4 are ignored.
	 */
	@Override
	public void onOverlayChanged(String pack, int tool, int x, int y) {
		Iterator<AppEntry> iter = overlayApps.iterator();

		while (iter.hasNext()) {
			AppEntry app = iter.next();
			if (app != null && app.packageName.contentEquals(pack)) {
				switch (tool) {
				case 0:
					if (isPortraitDisplay(context)) {
						app.portSpeedX = x;
						app.portSpeedY = y;
					} else {
						app.landSpeedX = x;
						app.landSpeedY = y;
					}
					break;
				case 1:
					if (isPortraitDisplay(context)) {
						app.portCompassX = x;
						app.portCompassY = y;
					} else {
						app.landCompassX = x;
						app.landCompassY = y;
					}
					break;
				case 2:
					if (isPortraitDisplay(context)) {
						app.portTripX = x;
						app.portTripY = y;
					} else {
						app.landTripX = x;
						app.landTripY = y;
					}
					break;
				case 3:
					if (isPortraitDisplay(context)) {
						app.portAltX = x;
						app.portAltY = y;
					} else {
						app.landAltX = x;
						app.landAltY = y;
					}
					break;
				case 4:
					if (isPortraitDisplay(context)) {
						app.portParkX = x;
						app.portParkY = y;
					} else {
						app.landParkX = x;
						app.landParkY = y;
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Showing applies the entry layout only when an entry is given, so a null entry keeps the
	 * previous positions, and only enabled tools are made visible. Hiding hides the tools only if
	 * they were visible, but closes the panel whenever it is shown.
	 */
	@SuppressWarnings("incomplete-switch")
	private void setToolsVisible(boolean visible, AppEntry app) {
		if (visible) {
			if (!toolsVisible) {
				if (app != null) {
					applyAppLayout(app);
				}

				if (speedToolEnabled) {
					speedWindow.setVisibility(View.VISIBLE);
					speedTool.setHidden(false);
				}
				if (compassEnabled) {
					compassWindow.setVisibility(View.VISIBLE);
					compassTool.setHidden(false);
				}
				if (tripEnabled) {
					tripWindow.setVisibility(View.VISIBLE);
					tripTool.setHidden(false);
				}
				if (altitudeEnabled) {
					altitudeWindow.setVisibility(View.VISIBLE);
					altitudeTool.setHidden(false);
				}
				if (parkEnabled && parkWindow != null) {
					parkWindow.setVisibility(View.VISIBLE);
					parkTool.setHidden(false);
				}
				if (weatherEnabled && weatherWindow != null) {
					weatherWindow.setVisibility(View.VISIBLE);
					weatherTool.setHidden(false);
				}
				toolsVisible = true;
			}
		} else {
			if (toolsVisible) {
				hideTools();
				hideBackground();
			}

			if (panelView != null && panelView.isMenuShown()) {
				hidePanel();
			}
		}
	}

	/**
	 * Needs the four core tools and windows to exist, which createViews ensures before calling it;
	 * it also closes the media bar.
	 */
	@SuppressWarnings("incomplete-switch")
	protected void hideTools() {
		speedTool.setHidden(true);
		compassTool.setHidden(true);
		tripTool.setHidden(true);
		altitudeTool.setHidden(true);
		if (parkTool != null)
			parkTool.setHidden(true);
		if (weatherTool != null)
			weatherTool.setHidden(true);
		speedWindow.setVisibility(View.GONE);
		compassWindow.setVisibility(View.GONE);
		tripWindow.setVisibility(View.GONE);
		altitudeWindow.setVisibility(View.GONE);
		if (parkWindow != null)
			parkWindow.setVisibility(View.GONE);
		if (weatherWindow != null)
			weatherWindow.setVisibility(View.GONE);

		hideMenu();

		toolsVisible = false;
	}

	/**
	 * Skipped while the screen is off or the trip tool is disabled.
	 */
	public void refreshTrip() {
		if (powerManager.isScreenOn()) {
			if (tripTool != null && tripEnabled) {
				tripTool.refresh();
			}
		}
	}

	public void setClickIntent(PendingIntent clickIntent) {
		this.clickIntent = clickIntent;
	}

	/**
	 * Action 1 sends clickIntent and ignores a cancelled intent; action 2 toggles the media bar;
	 * other codes do nothing.
	 */
	@SuppressWarnings("incomplete-switch")
	private void handleToolAction(int actionCode) {
		switch (actionCode) {
		case 1:
			if (clickIntent != null) {
				try {
					clickIntent.send();
				} catch (PendingIntent.CanceledException e) {
				}
			}
			break;
		case 2:
			if (!menuOpen) {
				showMenu();
			} else {
				hideMenu();
			}
			break;
		}
	}

	// view with menu
	protected LayoutParams createMenuLayoutParams() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = screenHeight - overlaySize;
		params.width = screenWidth;
		params.height = (int) (0.75f * overlaySize);
		return params;
	}

	@SuppressWarnings("deprecation")
	protected LayoutParams createFullScreenParams() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return params;
	}

	/**
	 * Creates the panel view once and reuses it on every later call.
	 */
	private void initPanel() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = Math.max(metrics.widthPixels, metrics.heightPixels);

		LayoutParams params = createFullScreenParams();

		if (panelView == null) {
			panelView = new FabMenuOverlay(context.getApplicationContext());
		}
	}

	/**
	 * Returns at once when the panel is already shown; otherwise it refreshes the screen size,
	 * shows the button and rebuilds the items from currentApp.
	 */
	protected void showPanel() {
		
		if (panelView == null) {
			initPanel();
		} else {
			if (panelView.isMenuShown()) {
				return;
			}
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		screenWidth = width;
		screenHeight = height;
		if (screenHeight > screenWidth) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		panelView.clearItems();
		panelView.showFab();
		panelOpen = true;
		layoutPanelItems();		
	}

	/**
	 * Item types 1 speed, 2 compass, 3 altitude, 4 trip, 5 weather and 6 park match the cases
	 * readPanelItems switches on; every item uses the shared tool size. Without currentApp the
	 * panel is left empty.
	 */
	private void layoutPanelItems() {
		
		panelView.clearItems();
		AppEntry app = currentApp;
		if (app == null) return;
		
		panelView.setOverlayAlpha(app.alpha);
		
		if (speedToolEnabled) {
			addPanelItem(1, "Speed", 
					app.portSpeedX, app.portSpeedY, 
					app.landSpeedX, app.landSpeedY, 
					app.portToolSize, app.landToolSize, app.alpha);			
		}
		
		if (compassEnabled) {	
			addPanelItem(2, "Compass", 
					app.portCompassX, app.portCompassY, 
					app.landCompassX, app.landCompassY, 
					app.portToolSize, app.landToolSize, app.alpha);			
		}
		
		if (altitudeEnabled) {
			addPanelItem(3, "Altitude", 
					app.portAltX, app.portAltY, 
					app.landAltX, app.landAltY, 
					app.portToolSize, app.landToolSize, app.alpha);		
		}
		
		if (tripEnabled) {
			addPanelItem(4, "Trip", 
					app.portTripX, app.portTripY, 
					app.landTripX, app.landTripY, 
					app.portToolSize, app.landToolSize, app.alpha);				
		}
		
		if (parkEnabled && parkWindow != null) {
			addPanelItem(6, "Park", 
					app.portParkX, app.portParkY, 
					app.landParkX, app.landParkY, 
					app.portToolSize, app.landToolSize, app.alpha);			
		}

		if (weatherEnabled && weatherWindow != null) {
			addPanelItem(5, "Weather", 
					app.portWeatherX, app.portWeatherY, 
					app.landWeatherX, app.landWeatherY, 
					app.portToolSize, app.landToolSize, app.alpha);
		}	
		
	}
	
	/**
	 * Indicators hold centres, not corners, e.g. portSpeedX 2 with size 139 gives a centre x of 2
	 * + 69 = 71.
	 */
	private void addPanelItem(int type, String label, int portPosX, int portPosY, int horizPosX, int horizPosY, int portSize, int horizSize, int alpha) {
		Indicator item = new Indicator(type, label, 
				portPosX + portSize/2, portPosY + portSize/2, 
				portSize, portSize, 0);
		item.alpha = alpha;
		
		Indicator landItem = new Indicator(type, label, 
				horizPosX + horizSize/2, horizPosY + horizSize/2, 
				horizSize, horizSize, 0);
		landItem.alpha = alpha;
		
		panelView.addItemPair(type, item, landItem);
	}

	/**
	 * Reads both orientations' items back into currentApp and commits them under that entry's
	 * index keys; panelView must exist whenever currentApp is set, because it is used without a
	 * check.
	 */
	protected void hidePanel() {
		if (panelView != null) {
			panelView.hide();
		}
		panelOpen = false;
		
		// read back config into currentApp
		// and save to preferences
		AppEntry app = currentApp;
		
		if (app != null) {
			Indicator[] portItems = panelView.getPortraitItems(); 
			readPanelItems(portItems, true);
			Indicator[] landItems = panelView.getLandscapeItems();
			readPanelItems(landItems, false);
			
			SharedPreferences pref = ProfileManager.getActivePrefs(context);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				// saved under the entry's own keys, as the overlay list stores it
				app.save(ed, OverlayAppsListActivity.AppListAdapter.prefKeyPrefix()
						+ overlayApps.indexOf(app) + "_");
				// commit writes synchronously, so the stored entry is current before stopTest
				// reloads the list.
				ed.commit();
			}
		}
	}
	
	/**
	 * Turns each centre and radius back into a corner and size, e.g. centre x 72 with radius 70
	 * gives posX 2 and size 140. The alpha is overwritten per item, so the last item's alpha is
	 * kept.
	 */
	private void readPanelItems(Indicator[] items, boolean isPt) {
		for (Indicator item : items) {
			float radius = item.getRadius();
			int posX = (int)(item.x - radius);
			int posY = (int)(item.y - radius);
			int size = (int)(2 * radius);
		
			currentApp.alpha = item.alpha;
			switch (item.type) {
				case 1:
					if (isPt) {
						currentApp.portSpeedX = posX;
						currentApp.portSpeedY = posY;
						currentApp.portToolSize = size;
					} else {
						currentApp.landSpeedX = posX;
						currentApp.landSpeedY = posY;
						currentApp.landToolSize = size;
					}				
					break;
				case 2:
					if (isPt) {
						currentApp.portCompassX = posX;
						currentApp.portCompassY = posY;
						currentApp.portCompassSize = size;
					} else {
						currentApp.landCompassX = posX;
						currentApp.landCompassY = posY;
						currentApp.landCompassSize = size;
					}		
					break;
				case 3:
					if (isPt) {
						currentApp.portAltX = posX;
						currentApp.portAltY = posY;
						currentApp.portAltSize = size;
					} else {
						currentApp.landAltX = posX;
						currentApp.landAltY = posY;
						currentApp.landAltSize = size;
					}		
					break;
				case 4:
					if (isPt) {
						currentApp.portTripX = posX;
						currentApp.portTripY = posY;
						currentApp.portTripWidth = size;
						currentApp.portTripHeight = size;
					} else {
						currentApp.landTripX = posX;
						currentApp.landTripY = posY;
						currentApp.landTripWidth = size;
						currentApp.landTripHeight = size;
					}		
					break;
				case 5:
					if (isPt) {
						currentApp.portWeatherX = posX;
						currentApp.portWeatherY = posY;
						currentApp.portWeatherSize = size;
					} else {
						currentApp.landWeatherX = posX;
						currentApp.landWeatherY = posY;
						currentApp.landWeatherSize = size;
					}		
					break;
				case 6:
					if (isPt) {
						currentApp.portParkX = posX;
						currentApp.portParkY = posY;
						currentApp.portParkSize = size;
					} else {
						currentApp.landParkX = posX;
						currentApp.landParkY = posY;
						currentApp.landParkSize = size;
					}		
					break;
				case 7:
					if (isPt) {
						currentApp.portExtraX = posX;
						currentApp.portExtraY = posY;
						currentApp.portExtraWidth = size;
						currentApp.portExtraHeight = size;
					} else {
						currentApp.landAltX = posX;
						currentApp.landAltY = posY;
						currentApp.landExtraWidth = size;
						currentApp.landExtraHeight = size;
					}		
					break;			
			}
		}
	}

	/**
	 * Also clears panelOpen, even when there is no background view.
	 */
	protected void hideBackground() {
		if (backgroundOverlay != null)
			backgroundOverlay.setVisibility(View.GONE);
		panelOpen = false;
	}

	/**
	 * Builds the media bar once with id 150, adds it at the bottom bar position, and leaves it
	 * hidden with this manager as its menu listener; a refused addView is ignored.
	 */
	protected void createMenu() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		LayoutParams params = createMenuLayoutParams();
		if (toolMenu == null) {
			toolMenu = new MediaControlView(context, toolSize);
			toolMenu.setId(150);

			try {
				wm.addView(toolMenu, params);
			} catch (SecurityException ex) {
			} catch (WindowManager.BadTokenException e) {
			}

			toolMenu.reset();

			((MediaControlView) toolMenu).setCompactLayout(true,
					Color.argb(162, 0, 0, 0));

			toolMenu.setVisibility(View.GONE);
			toolMenu.setOnToolMenuListener(this);
		}
	}

	/**
	 * Refreshes the screen size before rebuilding the params, so the bar follows a rotation when
	 * it opens.
	 */
	protected void showMenu() {

		if (toolMenu == null)
			createMenu();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		screenWidth = width;
		screenHeight = height;
		if (screenHeight > screenWidth) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		toolMenu.setVisibility(View.VISIBLE);

		LayoutParams params = createMenuLayoutParams();
		wm.updateViewLayout(toolMenu, params);
		menuOpen = true;
	}

	/**
	 * Marks the menu closed even when the bar was never created.
	 */
	protected void hideMenu() {
		if (toolMenu != null)
			toolMenu.setVisibility(View.GONE);
		menuOpen = false;
	}

	/**
	 * Returns false, so the hex menu action counts as not handled.
	 */
	@Override
	public boolean onAction(HexMenu menu, int id, int x, int y) {
		return false;
	}

	// media items start at id 70; action 0 selects the player, others open the app dialog
	public void onMenuItemClick(int id, int action) {
		// Ids from 70 map to recentItems positions, e.g. 72 is index 2; with only two items, 72
		// fails the size check and shows a toast. Ids below 70 are ignored.
		if (id >= 70) {
			boolean failed;
			if (recentItems.size() > id - 70) {
				Cell cell = recentItems.get(id - 70);
				if (cell != null) {
					// Action 0 casts the cell to ShortcutCell, makes its package the player, marks
					// only this cell as selected and saves the media store.
					if (action == 0) {
						String pkg = ((ShortcutCell) cell).packageName;
						((MediaControlView) toolMenu).setCurrentMusicPackage(pkg);
						Iterator<Cell> iter = recentItems.iterator();
						while (iter.hasNext()) {
							iter.next().selected = false;
						}
						cell.selected = true;
						AppCacheStore apps = mediaApps;
						if (apps != null) {
							apps.save();
						}
						failed = false;
					} else {
						// Any other action gives optional haptic feedback and opens the context
						// dialog with this manager as listener.
						if (hapticFeedback) {
							toolMenu.performHapticFeedback(0);
						}
						if (appPicker == null) {
							appPicker = new AppLauncherDialogs(context);
						}
						appPicker.getContextDialogWithListener(cell, this).show();
						failed = false;
					}
				} else {
					failed = true;
				}
			} else {
				failed = true;
			}
			if (failed) {
				Toast.makeText(context, R.string.add_media_in_app_only,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Size changes are ignored.
	 */
	@Override
	public void onSizeChanged(int w, int h) {
	}

	/* implement Cell list actions processing */
	@Override
	public void onItemChosen(Cell cell) {

	}

	/* implement ToolView.ToolMenuListener */
	@Override
	public boolean onToolMenu(ToolView view, float x, float y) {
		// Returns false, so the tool menu event counts as not handled.
		return false;
	}
	
	/**
	 * EventBus delivers this by the onEvent name and parameter type; the value becomes the
	 * orientation, and the last speed is redrawn with it.
	 */
	public void onEvent(TimeToFixEvent e) {
		this.orientation = e.value;
		if (speedWindow != null && toolsShown && speedToolEnabled) {
			redrawSpeed();
		}
	}
	
	/**
	 * Takes the second location of the pair: its speed updates the speedometer, its bearing is
	 * truncated to an int for the compass (e.g. 359.7 becomes 359), and its altitude goes to the
	 * altimeter.
	 */
	public void onEvent(LocationPair event) {
		float spd = event.second.getSpeed();
		updateSpeedView(spd);
		updateCompass((int) event.second.getBearing());

		double alt = event.second.getAltitude();
		updateAltitude(alt);
	}
	
	/**
	 * Passes the event's track to the trip tool.
	 */
	public void onEvent(LocationHolder event) {
		setTripStatus(event.track);
	}
	
	/**
	 * Flips the override and runs a pass at once with reliability true.
	 */
	public void toggleOverride() {
		manualOverride = !manualOverride;
		updateOverlays(true);
	}

	public void setEditing(boolean edit) {
		editing = edit;
	}

	/**
	 * Frame that switches between the portrait and landscape parameter layouts and re-applies its
	 * own window parameters.
	 */
	public static class OverlayFrame extends FrameLayout {
		private Context context = null;
		
		protected OverlayFrame() {
			super(null);
		}

		/**
		 * Centred, full-width, wrap-height window that takes neither touches nor focus.
		 */
		private WindowManager.LayoutParams getNormalLayoutParams() {
			WindowManager.LayoutParams normal = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			normal.gravity = Gravity.CENTER | Gravity.CENTER;
			return normal;
		}

		/**
		 * Portrait when height is at least width, e.g. 720x336 picks the landscape layout with
		 * width 720 and wrap height. The flags replace the non-touchable ones so the frame takes
		 * touches and is told about outside touches without blocking the rest of the screen.
		 */
		public void layoutOverlay(int left, int top, int width, int height) {
			final boolean isPortrait = (height >= width);
			WindowManager.LayoutParams params = getNormalLayoutParams();
			params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

			removeAllViews();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (isPortrait) {
				params.width = LayoutParams.WRAP_CONTENT;
				params.height = height;
				addView(inflater.inflate(R.layout.overlays_param, this, false));
			} else {
				params.height = LayoutParams.WRAP_CONTENT;
				params.width = width;
				addView(inflater.inflate(R.layout.overlays_param_land, this, false));
			}
			
			final WindowManager windowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			
			// API 18 and above update the existing window; older levels remove the frame and add
			// it again with the new params.
			if (supportsUpdateViewLayout) {
				windowManager.updateViewLayout(OverlayFrame.this, params);
			} else {
				windowManager.removeView(OverlayFrame.this);
				windowManager.addView(OverlayFrame.this, params);
			}			
		}
	}

}
