/*
 * Keeps the trip being recorded and a cached list of saved trips read through a TripDBHelper, all
 * in static state shared by every caller, so init must run before any query or write. Each query
 * stores its profile and time bounds, so a repeated request returns the same cached list object.
 * Writes either set the list to null or reload it, so the next request reflects them. Selection,
 * delete and export flags live on the cached DbTrip objects, and deleteMarked removes the flagged
 * ones from the database.
 */
package com.valnozo.core.tracks.trip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.valnozo.core.content.IPersistentStore;
import com.valnozo.lib.DoubleFilter;
import com.valnozo.util.storage.FileStorage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TripStore implements IPersistentStore {

	private static final String TAG = "TripStore";
	
	public static final int SORT_DATE_ASCEND = 0;
	public static final int SORT_DATE_DESCEND = 1;
	
	protected static int currentSort = SORT_DATE_DESCEND;
			
	/**
	 * The single trip being recorded: updateCurrentTrack adds to it, beginNewTrip saves and resets
	 * it, and init resets it.
	 */
	private static final DbTrip mCurrentTrip = new DbTrip();

	private static final DoubleFilter elevations = new DoubleFilter(25);
	private static final DoubleFilter distances = new DoubleFilter(25);
	private static final DoubleFilter grade = new DoubleFilter(5);

	private static final AtomicBoolean isTripInProcess = new AtomicBoolean(false);

	/**
	 * Guards mTrips, the selection index and the cached query bounds; the current trip is not
	 * guarded by it.
	 */
	private static final Object mtx = new Object();

	// singleton
	private static final TripStore mThis = new TripStore();
		
	private static Context mContext = null;
	private static String packageName = null;
	private static String dbDirName = null;
	
	private static TripDBHelper db = null; 
	private static List<DbTrip> mTrips = null; 
	
	/**
	 * Bounds of the query that produced mTrips, used as the cache key and by refreshTripsList; a
	 * currTimeFrom of -1 marks a query with only an upper time bound.
	 */
	private static long currProfileId = -1;
	private static long currTimeFrom = -1;
	private static long currTimeTo = 0;
	
	/**
	 * Callers pass this as a time bound to mean no limit on that side; see the three-argument
	 * getTrips.
	 */
	private static final long MAX_TIME = -1;

	/**
	 * A trip whose distance is not above this is discarded by beginNewTrip instead of saved.
	 */
	private static double minTripDistance = 10.0f;
	
	// current selection
	private static int selection = -1;


	public static int getCurrentSort() {
		return currentSort;
	}

	public static void setCurrentSort(int currentSort) {
		TripStore.currentSort = currentSort;
	}

	// singleton
	private TripStore() {}
	
	public static TripStore get() { return mThis; }

	private static long makeTime(int h, int m, int s) {
		return h*60*60*100 + m * 60*1000 + s*100;
	}
	
	/**
	 * Only the first call keeps its context and creates the helper; later calls reuse both and
	 * just reset the current trip. With forceClearTrips, every stored trip is removed and one
	 * fixed sample trip is written. Its distance comes from its moving time: makeTime(0, 45, 25)
	 * gives 2,702,500, dividing by 100 gives 27025, and multiplying by 16 gives 432400.
	 */
	public static synchronized void init(Context context, boolean forceClearTrips) {
		if (mContext == null) {
			mContext = context;
			db = new TripDBHelper(mContext);
			packageName = mContext.getPackageName();
			dbDirName = FileStorage.getDatabasesPath(mContext);
		}

		mCurrentTrip.reset();

		if (forceClearTrips) {
			db.clearAll();
			DbTrip t01 = new DbTrip();
			
			long bt = 1405410359149L;
			long itt = makeTime(1, 25, 15);
			long itm = makeTime(0, 45, 25);
			long imt = makeTime(0, 30, 35);
			double id = (itm/100) * 16;
			Location loc_1 = new Location("gps");
			loc_1.setLongitude(19.172459);
			loc_1.setLatitude(-34.148930);
			loc_1.setTime(bt);
			loc_1.setAccuracy(9.0f);
			Location loc_2 = new Location("gps");
			loc_2.setLongitude(9.062883);
			loc_2.setLatitude(49.663491);
			loc_2.setTime(bt + itt);
			loc_2.setAccuracy(9.0f);

			t01.setProfile(2);
			t01.setAverageSpeed(10.1);
			t01.setName("test01");
			t01.setFinished(false);
			t01.setBeginTime(bt);
			t01.setEndTime(bt + itt);
			t01.setTotalTime(itt);
			t01.setMovingTime(itm);
			t01.setBeginDistance(1000);
			t01.setTripDistance(id);
			t01.setLastAbsDistance(id);
			t01.setTotalElevationGain(100);
			t01.setMaxAltitude(500);
			t01.setMinAltitude(450);
			t01.setMaxSpeed(20);
			t01.setMaxTime(bt + imt);
			t01.setAverageSpeed(18);
			t01.setStartLocation(loc_1);
			t01.setEndLocation(loc_2);
			t01.setStartAddress("Start address 01");
			t01.setEndAddress("End address 01");
			t01.setMaxLatitude(49.663491);
			t01.setMinLatitude(-34.148930);
			t01.setMaxLongitude(19.172459);
			t01.setMinLongitude(9.062883);
			t01.setMinGrade(0.0);
			t01.setMaxGrade(20.0);
			t01.setTrackName("28-07-2014-232500");
			
			db.putTrip(t01);
		}
		
	}
	
	public static SQLiteDatabase getDB() {
		return db.getReadableDatabase();
	}
	
	// update current track information
	public static void updateCurrentTrack(Location loc, double dist) {
		// Changes the in-memory trip only; nothing reaches the database until beginNewTrip saves
		// it.
		mCurrentTrip.addLocation(loc);
		mCurrentTrip.addDistance(dist);
	}
	
	/**
	 * Returns only the count. A cache hit needs a cached query with no lower bound, the same upper
	 * bound and profile, and a loaded list.
	 */
	public static int refreshTrips(long profile, long timeTo) {
		synchronized (mtx) {
			// check, if we have a request for recent trips
			if (-1 == currTimeFrom && timeTo == currTimeTo && 
					profile == currProfileId && mTrips != null) {
				return mTrips.size();
			}
			
			mTrips = db.getTrips(profile, timeTo);
			currProfileId = profile;
			currTimeTo = timeTo;
			currTimeFrom = -1;
			return mTrips.size();
		}
	}
	
	/**
	 * Returns the cached list object itself, so callers see later flag changes made through this
	 * class.
	 */
	public static List<DbTrip> getTrips(long profile, long timeTo) {
		synchronized (mtx) {
			// check, if we have a request for recent trips
			if (-1 == currTimeFrom && timeTo == currTimeTo && 
					profile == currProfileId && mTrips != null) {
				return mTrips;
			}
			
			mTrips = db.getTrips(profile, timeTo);
			currProfileId = profile;
			currTimeTo = timeTo;
			currTimeFrom = -1;
			return mTrips;
		}
	}

	/**
	 * If timeFrom is MAX_TIME, falls back to the single-bound query with timeTo; if only timeTo
	 * is MAX_TIME, the trips from timeFrom on are queried.
	 */
	public static List<DbTrip> getTrips(long profile, long timeFrom, long timeTo) {

		// A lower bound of -1 selects the single-bound query, so this shares its cache entry with
		// the two-argument form.
		if (timeFrom == MAX_TIME) {
			return getTrips(profile, timeTo);
		}
		// Replacing -1 with Long.MAX_VALUE keeps an open upper bound from being read as a real
		// time; the replaced value is also what the cache key stores.
		if (timeTo == MAX_TIME)
			timeTo = Long.MAX_VALUE;
			
		synchronized (mtx) {
			// check, if we have a request for recent trips
			if (timeFrom == currTimeFrom && timeTo == currTimeTo && 
					profile == currProfileId && mTrips != null) {
				return mTrips;
			}
			
			mTrips = db.getTrips(profile, timeFrom, timeTo);
			currProfileId = profile;
			currTimeTo = timeTo;
			currTimeFrom = timeFrom;
			return mTrips;
		}
	}

	/**
	 * Bypasses the cache: each call queries again and leaves mTrips and the cache key unchanged.
	 */
	public static List<DbTrip> getAllTrips() {
		synchronized (mtx) {
			return db.getAllTrips();
		}
	}

	
	public static void beginNewTrip(long profile, String filename) {
		// store current trip only if it is long enough
		if (mCurrentTrip.getTripDistance() > minTripDistance) {
			mCurrentTrip.finish();
			db.putTrip(mCurrentTrip);
			synchronized (mtx) {
				// A null list fails every cache check, so the next getTrips or refreshTrips
				// queries again and includes the saved trip.
				mTrips = null; // force trips list refresh
			}
		}
		
		mCurrentTrip.reset();
		// set this trip's profile
		mCurrentTrip.setProfile(profile);
		
		// set log filename
		mCurrentTrip.setTrackName(filename);
	}
	
	public static void deleteMarked(Context context) {
		int count=0;
		// Clears the selection first, because after the reload the old index could point at a
		// different trip.
		setSelectionIndex(-1);
		synchronized (mtx) {
			if (mTrips != null) {
				for (DbTrip trip : mTrips)
					if (trip.deleted) {
						// Deletes by row id one trip at a time; the list itself stays as it is
						// until the reload below.
						db.getWritableDatabase().delete(DbTrip.TABLE_TRIPS, DbTrip.KEY_ID + " = ?",
								new String[] { Long.toString(trip.getId()) });
						count++;
					}
			}
		}
		
		if (0 != count) {
			refreshTripsList();
		}
	}

	public static void refreshTripsList() {
		synchronized (mtx) {
			if (currTimeFrom == -1)
				mTrips = db.getTrips(currProfileId, currTimeTo);
			else
				mTrips = db.getTrips(currProfileId, currTimeFrom, currTimeTo);
		}
	}
	
	public static DbTrip getCurrentTrip() {
		return mCurrentTrip;
	}
		
	// return the number cached in database Array
	public static int getTripsNum() {
		// Read once into a local, so the null check and size() see the same list even if mTrips is
		// replaced meanwhile, since no lock is held here.
		List<DbTrip> trips = mTrips;
		return (trips != null) ? trips.size() : 0;
	}

	// current selection
	public static int getSelectionIndex() { return selection; }
	
	/**
	 * Clears the selected flag on the old trip and sets it on the new one. An index outside the
	 * list, such as 5 with three trips, leaves nothing selected and stores -1. With no list
	 * loaded, nothing changes, not even the index.
	 */
	public static void setSelectionIndex(final int index) {
		int newSel = index;
		if (null == mTrips)
			return;
		
		synchronized (mtx) {
			// Checked again under the lock, because mTrips may have been set to null between the
			// first check and taking the lock.
			if (null == mTrips)
				return;
			if (selection >= 0 && (mTrips.size() > selection))
				(mTrips.get(selection)).setSelected(false);
			newSel = -1;
			if (index >= 0 && (mTrips.size() > index)) {
				newSel = index;
				(mTrips.get(index)).setSelected(true);
			}
			selection = newSel;
		}
	}
	
	/**
	 * Sets the flag that deleteMarked later acts on; with no list loaded, nothing happens.
	 */
	public static void setDeleteFlag(int sel, boolean flag) {
		if (null == mTrips)
			return;		
		synchronized (mtx) {
			if (mTrips != null && mTrips.size() > sel)
				(mTrips.get(sel)).deleted = flag;
		}
	}
	
	public static boolean getDeleteFlag(int sel) {
		if (null == mTrips)
			return false;
		
		boolean result = false;
		
		synchronized (mtx) {
			if (mTrips != null && mTrips.size() > sel)
				result = (mTrips.get(sel)).deleted;
		}
		
		return result;
	}
	
	public static void setExportFlag(int sel, boolean flag) {
		if (null == mTrips)
			return;
		synchronized (mtx) {
			if (mTrips != null && mTrips.size() > sel)
				(mTrips.get(sel)).exporting = flag;
		}
	}
	
	public static boolean getExportFlag(int sel) {
		if (null == mTrips)
			return false;
		
		boolean result = false;
		synchronized (mtx) {
			if (mTrips != null && mTrips.size() > sel)
				result = (mTrips.get(sel)).exporting;
		}
		
		return result;
	}
	
	public void refreshData(Context context) {
		TripStore.refreshTripsList();
		
	}
	
	public int getItemsNumber() {
		return TripStore.getTripsNum();
	}
	
	public long getItemsDataSize() {
		return TripStore.getTripsNum(); // number of items may be big enough
	}

	public int getSelection() {
		return TripStore.getSelectionIndex();
	}

	/**
	 * Returns the selection as it was before the change.
	 */
	public int setSelection(int sel) {
		int retval = TripStore.getSelectionIndex(); 
		TripStore.setSelectionIndex(sel);
		return retval;
	}

	protected static final int ITEM_PROPERTY_DELETE = 0;
	protected static final int ITEM_PROPERTY_EXPORT = 1;

	/**
	 * Unknown property codes are ignored here, and getItemProperty returns false for them.
	 */
	public void setItemProperty(int sel, int prop, boolean val) {
		switch (prop) {
		case ITEM_PROPERTY_DELETE:
			setDeleteFlag(sel, val);
			break;
		case ITEM_PROPERTY_EXPORT:
			setExportFlag(sel, val);
			break;
		}
		
	}

	public boolean getItemProperty(int sel, int prop) {
		switch (prop) {
		case ITEM_PROPERTY_DELETE:
			return TripStore.getDeleteFlag(sel);
		case ITEM_PROPERTY_EXPORT:
			return TripStore.getExportFlag(sel);
		}
		return false;
	}

	/// Get specified trip
	public static DbTrip getTrip(final int position) {
		// This locks mtx, the same lock held by writers that replace mTrips.
		if (position >= 0) {
			// Returns null for a negative position, a position past the end, or when no list is
			// loaded.
			DbTrip trip = null;
			synchronized (mtx) {
				if (mTrips != null && mTrips.size() > position) {
					trip = mTrips.get(position);				
				}
			}
			return trip;
		}
		return null;
	}
}
