/*
 * Keeps a set of trip meters as TripStatus objects in statusArray and feeds them from speed and
 * location readings. The meters are current trip, today, yesterday, week, month and total, plus
 * three custom meters when Utils.isPro returns true. setSpeed compares each speed with
 * mMoveDetectionSpeed to decide whether the device is moving, adds filtered distances to every
 * unfinished meter, tracks maximum and average speeds, and starts an end-address lookup when
 * movement stops. oneSecUpdate runs once a second: it adds total, moving and idle time, moves
 * today into yesterday when the day changes, and resets weekly, monthly and yearly meters at
 * period boundaries. setPause(true) and saveMeterData persist the meters to shared preferences and
 * setPause(false) reloads them; statusArray, viewAccess and accessEndAD are the monitors guarding
 * the meter list, the views and the lookup task.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.UlysseMainActivity;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TrackDialogManager;
import com.valnozo.core.tracks.TrackDialogReceiver;
import com.valnozo.core.tracks.TrackStore;
import com.valnozo.core.views.DateClockView;
import com.valnozo.core.views.DateView;
import com.valnozo.core.views.TimeView;
import com.valnozo.core.views.TripStatView;
import com.valnozo.lib.AddressDetector;
import com.valnozo.lib.AddressLookupTask;
import com.valnozo.lib.AddressRequest;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * TripComputer class is a special Ulysse helper class, which calculates all trip computer data.
 */
public class TripComputer extends UlysseTool implements UlysseToolView.OnActionListener, ToolScroller.OnToolChangeListener, TrackDialogReceiver {

	private static String TAG = "TripComputer";

	/**
	 * Written as the first int of the parcel built by getAveragCalcParameters, ahead of the
	 * averaging fields.
	 */
	public static final int CALC_PARAM_VERSION = 1;
	
	/**
	 * Preference keys under which each meter is restored, saved and reset; saveMeterData also
	 * appends "_body" to them for the CSV form.
	 */
	public static final String keyYesterday = "yesterday";
	public static final String keyToday = "today";
	public static final String keyNow = "current";
	public static final String keyWeek = "week";
	public static final String keyMonth = "month";
	public static final String keyYear = "year";
	public static final String keyTotal = "total";
	public static final String keyRefuel = "refuel";
	public static final String keyService = "service";
	
	/**
	 * Keys for the three custom meters, read or written only when isAdd (or the isPro argument of
	 * resetMeters) is true.
	 */
	public static final String keyCustom1 = "cust1";
	public static final String keyCustom2 = "cust2";
	public static final String keyCustom3 = "cust3";
	
	/**
	 * Display names for the meters; initStrings replaces these defaults from string resources in
	 * every constructor, and being static they are shared by all instances.
	 */
	static String strNow = "trip";
	static String strToday = "today";
	static String strYesterday = "yesterday";
	static String strWeek = "week";
	static String strLastWeek = "last week";
	static String strMonth = "month";
	static String strLastMonth = "last month";
	static String strYear = "year";
	static String strLastYear = "last year";
	static String strTotal = "total";
	static String strRefuel = "refuel";
	static String strService = "service";
	
	static String strCustom1 = "cust. 1";
	static String strCustom2 = "cust. 2";
	static String strCustom3 = "cust. 3";

    private static final int END_ADDRESS = 1;
    
    /**
     * Meter identifiers passed to TripStatView.setStatus and mapped back to TripStatus objects by
     * getTripStatus; currTripStatNum is compared against them.
     */
    public static final int VIEW_CURRENT = 0;
    public static final int VIEW_TODAY = 1;
    public static final int VIEW_YESTODAY = 2;
    public static final int VIEW_WEEK = 3;
    public static final int VIEW_MONTH = 4;
    public static final int VIEW_TOTAL = 5;
    public static final int VIEW_USER1 = 6;
    public static final int VIEW_USER2 = 7;
    public static final int VIEW_USER3 = 8;
    
    /**
     * Message id sent with every end-address AddressRequest.
     */
    private static final int MSG_END_ADDERSS = 200;
    
    
    private static AddressLookupTask cacheKeeper = new AddressLookupTask();
    
    // flag for real-time track recording 
    private static boolean isRecordTrack = false;
    
    // move detection speed: 1.4m/s (~5km/h) by default, 0.28m/s (~1km/h) with the slow speed option
	public static float mMoveDetectionSpeed = 1.4f;
	
	// set by refresh() to reload the statuses on the next one second update
	private static boolean mRefreshStatuses = false;

	Context mContext = null;
	
	// odometer mileage
	double lastOdometer = 0;

    // total stopped time for current trip
    long currTripStopTime = 0;
    // total stopped time for current day
    long todayTripTime = 0;

    // current trip distance - distance from last start
    float currDistance = 0;   // meters
    // today's distance
    float todayDistance = 0;   // meters
    //
    float yestodayDistance = 0; // meters
    // last refuel distance
    float refuelDistance = 0; // meters
    

    /**
     * Reference fix for distance measurement; once set, every later reading in setSpeed replaces
     * it, on both the tiny-move path and the normal path.
     */
    Location lastLocation = null; // previous GPS location point
    Location lastMovingLocation = null;
    float absDistance = 0; // absolute distance from start point to end point
    
    
    /**
     * When false, setPause neither saves nor reloads the meters, so the instance keeps them only
     * in memory.
     */
    private boolean persistant = true;
    
 // prepared context menu texts
    String strSaveReset = "Save";
    /**
     * Hint text given to the current and custom trip views through setTouchString.
     */
    String strTouchUser = "LongPress for Menu";
    
    /**
     * Format with one %1$s placeholder, which onReset fills with the meter name.
     */
    String strResetToast = "Trip Meter \"%1$s\" was reset";
    
    /**
     * Result of the pro check in init; it decides whether the custom meters and views exist,
     * whether addresses are looked up, and whether the custom meters are persisted.
     */
    private boolean isAdd = false;

    // Trip meter views
    TripStatView mCurrTripView = null;
    TripStatView mUserView1 = null;
    TripStatView mUserView2 = null;
    TripStatView mUserView3 = null;
    
    /**
     * Horizontal pager holding the current-trip view and, with isAdd, the three custom views; its
     * selected page is stored as PREF_CURR_TRIP_METER_1.
     */
    ToolScroller mScrollView1 = null;
	
	/**
	 * Monitor held while views are invalidated, updated or swapped in oneSecUpdate, setSpeed,
	 * setCurrentStatus, onUpdatePreferences, attachTripView and onProfileChanged.
	 */
	private Object viewAccess	= new Object();
    
    TimeView mTimeView = null;
    DateClockView mClockView = null;
    DateView mDateView = null;
    
    /**
     * Pager holding the today, yesterday, week, month and total views; its selected page is stored
     * as PREF_CURR_TRIP_METER_2.
     */
    ToolScroller mScrollView2 = null;
    TripStatView mTodayView = null;
    TripStatView mYesterdayView = null;
    TripStatView mWeekView = null;
    TripStatView mMonthView = null;
    TripStatView mTotalView = null;
    
    AddressDetector add = null;
    
    /**
     * Time-weighted mean of the speeds on moving readings, maintained by calcMovingSpeedAverage
     * and cleared by setPause(false).
     */
    public float averageTripSpeed	= 0.0f;	// current average speed
	/**
	 * Equals averageTripSpeed until averageBranched is set. After that, calcSpeedAverage computes
	 * it as currDistance over the seconds since tripBeginTime and never lets it exceed
	 * averageTripSpeed.
	 */
	public float averageTripTotalSpeed	= 0.0f;	// current average speed
    /**
     * resetSplitAverage sets this back to the current speed.
     */
    public float averageSplitSpeed	= 0.0f; // speed average for splits
    public float averageDaySpeed	= 0.0f;	// average speed for currentday
    
    private float cumulativeDistance = 0;   // cumulative distance without GPS's errors
    
    // time of previous split average speed calculation
    private long lastSplitMovingTime = 0;
    // total time of movement
    private float totalSplitMovingTime = 0;
    // sum of speed multiplied by time
    private double totalSplitDeltaSpeed = 0;
    
    
    // time of previous average speed calculation
    private long lastMovingTime = 0;
    // total time of movement
    private float totalMovingTime = 0;
    // sum of speed multiplied by time
    private double totalDeltaSpeed = 0;

    // time of the last averaging
    private long lastSpeedAverageTime = 0;
    
    public boolean useAlternaiveAverageCalculation = false;
    
    /* Flag that trip average speed was branched from actual trip average speed.
     */
    boolean averageBranched = false;
    
    
    /**
     * Lookup task currently in use, or null; every read and write of it in this class happens
     * while holding accessEndAD.
     */
    private AddressLookupTask endAD = null;
    private Object accessEndAD = new Object();
    /**
     * Set when an end address is requested before a usable location exists.
     */
    private boolean waitEndLocation = false;
	/**
	 * Result of the last end-address lookup, copied into every meter by onEndAddressListener;
	 * endAddressError holds the failure text in its place.
	 */
	private	String endAddress = null;
	private String endAddressError = null;

