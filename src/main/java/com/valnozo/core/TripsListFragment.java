/*
 * Shows the current profile's trips in a list and lets the user mark entries for deletion or
 * export, with buttons that are visible only while marks exist. The list adapter reports each mark
 * change through trackMarked, which adjusts the static counters and the id maps and then refreshes
 * the Delete, Export and Clear buttons. onCreateView builds the layout and buttons;
 * onActivityCreated then loads unit preferences, refreshes TripStore and attaches a TracksAdapter.
 * Mark counts, marked ids and the selected row go into the saved Bundle and are put back on
 * recreation, while deleting and clearing flags are handed to TrackStore.
 */
package com.valnozo.core;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tracks.IItemMarkListener;
import com.valnozo.core.tracks.TrackDialogManager;
import com.valnozo.core.tracks.TracksAdapter;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.tracks.trip.TripStore;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as the adapter's mark listener and as click handler for its own three action buttons.
 */
public class TripsListFragment extends ListFragment implements View.OnClickListener, IItemMarkListener {
	private static String TAG = "TripsListFragment";
	
	/**
	 * Shared by every instance; onActivityCreated sets two fraction digits and no grouping, and
	 * Locale.US keeps a dot as the decimal separator.
	 */
	private static final NumberFormat SIZE_FORMAT = NumberFormat.getInstance(Locale.US);
	/**
	 * Points at the view of this instance; onCreateView
	 * must run before onActivityCreated or the setText calls there fail.
	 */
	private TextView mFileSizeView = null;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in restoreInstanceState and
	 * restoreAdapterState.
	 */
	private static final String DEL_LIST_KEY = "TRIP_DEL_LIST";
	private static final String EXP_LIST_KEY = "TRIP_EXP_LIST";
	private static final String MARK_4DEL_KEY = "TRIP_4DEL";
	private static final String MARK_4EXP_KEY = "TRIP_4EXP";
	private static final String ADP_CURR_TRIP_KEY = "ADP_CURR_TRIP";
	
	/**
	 * Static, so the counts are shared by all instances and can be read through isMarkedForDelete
	 * and isMarkedForExport without an instance.
	 */
	static int nMarked4Delete = 0;
	static int nMarked4Export = 0;
	
	UlysseSpeedoService mService;
	boolean mBound = false;
	TrackDialogManager mDialogManager = null;
	
	/**
	 * Defaults only; updatePreferences replaces them with resource strings, and the plural forms
	 * are filled with the count through %d.
	 */
	private String sDelOneTrack = "Delete trip";
	private String sDelManyTracks = "Delete %d trips";
	private String sDelSomeTracks = "Delete %d trips";
	
	private String sExportOneTrack = "Export trips";
	private String sExportManyTracks = "Export %d trips";
	private String sExportSomeTracks = "Export %d trips";
	
	private ListView mListView = null;
	private Button mDelButton = null;
	private Button mExportButton = null;
	private Button mClearButton = null;
	
	String strDistanceUnits = "km"; 
	String strSpeedUnits = "km/h"; 
	
	/**
	 * Factor from meters to the chosen distance unit, for example 5000 m times 0.000621 gives
	 * about 3.1 miles.
	 */
	protected double distCoeff = 0.001;
	protected int mDistUnits = 0; 
	protected int mSpeedUnits = 0; 
	protected double mSpeedCoeff = 0; 
	boolean use24 = true;
	
	protected int coordFormat = 0;
	
	int clrUI = UlysseConstants.DEF_UI_COLOR, clrUnit = 0;
	
	TracksAdapter mAdapter = null;
	TracksTripsStatsActivity mActivity = null;
	
	View mMainView = null;
	
	/**
	 * Each marked track id is stored as both key and value, so only the key sets are used when
	 * restoring the adapter.
	 */
	private HashMap<Long, Long> deletedList = new HashMap<Long, Long>();
	private HashMap<Long, Long> exportList = new HashMap<Long, Long>();

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs after onCreateView, so the buttons and mFileSizeView already exist when the adapter and
	 * count are set here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getResources();
		
		SIZE_FORMAT.setMaximumFractionDigits(2);
	    SIZE_FORMAT.setGroupingUsed(false);		
		
		mActivity = (TracksTripsStatsActivity) getActivity();

		updatePreferences();

		// Get the ListView, set it's parameters and adapter (if we have one)...
		mListView = getListView();
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setDivider(null);
		
