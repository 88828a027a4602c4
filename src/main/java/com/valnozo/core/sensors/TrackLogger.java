/*
 * Turns location fixes into running trip statistics for a fixed set of TripStatus counters:
 * current, today, yesterday, week, month and total, plus three custom trips when extendedTrips is
 * on. Fixes arrive through the EventBus handler onEvent(LocationPair), which runs onLocationUpdate
 * and then posts the derived speeds and the current trip. Each tick() call adds one second of
 * total, moving or idle time to every running trip and handles day, week, month and year
 * rollovers. setStopped saves or reloads the trips through the profile's SharedPreferences and
 * registers or unregisters with the bus. The allTrips, viewLock, geocodeLock and saveLock monitors
 * guard the state these paths share.
 */
package com.valnozo.core.sensors;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnozo.core.BaseRefreshActivity;
import com.valnozo.core.R;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.events.GpsPlaceholder;
import com.valnozo.core.events.LocationHolder;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.trip.SelectionListener;
import com.valnozo.core.trip.TripDialogs;
import com.valnozo.core.views.DateClockView;
import com.valnozo.core.views.DateView;
import com.valnozo.core.views.TimeView;
import com.valnozo.core.views.TripStatView;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.events.Vec3;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.util.AppUtils;
import com.valnozo.util.GeocodeRequest;
import com.valnozo.util.GeocodeTask;
import com.valnozo.util.GeocoderCache;
import com.valnozo.util.ToolBase;
import com.valnozo.util.ToolScroller;
import com.valnozo.util.ToolView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import de.greenrobot.event.EventBus;

/**
 * Implements ToolChangeListener to remember the page shown in each pager, and SelectionListener
 * for the save, reset and set actions of the trip menu.
 */
public class TrackLogger extends ToolBase implements ToolScroller.ToolChangeListener, ToolView.ActionListener, SelectionListener {
    private static String logTag = "TripComputer";
    /**
     * These English defaults hold only until loadLabels replaces them with resource strings. They
     * are static, so every instance shares the last loaded set.
     */
    static String nowLabel = "trip";
    static String todayLabel = "today";
    static String yesterdayLabel = "yesterday";
    static String weekLabel = "week";
    static String lastWeekLabel = "last week";
    static String monthLabel = "month";
    static String lastMonthLabel = "last month";
    static String yearLabel = "year";
    static String lastYearLabel = "last year";
    static String totalLabel = "total";
    static String refuelLabel = "refuel";
    static String serviceLabel = "service";
    static String custom1Label = "cust. 1";
    static String custom2Label = "cust. 2";
    static String custom3Label = "cust. 3";

    private static GeocodeTask sharedGeocodeTask = new GeocodeTask();

    /**
     * Both arrays are handed to the application's dataStore when the tool registers in
     * registerDataStore.
     */
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final String[] locationPermissionsBackup = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static and shared by all instances. onReset reads it from the active profile, and
     * setRecordTrack can set it directly. While it is true, every moving fix is stored through
     * TrackStore.
     */
    private static boolean recordTrack = false;

    private void registerDataStore(Context context) {
        // The cast throws ClassCastException unless the application object is a
        // SpeedometerApplication.
        SpeedometerApplication app = (SpeedometerApplication)context.getApplicationContext();
        app.dataStore.register("Trip Computer", 0, true, locationPermissions, locationPermissionsBackup);
    }

    /**
     * Speeds strictly above this value count as moving in onLocationUpdate. onReset switches it
     * between 0.28 and 1.4 according to the slow speed preference.
     */
    public static float speedThreshold = 1.4f; // 1.4 m/s = 5 km/h

    Context context = null;

	double spareValue = 0.0;
	/**
	 * Sum of the fix-to-fix times of updates dropped as standing by the 5 m filter in
	 * onLocationUpdate.
	 */
	long slowTime = 0;
    long spareTime = 0;
    /**
     * Distance gathered since timing started, used by updateTripSpeed. It is replaced by an
     * estimate at the first stop and may be scaled down when trip speed is capped.
     */
    float pendingDistance = 0.0f;
    /**
     * Sum of every distance delta that passed the standing filter, independent of the per-trip
     * totals.
     */
    float totalDistance = 0.0f;
    float spareDistance = 0.0f;
    float spareSpeed = 0.0f;
    float spareFloat = 0.0f;

    /**
     * Static, so any code can ask all instances to reload. The next unpaused tick() clears it and
     * reloads the trips through setStopped(false).
     */
    private static boolean reloadRequested = false;

	public static void requestReload() {
		reloadRequested = true;
	}

    /**
     * Set once in initialize, before the trips are created. It controls whether the custom trips
     * and pages exist and whether start and end addresses are geocoded.
     */
    private boolean extendedTrips = false;

	/**
	 * Start of the interval that the next updateAverageSpeed call weighs.
	 */
	private long timestamp = 0;

    /**
     * lastLocation moves forward on every fix, including small shifts that are filtered out.
     * latestLocation moves only on fixes that pass the filter.
     */
    Location lastLocation = null;
    Location latestLocation = null;
    /**
     * When false, setStopped still switches bus registration but neither saves nor reloads trips
     * and never changes paused.
     */
    private boolean persistEnabled = true;



	String saveTitle = "Save";
	String longPressHint = "LongPress for Menu";
	/**
	 * %1$s receives the trip name in onResetSelected.
	 */
	String resetMessage = "Trip Meter \"%1$s\" was reset";

	// tool view for current trip
	TripStatView currentTripView = null;

	// tool view for custom trip 1
	TripStatView customView1 = null;

	// tool view for custom trip 2
	TripStatView customView2 = null;

	// tool view for custom trip 3
	TripStatView customView3 = null;

	// tool scroller for primary tools
	ToolScroller primaryScroller = null;

	/**
	 * Guards the view references so that setView and the update paths (tick, onLocationUpdate,
	 * onReset, onResume) do not act on a half-changed set of views.
	 */
	private Object viewLock = new Object();

	TimeView timeView = null;
	DateClockView clockView = null;
	DateView dateView = null;

	// tool scroller for secondary tools
	ToolScroller secondaryScroller = null;

	TripStatView todayView = null;
	TripStatView yesterdayView = null;
	TripStatView weekView = null;
	TripStatView monthView = null;
	TripStatView totalView = null;

	GeocoderCache geocoderCache = null;


	
	/**
	 * These three values are posted together as a Vec3 after each location event, in the order
	 * moving, trip, average.
	 */
	public float movingSpeed = 0.0f;
	public float tripSpeed = 0.0f;
	public float averageSpeed = 0.0f;

	/**
	 * Derived speeds in the same unit as Location speeds (m/s, per the threshold comment).
	 */
	public float speedReserve = 0.0f;


	public TrackLogger(Context context) {
		super(context);
		// The public constructor always enables persistence.
		initialize(context, true);
	}

	/**
	 * Order matters here. extendedTrips and the labels must be set before createDefaultTrips,
	 * because that method decides from extendedTrips whether to build the custom trips and names
	 * each trip with the current labels.
	 */
	private void initialize(Context context, boolean persist) {
		this.context = context;
		registerDataStore(context);

		geocoderCache = new GeocoderCache(context);

        usesLocation = true;
        usesHeading = true;
        usesDeviceOrientation = true;
        usesOneSecUpdate = true;
        hasCarMode = true;


        this.persistEnabled = persist;

		Resources res = this.context.getResources();
		// Custom trips are enabled only when AppUtils.isInProcess reports true for
		// AppUtils.packageName.
		extendedTrips = AppUtils.isInProcess(this.context, AppUtils.packageName);
		loadLabels(res);

		createDefaultTrips();
	}