	/**
	 * Handles only state 2 from the lookup. It takes the first address on success, or keeps the
	 * error text otherwise, then clears endAD and pushes both strings to every meter.
	 */
	AddressLookupTask.OnAddressListener onEndAddressListener = new AddressLookupTask.OnAddressListener() {
		@Override
		public void onAddressFound(AddressLookupTask listener, int nMsg, int state, int attempt, List<Address> adr, String error) {

			if (state == 2) {
				if (adr != null && adr.size() > 0) {
					Address a = adr.get(0);
					endAddress = TripStatus.makeAddress(a);
					endAddressError = null;
					synchronized (accessEndAD) {
						endAD = null;
					}
				} else {
					// no address found: keep the error text
					endAddressError = error;
					endAddress = null;

					// Only a non-null error is reformatted; a null error leaves both endAddress
					// and endAddressError null.
					if (error != null)
						endAddressError = Utils.convert2Multiline(error, 20);

					synchronized (accessEndAD) {
						endAD = null;
					}
				}

				// Holds the same monitor that oneSecUpdate and setSpeed hold while walking the
				// meters.
				synchronized (statusArray) {
					for (TripStatus status : statusArray) {
						status.setEndAddress(endAddress);
						status.endAddressError = endAddressError;
					}
				}
			}
		}
	};
    

    Location endLocation = null;
    public float currSpeed = 0;
    /**
     * Becomes true on the first reading above mMoveDetectionSpeed and turns false once
     * currentStatus reports begin time -1. While it is true, oneSecUpdate adds time to the meters.
     */
    private boolean tripBegins = false;
    /**
     * Whether the latest speed exceeded mMoveDetectionSpeed; it selects moving or idle time in
     * oneSecUpdate and gates meter distance in setSpeed.
     */
    private boolean moving = false;
    /**
     * Device time at which tripBegins last became true; it is the base time for
     * averageTripTotalSpeed.
     */
    private long tripBeginTime = 0;
	
    private	long	oldCurrTime = -1;
    private	long	trackId = 0;
    /**
     * Changed by updateStatusMovement only at a trip start, and only when it is unset or the new
     * fix is more than 20 m away.
     */
    private LocationEx lastEndLocation = null;
    
	/**
	 * Set by setPause(true); while it is set, oneSecUpdate only redraws the clock.
	 */
	private 	boolean	freeze = false;
	/**
	 * Monitor for saveMeterData; the zero-length array serves only as a lock object.
	 */
	private		int[] saveAccess = new int[0];
	/**
	 * Instances that saveMeterData fills with set() from the live meters before serializing them.
	 */
	TripStatus curr	= new TripStatus("");
	TripStatus day	= new TripStatus("");
	TripStatus yes	= new TripStatus("");
	TripStatus week	= new TripStatus("");
	TripStatus mon	= new TripStatus("");
	TripStatus tot	= new TripStatus("");
	TripStatus u1	= new TripStatus("");
	TripStatus u2	= new TripStatus("");
	TripStatus u3	= new TripStatus("");
    
    /**
     * Holds every meter created in initStatuses, in creation order, and also serves as the monitor
     * for iterating and replacing meters.
     */
    private ArrayList<TripStatus> statusArray = new ArrayList<TripStatus>();
    
    /**
     * Live meters created in initStatuses, each also added to statusArray; setCurrentStatus
     * replaces currentStatus in both places.
     */
    TripStatus currentStatus = null;
    TripStatus dayStatus = null;
    TripStatus yesterdayStatus = null;
    TripStatus weekStatus = null;
    TripStatus monthStatus = null;
    TripStatus totalStatus = null;
    TripStatus userStatus1 = null;
    TripStatus userStatus2 = null;
    TripStatus userStatus3 = null;
    
    /**
     * Read from PREF_24_CLOCK and passed to the clock view.
     */
    boolean     use24 = true;
	boolean		useSlowSpeed = false;
	/**
	 * When true, setSpeed records a max speed per meter and oneSecUpdate caps averages at it;
	 * switching the option off zeroes every meter's max speed.
	 */
	boolean		saveMaxSpeed = true;
    
    /**
     * Calendar day constant read from PREF_WEEKBEGIN, default "2" (Calendar.MONDAY). Any other
     * value is applied as the first day of the week before week comparisons.
     */
    int         mFirstWeekday = 0;

    /**
     * Meter id used by onSaveReset, onReset and onSet through getTripStatus; the start value -1
     * maps to null there.
     */
    private int currTripStatNum = -1;
    /**
     * Created lazily on the first save or set command.
     */
    private TrackDialogManager dialogManager = null;
	private UlysseMainActivity mAppContext = null;
	CharSequence textDialogTitle = null;
	private boolean nightMode = false;

	/**
	 * Creates a persistent instance, so setPause saves and restores the meters.
	 */
	public TripComputer(Context context) {
		super(context);
		init(context, true);
	}

	public TripComputer(Context context, boolean persistant) {
		super(context);
		init(context, persistant);
	}

	/**
	 * isAdd is computed before initStatuses runs, because initStatuses creates the custom meters
	 * only when isAdd is true.
	 */
	private void init(Context context, boolean persistant) {
		mContext = context;
		add = new AddressDetector(mContext);
		usesLocation = true;
		usesHeading  = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;
		this.persistant = persistant;
		Resources r = mContext.getResources();
    	
		isAdd = Utils.isPro(mContext, Utils.speedoProPattern);
		
		initStrings(r);
		initStatuses();
	}

	/**
	 * Read all required strings from localized resourses 
	 */
	private void initStrings(Resources r) {

		// Overwrites the static names, so every instance sees the strings from the resources
		// loaded last.
		strNow = r.getString(R.string.now);
		strToday = r.getString(R.string.today);
		strYesterday = r.getString(R.string.yesterday);
		strWeek = r.getString(R.string.week);
		strLastWeek = r.getString(R.string.last_week);
		strMonth = r.getString(R.string.month);
		strLastMonth = r.getString(R.string.last_month);
		strYear = r.getString(R.string.year);
		strLastYear = r.getString(R.string.last_year);
		strRefuel = r.getString(R.string.refuel);
		strService = r.getString(R.string.service);
		
		strCustom1 = r.getString(R.string.trip_custom_1);
		strCustom2 = r.getString(R.string.trip_custom_2);
		strCustom3 = r.getString(R.string.trip_custom_3);
		
        strSaveReset = r.getString(R.string.dialog_save_title);
		strTouchUser = r.getString(R.string.trip_toast_hint);
		
		strResetToast = r.getString(R.string.trip_meter_reset_toast);
		
		strTotal = r.getString(R.string.trip_total);
	}