		// The trip list is refreshed for the current profile before the adapter is built from
		// TripStore.get().
		TripStore.refreshTrips(ProfileManager.getCurrentProfileId(), 0);
		
		mAdapter = new TracksAdapter(mActivity, mListView, this, TripStore.get(), 1);
		if (mAdapter != null) {
			setListAdapter(mAdapter);
			// Only on recreation are the marked ids and selected row, restored earlier from the
			// Bundle, handed to the new adapter.
			if (savedInstanceState != null) {
				restoreAdapterState(savedInstanceState);
			}
		}
		
		// Shows the number of trips, replacing the value set in onCreateView after the refresh
		// above.
		mFileSizeView.setText(Integer.toString(TripStore.getTripsNum()));
	}
	
	/**
	 * Resets both static counters first, so a fresh view starts with nothing marked unless the
	 * Bundle brings counts back.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		nMarked4Delete = 0;
		nMarked4Export = 0;
		Log.d(TAG, "onCreateView");
		
		mMainView = inflater.inflate(R.layout.trips_list2, null, false);
		
		mFileSizeView = (TextView) mMainView.findViewById(R.id.textFileSize);
		clrUnit = getResources().getColor(R.color.unit_color);
		mFileSizeView.setTextColor(clrUnit);
		
		mDelButton = (Button) mMainView.findViewById(R.id.btnDelete);
		mDelButton.setOnClickListener(this);
		// All three action buttons start hidden; the update methods show them once a counter is
		// above zero.
		mDelButton.setVisibility(View.GONE);
				
		mExportButton = (Button) mMainView.findViewById(R.id.btnExport);
		mExportButton.setOnClickListener(this);
		mExportButton.setVisibility(View.GONE);
		
		mClearButton = (Button) mMainView.findViewById(R.id.btnClear);
		mClearButton.setOnClickListener(this);
		mClearButton.setVisibility(View.GONE);
		
		TrackStore.reload(getActivity());
		mFileSizeView.setText(Integer.toString(TripStore.getTripsNum()));
		
		// Runs before onActivityCreated creates the adapter, so here it mainly restores counters,
		// buttons and the id maps.
		restoreInstanceState(savedInstanceState);
		
		return mMainView;
	}

	/**
	 * Does nothing on a first start when the Bundle is null.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Log.d(TAG, "restore fragment state with curr pos:"+savedInstanceState.getInt(ADP_CURR_TRIP_KEY, TracksAdapter.getDefaultSelection()));
			nMarked4Delete = savedInstanceState.getInt(MARK_4DEL_KEY, 0);
			nMarked4Export = savedInstanceState.getInt(MARK_4EXP_KEY, 0);
			
			// restore buttons
			updateDelButtonState();
			// The buttons are updated from the restored counts before the id maps are read back.
			updateExportButtonState();
			updateClearButtonState();
			
			// If a key is missing, getSerializable returns null and the map field becomes null,
			// which restoreAdapterState checks before use.
			deletedList = (HashMap<Long, Long>) savedInstanceState.getSerializable(DEL_LIST_KEY);
			exportList = (HashMap<Long, Long>) savedInstanceState.getSerializable(EXP_LIST_KEY);
			
			if (mAdapter != null) {
				restoreAdapterState(savedInstanceState);
			}
		}
	}

	/**
	 * Refreshes the adapter's list first so that the marked ids and the saved position are applied
	 * to current data.
	 */
	private void restoreAdapterState(Bundle savedInstanceState) {
		mAdapter.updateTracksList();
		if (deletedList != null) {
			Set<Long> deletedTracks = deletedList.keySet();
			Log.d(TAG, "set <"+deletedTracks.size()+"> deleted tracks");
			mAdapter.setDeletedTracks(deletedTracks);
		}
		if (exportList != null) {
			Set<Long> exportedTracks = exportList.keySet();
			Log.d(TAG, "set <"+exportedTracks.size()+"> exported tracks");
			mAdapter.setExportedTracks(exportedTracks);
		}
		// Falls back to the adapter's default selection when no position was saved.
		mAdapter.restoreSelectedTrack(savedInstanceState.getInt(ADP_CURR_TRIP_KEY, TracksAdapter.getDefaultSelection()));
		Log.d(TAG, "restore curr pos for adapter:"+savedInstanceState.getInt(ADP_CURR_TRIP_KEY, TracksAdapter.getDefaultSelection()));
	}
	
	
	/**
	 * Empties the export marks so the counter and map stay in step, for example after the activity
	 * finishes an export.
	 */
	public void clearExportList() {
		nMarked4Export = 0;
		exportList.clear();
	}
	
	private void clearDeleteList() {
		nMarked4Delete = 0;
		deletedList.clear();
	}
	
	/**
	 * Compares the clicked view by identity with the three buttons; other views are ignored.
	 */
	@Override
	public void onClick(View v) {
		if(v == mDelButton) {
			// The delete marks are dropped before TrackStore removes the marked tracks, so the
			// counter reaches zero and updateDelButtonState hides the button.
			clearDeleteList();
			mAdapter.resetSelectedTrack();
			TrackStore.deleteMarked(mActivity);
			mAdapter.updateTracksList();
			
			// After a delete the label shows total size in megabytes, for example 1,572,864 bytes
			// divided by 1,048,576 prints as 1.5.
			mFileSizeView.setText(SIZE_FORMAT.format((float)TrackStore.getTotalSize()/(1024*1024)));
			mListView.invalidateViews();
			
			updateClearButtonState();
			updateDelButtonState();
		}
		else if(v == mExportButton) {
			mActivity.exportTracks();
		}
		else if(v == mClearButton) {
			// Clears the marks held by TrackStore as well as the local lists, then hides all
			// buttons since both counters are now zero.
			TrackStore.clearFlags();
			clearExportList();
			clearDeleteList();
			
			updateDelButtonState();
			updateExportButtonState();
			updateClearButtonState();
			
			mListView.invalidateViews();
		}
	}
	
	/**
	 * True for any non-zero count.
	 */
	public static boolean isMarkedForDelete() {
		return (nMarked4Delete == 0) ? false : true;
	}
	
	public static boolean isMarkedForExport() {
		return (nMarked4Export == 0) ? false : true;
	}
	
	/**
	 * Events other than 0 and 1 change nothing.
	 */
	@Override
	public void trackMarked(int event, boolean marked, long trackId) {
		// 0: delete mark, 1: export mark
		if(event == 0) {
			// Unmarking lowers the count, and updateDelButtonState resets it to zero if it ever
			// drops below.
			if (marked)
				nMarked4Delete++;
			else
				nMarked4Delete--;
			
			updateDeletedList(trackId, marked);
			
			updateDelButtonState();
			updateClearButtonState();
		}
		if (event == 1) {
			Log.d(TAG, "marked for export:" + marked);
			if (marked)
				nMarked4Export++;
			else
				nMarked4Export--;
			
			updateExportedList(trackId, marked);
			
			updateExportButtonState();
			updateClearButtonState();
		}
	}
	

	/**
	 * Visible while either counter is positive, so it can clear a mix of delete and export marks.
	 */
	public void updateClearButtonState() {
		if(nMarked4Export > 0 || nMarked4Delete > 0)
			mClearButton.setVisibility(View.VISIBLE);
		else
			mClearButton.setVisibility(View.GONE);
	}
	
	/**
	 * Label depends on the count: 1 uses the single form, 2 to 4 the some form, and 5 or more the
	 * many form, for example 3 formats the some string with 3.
	 */
	public void updateExportButtonState() {
		if(nMarked4Export > 0) {
			mExportButton.setVisibility(View.VISIBLE);
			if (nMarked4Export == 1) {
				mExportButton.setText(sExportOneTrack);
			}
			else {
				if(nMarked4Export > 1 && nMarked4Export <= 4) {
					String formattedString = String.format(sExportSomeTracks, nMarked4Export);
					mExportButton.setText(formattedString);
				}
				else {
					mExportButton.setText(String.format(sExportManyTracks, nMarked4Export));
				}
			}	    	
		}
		else {
			mExportButton.setVisibility(View.GONE);
			nMarked4Export = 0; // safety reset in case it was < 0 for some reason 
		}		
	}
	
	/**
	 * Same count rules as updateExportButtonState, applied to the delete button and counter.
	 */
	private void updateDelButtonState() {
		if(nMarked4Delete > 0) {
			mDelButton.setVisibility(View.VISIBLE);
			if (nMarked4Delete == 1) {
				mDelButton.setText(sDelOneTrack);
			}
			else {
				if(nMarked4Delete > 1 && nMarked4Delete <= 4) {
					mDelButton.setText(String.format(sDelSomeTracks, nMarked4Delete));
				}
				else {
					mDelButton.setText(String.format(sDelManyTracks, nMarked4Delete));
				}
			}	    	
		}
		else {
			mDelButton.setVisibility(View.GONE);
			nMarked4Delete = 0; // safety reset in case it was < 0 for some reason 
		}		
	}
	
    /**
     * mAdapter must already exist here, since the selected position is read from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(MARK_4DEL_KEY, nMarked4Delete);
        outState.putInt(MARK_4EXP_KEY, nMarked4Export);
        outState.putInt(ADP_CURR_TRIP_KEY, mAdapter.getSelectedTrack());
        // Both maps are HashMaps, which are Serializable, so they can be stored in the Bundle as
        // they are.
        outState.putSerializable(DEL_LIST_KEY, deletedList);
        outState.putSerializable(EXP_LIST_KEY, exportList);
        Log.d(TAG, "save fragment state with curr pos:"+mAdapter.getSelectedTrack());
    }
	
	
	/**
	 * Keeps the delete map in line with the counter; removing an id that is not present leaves the
	 * map unchanged.
	 */
	private void updateDeletedList(long trackId, boolean add) {
		Log.d(TAG, "update delete for:" + trackId + " with flag:"+add);
		if (add) {
			deletedList.put(trackId, trackId);
		} else {
			deletedList.remove((Long)trackId);
		}
	}
	
	private void updateExportedList(long trackId, boolean add) {
		Log.d(TAG, "update export for:"+trackId+" with flag:"+add);
		if (add) {
			exportList.put(trackId, trackId);
		} else {
			exportList.remove((Long)trackId);
		}
	}

	/**
	 * Reads unit, format, color and clock choices from the current profile's preferences and loads
	 * the localized button labels.
	 */
	public void updatePreferences() {
		Resources r = getResources();
		
		clrUnit = r.getColor(R.color.unit_color);  
		
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mActivity);
		if(pref != null) {
		    // The values are stored as strings, so Integer.parseInt throws NumberFormatException
		    // if a stored value is not numeric.
		    coordFormat = Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));
		    mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));
		    // default is placed before case 0 with no break, so any unknown value falls through to
		    // kilometers.
		    switch(mDistUnits) {
		       default:
		       case 0:
		    	   strDistanceUnits = r.getString(R.string.dist_units_km);
		    	   distCoeff = 0.001;
		    	   break;
		       case 1:
		    	   strDistanceUnits = r.getString(R.string.dist_units_miles_f); 
		    	   // Both mile options share the same factor and differ only in the label.
		    	   distCoeff = 0.000621;
		    	   break;
		       case 2:
		    	   strDistanceUnits = r.getString(R.string.dist_units_miles_y); 
		    	   distCoeff = 0.000621;
		    	   break;
		       case 3:
		    	   strDistanceUnits = r.getString(R.string.dist_units_naval); 
		    	   distCoeff = 0.00054;
		    	   break;
		    }
		    
		    // The coefficients convert meters per second, for example 10 m/s times 3.6 gives 36
		    // km/h.
		    mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));		    
		    switch(mSpeedUnits) {
		       default:
		       case 0:
		    	   strSpeedUnits = r.getString(R.string.speed_units_km);
		    	   mSpeedCoeff = 3.6;
		    	   break;
		       case 1:
		    	   strSpeedUnits = r.getString(R.string.speed_units_ml);
		    	   mSpeedCoeff = 2.236936;
		    	   break;
		       case 2:
		    	   strSpeedUnits = r.getString(R.string.speed_units_knots);
		    	   mSpeedCoeff = 1.943844;
		    	   break;
		    }
		    
		    // The stored base color is passed to Utils.reduceColorVal with 0.2f, and the result is
		    // kept in clrUI.
		    int clr = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		    clrUI = Utils.reduceColorVal(clr, 0.2f);
		    
		    use24 = pref.getBoolean("PREF_24_CLOCK", false);
		}

		// Labels are loaded even when no preferences are found, so the buttons always use resource
		// text once this has run.
		sDelOneTrack = r.getString(R.string.del_1_track);
		sDelSomeTracks = r.getString(R.string.del_some_tracks);
		sDelManyTracks = r.getString(R.string.del_many_tracks);
		sExportOneTrack = r.getString(R.string.export_1_track);
		sExportSomeTracks = r.getString(R.string.export_some_tracks);
		sExportManyTracks = r.getString(R.string.export_many_tracks);
	}

	/**
	 * The list is redrawn on resume so that store changes made while paused show up.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Stack-from-bottom is turned off so the list fills from the top.
		ListView view = getListView();
		if (view != null)
			view.setStackFromBottom(false);
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}