	private void loadLabels(Resources res) {
		nowLabel = res.getString(R.string.now);
		todayLabel = res.getString(R.string.today);
		yesterdayLabel = res.getString(R.string.yesterday);
		weekLabel = res.getString(R.string.week);
		lastWeekLabel = res.getString(R.string.last_week);
		monthLabel = res.getString(R.string.month);
		lastMonthLabel = res.getString(R.string.last_month);
		yearLabel = res.getString(R.string.year);
		lastYearLabel = res.getString(R.string.last_year);
		refuelLabel = res.getString(R.string.refuel);
		serviceLabel = res.getString(R.string.service);
		custom1Label = res.getString(R.string.trip_custom_1);
		custom2Label = res.getString(R.string.trip_custom_2);
		custom3Label = res.getString(R.string.trip_custom_3);

		saveTitle = res.getString(R.string.dialog_save_title);
		longPressHint = res.getString(R.string.trip_toast_hint);
		resetMessage = res.getString(R.string.trip_meter_reset_toast);
		totalLabel = res.getString(R.string.trip_total);
	}

	/**
	 * Builds the primary pager: the current trip page first, then three custom pages when
	 * extendedTrips is on. It then numbers the pages and restores the page saved under
	 * PREF_CURR_TRIP_METER_1, defaulting to the first page.
	 */
	public View createView(Context context, int x, int y, int w, int h) {
		// Primary page ids start at 100 and secondary page ids start at 200, so the two pagers
		// never hand out the same view id.
		int id = 100;
		primaryScroller = new ToolScroller(context);
		if (primaryScroller != null) {
			primaryScroller.loopEnabled = true;
			primaryScroller.setOrientation(0);
			primaryScroller.drawingCacheEnabled = false;

			addTools(context, primaryScroller, id);
			// Page numbers follow insertion order. For example, with extended trips the count is 4
			// and the pages run 0 to 3 (current, custom 1 to 3). Without them the count is 1.
			int cnt = primaryScroller.getChildCount();
			int page = 0;
			if (currentTripView != null)
				currentTripView.setPageInfo(cnt, page++);
			if (customView1 != null)
				customView1.setPageInfo(cnt, page++);
			if (customView2 != null)
				customView2.setPageInfo(cnt, page++);
			if (customView3 != null)
				customView3.setPageInfo(cnt, page++);
		}


		// read trip selection preferences
		SharedPreferences settings = ProfileManager.getCurrentPrefs(this.context);
		if (settings != null) {
			int tripMeterIndex1 = settings.getInt("PREF_CURR_TRIP_METER_1", 0);
			primaryScroller.setCurrentTool(tripMeterIndex1);
		}

		return primaryScroller;
	}

	/**
	 * Each helper returns how many ids it used, so the next helper starts right after the last id
	 * assigned.
	 */
	private void addTools(Context context, ToolScroller scroller, int startId) {
		int id = startId;

		id = id + addCurrentTool(context, scroller, id);

		id = id + addExtendedTools(context, scroller, id);
	}