	@Override
	public View createView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {

		// Builds the first pager: the current-trip view, then the three custom views only with
		// isAdd, with ids counting up from 100. It then restores the page saved as
		// PREF_CURR_TRIP_METER_1.
		mScrollView1 = new ToolScroller(context);

		if (mScrollView1 != null) {
			mScrollView1.oneStep = true;
			int resid = 100;
			mScrollView1.setOrientation(LinearLayout.HORIZONTAL);
			mScrollView1.useChildCaching = false;

			// construct trip meter view
			mCurrTripView = new TripStatView(context);
			if (mCurrTripView != null) {
				mCurrTripView.setId(resid++);
				mCurrTripView.setStatus(currentStatus, VIEW_CURRENT);
				mScrollView1.addView(mCurrTripView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				// Long-press action 1 is set only on the current-trip view; the custom views get
				// 2.
				mCurrTripView.setLongPressAction(1);
				mCurrTripView.setTouchString(strTouchUser);
				mCurrTripView.setRecordable(true);
			}

			if (isAdd) {
				mUserView1 = new TripStatView(context);
				if (mUserView1 != null) {
					mUserView1.setId(resid++);
					mUserView1.setStatus(userStatus1, VIEW_USER1);
					mScrollView1.addView(mUserView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mUserView1.setLongPressAction(2);
					mUserView1.setTouchString(strTouchUser);
				}

				mUserView2 = new TripStatView(context);
				if (mUserView2 != null) {
					mUserView2.setId(resid++);
					mUserView2.setStatus(userStatus2, VIEW_USER2);
					mScrollView1.addView(mUserView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mUserView2.setLongPressAction(2);
					mUserView2.setTouchString(strTouchUser);
				}

				mUserView3 = new TripStatView(context);
				if (mUserView3 != null) {
					mUserView3.setId(resid++);
					mUserView3.setStatus(userStatus3, VIEW_USER3);
					mScrollView1.addView(mUserView3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mUserView3.setLongPressAction(2);
					mUserView3.setTouchString(strTouchUser);
				}
			}

			// set navigation positions
			int id = 0;
			// Each view receives the page count and its own index. With isAdd the size is 4 and
			// the indices run 0 to 3; without it the size is 1 and the index is 0.
			int size = mScrollView1.getChildCount();
			if (mCurrTripView != null) {
				mCurrTripView.setNavigationPos(size, id++);
			}
			if (mUserView1 != null) {
				mUserView1.setNavigationPos(size, id++);
			}
			if (mUserView2 != null) {
				mUserView2.setNavigationPos(size, id++);
			}
			if (mUserView3 != null) {
				mUserView3.setNavigationPos(size, id++);
			}

			final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				// Default page 0 is the current-trip view.
				int np = pref.getInt("PREF_CURR_TRIP_METER_1", 0);
				mScrollView1.setCurrentTool(np);
			}
		}
		return mScrollView1;
	}
	
	public View createMultiView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {

		// Builds the second pager with views for today, yesterday, week, month and total, using
		// ids from 200. It adds them in that order so that navigation indices 0 to 4 match the
		// children.
		mScrollView2 = new ToolScroller(context);

		if (mScrollView2 != null) {
			mScrollView2.oneStep = true;
			int resid = 200;
	
			mScrollView2.setOrientation(LinearLayout.HORIZONTAL);
			mScrollView2.useChildCaching = false;

			// construct today view
			mTodayView = new TripStatView(context);
			if (mTodayView != null) {
				mTodayView.setId(resid++);	
				mTodayView.setStatus(dayStatus, VIEW_TODAY);
				mScrollView2.addView(mTodayView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mTodayView.setLongPressAction(2);
			}

			// construct yesterday view
			mYesterdayView = new TripStatView(context);
			if (mYesterdayView != null) {
				mYesterdayView.setId(resid++);	
				mYesterdayView.setStatus(yesterdayStatus, VIEW_YESTODAY);
				mScrollView2.addView(mYesterdayView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mYesterdayView.setLongPressAction(2);
			}
			
			// construct week view
			mWeekView = new TripStatView(context);
			if (mWeekView != null) {
				mWeekView.setId(resid++);
				mWeekView.setStatus(weekStatus, VIEW_WEEK);
				mScrollView2.addView(mWeekView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mWeekView.setLongPressAction(2);
			}
				
			// construct month view
			mMonthView = new TripStatView(context);
			if (mMonthView != null) {
				mMonthView.setId(resid++);
				mMonthView.setStatus(monthStatus, VIEW_MONTH);
				mScrollView2.addView(mMonthView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mMonthView.setLongPressAction(2);
			}
			
			// construct total view
			mTotalView = new TripStatView(context);
			if (mTotalView != null) {
				mTotalView.setId(resid++);
				mTotalView.setStatus(totalStatus, VIEW_TOTAL);
				mScrollView2.addView(mTotalView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mTotalView.setLongPressAction(2);
			}

			int id = 0;
			int size = mScrollView2.getChildCount();
			if (mTodayView != null) {
				mTodayView.setNavigationPos(size, id++);
			}
			if (mYesterdayView != null) {
				mYesterdayView.setNavigationPos(size, id++);
			}
			if (mWeekView != null) {
				mWeekView.setNavigationPos(size, id++);
			}
			if (mMonthView != null) {
				mMonthView.setNavigationPos(size, id++);
			}

			if (mTotalView != null) {
				mTotalView.setNavigationPos(size, id++);
			}


			final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				// Default page 0 is the today view.
				int np = pref.getInt("PREF_CURR_TRIP_METER_2", 0);
				mScrollView2.setCurrentTool(np);
			}
		}
		return	mScrollView2;
	}
	
	public View createClockView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {
		
		// The clock view takes the current use24 flag here; later changes arrive through
		// onUpdatePreferences.
		mClockView = new DateClockView(context);
		if (mClockView != null) {
			mClockView.init(widthBig, heightBig, widthSmall, heightSmall);
			mClockView.use24Format(use24);
			mClockView.onUpdatePreferences();
		}
		return mClockView;
	}
	
	public View createDateView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {
		mDateView = new DateView(context);
		if (mDateView != null) {
			mDateView.init(widthBig, heightBig, widthSmall, heightSmall);
		}
		return mDateView;
	}
	
	/**
	 * Call oneSecUpdate in every second
	 */
	@Override
	public void oneSecUpdate() {
		// Wall-clock time of this tick; it is stamped as the end time of meters while moving.
		long time = System.currentTimeMillis();
		if (mClockView != null) {
			mClockView.invalidate();
		}
		
		// The clock keeps ticking even while frozen; meter data stays untouched while
		// setPause(true) is in effect.
		if (freeze)
			return;
		
		// A pending refresh() request reloads every meter from preferences through
		// setPause(false), which also clears both trip averages and unfreezes.
		if (mRefreshStatuses) {
			mRefreshStatuses = false;
			setPause(false);
		}
		
		// calculate average speed every second
		if (currDistance > 0 && time - lastSpeedAverageTime > 1000 && tripBegins && tripBeginTime > 0) {
			// Runs at most about once a second, and only after the trip has begun and covered some
			// distance.
			calcSpeedAverage(time);
		}
		
		boolean    update   = false;
		// A begin time of -1 means the day meter has not started, and no day change is checked
		// then.
		long       todayBegins = dayStatus.getBeginTime();
		Calendar   cal      = Calendar.getInstance();
		Calendar   calCheck = Calendar.getInstance();
    	// The week start is applied to both calendars before any week comparison; when it is
    	// Monday, the calendars keep their locale default.
    	if (mFirstWeekday != Calendar.MONDAY) {
    		cal.setFirstDayOfWeek(mFirstWeekday);
    		calCheck.setFirstDayOfWeek(mFirstWeekday);
    	}
    	
		// cal holds now and calCheck holds the day meter's begin time, so the Ex checks compare
		// the current period with the one in which today began.
		calCheck.setTimeInMillis(todayBegins);
    	
		synchronized (statusArray) {

			// check whether it is new day
			if ((todayBegins != -1) && !isTodayEx(cal, calCheck)) {
				// Day change: today's data moves into yesterday, yesterday is finished so later
				// readings skip it, and today restarts empty. Example: a day that began at 23:10,
				// checked at 00:00:01, has a different DAY_OF_YEAR and triggers this.
				update = true;
				yesterdayStatus.resetData();
				yesterdayStatus.set(dayStatus);
				yesterdayStatus.setName(strYesterday);
				yesterdayStatus.finish();
				dayStatus.resetData();
				
		         // Period changes are checked only on a day change, against the old day's begin
		         // time. A year change always counts as a new week, because isThisWeekEx returns
		         // false when the years differ.
		         boolean nextWeek  = isThisWeekEx(cal, calCheck) ? false : true;
		         boolean nextMonth = isThisMonthEx(cal, calCheck) ? false : true;
		         boolean nextYear  = isThisYearEx(cal, calCheck) ? false : true;
		        	
				// Finished meters such as yesterday, and meters with any other reset mode, are
				// left alone.
				for (TripStatus status : statusArray) {
					if (!status.isFinished()) {
						if (status.getReset() == TripStatus.RESET_WEEKLY && nextWeek) {
							status.resetData();
						} else if (status.getReset() == TripStatus.RESET_MONTHLY && nextMonth) {
							status.resetData();
						} else if (status.getReset() == TripStatus.RESET_YEARLY && nextYear) {
							status.resetData();
						}
					}
				}
			}
	
			// increase trip times
			if (tripBegins) {
				// Once a trip has begun, each unfinished meter with a begin time gains 1000 ms of
				// total time per tick. It also gains moving time while moving, or idle time
				// otherwise; idle time restarts at zero on every moving tick.
				update = true;
				for (TripStatus status : statusArray) {
					if (!status.isFinished() && status.getBeginTime() != -1) {
						long   totalTime = status.getTotalTime();
						status.setTotalTime(totalTime + 1000);

						if (moving) {
							status.setMovingTime(status.getMovingTime() + 1000);
							// End time follows the wall clock only while moving, so it marks the
							// last moving second.
							status.setEndTime(time);
							status.setLastIdleTime(0);
						} else {
							long idleTime = status.getLastIdleTime();
							status.setLastIdleTime(idleTime + 1000);
						}
	
						// For trackable meters the average is total distance over seconds of total
						// time. Example: 1500 m after 60000 ms gives 1500 / 60 = 25 m/s; with a
						// recorded max of 20 m/s and saveMaxSpeed on, the stored average becomes
						// 20.
						if (status.isTrackable()) {
							double dist = status.getTotalDistance();
							// The total time read here includes this tick's increment, so the
							// divisor is never zero seconds.
							double locAvrSpeed = dist / (status.getTotalTime() / 1000);
							double locMaxSpeed = status.getMaxSpeed();
							// The average is capped at the recorded max speed while max speed
							// is being saved.
							if (saveMaxSpeed && locAvrSpeed > locMaxSpeed) locAvrSpeed = locMaxSpeed;
							status.setAverageSpeed(locAvrSpeed);
						}
					}
				}
			}
		}

		
		// The pagers are redrawn only when a meter changed on this tick; the time view is redrawn
		// on every tick.
		synchronized (viewAccess) {
			if (mTimeView != null) {
				mTimeView.invalidate();
			}
			if (mScrollView1 != null && update) {
				mScrollView1.invalidate();
			}
			if (mScrollView2 != null && update) {
				mScrollView2.invalidate();
			}
		}
	}

	@Override
	public void setCarMode(boolean set) {
		
	}

	@Override
	public void setDeviceOrientation(int orientation) {
		
	}

	@Override
	public void setHeading(float heading) {
		
	}

	@Override
	public void setLocation(Location loc) {
		
		
	}
	
	/**
	 * Packs the trip-average state into a newly obtained Parcel: version, lastMovingTime,
	 * totalMovingTime, totalDeltaSpeed and averageTripSpeed, in that order. The caller owns the
	 * parcel, must read the fields back in the same order and should recycle it.
	 */
	public Parcel getAveragCalcParameters() {
		Parcel p = Parcel.obtain();
		p.writeInt(CALC_PARAM_VERSION);
		p.writeLong(lastMovingTime);
		p.writeFloat(totalMovingTime);
		p.writeDouble(totalDeltaSpeed);
		p.writeFloat(averageTripSpeed);
		return p;
	}
	
	/**
	 * Calculate speed average for every split in navigation
	 */
	private void calcSplitSpeedAverage(float speed, long time) {
		// Time-weighted mean in which each reading adds speed times the seconds since the previous
		// one. Example: after resetSplitAverage at 10 m/s (sum 10, time 1 s), a reading of 20 m/s
		// two seconds later gives (10 + 40) / 3 ≈ 16.7 m/s.
		float deltaT = (time - lastSplitMovingTime) / 1000.0f;
		totalSplitDeltaSpeed += speed * deltaT;
		totalSplitMovingTime += deltaT;
		averageSplitSpeed = (float)(totalSplitDeltaSpeed / totalSplitMovingTime);
		lastSplitMovingTime = time;
	}
	
	/**
	 * Seeds the split average with one second at the current speed, so the next
	 * calcSplitSpeedAverage starts from currSpeed with a nonzero time.
	 */
	public void resetSplitAverage() {
		lastSplitMovingTime = System.currentTimeMillis();
		totalSplitMovingTime = 1.0f;
		totalSplitDeltaSpeed = currSpeed;
		averageSplitSpeed = currSpeed;
	}
	
	/**
	 * Calculate speed average
	 */
	private void calcMovingSpeedAverage(float speed, long time) {
		// Uses the same weighting as the split average but covers the whole trip. Example: 10 m/s
		// for 2 s, then 20 m/s for 3 s, gives (20 + 60) / 5 = 16 m/s.
		float deltaT = (time - lastMovingTime) / 1000.0f;
		totalDeltaSpeed += speed * deltaT;
		totalMovingTime += deltaT;
		averageTripSpeed = (float)(totalDeltaSpeed / totalMovingTime);
		lastMovingTime = time;
	}

	/**
	 * Before averageBranched is set, the total average just mirrors averageTripSpeed. After that
	 * it is currDistance over the seconds since tripBeginTime, and if it exceeds averageTripSpeed,
	 * currDistance is scaled down to match. Example: averageTripSpeed 10 m/s, 100 s elapsed and
	 * 1200 m give 12 m/s, so currDistance becomes 1000 m and the total average becomes 10 m/s.
	 */
	private void calcSpeedAverage(long time) {
		
		if (averageBranched) {
			float moveTimeSec = (float)(time - tripBeginTime) / 1000f;
	        averageTripTotalSpeed = currDistance / moveTimeSec;
	        if (averageTripSpeed < averageTripTotalSpeed) {
	        	currDistance = averageTripSpeed * moveTimeSec;
	        	averageTripTotalSpeed = averageTripSpeed;
	        }
		} else {
			averageTripTotalSpeed = averageTripSpeed;
		}

        // Stamped here so that oneSecUpdate waits more than a second before its next call.
        lastSpeedAverageTime = time;
	}
	
	/**
	 * Returns true only while the task reports state 1. A task in any other state is cancelled and
	 * dropped, so the result is false and the next request builds a new task.
	 */
	private boolean isEndAddresUpdating() {
		boolean res = false;
		synchronized (accessEndAD) {
			if (endAD != null) {
				if (endAD.getState() != 1) {
					endAD.cancel(true);
					endAD = null;
				} else {
					res = true;
				}
			}
		}
		return res;
	}
	
	/*
	 * Detect the address at the end location of trip, restarting a detection that is still running
	 */
	private synchronized void updateEndAddress(Context context, Location loc) {
		
		// Without a network connection nothing changes, and the previous task and endLocation stay
		// as they are.
		if (!Utils.isNetworkConnected(context)) {
			return;
		}
		endLocation = loc;
		synchronized (accessEndAD) {
			if (endAD != null) {
				// A task in state 1 is left running and no new request is made; a task in any
				// other state is cancelled and replaced.
				if(endAD.getState() != 1) {
					endAD.cancel(true);
					endAD = null;
				}
			}
			if (endAD == null) {
				endAD = new AddressLookupTask();
				endAD.context = context;
				// A location whose provider is "none" is not looked up; waitEndLocation is set
				// instead, and the new task stays unexecuted in endAD.
				if (endLocation != null && !endLocation.getProvider().equals("none")) {
					try {
						endAD.execute(new AddressRequest(endLocation, MSG_END_ADDERSS, onEndAddressListener));
					} catch (IllegalStateException e) {
						Log.d(TAG, "Try to execute existing task endAD");
					}					
				} else {
					waitEndLocation = true;
				}
			}
		}
	}
	
	/**
	 * Cancels any pending lookup, whatever its state.
	 */
	public void stopEndAddressUpdate() {
		synchronized (accessEndAD) {
			if (endAD != null) {
				endAD.cancel(true);
				endAD = null;
			}
		}
	}
	
	/**
	 * The flag is static and so shared by every instance; onUpdatePreferences overwrites it from
	 * PREF_RECORD_TRACK.
	 */
	public static void recordTrack(boolean val) {
		isRecordTrack = val;
	}
	
	public static boolean isTrackRecorded() {
		return isRecordTrack;
	}

	/**
	 * Main public method for speed regitration and processing
	 * 
	 * @param speed - measured speed
	 * @param loc - measured location
	 */
	public synchronized void setSpeed(float speed, LocationEx loc) {
		boolean updateAddress = false;

		long time = System.currentTimeMillis(); // get current device time 
		// Location time drives stop time and the split average on tiny moves; device time drives
		// the trip start, the moving average and the max-speed timestamps.
		long time2 = loc.getTime(); // get time of location

		// The first call seeds both averaging clocks with the fix time, so the first deltaT is
		// measured from this reading.
		if (lastMovingTime == 0) {
			lastMovingTime = time2;
			lastSplitMovingTime = time2;
		}
		
		// A cleared current trip (begin time -1) ends the trip, so the next fast reading starts a
		// new one and stamps tripBeginTime again.
		if (currentStatus.getBeginTime() == -1) {
			tripBegins = false;
		}
		synchronized (statusArray) {
			// movement is detected when speed is greater than mMoveDetectionSpeed
			currSpeed = speed;

			// Example with the default 1.4 m/s threshold: 1.5 m/s counts as moving and 1.4 m/s
			// does not.
			if (currSpeed > mMoveDetectionSpeed) {
				if (!tripBegins) {
					tripBeginTime = time;
					updateAddress = true;
				}
				tripBegins = true;
				moving = true;
			} else {
				// Only the edge from moving to stopped requests an end address, and only with
				// isAdd.
				if (moving) {
					if (isAdd) {
						updateEndAddress(mContext, loc); // update end location Address
					}
				}

				moving = false;
				
				// On the first stop of a trip, currDistance is replaced by averageTripTotalSpeed
				// times the elapsed seconds; from then on calcSpeedAverage keeps the two
				// consistent. Example: 10 m/s over 120 s sets currDistance to 1200 m.
				if (tripBegins && !averageBranched) {
					averageBranched = true;
					currDistance = averageTripTotalSpeed * ((System.currentTimeMillis() - tripBeginTime) / 1000f);
				}
			}

			// Runs inside the statusArray lock because it walks the meters; updateAddress is true
			// only on the reading that starts a trip.
			updateStatusMovement(moving, updateAddress, loc);
		}
		// calculate distance from last location
		// calculate average speed at each split of trip
		float deltaDist = 0;
		// The very first reading only becomes the reference point and adds no distance.
		if (lastLocation == null) {
			lastLocation = loc;
			lastMovingLocation = loc;
		} else {
			// detect stop or small move. distance between last and current is less that 5m and movement is slow 
			// in this case we just substitute time of move
			if(lastLocation.getAccuracy() > 50f || loc.getAccuracy() > 50f) {
				deltaDist = 0f;
			} else {
				deltaDist = loc.distanceToEx(lastLocation);
				// check jump of the measured distance. if the jump is over 10km and the speed from last point to current one 
				// is over 515 meters per sec, the location service has made a mistake
				if(deltaDist > 10000) {
					// deltaT is in whole seconds. Example: 12 km between fixes 20 s apart is 600
					// m/s, above 515, so the distance is dropped; the same jump over 30 s (400
					// m/s) is kept.
					long deltaT = (loc.getTime() - lastLocation.getTime()) / 1000;
					if(deltaDist / deltaT > 515f) {
						deltaDist = 0f; //exclude such a location point
					}
				}
			}
			// A tiny move is under 5 m at under 1.4 m/s. Such a reading adds its interval to
			// currTripStopTime, updates the split average at location time and adds no distance.
			// The fixed 1.4 m/s applies even when the slow-speed option lowers
			// mMoveDetectionSpeed.
			boolean bTinyMove = deltaDist < 5f ? true : false; 
			if( bTinyMove && currSpeed < 1.4f) {
				// tick stop time
				currTripStopTime += (time2 - lastLocation.getTime());
				lastLocation = loc; // reset last position to current 
				calcSplitSpeedAverage(currSpeed, time2);
				lastMovingTime = time;
			}
			else {
				// Every other reading, including a dropped jump that adds zero distance at high
				// speed, is added to the current and today totals and moves both reference points.
				currDistance += deltaDist;
				todayDistance += deltaDist;
				
				lastLocation = loc; // reset last position to current 
				lastMovingLocation = loc;

				// The averages are fed only once the trip has begun; calcSpeedAverage also needs
				// moving to be true.
				if (tripBegins) {
					calcMovingSpeedAverage(currSpeed, time);
					calcSplitSpeedAverage(currSpeed, time);
					if (moving)
						calcSpeedAverage(time);
				}
			}
		}
		
		// Meter distances grow only while moving, so distance added during stops reaches
		// currDistance but not the meters.
		if (moving) {
			synchronized (statusArray) {
				for (TripStatus status : statusArray) {
					if (!status.isFinished()) {
						double dist = status.getTotalDistance() + deltaDist;
						status.setTotalDistance(dist);
						status.setEndLocation(lastLocation);
						
						if (status.isTrackable()) {
							status.setLastSpeed(speed);
							
							// Max speed, its time and its location are set together, so they
							// describe the same reading.
							if (saveMaxSpeed) {
								double maxSpeed = status.getMaxSpeed();
								if (maxSpeed < speed) {
									status.setMaxSpeed(speed);
									status.setMaxTime(time);
									status.setMaxLocation(loc);
									double currAltitude = speed;
								}
							}
						}
					}
				}
			}
		}
		
		// Each view that exists gets the moving flag; mYesterdayView is not among them.
		synchronized (viewAccess) {
			if (mCurrTripView != null) {
				mCurrTripView.setMoving(moving);
			}
			if (mTodayView != null) {
				mTodayView.setMoving(moving);
			}
			if (mWeekView != null) {
				mWeekView.setMoving(moving);
			}
			if (mMonthView != null) {
				mMonthView.setMoving(moving);
			}

			if (mTotalView != null) {
				mTotalView.setMoving(moving);
			}

			if (mUserView1 != null) {
				mUserView1.setMoving(moving);
			}
			if (mUserView2 != null) {
				mUserView2.setMoving(moving);
			}
			if (mUserView3 != null) {
				mUserView3.setMoving(moving);
			}
		}
		
		// Track points are stored only while moving and recording, together with the distance just
		// measured, which is zero when the reading was filtered.
		if(moving && isRecordTrack) {
			TrackStore.addNewLocation(mContext, loc, deltaDist);
		}
	}
	
	/**
	 * Acts on each unfinished meter when a trip starts, or when the meter was already flagged as
	 * not moving. A meter that starts moving gets a begin location and time if it has none, and
	 * its end address is cleared. A stopped meter's end location and time follow each stopped
	 * reading from the second one on. Finally the meter's moving flag is set to move.
	 */
	private void updateStatusMovement(boolean move, boolean updateAddress, LocationEx loc) {
		float lastDist = 0;
		if (lastEndLocation != null)
			lastDist = loc.distanceToEx(lastEndLocation);
		// Example: a trip start 15 m from lastEndLocation keeps the old point; one 25 m away
		// replaces it.
		boolean updateEndAdr =  updateAddress && (lastEndLocation == null || lastDist > 20f);
		if (updateEndAdr)
			lastEndLocation = loc;
		for (TripStatus status : statusArray) {
			if (!status.isFinished()) {
				// update on trip start or when the status was not moving before
				if (updateAddress || !status.getMovingFlag()) {
					String adr = null;
					// With isAdd, adr holds the begin address while moving and the end address
					// while stopped; only the moving case reads it below.
					if (isAdd) {
						if (move)
							adr = status.getBeginAddress();
						else
							adr = status.getEndAddress();
					}
							
					if (move) {
						Location loc1 = status.getBeginLocation();
						// A missing begin location, or one whose provider is "none", is replaced
						// by this fix.
						if (loc1 == null || loc1.getProvider().equals("none")) {
							Log.d(TAG, "set begin loc and time for " + status.getName() );
							status.setBeginLocation(loc.getLocation());
							if (isAdd)
								status.updateBeginAddress(mContext);
						}
						if (status.getBeginTime() == -1)
							status.setBeginTime(loc.getTime());
						// A new begin-address lookup starts only when none is running and the
						// address is null or empty.
						if (isAdd && !status.isBeginAddresUpdating() && (adr == null || (adr != null && adr.length() == 0))) {
							status.updateBeginAddress(mContext);
						}
						// Moving clears the end address; a later stop fills it again through
						// onEndAddressListener.
						status.setEndAddress(null);
					} else {
						status.setEndLocation(loc.getLocation());
						status.setEndTime(loc.getTime());
					}
				}
				status.setMovingFlag(move);
			}
		}
	}
	
	/**
	 * Reloads only the current trip from the active profile's preferences, then reapplies its name
	 * and manual reset mode.
	 */
	public void restoreCurrentStatus() {
		final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			currentStatus.restoreFromPref(pref, keyNow);
			currentStatus.setName(strNow);
			currentStatus.setReset(TripStatus.RESET_MANUALY);
		}
	}

	/**
	 * true freezes oneSecUpdate and saves all meters; false reloads every meter except the current
	 * trip, clears both trip averages and unfreezes. Nothing happens for a non-persistant instance
	 * or when no preferences exist, so freeze keeps its old value.
	 */
	@Override
	public void setPause(boolean value) {
		synchronized (this) {
			if (persistant) {
				final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
				if (pref != null) {
					if (value == true) {
						freeze = true;
						saveData(pref);
					} else {
						averageTripTotalSpeed = 0;
						averageTripSpeed = 0;
						
						dayStatus.restoreFromPref(pref, keyToday);
						dayStatus.setReset(TripStatus.RESET_DAYLY);
						dayStatus.setName(strToday);
						dayStatus.setKey(keyToday);

						yesterdayStatus.restoreFromPref(pref, keyYesterday);
						yesterdayStatus.setReset(TripStatus.RESET_NONE);
						yesterdayStatus.setName(strYesterday);
						yesterdayStatus.setKey(keyYesterday);
						yesterdayStatus.finish(); // we must be sure that yesterday is finished 
						
						weekStatus.restoreFromPref(pref, keyWeek);
						weekStatus.setName(strWeek);
						weekStatus.setKey(keyWeek);

						monthStatus.restoreFromPref(pref, keyMonth);
						monthStatus.setName(strMonth);
						monthStatus.setKey(keyMonth);
						
						totalStatus.restoreFromPref(pref, keyTotal);
						totalStatus.setName(strTotal);
						totalStatus.setKey(keyTotal);

						// The custom meters keep the names given at creation; only their data,
						// reset mode and key are reapplied.
						if (isAdd) {
							userStatus1.restoreFromPref(pref, keyCustom1);
							userStatus2.restoreFromPref(pref, keyCustom2);
							userStatus3.restoreFromPref(pref, keyCustom3);
							userStatus1.setReset(TripStatus.RESET_MANUALY);
							userStatus2.setReset(TripStatus.RESET_MANUALY);
							userStatus3.setReset(TripStatus.RESET_MANUALY);
							
							userStatus1.setKey(keyCustom1);
							userStatus2.setKey(keyCustom2);
							userStatus3.setKey(keyCustom3);
						}
						
						freeze = false;
					}
				}
			}
		}
	}
		
	/**
	 * Copies the live meters into the snapshot fields under saveAccess, then writes each one as
	 * CSV under key + "_body" with a single commit. The StringBuilder is emptied before each next
	 * meter.
	 */
	public void saveMeterData() {
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				try {
					StringBuilder sb = new StringBuilder();
					synchronized(saveAccess) {
						curr.set(currentStatus);
						day.set(dayStatus);
						yes.set(yesterdayStatus);
						week.set(weekStatus);
						mon.set(monthStatus);
						tot.set(totalStatus);
						if(isAdd) {
							u1.set(userStatus1);
							u2.set(userStatus2);
							u3.set(userStatus3);
						}

						edit.putString(keyNow + "_body", curr.getAsCSV(sb));
						sb.setLength(0);
						edit.putString(keyToday + "_body", day.getAsCSV(sb));
						sb.setLength(0);
						edit.putString(keyYesterday + "_body", yes.getAsCSV(sb));
						sb.setLength(0);
						edit.putString(keyWeek + "_body", week.getAsCSV(sb));
						sb.setLength(0);
						edit.putString(keyMonth + "_body", mon.getAsCSV(sb));
						sb.setLength(0);
						edit.putString(keyTotal + "_body", tot.getAsCSV(sb));
						sb.setLength(0);
						if (isAdd) {
							edit.putString(keyCustom1 + "_body", u1.getAsCSV(sb));
							sb.setLength(0);
							edit.putString(keyCustom2 + "_body", u2.getAsCSV(sb));
							sb.setLength(0);
							edit.putString(keyCustom3 + "_body", u3.getAsCSV(sb));
							sb.setLength(0);
						}
						edit.commit();
					}
				} catch (OutOfMemoryError e) {
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
			}
		}
	}
	
	/**
	 * The third argument to saveAsPref is true only on the last call in either branch: custom 3
	 * with isAdd, or total without it.
	 */
	private void saveData(SharedPreferences pref) {
		
		currentStatus.saveAsPref(pref, keyNow, false);
		dayStatus.saveAsPref(pref, keyToday, false);
		yesterdayStatus.saveAsPref(pref, keyYesterday, false);
		weekStatus.saveAsPref(pref, keyWeek, false);
		monthStatus.saveAsPref(pref, keyMonth, false);
		
		if(isAdd) {
			totalStatus.saveAsPref(pref, keyTotal, false);
			
			userStatus1.saveAsPref(pref, keyCustom1, false);
			userStatus2.saveAsPref(pref, keyCustom2, false);
			userStatus3.saveAsPref(pref, keyCustom3, true);
		} else {
			totalStatus.saveAsPref(pref, keyTotal, true);
		}
	}
	
	public void setCurrentStatus(Parcel status) {
		// The new object takes the old one's slot in statusArray and is shown by the trip view.
		synchronized (statusArray) {
			TripStatus old = currentStatus;
			// Reads a TripStatus from the parcel's current position, in the layout
			// getCurrentStatus(Parcel) writes; its name and reset mode are then overwritten.
			currentStatus = TripStatus.CREATOR.createFromParcel(status);
			currentStatus.setName(strNow);
			currentStatus.setReset(TripStatus.RESET_MANUALY);
			for (int i = 0; i < statusArray.size(); i++) {
				if (statusArray.get(i) == old)
					statusArray.set(i, currentStatus);
			}
		}
		synchronized (viewAccess) {
			if (mCurrTripView != null) {
				mCurrTripView.setStatus(currentStatus, VIEW_CURRENT);
			}
		}
	}
	
	/**
	 * Appends the current trip to the caller's parcel; a null parcel is ignored.
	 */
	public void getCurrentStatus(Parcel p) {
		if (p != null) {
			currentStatus.writeToParcel(p, 0);
		}
	}
	
	public TripStatus getCurrentStatus() {
		return currentStatus;
	}
	
	public void setDayStatus(Parcel status) {
		dayStatus = TripStatus.CREATOR.createFromParcel(status);
		dayStatus.setName(strToday);
	}
	
	public void getDayStatus(Parcel p) {
		if (p != null) {
			dayStatus.writeToParcel(p, 0);
		}
	}
	
	public TripStatus getDayStatus() {
		return dayStatus;
	}
	
	public void setYesterdayStatus(Parcel status) {
		yesterdayStatus = TripStatus.CREATOR.createFromParcel(status);
		yesterdayStatus.setName(strYesterday);
	}
	
	public void getYesterdayStatus(Parcel p) {
		if (p != null) {
			yesterdayStatus.writeToParcel(p, 0);
		}
	}
	
	public void setWeekStatus(Parcel status) {
		weekStatus = TripStatus.CREATOR.createFromParcel(status);
		weekStatus.setName(strWeek);
	}
	
	public void getWeekStatus(Parcel p) {
		if (p != null) {
			weekStatus.writeToParcel(p, 0);
		}
	}
	
	public void setMonthStatus(Parcel status) {
		monthStatus = TripStatus.CREATOR.createFromParcel(status);
		monthStatus.setName(strMonth);
	}
	
	/**
	 * Returns a newly obtained Parcel holding the month meter; the caller owns it and should
	 * recycle it.
	 */
	public Parcel getMonthStatus() {
		Parcel p = Parcel.obtain();
		if (p != null) {
			monthStatus.writeToParcel(p, 0);
		}
		return p;
	}
	
	public void setTotalStatus(Parcel status) {
		totalStatus = TripStatus.CREATOR.createFromParcel(status);
		totalStatus.setName(strTotal);
	}

	public Parcel getTotalStatus() {
		Parcel p = Parcel.obtain();
		if (p != null) {
			totalStatus.writeToParcel(p, 0);
		}
		return p;
	}

	/* Time calculation */
	
    private boolean isToday(long time) {
    	// Same day means the same YEAR and DAY_OF_YEAR in the default time zone.
    	Calendar   cal  = Calendar.getInstance();
    	Calendar   calCheck  = Calendar.getInstance();
    	calCheck.setTimeInMillis(time);
    	return cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == calCheck.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Compares two calendars the caller has prepared instead of creating new ones; oneSecUpdate
     * uses it.
     */
    private boolean isTodayEx(Calendar cal, Calendar cal2) {
    	return cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Weeks are compared by WEEK_OF_YEAR only within the same calendar year, so a week spanning
     * the new year counts as two.
     */
    private boolean isThisWeek(long time) {
    	Calendar   cal  = Calendar.getInstance();
    	Calendar   calCheck  = Calendar.getInstance();
    	calCheck.setTimeInMillis(time);
       	
    	if (cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR)) {
    		// in Europe week begins at MONDAY, in US at SUNDAY
    		if (mFirstWeekday != Calendar.MONDAY) {
    			cal.setFirstDayOfWeek(mFirstWeekday);
    			calCheck.setFirstDayOfWeek(mFirstWeekday);
    		}
    		
    		if (cal.get(Calendar.WEEK_OF_YEAR) != calCheck.get(Calendar.WEEK_OF_YEAR))
    			return false;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Also sets the first weekday on both calendars passed in, which changes them for the caller.
     */
    private boolean isThisWeekEx(Calendar cal, Calendar calCheck) {
    	if (cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR)) {
    		// in Europe week begins at MONDAY, in US at SUNDAY
    		if (mFirstWeekday != Calendar.MONDAY) {
    			cal.setFirstDayOfWeek(mFirstWeekday);
    			calCheck.setFirstDayOfWeek(mFirstWeekday);
    		}
    		
    		if (cal.get(Calendar.WEEK_OF_YEAR) != calCheck.get(Calendar.WEEK_OF_YEAR))
    			return false;
    		return true;
    	}
    	return false;
    }
    
    private boolean isThisMonth(long time) {
    	Calendar   cal  = Calendar.getInstance();
    	Calendar   calCheck  = Calendar.getInstance();
    	calCheck.setTimeInMillis(time);
    	return cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == calCheck.get(Calendar.MONTH);
    }
    
    private boolean isThisMonthEx(Calendar cal, Calendar calCheck) {
    	return cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == calCheck.get(Calendar.MONTH);
    }

    private boolean isThisYear(long time) {
    	Calendar   cal  = Calendar.getInstance();
    	Calendar   calCheck  = Calendar.getInstance();
    	calCheck.setTimeInMillis(time);
    	return cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR);
    }

    private boolean isThisYearEx(Calendar cal, Calendar calCheck) {
    	return cal.get(Calendar.YEAR) == calCheck.get(Calendar.YEAR);
    }
    
    private void initStatuses() {
    	// create current status
    	currentStatus = new TripStatus(strNow);
    	// Creation order fixes the statusArray order: current, today, yesterday, week, month,
    	// total, then the three custom meters with isAdd.
    	if (currentStatus != null) {
    		currentStatus.setReset(TripStatus.RESET_MANUALY);
    		currentStatus.setKey(keyNow);
    		statusArray.add(currentStatus);
    	}

    	// create day status
		dayStatus = new TripStatus(strToday);
		if (dayStatus != null) {
			dayStatus.setReset(TripStatus.RESET_DAYLY);
	    	dayStatus.setKey(keyToday);
			statusArray.add(dayStatus);
		}
		
		// create yesterday status
		yesterdayStatus = new TripStatus(strYesterday);
		if (yesterdayStatus != null) {
			yesterdayStatus.setReset(TripStatus.RESET_NONE);
			yesterdayStatus.finish(); // we must be sure that yesterday is finished
	    	yesterdayStatus.setKey(keyYesterday);
			statusArray.add(yesterdayStatus);
		}
				
    	// create week status
		weekStatus = new TripStatus(strWeek);
		if (weekStatus != null) {
			weekStatus.setReset(TripStatus.RESET_WEEKLY);
	    	weekStatus.setKey(keyWeek);
			statusArray.add(weekStatus);
		}
		// createStatus does the same set-up as the blocks above in a single call.
		monthStatus = createStatus(strMonth, TripStatus.RESET_MONTHLY, keyMonth);
		totalStatus = createStatus(strTotal, TripStatus.RESET_NONE, keyTotal);

		if (isAdd) {
			userStatus1 = createStatus(strCustom1, TripStatus.RESET_MANUALY, keyCustom1);
			userStatus2 = createStatus(strCustom2, TripStatus.RESET_MANUALY, keyCustom2);
			userStatus3 = createStatus(strCustom3, TripStatus.RESET_MANUALY, keyCustom3);
		}
		
    	// reset week and month values that are not from the current period
		long  now    = System.currentTimeMillis();
		// Week and month are reset when their end time is not in the current week or month.
		boolean nextWeek = isThisWeek(weekStatus.getEndTime()) ? false : true;
		boolean nextMonth = isThisMonth(monthStatus.getEndTime()) ? false : true;
		boolean nextYear  = isThisYear(now) ? false : true;
		
		if (nextWeek) {
			weekStatus.resetData();
		}
		if (nextMonth) {
			monthStatus.resetData();
		}
    }
    
    /**
     * Resets meters in a named preference file. One scratch TripStatus is loaded, cleared and
     * saved back for each key in turn, including the custom keys only when isPro is true.
     */
    public static void resetMeters (String preferenceName, Context context, boolean isPro) {
    	TripStatus status = new TripStatus("trip");
    	if (status != null) {
	    	SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	    	if (pref != null) {
	    		staticResetStatus (status, pref, keyNow);
	    		staticResetStatus (status, pref, keyToday);
	    		staticResetStatus (status, pref, keyYesterday);
	    		staticResetStatus (status, pref, keyWeek);
	    		staticResetStatus (status, pref, keyMonth);
	    		staticResetStatus (status, pref, keyTotal);
	    		if (isPro) {
	    			staticResetStatus (status, pref, keyCustom1);
	    			staticResetStatus (status, pref, keyCustom2);
	    			staticResetStatus (status, pref, keyCustom3);
	    		}
	    	}
    	}
    }
    
    /**
     * Only sets a flag, and the reload happens on the next unfrozen oneSecUpdate; being static,
     * the flag is consumed by whichever instance ticks first.
     */
    public static void refresh() {
    	mRefreshStatuses = true;
    }
    
    /**
     * Loads the meter stored under key, clears it and writes it back, passing true to saveAsPref.
     */
    protected static void staticResetStatus (TripStatus status, SharedPreferences pref, String key) {
		status.restoreFromPref(pref, key);
		status.resetData();
		status.saveAsPref(pref, key, true);
    }

	/**
	 * Creates a meter, sets its reset mode and key, and appends it to statusArray.
	 */
	private TripStatus createStatus(String name, int reset, String key) {
		TripStatus status = new TripStatus(name);
		if (status != null) {
			status.setReset(reset);
	    	status.setKey(key);
			statusArray.add(status);
		}
		return status;
	}
	
	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		
		// Starts from the current value, so a missing profile store leaves the max-speed option
		// unchanged.
		boolean     newSaveMaxSpeed = saveMaxSpeed;
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref!=null) {
	    	use24 = pref.getBoolean("PREF_24_CLOCK", false);
	    	newSaveMaxSpeed = pref.getBoolean("PREF_SAVE_MAX_SPEED", true);
	    	useSlowSpeed = pref.getBoolean("PREF_SLOW_SPEED", false);
	    	// The slow option lowers the move threshold from 1.4 m/s to 0.28 m/s; the field is
	    	// static, so this applies to every instance.
	    	if (useSlowSpeed)
	    		mMoveDetectionSpeed = 0.28f;
	    	else
	    		mMoveDetectionSpeed = 1.4f;
    	
	    	// PREF_WEEKBEGIN is stored as a string, and "2" is Calendar.MONDAY; a non-numeric
	    	// value makes Integer.parseInt throw NumberFormatException.
	    	mFirstWeekday = Integer.parseInt (pref.getString("PREF_WEEKBEGIN", "2"));
		}
    	
		pref = ProfileManager.getGlobalSharedPreferences(mContext);
		if (pref!=null) {
	    	// The recording flag comes from the global preferences, not the profile ones.
	    	isRecordTrack = pref.getBoolean("PREF_RECORD_TRACK", false);
		}
    	
    	// reset accidentally calculated max speed if option is unchecked 
		// in preferences
    	if (newSaveMaxSpeed != saveMaxSpeed) {
    		// Only turning the option off clears max speeds; turning it on keeps whatever is
    		// stored.
    		if (newSaveMaxSpeed == false) {
    			if (currentStatus != null) { 
    				currentStatus.setMaxSpeed(0);
    			}

    			if (dayStatus != null)
    				dayStatus.setMaxSpeed(0);
    			
    			if (yesterdayStatus != null) {
    				yesterdayStatus.setMaxSpeed(0);
    			}
    				
    			if (weekStatus != null)
    				weekStatus.setMaxSpeed(0);

    			if (monthStatus != null)
    				monthStatus.setMaxSpeed(0);

    			if (totalStatus != null)
    				totalStatus.setMaxSpeed(0);
    			
    			if (userStatus1 != null)
    				userStatus1.setMaxSpeed(0);
    			
    			if (userStatus2 != null)
    				userStatus2.setMaxSpeed(0);

    			if (userStatus3 != null)
    				userStatus3.setMaxSpeed(0);
    		}
    	}
    	saveMaxSpeed = newSaveMaxSpeed;
    	
    	// The views are refreshed after the new flags are in place; only the trip view is given
    	// the recording state.
    	synchronized (viewAccess) {
	    	if (mCurrTripView != null) {
	    		mCurrTripView.updatePreferences();
	    		mCurrTripView.setRecording(isRecordTrack);
	    	}
	    	
	    	if (mTodayView != null) {
	    		mTodayView.updatePreferences();
	    	}
	    	
	    	if (mYesterdayView != null) {
	    		mYesterdayView.updatePreferences();
	    	}
	    	
	    	if (mWeekView != null) {
	    		mWeekView.updatePreferences();
	    	}
	    	if (mMonthView != null) {
	    		mMonthView.updatePreferences();
	    	}

	    	if (mTotalView != null) {
	    		mTotalView.updatePreferences();
	    	}

	    	if (mUserView1 != null) {
	    		mUserView1.updatePreferences();
	    	}
	    	if (mUserView2 != null) {
	    		mUserView2.updatePreferences();
	    	}
	    	if (mUserView3 != null) {
	    		mUserView3.updatePreferences();
	    	}
	    	
	    	if (mClockView != null) {
	    		mClockView.use24Format(use24);
	    		mClockView.onUpdatePreferences();
	    	}
    	}
	}
    
    public void setOdometer(double val) {
    	double  dist = val - lastOdometer;
    	if (lastOdometer < 1E-3) {  // odometr is set the first time
    		
    	}
    }
    
	@Override
	public void destroyView() {
	}

	/**
	 * Adopts an externally built first pager and registers for page changes, so the selected page
	 * is saved.
	 */
	@Override
	public void attachView (View v) {
		mScrollView1 = (ToolScroller) v;
		if (mScrollView1 != null) {
			mScrollView1.setOnToolChangeListener(this);
		}
	}
	
	/**
	 * Binds an externally built trip view to the current meter under viewAccess, the same monitor
	 * setCurrentStatus holds when it swaps the meter.
	 */
	public void attachTripView (View v) {
		synchronized (viewAccess) {
			mCurrTripView = (TripStatView)v;
			if (mCurrTripView != null) {
				mCurrTripView.setStatus(currentStatus,VIEW_CURRENT);
			}
		}
	}
	
	public void attachScrollView1 (View v) {
		mScrollView1 = (ToolScroller) v;
		if (mScrollView1 != null) {
			mScrollView1.setOnToolChangeListener(this);
		}
	}

	public void attachScrollView2 (View v) {
		mScrollView2 = (ToolScroller) v;
		if (mScrollView2 != null) {
			mScrollView2.setOnToolChangeListener(this);
		}
	}
	
	public void attachTodayView (View v) {
		mTodayView = (TripStatView)v;
		if (mTodayView != null) {
			mTodayView.setStatus(dayStatus, VIEW_TODAY);
		}
	}
	
	public void attachYesterdayView(View v) {
		mYesterdayView = (TripStatView)v;
		if (mYesterdayView != null) {
			mYesterdayView.setStatus(yesterdayStatus, VIEW_YESTODAY);
		}
	}
	
	public void attachWeekView (View v) {
		mWeekView = (TripStatView)v;
		if (mWeekView != null) {
			mWeekView.setStatus(weekStatus, VIEW_WEEK);
		}
	}
	
	public void attachMonthView (View v) {
		mMonthView = (TripStatView)v;
		if (mMonthView != null) {
			mMonthView.setStatus(monthStatus, VIEW_MONTH);
		}
	}

	public void attachTotalView (View v) {
		mTotalView = (TripStatView)v;
		if (mTotalView != null) {
			mTotalView.setStatus(totalStatus, VIEW_TOTAL);
		}
	}

	/**
	 * Custom views are accepted only with isAdd; otherwise the call is ignored.
	 */
	public void attachUserView1 (View v) {
		if(isAdd) {
			mUserView1 = (TripStatView)v;
			if (mUserView1 != null) {
				mUserView1.setStatus(userStatus1, VIEW_USER1);
			}
		}
	}

	public void attachUserView2 (View v) {
		if (isAdd) {
			mUserView2 = (TripStatView) v;
			if (mUserView2 != null) {
				mUserView2.setStatus(userStatus2, VIEW_USER2);
			}
		}
	}

	public void attachUserView3 (View v) {
		if (isAdd) {
			mUserView3 = (TripStatView) v;
			if (mUserView3 != null) {
				mUserView3.setStatus(userStatus3, VIEW_USER3);
			}
		}
	}
	
	public void attachClockView (View v) {
		mClockView = (DateClockView)v;
	}
	
	@Override
	public void detachView() {
		destroyView();
	}

	@Override
	public View getView() {
		return mCurrTripView;
	}
	
	public View getTripView() {
		return mCurrTripView;
	}
	
	public DateClockView getClockView() {
		return mClockView;
	}
	
	public ToolScroller getScrollView1() {
		return mScrollView1;
	}
	
	public ToolScroller getScrollView2() {
		return mScrollView2;
	}
	
	public TripStatView getTodayView() {
		return mTodayView;
	}
	
	public TripStatView getYesterdayView() {
		return mYesterdayView;
	}
	
	public TripStatView getWeekView() {
		return mWeekView;
	}
	
	public TripStatView getMonthView() {
		return mMonthView;
	}

	public TripStatView getTotalView() {
		return mTotalView;
	}

	public TripStatView getUserView1() {
		return mUserView1;
	}

	public TripStatView getUserView2() {
		return mUserView2;
	}

	public TripStatView getUserView3() {
		return mUserView3;
	}

	/**
	 * Only the trip view decides whether a view exists.
	 */
	@Override
	public boolean hasView() {
		return mCurrTripView != null;
	}

	public void setApplicationContext (UlysseMainActivity c) {
		mAppContext = c;
	}
	
	@Override
	public boolean onAction(UlysseToolView view, int event, int arg1, int arg2, int arg3) {
		return false;
	}

	/**
	 * Saves the selected page of whichever pager changed, which createView and createMultiView
	 * read back; page changes from any other scroller are ignored.
	 */
	@Override
	public void onToolChange(ToolScroller view, int nTool) {
		if (view == mScrollView1) {
			final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("PREF_CURR_TRIP_METER_1", nTool);
				edit.commit();
			}
		}
		
		if (view == mScrollView2) {
			final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("PREF_CURR_TRIP_METER_2", nTool);
				edit.commit();
			}
		}
		
	}

	@Override
	public void onToolLeave(ToolScroller view, int nTool) {
	}

	@Override
	public void onCommand(int id) {
		Log.d(TAG, "onCommand: " + id);
	}
	
	/**
	 * Creates the dialog manager on first use and asks it to save the meter chosen by
	 * currTripStatNum, titled with the save text and the meter name. Nothing happens if that id
	 * maps to no meter.
	 */
	@Override
	public void onSaveReset() {
		Log.d(TAG, "onSaveReset");
		
    	if (dialogManager == null)
    		dialogManager = new TrackDialogManager(mAppContext, this);
    	
    	if (dialogManager != null) {
    		TripStatus tripStatus = getTripStatus (currTripStatNum);
    		if (tripStatus != null)
    			dialogManager.saveTrip(tripStatus, strSaveReset + " " + tripStatus.getName(), mContext);
    	}
	}
	
	/**
	 * Clears the selected meter and shows a short toast with its name; no toast appears when no
	 * meter matches.
	 */
	@Override
	public void onReset() {
		Log.d(TAG, "onReset");
		boolean isReset = false;
		String  tripName = null;

		TripStatus tripStatus = getTripStatus (currTripStatNum);
		if (tripStatus != null) {
			tripStatus.resetData();
			isReset = true;
			tripName = tripStatus.getName();
		}
		
		if (isReset && tripName != null) {
			// Example: the default text Trip Meter "%1$s" was reset with the name today gives Trip
			// Meter "today" was reset.
			String toastText = String.format(strResetToast, tripName);
	        Toast myToast = Toast.makeText(mAppContext, toastText, Toast.LENGTH_SHORT);
			myToast.show();
		}
	}
	
	/**
	 * Requires setApplicationContext to have been called first, because mAppContext is used
	 * directly.
	 */
	@Override
	public void onOpen() {
		Log.d(TAG, "onOpen");
		mAppContext.startTripMeterActivity();
		
	}
	
	@Override
	public void onShare() {
		Log.d(TAG, "onShare");
	}
	
	
	@Override
	public void onSend() {
		Log.d(TAG, "onSend");
	}
	
	@Override
	public void onSaveCommand(String filePath) {
	}

	/**
	 * Creates the dialog manager on first use and hands it the selected meter to set its distance;
	 * nothing happens if the id maps to no meter.
	 */
	@Override
	public void onSet() {
		Log.d(TAG, "onSet");
    	if (dialogManager == null)
    		dialogManager = new TrackDialogManager(mAppContext, this);
    	
    	if (dialogManager != null) {
    		TripStatus tripStatus = getTripStatus (currTripStatNum);
    		if (tripStatus != null)
    			dialogManager.setTripDistance(tripStatus, mContext);
    	}
	}

	/**
	 * Maps a VIEW_ id to its meter; unknown ids, and the custom ids without isAdd, return null.
	 */
	public TripStatus getTripStatus(int id) {
		switch (id) {
		case VIEW_CURRENT:
			return currentStatus;
		case VIEW_TODAY:
			return dayStatus;
		case VIEW_YESTODAY:
			return yesterdayStatus;
		case VIEW_WEEK:
			return weekStatus;
		case VIEW_MONTH:
			return monthStatus;
		case VIEW_TOTAL:
			return totalStatus;
		case VIEW_USER1:
			return userStatus1;
		case VIEW_USER2:
			return userStatus2;
		case VIEW_USER3:
			return userStatus3;
		default:
			break;
		}
		return null;
	}

	@Override
	public void setNightMode(boolean arg0) {
		nightMode = arg0;
	}

	/**
	 * Saves and freezes the old profile's meters before the preferences switch.
	 */
	@Override
	public void onBeginProfileChange() {
		setPause (true);	
	}

	/**
	 * Loads the new profile's meters and unfreezes them, then clears the current trip instead of
	 * loading it, and finally redraws both pagers.
	 */
	@Override
	public void onProfileChanged() {
		setPause (false);
		currentStatus.resetData();
		synchronized (viewAccess) {
			if (mScrollView1 != null) {
				mScrollView1.invalidate();
			}
			
			if (mScrollView2 != null) {
				mScrollView2.invalidate();
			}
		}
	}

	@Override
	public void setLocation(LocationEx loc) {
		
	}
}