	/**
	 * Adds the three custom trip pages, bound to trip indices 6, 7 and 8 to match getTripByIndex.
	 * They are renamable and recordable, and long press action 2 is set. Returns 3 when
	 * extendedTrips is on, otherwise 0.
	 */
	private int addExtendedTools(Context context, ToolScroller scroller, int startId) {
		int id = startId;

		if (extendedTrips) {
			customView1 = new TripStatView(context);
			if (customView1 != null) {
				customView1.setId(id++);
				customView1.setTrip(cust1Trip, 6);
				scroller.addView(customView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				customView1.setLongPressAction(2); // 2 - for extended trips
				customView1.setTouchString(longPressHint);
				customView1.setRecordable(true);
				customView1.setRenameFlag(true);
			}

			customView2 = new TripStatView(context);
			if (customView2 != null) {
				customView2.setId(id++);
				customView2.setTrip(cust2Trip, 7);
				scroller.addView(customView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				customView2.setLongPressAction(2); // 2 - for extended trips
				customView2.setTouchString(longPressHint);
				customView2.setRecordable(true);
				customView2.setRenameFlag(true);
			}

			customView3 = new TripStatView(context);
			if (customView3 != null) {
				customView3.setId(id++);
				customView3.setTrip(cust3Trip, 8);
				scroller.addView(customView3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				customView3.setLongPressAction(2); // 2 - for extended trips
				customView3.setTouchString(longPressHint);
				customView3.setRecordable(true);
				customView3.setRenameFlag(true);
			}
		}

		// The count of ids consumed, so addTools can advance its running id.
		return id - startId;
	}

	/**
	 * Adds the single current-trip page with index 0 and long press action 1, and returns 1.
	 */
	private int addCurrentTool(Context context, ToolScroller scroller, int startId) {
		int id = startId;

		currentTripView = new TripStatView(context);
		if (currentTripView != null) {
			currentTripView.setId(id++);
			currentTripView.setTrip(currentTrip, 0);
			scroller.addView(currentTripView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			currentTripView.setLongPressAction(1); // 1 - for current only
			currentTripView.setTouchString(longPressHint);
			currentTripView.setRecordable(true);
		}
		return id - startId;
	}

	/**
	 * Builds the secondary pager with five pages: today, yesterday, week, month and total, bound
	 * to indices 1 to 5. None is marked recordable. The selected page is restored from
	 * PREF_CURR_TRIP_METER_2.
	 */
	public View createSecondaryView(Context context, int x, int y, int w, int h) {

		int id = 200;

		secondaryScroller = new ToolScroller(context);
		if (secondaryScroller != null) {
			secondaryScroller.loopEnabled = true;
			secondaryScroller.setOrientation(0);
			secondaryScroller.drawingCacheEnabled = false;

			todayView = new TripStatView(context);
			if (todayView != null) {
				todayView.setId(id++);
				todayView.setTrip(todayTrip, 1);
				secondaryScroller.addView(todayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				todayView.setLongPressAction(2);
			}

			yesterdayView = new TripStatView(context);
			if (yesterdayView != null) {
				yesterdayView.setId(id++);
				yesterdayView.setTrip(yesterdayTrip, 2);
				secondaryScroller.addView(yesterdayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				yesterdayView.setLongPressAction(2);
			}

			weekView = new TripStatView(context);
			if (weekView != null) {
				weekView.setId(id++);
				weekView.setTrip(weekTrip, 3);
				secondaryScroller.addView(weekView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				weekView.setLongPressAction(2);
			}

			monthView = new TripStatView(context);
			if (monthView != null) {
				monthView.setId(id++);
				monthView.setTrip(monthTrip, 4);
				secondaryScroller.addView(monthView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				monthView.setLongPressAction(2);
			}

			totalView = new TripStatView(context);
			if (totalView != null) {
				totalView.setId(id++);
				totalView.setTrip(totalTrip, 5);
				secondaryScroller.addView(totalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				totalView.setLongPressAction(2);
			}

			int cnt = secondaryScroller.getChildCount();
			int page = 0;
			if (todayView != null)
				todayView.setPageInfo(cnt, page++);
			if (yesterdayView != null)
				yesterdayView.setPageInfo(cnt, page++);
			if (weekView != null)
				weekView.setPageInfo(cnt, page++);
			if (monthView != null)
				monthView.setPageInfo(cnt, page++);
			if (totalView != null)
				totalView.setPageInfo(cnt, page++);

		}

		// read trip selection preferences
		SharedPreferences settings = ProfileManager.getCurrentPrefs(this.context);
		if (settings != null) {
			int tripMeterIndex2 = settings.getInt("PREF_CURR_TRIP_METER_2", 0);
			secondaryScroller.setCurrentTool(tripMeterIndex2);
		}

		return secondaryScroller;
	}

	/**
	 * Neither scroller is null-checked, so both pagers must already exist, through createView and
	 * createSecondaryView or the setters, before this is called.
	 */
	public void restoreToolSelection() {
		// read trip selection preferences
		SharedPreferences settings = ProfileManager.getCurrentPrefs(this.context);
		if (settings != null) {
			int tripMeterIndex1 = settings.getInt("PREF_CURR_TRIP_METER_1", 0);
			primaryScroller.setCurrentTool(tripMeterIndex1);

			int tripMeterIndex2 = settings.getInt("PREF_CURR_TRIP_METER_2", 0);
			secondaryScroller.setCurrentTool(tripMeterIndex2);
		}

	}

	/**
	 * The 24-hour flag used here is whatever onReset last read, with true as the default. onReset
	 * applies it again when preferences change.
	 */
	public View createClockView(Context context, int x, int y, int w, int h) {

		clockView = new DateClockView(context);
		if (clockView != null) {
			clockView.setOffset(x, y, w, h);
			// set 24hour display mode if required
			clockView.set24HourMode(use24Clock);
			clockView.refresh();
			return clockView;
		}
		return null;
	}

	/**
	 * Each call counts as exactly one second: trip times grow by 1000 ms no matter how much wall
	 * time has passed. Steps run in a fixed order: any pending reload, a trip speed refresh, the
	 * day rollover check, time accrual, and finally a redraw when something changed. Nothing runs
	 * while paused.
	 */
	public void tick() {

		long nowTime = System.currentTimeMillis();

		if (clockView != null)
			clockView.invalidate();

		boolean needUpdate = false;
		if (!paused) {

			if (reloadRequested) {
				reloadRequested = false;
				setStopped(false);
			}

			// Refreshes trip speed at most once a second, and only after timing has begun and some
			// distance has built up.
			if (pendingDistance > 0 && (nowTime - lastTickTime > 1000) && timingActive && movingStartTime > 0) {
				updateTripSpeed(nowTime);
			}

			// detect end of day time
			long newDayStart = todayTrip.getBeginTime();

			// newDt stays at the present moment, while oldDt is moved to the start of today's
			// trip. Both calendars use the same first day of the week, so the week comparison is
			// consistent.
			Calendar newDt = Calendar.getInstance();
			Calendar oldDt = Calendar.getInstance();
			// With a Monday setting, the locale default from Calendar.getInstance is left in
			// place.
			if (weekStart != Calendar.MONDAY) {
				newDt.setFirstDayOfWeek(weekStart);
				oldDt.setFirstDayOfWeek(weekStart);
			}
			oldDt.setTimeInMillis(newDayStart);

			synchronized (allTrips) {
				// A begin time of -1 means today's trip has not started, and then no rollover
				// happens.
				if (newDayStart != -1 && !isSameDay(newDt, oldDt)) {
					// copy data to yesterday trip
					yesterdayTrip.reset();
					yesterdayTrip.copyFrom(todayTrip);
					yesterdayTrip.setName(yesterdayLabel);
					yesterdayTrip.markFinished();

					// re-create today's trip
					todayTrip.reset();

					// Example: today began Sunday 23:50 and this tick runs Monday 00:00. The day
					// differs, and with Monday as the week start the week also differs, while the
					// month and year stay the same unless the month ends.
					boolean weekChanged = !isSameWeek(newDt, oldDt);
					boolean monthChanged = !isSameMonth(newDt, oldDt);
					boolean yearChanged = !isSameYear(newDt, oldDt);

					// reset other trips
					for (TripStatus trip : allTrips) {
						// This loop resets RESET_MONTHLY trips when the week changed, RESET_YEARLY
						// trips when the month changed, and RESET_MANUAL trips when the year
						// changed. Finished trips and other modes are left untouched.
						if (!trip.isFinished()) {
							if (trip.getResetMode() == TripStatus.RESET_MONTHLY && weekChanged) {
								trip.reset();
							} else if (trip.getResetMode() == TripStatus.RESET_YEARLY && monthChanged) {
								trip.reset();
							} else if (trip.getResetMode() == TripStatus.RESET_MANUAL && yearChanged) {
								trip.reset();
							}
						}
					}
					needUpdate = true;
				}

				if (timingActive) {
					for (TripStatus trip : allTrips) {
						// Only running trips that have a begin time gain time. While moving, a
						// trip gains moving time, its end time moves to now and its idle time
						// restarts at 0. Otherwise its idle time grows.
						if (!trip.isFinished() && trip.getBeginTime() != -1) {
							long totalTime = trip.getTotalTime();
							trip.setTotalTime(totalTime + 1000);
							if (moving) {
								trip.setMovingTime(trip.getMovingTime() + 1000);
								trip.setEndTime(nowTime);
								trip.setIdleTime(0);
							} else {
								trip.setIdleTime(trip.getIdleTime() + 1000);
							}
							if (trip.isTrackable()) {
								// Average speed is total distance over elapsed seconds, capped at
								// the trip's max speed while max speed is saved. Example: 1200 m
								// over 600 s gives 2.0 m/s. The total time read here includes this
								// tick's second, so the divisor is never zero.
								double tmpValue = trip.getTotalDistance() / (trip.getTotalTime() / 1000);
								if (saveMaxSpeed && tmpValue > trip.getMaxSpeed())
									tmpValue = trip.getMaxSpeed();
								trip.setAverageSpeed(tmpValue);
							}
						}
					}
					needUpdate = true;
				}
			}

			synchronized (viewLock) {
				if (timeView != null) {
					timeView.invalidate();
				}

				// The pagers are redrawn only when rollover or time accrual changed something. The
				// time view is redrawn on every tick.
				if (primaryScroller != null && needUpdate)
					primaryScroller.invalidate();
				if (secondaryScroller != null && needUpdate)
					secondaryScroller.invalidate();

			}

		}
	}

	/**
	 * A time-weighted mean. Each call adds speed × seconds since timestamp to the sum and the
	 * seconds to the weight. Example: after resetSpeedAverage at 10 m/s the sum is 10 and the
	 * weight is 1. Then 20 m/s for 4 s gives a sum of 90, a weight of 5 and an average of 18.
	 */
	private void updateAverageSpeed(float speed, long nowTime) {

		float timeInSeconds = (nowTime - timestamp) / 1000.0f;
		double newValue = speed * timeInSeconds;

		speedWeightedSum = speedWeightedSum + newValue;
		averageWeight = averageWeight + timeInSeconds;
		averageSpeed = (float) (speedWeightedSum / averageWeight);
		timestamp = nowTime;

	}

	/**
	 * Seeds the mean with the current speed at a weight of one second, so the next update divides
	 * by a non-zero weight and starts from the present speed.
	 */
	public void resetSpeedAverage() {
		timestamp = System.currentTimeMillis();

		averageWeight = 1.0f;
		speedWeightedSum = currentSpeed;
		averageSpeed = currentSpeed;
	}

    /**
     * True from the first fix above speedThreshold. onLocationUpdate clears it whenever the
     * current trip has no begin time, so a reset current trip starts a new timing run.
     */
    private boolean timingActive = false;
	private float spareWeight = 0.0f;
	private float averageWeight = 0.0f;
	private double speedWeightedSum = 0.0;

    private long lastSpeedTime = 0;
    private float speedWeight = 0.0f;
    private double speedSum = 0.0;

	/**
	 * Same time-weighted scheme as updateAverageSpeed, but with its own sum, weight and
	 * lastSpeedTime. Nothing here resets them, so movingSpeed averages over every interval counted
	 * while timing was active.
	 */
	private void updateMovingAverage(float speed, long nowTime) {

		float timeInSeconds = (nowTime - lastSpeedTime) / 1000.0f;
		double newValue = speed * timeInSeconds;

		speedSum = speedSum + newValue;
		speedWeight = speedWeight + timeInSeconds;
		movingSpeed = (float) (speedSum / speedWeight);
		lastSpeedTime = nowTime;

	}

	public float currentSpeed = 0.0f;
	/**
	 * Time of the last updateTripSpeed call, used by tick() to limit refreshes to once a second.
	 */
	private long lastTickTime = 0;
	/**
	 * Wall-clock time at which the current timing run started. Trip speed is computed over the
	 * time since then.
	 */
	private long movingStartTime = 0;
	private long spareTimestamp = -1;
	private long spareInterval = 0;

	/**
	 * Before the first stop, trip speed simply follows movingSpeed. After it, trip speed is
	 * pendingDistance over the seconds since movingStartTime, capped at movingSpeed. When the cap
	 * applies, pendingDistance shrinks to match. Example: 300 m over 60 s gives 5 m/s. With
	 * movingSpeed 4, tripSpeed becomes 4 and pendingDistance becomes 240 m.
	 */
	private void updateTripSpeed(long nowTime) {
		if (distanceCorrected) {
			float timeInSeconds = (nowTime - movingStartTime) / 1000.0f;
			tripSpeed = pendingDistance / timeInSeconds;
			if (movingSpeed < tripSpeed) {
				pendingDistance = timeInSeconds * movingSpeed;
				tripSpeed = movingSpeed;
			}
			
		} else {
			tripSpeed = movingSpeed;
		}
		lastTickTime = nowTime;

	}

	private boolean moving = false;

	/**
	 * Set at the first stop while timing is active. Nothing in this class clears it, so every
	 * later trip speed is derived from distance.
	 */
	boolean distanceCorrected = false;




	/**
	 * At most one reverse-geocode task runs at a time for the end address. The reference is read
	 * and written under geocodeLock, from both the requesting thread and the callback.
	 */
	private GeocodeTask geocodeTask = null;
	private Object geocodeLock = new Object();

	private boolean geocodeSkipped = false;
	private String addressText = null;
	private String addressError = null;

	/**
	 * Only runs with network. An existing task that is pending or finished is cancelled and
	 * replaced. A running task is kept, so this request is dropped apart from updating
	 * geocodeLocation. Locations from provider "none" are not sent and set geocodeSkipped instead.
	 * execute throws IllegalStateException if the task already ran, and that case is only logged.
	 */
	private synchronized void startGeocode(Context context, Location location) {
		if (AppUtils.isNetworkAvailable(context)) {
			geocodeLocation = location;
			synchronized (geocodeLock) {
				if ((geocodeTask != null) && (geocodeTask.getStatus() != android.os.AsyncTask.Status.RUNNING)) {
					geocodeTask.cancel(true);
					geocodeTask = null;
				}
				if (geocodeTask == null) {
					geocodeTask = new GeocodeTask();
					geocodeTask.context = context;
					if (geocodeLocation != null && !geocodeLocation.getProvider().equals("none")) {
						try {
							geocodeTask.execute(new GeocodeRequest(geocodeLocation, 200, geocodeCallback));
						} catch (IllegalStateException e) {
							Log.d(logTag, "Try to execute existing task endAD");
						}
					} else {
						geocodeSkipped = true;
					}
				}
			}
		}

	}

	/**
	 * Acts only on a reverse result of 2. It takes the first address as text, or stores the error
	 * wrapped by AppUtils.wrapText with 20. It then frees geocodeTask so that a later stop can
	 * start a new lookup. The outcome is written to every trip, finished ones included.
	 */
	GeocodeTask.GeocodeCallback geocodeCallback = new GeocodeTask.GeocodeCallback() {

		@Override
		public void onResult(GeocodeTask task, int accessResult, int reverseResult, int forwardResult, List<Address> addresses, String error) {
			if ((reverseResult == 2) || (reverseResult == 2)) {
				if ((addresses != null) && (addresses.size() > 0)) {
                    Address a = addresses.get(0);
                    addressText = TripStatus.addressToString(a);
                    addressError = null;
					synchronized (geocodeLock) {
						geocodeTask = null;
					}
				} else {
					addressError = error;
					addressText = null;
					if (addressError != null) {
						addressError = AppUtils.wrapText(addressError, 20);
					}
					synchronized (geocodeLock) {
						geocodeTask = null;
					}
				}

				synchronized (allTrips) {
					for (TripStatus trip : allTrips) {
						trip.setEndAddress(addressText);
						trip.endAddressRaw = addressError;
					}
				}
			}
		}
	};

	/**
	 * Cancels and forgets any pending lookup, so a later callback finds geocodeTask already null.
	 */
	public void cancelGeocode() {
		synchronized (geocodeLock) {
			if (geocodeTask != null) {
				geocodeTask.cancel(true);
				geocodeTask = null;
			}
		}
	}

	Location geocodeLocation = null;

	/**
	 * Uses the speed and location of the pair's second element. Posting happens after the update,
	 * so subscribers see the speeds and the current trip as they stand after this fix. The handler
	 * runs only while setStopped(false) keeps this object registered on the default bus.
	 */
	public void onEvent(LocationPair event) {
		onLocationUpdate(event.second.getSpeed(), event.second);
		EventBus.getDefault().post(new Vec3(movingSpeed, tripSpeed, averageSpeed));

		EventBus.getDefault().post(new LocationHolder(currentTrip));
	}

	public static void setRecordTrack(boolean recordTrack) {
		TrackLogger.recordTrack = recordTrack;
	}

	/**
	 * Synchronized on this object, so fixes are processed one at a time. In order, it classifies
	 * the fix as moving or stopped and updates trip start and end data, applies the distance
	 * filter and the speed averages, adds distance and max speed to running trips, updates the
	 * views' moving flags, and records the point when recording is on.
	 */
	public synchronized void onLocationUpdate(float speed, GeoLocation location) {

		long nowTime = System.currentTimeMillis();
        long locationTime = location.getTime();

		// The first fix seeds both averaging clocks with the fix's own time, so the first interval
		// has zero length rather than reaching back to the epoch.
		if (lastSpeedTime == 0) {
            lastSpeedTime = locationTime;
            timestamp = locationTime;
        }

		boolean moved = false;
		boolean newStart = false;
		if (currentTrip.getBeginTime() == -1)
			timingActive = false;

		synchronized (allTrips) {
			currentSpeed = speed;

			// newStart is true only on the fix that begins a timing run. Later fast fixes keep
			// timingActive without restarting movingStartTime.
			if (currentSpeed > speedThreshold) {
				if (!timingActive) {
					movingStartTime = nowTime;
					newStart = true;
				}
				timingActive = true;

				moving = true;
                moved = true;
			} else {
                // A change from moving to stopped starts an end-address lookup, but only when
                // extended trips are on.
                if (moving) {
					if (extendedTrips)
						startGeocode(context, location);
                }
				moving = false;

				// At the first stop, the distance travelled is estimated as tripSpeed × elapsed
				// seconds. Example: 5 m/s for 120 s sets pendingDistance to 600 m.
				if (timingActive && !distanceCorrected) {
					distanceCorrected = true;
					pendingDistance = tripSpeed * ((System.currentTimeMillis() - movingStartTime) / 1000.0f);
				}
			}

			// Runs under the allTrips monitor, together with the speed classification, so tick()
			// never sees half-updated start or end data.
			updateTrips(moved, newStart, location);

		}

		// geodistance based controls
        float distanceDelta;

		// The first fix has no previous point, so it adds no distance.
		if (lastLocation == null) {
			lastLocation = location;
			latestLocation = location;
			distanceDelta = 0.0f;
		} else {
			distanceDelta = location.distanceInMeters(lastLocation);
			// filter out minor location shift
			if (distanceDelta < 5.0f && currentSpeed < 1.4f) {
				// location is not significantly changed
				slowTime = slowTime + (locationTime - lastLocation.getTime());
				lastLocation = location;
				// update average speed only
				updateAverageSpeed(currentSpeed, locationTime);
				// Restarts the moving-average interval, so time spent standing is not weighed into
				// movingSpeed later.
				lastSpeedTime = nowTime;
			} else {
				pendingDistance = pendingDistance + distanceDelta;
				totalDistance = totalDistance + distanceDelta;
				lastLocation = location;
				latestLocation = location;

				// Averages and trip speed change only while timing is active. Trip speed is
				// recomputed only on fixes classified as moving.
				if (timingActive) {
					updateMovingAverage(currentSpeed, nowTime);
					updateAverageSpeed(currentSpeed, nowTime);
					if (moving)
						updateTripSpeed(nowTime);
				}
			}

		}

		// update all alive trips
		if (moved) {
			synchronized (allTrips) {
				for (TripStatus trip : allTrips) {
					if (!trip.isFinished()) {
						trip.setTotalDistance(trip.getTotalDistance() + distanceDelta);
						trip.updateEndLocation(lastLocation);
						if (trip.isTrackable()) {
							trip.setLastSpeed(speed);

							// speed based controls
							if (saveMaxSpeed && trip.getMaxSpeed() < speed) {
								trip.setMaxSpeed(speed);
								trip.setMaxTime(nowTime);
								trip.setMaxLocation(location);
							}
						}
					}
				}
			}
		}

		// update momentary states of views
		synchronized (viewLock) {
			// Only the views that exist are updated. yesterdayView is not included, since that
			// trip is always finished.
			if (currentTripView != null)
				currentTripView.setMoving(moving);
			if (monthView != null)
				monthView.setMoving(moving);
			if (weekView != null)
				weekView.setMoving(moving);
			if (todayView != null)
				todayView.setMoving(moving);
			if (totalView != null)
				totalView.setMoving(moving);

			if (customView1 != null)
				customView1.setMoving(moving);
			if (customView2 != null)
				customView2.setMoving(moving);
			if (customView3 != null)
				customView3.setMoving(moving);
		}

		// RecordStartEvent is posted only for the first recorded point of this instance, because
		// recordEventSent is never cleared. Every moving fix after that is stored with its
		// distance delta.
		if (moving && recordTrack) {
            if (!recordEventSent) {
                EventBus.getDefault().post(new RecordStartEvent());
                recordEventSent = true;
            }
            TrackStore.recordPoint(context, location, distanceDelta);
		}
	}

	/**
	 * The dirty flag is set to the moving state after each fix, so start data is handled only on
	 * the first moving fix after standing, and end data only on standing fixes after the first
	 * one. A new record is opened when a timing run starts more than 20 m from the last reference
	 * point, or when there is none yet. A new record forces every running trip to be handled.
	 */
	private void updateTrips(boolean moving, boolean newStart, GeoLocation location) {

		float referenceDistance = 0.0f;

		if (referenceLocation != null) {
			referenceDistance = location.distanceInMeters((Location) referenceLocation);
		}

		// Example: a restart 15 m from the previous start is not a new record, so the reference
		// point stays where it was.
		boolean newRecord = (newStart && ((referenceLocation == null) || (referenceDistance > 20.0)));
		if (newRecord)
			referenceLocation = location;

		for (TripStatus trip : allTrips) {
			if (!trip.isFinished()) {
				if (newRecord || !trip.isDirty()) {
					String adrStart = null;

					if (extendedTrips) {
						// When moving, the start address decides whether a start lookup is needed.
						// The end address is read on standing fixes but is not used.
						if (moving)
							adrStart = trip.getStartAddress();
						else
							adrStart = trip.getEndAddress();
					}

					if (moving) {
						Location loc = trip.getStartLocation();

						// A trip with no start location, or one from provider "none", takes a copy
						// of this fix as its start.
						if (loc == null || loc.getProvider().equals("none")) {
							trip.updateStartLocation(location.copy());

							if (extendedTrips)
								trip.geocodeStart(context);
						}

						// Begin time is set only once per trip, from the fix's own time, and stays
						// fixed until the trip is reset.
						if (trip.getBeginTime() == -1) {
							trip.setBeginTime(location.getTime());
						}

						if (extendedTrips)
							if (!trip.cancelStartGeocode()) {
								if (adrStart == null || (adrStart != null && adrStart.length() == 0))
									trip.geocodeStart(context);
							}

						// Moving again clears the end address. It is filled again by the next
						// stop's lookup.
						trip.setEndAddress(null);

					} else {
						// Standing fixes move each trip's end point and end time to this fix.
						trip.updateEndLocation(location.copy());
						trip.setEndTime(location.getTime());
					}
				}
				trip.setDirty(moving);
			}
		}
	}

    /**
     * Start point of the last timing run that counted as a new record, used for the 20 m check.
     */
    private GeoLocation referenceLocation = null;

    public boolean hiddenOnPause = false;

    /**
     * Set once the first RecordStartEvent has been posted.
     */
    private boolean recordEventSent = false;

	/**
	 * Name and reset mode are set after loading, so they always follow the current label and daily
	 * mode.
	 */
	public void loadCurrentTrip() {
		SharedPreferences settings = ProfileManager.getCurrentPrefs(context);
		if (settings != null) {
			currentTrip.loadFromPreferences(settings, "current");
			currentTrip.setName(nowLabel);
			currentTrip.setResetMode(TripStatus.RESET_DAILY);
		}
	}

	/**
	 * Set only by setStopped, and only while persistence is enabled and preferences exist. tick()
	 * does nothing while it is true.
	 */
	private boolean paused = false;

	// stops and resumes periodic updates
	public void setStopped(boolean s) {

		if (s)
			EventBus.getDefault().unregister(this);
		else if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);


		synchronized (this) {
			if (persistEnabled) {
				SharedPreferences settings = ProfileManager.getCurrentPrefs(context);
				if (settings != null) {

					if (s) {
						paused = true;

						// save trips
						saveTrips(settings);
					} else {

						// reset current speed
						tripSpeed = 0.0f;
						movingSpeed = 0.0f;

						// read today trip
						todayTrip.loadFromPreferences(settings, "today");
						todayTrip.setResetMode(TripStatus.RESET_WEEKLY);
						todayTrip.setName(todayLabel);
						todayTrip.setKey("today");

						yesterdayTrip.loadFromPreferences(settings, "yesterday");
						yesterdayTrip.setResetMode(TripStatus.RESET_NONE);
						yesterdayTrip.setName(yesterdayLabel);
						yesterdayTrip.setKey("yesterday");
						yesterdayTrip.markFinished();

						weekTrip.loadFromPreferences(settings, "week");
						weekTrip.setName(weekLabel);
						weekTrip.setKey("week");

						monthTrip.loadFromPreferences(settings, "month");
						monthTrip.setName(monthLabel);
						monthTrip.setKey("month");

						totalTrip.loadFromPreferences(settings, "total");
						totalTrip.setName(totalLabel);
						totalTrip.setKey("total");

						if (extendedTrips) {
							cust1Trip.loadFromPreferences(settings, "cust1");
							cust2Trip.loadFromPreferences(settings, "cust2");
							cust3Trip.loadFromPreferences(settings, "cust3");

							cust1Trip.setResetMode(TripStatus.RESET_DAILY);
							cust2Trip.setResetMode(TripStatus.RESET_DAILY);
							cust3Trip.setResetMode(TripStatus.RESET_DAILY);

							cust1Trip.setKey("cust1");
							cust2Trip.setKey("cust2");
							cust3Trip.setKey("cust3");
						}

						checkPeriods();

						paused = false;
					}

				}
			}
		}
	}

    /**
     * Scratch copies, reused on every save, so that text is built from a stable snapshot while the
     * live trips keep changing.
     */
    TripStatus currentCopy = new TripStatus("");
    TripStatus todayCopy = new TripStatus("");
    TripStatus yesterdayCopy = new TripStatus("");
    TripStatus weekCopy = new TripStatus("");
    TripStatus monthCopy = new TripStatus("");
    TripStatus totalCopy = new TripStatus("");
    TripStatus cust1Copy = new TripStatus("");
    TripStatus cust2Copy = new TripStatus("");
    TripStatus cust3Copy = new TripStatus("");

    /**
     * A zero-length array used only as a monitor. It keeps two saveTripBodies calls from sharing
     * the scratch copies at once.
     */
    private int [] saveLock = new int[0];

    /**
     * Writes each trip's appendTo text under "<key>_body" in the current profile and commits
     * synchronously. Custom trips are written only with extendedTrips. An OutOfMemoryError is
     * swallowed and other exceptions are logged, and in either case the edits are not committed.
     */
    public void saveTripBodies() {
		SharedPreferences settings = ProfileManager.getCurrentPrefs(this.context);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				try {
                    StringBuilder body = new StringBuilder();

                    synchronized (saveLock) {

                        currentCopy.copyFrom(currentTrip);
                        todayCopy.copyFrom(todayTrip);
                        yesterdayCopy.copyFrom(yesterdayTrip);
                        weekCopy.copyFrom(weekTrip);
                        monthCopy.copyFrom(monthTrip);
                        totalCopy.copyFrom(totalTrip);

                        if (extendedTrips) {
                            cust1Copy.copyFrom(cust1Trip);
                            cust2Copy.copyFrom(cust2Trip);
                            cust3Copy.copyFrom(cust3Trip);
                        }

                        // The shared builder is emptied after each put, so each trip's text starts
                        // fresh.
                        editor.putString("current_body",   currentCopy.appendTo(body));              body.setLength(0);
                        editor.putString("today_body",     todayCopy.appendTo(body));                body.setLength(0);
                        editor.putString("yesterday_body", yesterdayCopy.appendTo(body));            body.setLength(0);
                        editor.putString("week_body",      weekCopy.appendTo(body));                 body.setLength(0);
                        editor.putString("month_body",     monthCopy.appendTo(body));                body.setLength(0);
                        editor.putString("total_body",     totalCopy.appendTo(body));                body.setLength(0);

                        if (extendedTrips) {
                            editor.putString("cust1_body",  cust1Copy.appendTo(body));               body.setLength(0);
                            editor.putString("cust2_body",  cust2Copy.appendTo(body));               body.setLength(0);
                            editor.putString("cust3_body",  cust3Copy.appendTo(body));               body.setLength(0);
                        }

                        editor.commit();
                    }
				} catch (OutOfMemoryError e) {
				} catch (Exception e) {
					Log.e(logTag, e.toString());
				}
			}
		}
	}

	/**
	 * Only the last call in the batch passes true: cust3 with extended trips, total without.
	 */
	private void saveTrips(SharedPreferences settings) {
		currentTrip.saveToPreferences(settings, "current", false);
		todayTrip.saveToPreferences(settings, "today", false);
		yesterdayTrip.saveToPreferences(settings, "yesterday", false);
		weekTrip.saveToPreferences(settings, "week", false);
		monthTrip.saveToPreferences(settings, "month", false);
		if (extendedTrips) {
			totalTrip.saveToPreferences(settings, "total", false);
			cust1Trip.saveToPreferences(settings, "cust1", false);
			cust2Trip.saveToPreferences(settings, "cust2", false);
			cust3Trip.saveToPreferences(settings, "cust3", true);
		} else {
			totalTrip.saveToPreferences(settings, "total", true);
		}
	}

	public TripStatus getCurrentTrip() {
		return currentTrip;
	}

	public TripStatus getTodayTrip() {
		return todayTrip;
	}

	/**
	 * Both calendars must already hold the times to compare. Only year and day of year are
	 * checked.
	 */
	private boolean isSameDay(Calendar dt1, Calendar dt2) {
		return ((dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)) &&
				(dt1.get(Calendar.DAY_OF_YEAR) == dt2.get(Calendar.DAY_OF_YEAR)));
	}

	/**
	 * Compares the given time with the present moment. Different calendar years always count as
	 * different weeks, even for a week that spans New Year.
	 */
	private boolean isSameWeek(long timestamp1) {
		Calendar dt1 = Calendar.getInstance();
		Calendar dt2 = Calendar.getInstance();
		dt1.setTimeInMillis(timestamp1);
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)) {
			if (weekStart != Calendar.MONDAY) {
				dt1.setFirstDayOfWeek(weekStart);
				dt2.setFirstDayOfWeek(weekStart);
			}

			return (dt1.get(Calendar.WEEK_OF_YEAR) == dt2.get(Calendar.WEEK_OF_YEAR));
		}
		return false;
	}

	/**
	 * Changes the first day of the week on both calendars passed in when weekStart is not Monday.
	 */
	private boolean isSameWeek(Calendar dt1, Calendar dt2) {
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)) {
			if (weekStart != Calendar.MONDAY) {
				dt1.setFirstDayOfWeek(weekStart);
				dt2.setFirstDayOfWeek(weekStart);
			}

			return (dt1.get(Calendar.WEEK_OF_YEAR) == dt2.get(Calendar.WEEK_OF_YEAR));
		}
		return false;
	}

	/**
	 * True only when the given time lies in the present calendar month of the present year.
	 */
	private boolean isSameMonth(long timestamp1) {
		Calendar dt1 = Calendar.getInstance();
		Calendar dt2 = Calendar.getInstance();
        dt2.setTimeInMillis(timestamp1);
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR) && (dt1.get(Calendar.MONTH) == dt2.get(Calendar.MONTH)))
			return true;
		return false;
	}

	private boolean isSameMonth(Calendar dt1, Calendar dt2) {
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR) && (dt1.get(Calendar.MONTH) == dt2.get(Calendar.MONTH)))
			return true;
		return false;
	}

	/**
	 * True only when the given time lies in the present calendar year.
	 */
	private boolean isSameYear(long timestamp1) {
		Calendar dt1 = Calendar.getInstance();
		Calendar dt2 = Calendar.getInstance();
        dt2.setTimeInMillis(timestamp1);
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR))
			return true;
		return false;
	}

	private boolean isSameYear(Calendar dt1, Calendar dt2) {
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR))
			return true;
		return false;
	}


	/**
	 * The custom trips stay null unless extendedTrips was on when the trips were created.
	 */
	TripStatus currentTrip = null;
	TripStatus todayTrip = null;
	TripStatus yesterdayTrip = null;
	TripStatus weekTrip = null;
	TripStatus monthTrip = null;
	TripStatus totalTrip = null;
	TripStatus cust1Trip = null;
	TripStatus cust2Trip = null;
	TripStatus cust3Trip = null;

    /**
     * Holds every created trip in creation order. Its monitor also serializes trip changes between
     * the location path, tick() and the geocode callback.
     */
    private ArrayList<TripStatus> allTrips = new ArrayList<TripStatus>();

	/**
	 * Reset modes: current and the custom trips daily, today weekly, week monthly, month yearly,
	 * yesterday and total none. Yesterday starts out finished. Each trip is added to allTrips in
	 * this order, and stale week and month totals are then cleared by checkPeriods.
	 */
	private void createDefaultTrips() {


		currentTrip = new TripStatus(nowLabel);
		if (currentTrip != null) {
			currentTrip.setResetMode(TripStatus.RESET_DAILY);
			currentTrip.setKey("current");
			allTrips.add(currentTrip);
		}

		todayTrip = new TripStatus(todayLabel);
		if (todayTrip != null) {
			todayTrip.setResetMode(TripStatus.RESET_WEEKLY);
			todayTrip.setKey("today");
			allTrips.add(todayTrip);
		}

		yesterdayTrip = new TripStatus(yesterdayLabel);
		if (yesterdayTrip != null) {
			yesterdayTrip.setResetMode(TripStatus.RESET_NONE);
			yesterdayTrip.markFinished();
			yesterdayTrip.setKey("yesterday");
			allTrips.add(yesterdayTrip);
		}

		weekTrip = new TripStatus(weekLabel);
		if (weekTrip != null) {
			weekTrip.setResetMode(TripStatus.RESET_MONTHLY);
			weekTrip.setKey("week");
			allTrips.add(weekTrip);
		}

		monthTrip = createTrip(monthLabel, TripStatus.RESET_YEARLY, "month");

		totalTrip = createTrip(totalLabel, TripStatus.RESET_NONE, "total");

		if (extendedTrips) {
			cust1Trip = createTrip(custom1Label, TripStatus.RESET_DAILY, "cust1");

			cust2Trip = createTrip(custom2Label, TripStatus.RESET_DAILY, "cust2");

			cust3Trip = createTrip(custom3Label, TripStatus.RESET_DAILY, "cust3");
		}

		checkPeriods();
	}

	/**
	 * Clears the week trip when its end time is outside the present week, and the month trip when
	 * its end time is outside the present month.
	 */
	private void checkPeriods() {
		long nowTime = System.currentTimeMillis();

		boolean weekChanged = !isSameWeek(weekTrip.getEndTime());
		boolean monthChanged = !isSameMonth(monthTrip.getEndTime());
		boolean yearChanged = !isSameYear(nowTime);

		if (weekChanged) {
			weekTrip.reset();
		}

		if (monthChanged) {
			monthTrip.reset();
		}
	}

	/**
	 * Creates a trip with the given label, mode and key, and adds it to allTrips.
	 */
	private TripStatus createTrip(String label, int resetMode, String key) {
		TripStatus theTrip = new TripStatus(label);
		if (theTrip != null) {
			theTrip.setResetMode(resetMode);
			theTrip.setKey(key);
			allTrips.add(theTrip);
		}
		return theTrip;
	}

	private boolean hiddenFlag = false;

	/**
	 * Rereads the display and trip preferences from the current profile, and recording from the
	 * active profile. When the max speed setting turns from on to off, every existing trip's max
	 * speed is zeroed. Finally, the views reload their own preferences.
	 */
	@Override
	public void onReset() {
		super.onReset();

		boolean _saveMaxSpeed = saveMaxSpeed;

		// set 24hour display mode if required
		SharedPreferences settings = ProfileManager.getCurrentPrefs(context);
		if (settings != null) {
			use24Clock = settings.getBoolean("PREF_24_CLOCK", false);
			_saveMaxSpeed = settings.getBoolean("PREF_SAVE_MAX_SPEED", true);
			slowSpeed = settings.getBoolean("PREF_SLOW_SPEED", false);
			if (slowSpeed)
				TrackLogger.speedThreshold = 0.28F;
			else
				TrackLogger.speedThreshold = 1.4F;

			// The stored value is parsed as an int, with the Calendar.MONDAY constant as default.
			// A non-numeric value throws NumberFormatException.
			weekStart = Integer.parseInt(settings.getString("PREF_WEEKBEGIN", "" + Calendar.MONDAY));
		}

		settings = ProfileManager.getActivePrefs(context);
		if (settings != null)
			recordTrack = settings.getBoolean("PREF_RECORD_TRACK", false);

		// _saveMaxSpeed holds the new setting and saveMaxSpeed still holds the old one, until the
		// assignment below.
		if (_saveMaxSpeed != saveMaxSpeed) {
			if (!_saveMaxSpeed) {
				// reset all trips max speed values
				if (currentTrip != null)
					currentTrip.setMaxSpeed(0.0);
				if (todayTrip != null)
					todayTrip.setMaxSpeed(0.0);
				if (yesterdayTrip != null)
					yesterdayTrip.setMaxSpeed(0.0);
				if (weekTrip != null)
					weekTrip.setMaxSpeed(0.0);
				if (monthTrip != null)
					monthTrip.setMaxSpeed(0.0);
				if (totalTrip != null)
					totalTrip.setMaxSpeed(0.0);

				if (cust1Trip != null)
					cust1Trip.setMaxSpeed(0.0);
				if (cust2Trip != null)
					cust2Trip.setMaxSpeed(0.0);
				if (cust3Trip != null)
					cust3Trip.setMaxSpeed(0.0);
			}
		}
		saveMaxSpeed = _saveMaxSpeed;

		synchronized (viewLock) {
			if (currentTripView != null) {
				currentTripView.loadPreferences();
				// Only the current trip view shows the recording state.
				currentTripView.setRecording(recordTrack);
			}
			if (todayView != null)
				todayView.loadPreferences();
			if (yesterdayView != null)
				yesterdayView.loadPreferences();
			if (weekView != null)
				weekView.loadPreferences();
			if (monthView != null)
				monthView.loadPreferences();
			if (totalView != null)
				totalView.loadPreferences();
			if (customView1 != null)
				customView1.loadPreferences();
			if (customView2 != null)
				customView2.loadPreferences();
			if (customView3 != null)
				customView3.loadPreferences();

			if (clockView != null) {
				// set 24hour display mode if required
				clockView.set24HourMode(use24Clock);
				clockView.refresh();
			}
		}
	}

	boolean use24Clock = true;
	boolean slowSpeed = false;
	boolean saveMaxSpeed = true;

	/**
	 * Holds a Calendar day-of-week constant once onReset has read PREF_WEEKBEGIN.
	 */
	int weekStart = 0;

	/**
	 * Rebinds an externally created view to the current trip at index 0, under viewLock.
	 */
	public void setView(View view) {
		synchronized (viewLock) {
			currentTripView = (TripStatView) view;
			if (currentTripView != null) {
				currentTripView.setTrip(currentTrip, 0);
			}
		}
	}

	/**
	 * The scroller setters register this object, so onToolSelected stores page changes for pagers
	 * attached here.
	 */
	public void setPrimaryScroller(View view) {
		primaryScroller = (ToolScroller) view;
		if (primaryScroller != null)
			primaryScroller.setOnToolChangeListener(this);
	}

	public void setSecondaryScroller(View view) {
		secondaryScroller = (ToolScroller) view;
		if (secondaryScroller != null)
			secondaryScroller.setOnToolChangeListener(this);
	}

	/**
	 * Each view setter binds the trip at the index that getTripByIndex uses for it.
	 */
	public void setTodayView(View view) {
		todayView = (TripStatView) view;
		if (todayView != null) {
			todayView.setTrip(todayTrip, 1);
		}
	}

	public void setYesterdayView(View view) {
		yesterdayView = (TripStatView) view;
		if (yesterdayView != null) {
			yesterdayView.setTrip(yesterdayTrip, 2);
		}
	}

	public void setWeekView(View view) {
		weekView = (TripStatView) view;
		if (weekView != null) {
			weekView.setTrip(weekTrip, 3);
		}
	}

	public void setMonthView(View view) {
		monthView = (TripStatView) view;
		if (monthView != null) {
			monthView.setTrip(monthTrip, 4);
		}
	}

	public void setTotalView(View view) {
		totalView = (TripStatView) view;
		if (totalView != null) {
			totalView.setTrip(totalTrip, 5);
		}
	}

	/**
	 * Ignored unless extendedTrips is on, so the custom view fields stay null otherwise.
	 */
	public void setCustom1View(View view) {
		if (extendedTrips) {
			customView1 = (TripStatView) view;
			if (customView1 != null) {
				customView1.setTrip(cust1Trip, 6);
			}
		}
	}

	public void setCustom2View(View view) {
		if (extendedTrips) {
			customView2 = (TripStatView) view;
			if (customView2 != null) {
				customView2.setTrip(cust2Trip, 7);
			}
		}
	}

	public void setCustom3View(View view) {
		if (extendedTrips) {
			customView3 = (TripStatView) view;
			if (customView3 != null) {
				customView3.setTrip(cust3Trip, 8);
			}
		}
	}

	public void setClockView(View view) {
		clockView = (DateClockView) view;
	}



	public View getView() {
		return currentTripView;
	}

	public DateClockView getClockView() {
		return clockView;
	}

	public ToolScroller getPrimaryScroller() {
		return primaryScroller;
	}

	public ToolScroller getSecondaryScroller() {
		return secondaryScroller;
	}

	public TripStatView getTodayView() {
		return todayView;
	}

	public TripStatView getYesterdayView() {
		return yesterdayView;
	}

	public TripStatView getWeekView() {
		return weekView;
	}

	public TripStatView getMonthView() {
		return monthView;
	}

	public TripStatView getTotalView() {
		return totalView;
	}

	/**
	 * True once a current trip view exists, whether built by createView or set by setView.
	 */
	public boolean hasView() {
		if (currentTripView != null)
			return true;
		else
			return false;
	}

	private BaseRefreshActivity activity = null;

	public void setActivity(BaseRefreshActivity activity) {
		this.activity = activity;
	}

	CharSequence pendingText = null;

	@Override
	public boolean onAction(ToolView view, int x, int y, int buttonId, int eventCode) {
		return false;
	}

	/**
	 * Stores the selected page under a separate key for each pager. These are the keys that
	 * createView, createSecondaryView and restoreToolSelection read back.
	 */
	@Override
	public void onToolSelected(ToolScroller scroller, int page) {
		if (scroller != null) {
			if (scroller == primaryScroller) {
				// save selected trip meter
				SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("PREF_CURR_TRIP_METER_1", page);
					editor.commit();
				}
			}
		}

		if (scroller == secondaryScroller) {
			// save selected trip meter
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("PREF_CURR_TRIP_METER_2", page);
				editor.commit();
			}
		}
	}

	@Override
	public void onToolDeselected(ToolScroller scroller, int page) {

	}


	private TripDialogs tripDialogs = null;

	private int selectedTripIndex = -1;

	@Override
	public void onSaveReset() {
		Log.d(logTag, "onSaveReset");
		if (tripDialogs == null)
			tripDialogs = new TripDialogs(activity, this);
		if (tripDialogs != null) {
			// selectedTripIndex starts at -1 and is never changed here. getTripByIndex returns
			// null for it, and no dialog is shown then.
			TripStatus trip = getTripByIndex(selectedTripIndex);

			if (trip != null)
				tripDialogs.showSaveDialog(trip, saveTitle + " " + trip.getName(), activity);
		}
	}

	/**
	 * Resets the chosen trip and shows a toast built from resetMessage and the trip's name.
	 * Nothing happens when the index maps to no trip.
	 */
	@Override
	public void onResetSelected() {
		Log.d(logTag, "onReset");

		String alertText = null;
		boolean toast = false;

		TripStatus trip = getTripByIndex(selectedTripIndex);

		if (trip != null) {
			toast = true;
			trip.reset();

			alertText = trip.getName();
		}

		if (toast && alertText != null) {
			String str = String.format(resetMessage, alertText);
			Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Needs setActivity to have been called first, since activity is used without a null check.
	 */
	@Override
	public void onOpen() {
		Log.d(logTag, "onOpen");
		activity.refreshContent();
	}

	@Override
	public void onSend() {
		Log.d(logTag, "onSend");
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onSet() {
		Log.d(logTag, "onSet");
		if (tripDialogs == null)
			tripDialogs = new TripDialogs(activity, this);
		if (tripDialogs != null) {
			TripStatus trip = getTripByIndex(selectedTripIndex);
			if (trip != null)
				tripDialogs.showSetDialog(trip, context);
		}
	}

	/**
	 * Index order: 0 current, 1 today, 2 yesterday, 3 week, 4 month, 5 total, 6 to 8 custom. Any
	 * other index, or a custom index without extended trips, returns null.
	 */
	public TripStatus getTripByIndex(int index) {
		TripStatus trip = null;
		switch (index) {
			case 0:
				trip = currentTrip;
				break;
			case 1:
				trip = todayTrip;
				break;
			case 2:
				trip = yesterdayTrip;
				break;
			case 3:
				trip = weekTrip;
				break;
			case 4:
				trip = monthTrip;
				break;
			case 5:
				trip = totalTrip;
				break;
			case 6:
				trip = cust1Trip;
				break;
			case 7:
				trip = cust2Trip;
				break;
			case 8:
				trip = cust3Trip;
				break;
		}
		return trip;
	}

	public TripStatus getTrip(int index) {
		return getTripByIndex(index);
	}

	public void onPause() {
		setStopped(true);
	}

	/**
	 * Reloads the stored trips first and then clears the current trip, so each resume starts a
	 * fresh current trip.
	 */
	public void onResume(){
		setStopped(false);
		currentTrip.reset();

		synchronized (viewLock) {
			if (primaryScroller != null) {
				primaryScroller.invalidate();
			}
			if (secondaryScroller != null) {
				secondaryScroller.invalidate();
			}
		}
	}

	/**
	 * Restarts the overall speed average from the present speed.
	 */
	public void onEvent(GpsPlaceholder event) {
		resetSpeedAverage();
	}

	/**
	 * Posted once, before the first recorded point. This class never changes value from 0.
	 */
	public static class RecordStartEvent {
        public int value = 0;
    }
}
