/*
 * Shows the stored tracks in a list and lets the user mark tracks for deletion or export, with
 * buttons that appear and change their labels as marks change. The adapter reports each mark
 * through onStateChanged, which adjusts a count and a map of marked ids for each action and then
 * refreshes the delete, export, clear and all buttons. onCreateView builds the buttons and shows
 * the total track size. onActivityCreated loads preferences and creates the adapter. Both restore
 * counts, id maps and the selected row from a saved bundle. The counts are static, so every
 * instance and the static hasDeletes and hasExports checks see the same values.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.trip.SelectionListener;
import com.valnozo.core.trip.TracksAdapter;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Fragment using to display tracks list
 * 
 * 
 */
public class TracksListFragment extends ListFragment implements View.OnClickListener, SelectionListener, ItemStateListener {

	private static String TAG = "TracksListFragment";

	/**
	 * Shared static formatter that onActivityCreated limits to two fraction digits without
	 * grouping; Locale.US keeps a dot as the decimal separator.
	 */
	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

	private TextView fileSizeView = null;
	/**
	 * Static, so the counts outlive this instance and are shared by every instance; onCreateView
	 * resets both to zero.
	 */
	static int deleteCount = 0, exportCount = 0;
	
	boolean checkedFlag = false;
	
	/**
	 * Replaced from string resources by loadPreferences; the Some form is used for 2 to 4 marks
	 * and the Many form for more than 4.
	 */
	private String deleteOneText = "Delete track";
	private String deleteManyText = "Delete %d tracks";
	private String deleteSomeText = "Delete %d tracks";
	
	private String exportOneText = "Export track";
	private String exportManyText = "Export %d tracks";
	private String exportSomeText = "Export %d tracks";
	
	private ListView listView = null;
	private Button deleteButton = null;
	private Button exportButton = null;
	private Button clearButton = null;
	private Button allButton = null;

	private int defaultTextColor = Color.BLACK;

	String distanceUnits = "km";
	String speedUnits = "km/h";

	// unit conversion factors
	protected double distanceFactor = 0.001; // multiplier from meters to
												// distance units
	protected int distanceUnitIndex = 0;
	protected int speedUnitIndex = 0;
	/**
	 * Only loadPreferences sets this, so it stays 0.0 when no preferences are found.
	 */
	protected double speedFactor = 0.0; // multiplier from m/s to speed units
	boolean clock24h = true;

	protected int coordinatesFormat = 0;

	int baseColor = ToolColors.colorBlue;
	/**
	 * Overwritten in onCreateView with the unit color resource, then with PREF_UNITS_COLOR when
	 * preferences exist.
	 */
	int unitColor = 0;

	TracksAdapter adapter = null;

	Activity activity = null;
	
	View rootView = null;
	
	/**
	 * True after the all button has extended the marks; the next press clears every mark instead.
	 */
	private boolean selectionMode = false;
	
	/**
	 * Used as sets of marked track ids: each key maps to itself, so a repeated mark only
	 * overwrites its entry. Both are saved to and restored from the instance bundle.
	 */
	private HashMap<Long, Long> deletedIds = new HashMap<Long, Long>();
	private HashMap<Long, Long> exportedIds = new HashMap<Long, Long>();

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle facts)
	{
		super.onActivityCreated(facts);
		
		NUMBER_FORMAT.setMaximumFractionDigits(2);
		NUMBER_FORMAT.setGroupingUsed(false);

		// activity must be set before loadPreferences, which passes it to ProfileManager.
		activity = getActivity();
		loadPreferences();
		
		listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		
		// The fragment is handed to the adapter, which it implements SelectionListener and
		// ItemStateListener for, so mark changes can reach onStateChanged.
		adapter = new TracksAdapter(activity, listView, this, TrackStore.getInstance(), 0);
		if (adapter != null) {
			setListAdapter(adapter);

			// On re-creation, restoreState in onCreateView has already loaded deletedIds and
			// exportedIds from this same bundle; here the adapter gets those marks and the
			// selected row.
			if(facts != null) {
				restoreAdapter(facts);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Counts start from zero for each new view; restoreState below puts saved values back when
		// a bundle exists.
		deleteCount = 0;	        
		exportCount = 0;
		
		Log.d(TAG, "onCreateView");
		
        rootView = inflater.inflate(R.layout.tracks_list2, null, false);
        
        fileSizeView = (TextView) rootView.findViewById(R.id.textFileSize);
        unitColor = getResources().getColor(R.color.unit_color);
        
        SharedPreferences settings = ProfileManager.getCurrentPrefs(activity);
    	if(settings != null) {
            int textColor = settings.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
            if(unitColor != textColor) {
            	unitColor = textColor;
            }
    	}
       	fileSizeView.setTextColor(unitColor);
        
        allButton = (Button) rootView.findViewById(R.id.btnAll);
        allButton.setOnClickListener(this);
        // All four action buttons start hidden; the update methods show them once a count is
        // positive.
        allButton.setVisibility(View.GONE);
        Typeface font = Fonts.FontLoader.load(this.getActivity().getApplicationContext());
        allButton.setTypeface(font);
        allButton.setText(R.string.fa_check);
       
        defaultTextColor = allButton.getTextColors().getDefaultColor();
        
        
        deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.GONE);
        
        exportButton = (Button) rootView.findViewById(R.id.btnExport);
        exportButton.setOnClickListener(this);
        exportButton.setVisibility(View.GONE);
                
        clearButton = (Button) rootView.findViewById(R.id.btnClear);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);

        // The store is reloaded before its total is read. The total is divided by 1048576, so
        // 1572864 bytes appears as 1.5.
        TrackStore.reload(getActivity());
        // total size shown in megabytes
        fileSizeView.setText(NUMBER_FORMAT
				.format(TrackStore.getTotalSize() / 1.048576E06F));
        
        restoreState(savedInstanceState);
        
        return rootView;
	}
	
	/**
	 * Brings back counts, button states and both id maps. If the bundle lacks the map keys the
	 * maps become null, which restoreAdapter tolerates. The adapter is restored here only if it
	 * already exists, since onActivityCreated creates it.
	 */
	private void restoreState(Bundle savedInstanceState) {
		// If there is a saved state then it is restored here
		if (savedInstanceState != null) {
			Log.d(TAG, "restore fragment state with curr pos:" + savedInstanceState.getInt("ADP_CURR_TRACK", TracksAdapter.getNoneIndex()));
			deleteCount = savedInstanceState.getInt("4DEL", 0);
			exportCount = savedInstanceState.getInt("4EXP", 0);
			updateDeleteButton();
			updateExportButton();
			updateClearButton();
			updateAllButton();

			deletedIds = (HashMap<Long, Long>) savedInstanceState.getSerializable("DEL_LIST");
			exportedIds = (HashMap<Long, Long>) savedInstanceState.getSerializable("EXP_LIST");
			
			if(adapter != null) {
				restoreAdapter(savedInstanceState);
			}
		}
	}
	
	/**
	 * Reloads the adapter first, then reapplies both mark sets and selects the saved row, or
	 * TracksAdapter.getNoneIndex() when no row was saved.
	 */
	private void restoreAdapter(Bundle savedInstanceState) {
		adapter.reload();
		if (deletedIds != null) {
			Set<Long> set = deletedIds.keySet();
			Log.d(TAG, "set <" + set.size() + "> deleted tracks");
			adapter.markForDelete(set);
		}

		if (exportedIds != null) {
			Set<Long> set = exportedIds.keySet();
			Log.d(TAG, "set <" + set.size() + "> exported tracks");
			adapter.markForExport(set);
		}

		adapter.select(savedInstanceState.getInt("ADP_CURR_TRACK", TracksAdapter.getNoneIndex()));
		Log.d(TAG, "restore curr pos for adapter:" + savedInstanceState.getInt("ADP_CURR_TRACK", TracksAdapter.getNoneIndex()));
	}

	@Override
	public void onResume() {
		super.onResume();
		ListView listView = getListView();
		
		if (listView != null) {
			// Rows are laid out from the top; the adapter is told to redraw in case the store
			// changed while the fragment was paused.
			listView.setStackFromBottom(false);
		}

		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rereads track data and redraws rows; does nothing before onActivityCreated has created the
	 * adapter.
	 */
	public void refresh() {
		if(adapter != null) {
			adapter.reload();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads coordinate, unit, color and clock settings from the current profile, and always
	 * reloads the button texts from resources. A missing unit preference defaults to index 1, and
	 * a non-numeric stored string makes Integer.parseInt throw NumberFormatException. Without
	 * preferences the field defaults (kilometres, speedFactor 0.0) remain.
	 */
	public void loadPreferences() {
		Resources r = getResources();
		// get current preferences
		SharedPreferences settings = ProfileManager.getCurrentPrefs(activity);
		
		if(settings != null) {
			this.coordinatesFormat = Integer.parseInt(settings.getString("PREF_COORDINATES_FORMAT", "0"));
			this.distanceUnitIndex = Integer.parseInt(settings.getString("PREF_DISTANCE_UNITS", "1"));
			// Indices 1 and 2 share the mile factor 0.000621 with different labels; 3 uses 0.00054
			// and any other value kilometres. For example, 5000 m becomes 3.105 at index 1 and 5
			// at index 0.
			switch (distanceUnitIndex) {
			case 1:
				this.distanceUnits = r
						.getString(R.string.dist_units_miles_f);
				this.distanceFactor = 0.000621;
				break;
			case 2:
				this.distanceUnits = r
						.getString(R.string.dist_units_miles_y);
				this.distanceFactor = 0.000621;
				break;
			case 3:
				this.distanceUnits = r
						.getString(R.string.dist_units_naval);
				this.distanceFactor = 0.00054;
				break;
			default:
				this.distanceUnits = r
						.getString(R.string.dist_units_km);
				this.distanceFactor = 0.001;
				break;
			}

			this.speedUnitIndex = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			// Factors convert metres per second: 10 m/s becomes 22.37 at index 1, 19.44 at index 2
			// and 36 for any other index.
			switch (speedUnitIndex) {
			case 1:
				this.speedUnits = r
						.getString(R.string.speed_units_ml);
				this.speedFactor = 2.236936;
				break;
			case 2:
				this.speedUnits = r
						.getString(R.string.speed_units_knots);
				this.speedFactor = 1.943844;
				break;
			default:
				this.speedUnits = r
						.getString(R.string.speed_units_km);
				this.speedFactor = 3.6;
				break;
			}
			// The stored base color is darkened by 0.2 through AppUtils before use.
			baseColor = AppUtils.darkenColor(settings.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);
			this.clock24h = settings.getBoolean("PREF_24_CLOCK", false);
		}
		deleteOneText = r.getString(R.string.del_1_track);
		deleteSomeText = r.getString(R.string.del_some_tracks);
		deleteManyText = r.getString(R.string.del_many_tracks);
		
		exportOneText = r.getString(R.string.export_1_track);
		exportSomeText = r.getString(R.string.export_some_tracks);
		exportManyText = r.getString(R.string.export_many_tracks);
	}


    /**
     * Selection and open/close callbacks need no action here; marks are tracked only through
     * onStateChanged.
     */
    @Override
    public void onSelectionStarted() {
    }


    @Override
    public void onSelectionChanged() {
    }


    @Override
    public void onSelectionFinished() {
    }

    @Override
    public void onItemOpened() {
    }

    @Override
    public void onItemClosed() {
    }


	@Override
	public void onDataChanged() {
	}
	
    /**
     * Resets only the fragment's export count and ids; TrackStore marks are left as they are.
     */
    public void clearExportedIds()   { exportCount = 0; exportedIds.clear(); }
    private void clearDeletedIds ()          { deleteCount = 0; deletedIds.clear(); }

	@Override
	public void onClick(View view) {
        if(view == allButton) {
        	toggleSelectAll();
        } else if(view == deleteButton) {
            deleteSelected();
        } else if(view == exportButton) {
           	// Export is handled by BaseTrackExportActivity, started with request code 0.
           	Intent i = new Intent(activity, BaseTrackExportActivity.class);
            startActivityForResult(i, 0);
        } else if(view == clearButton) {
        	clearSelection();
        }
	}
	
	/**
	 * With selectionMode on, clears every mark in TrackStore and both maps. Otherwise it extends
	 * only the kinds that already have a mark. With 5 tracks and 2 delete marks, deleteCount
	 * becomes 5, or 4 if markUnfinished returns false, and deletedIds holds keys 0 to 4. Export
	 * marks are extended through TrackStore.selectAll().
	 */
	private void toggleSelectAll() {
		if(selectionMode) {
			//clear selection
			selectionMode = false;
			TrackStore.clearSelection();
			clearExportedIds();
			clearDeletedIds();
		}
		else {
			selectionMode = true;
			int count = TrackStore.getCount();
			if(deleteCount > 0) {
				deleteCount = count;
				if (!TrackStore.markUnfinished()) {
					deleteCount--;
				}
				// With an empty store and markUnfinished false the count would be -1.
				if(deleteCount < 0) deleteCount = 0;
				
				deletedIds.clear();
				for (long i = 0; i < count; ++i) {
					deletedIds.put(i, i);
				}
			}
	        if(exportCount > 0) {
	        	TrackStore.selectAll();
	        	exportCount = count;
	        	exportedIds.clear();
				for (long i = 0; i < count; ++i) {
					exportedIds.put(i, i);
				}
	        }
		}
		
		// update controls
		updateDeleteButton();
		updateExportButton();
        updateClearButton();
        updateAllButton();
        // Redraws visible rows so their marks match the store.
        listView.invalidateViews();
	}
	
	
	/**
	 * Drops every mark in the store and both maps without changing selectionMode, so the next
	 * press of the all button follows its current value.
	 */
	private void clearSelection() {
		TrackStore.clearSelection();
		clearExportedIds();
		clearDeletedIds();
		updateDeleteButton();
		updateExportButton();
        updateClearButton();
        updateAllButton();
        listView.invalidateViews();
	}
	
	/**
	 * The delete count and ids are cleared before TrackStore.deleteMarked removes the marked
	 * tracks. The adapter then reloads and the megabyte total is recomputed.
	 */
	private void deleteSelected() {
        clearDeletedIds();
        adapter.clearSelection();
        TrackStore.deleteMarked(activity);
        adapter.reload();

        fileSizeView.setText(NUMBER_FORMAT.format(TrackStore.getTotalSize() / 1.048576E06F));

        listView.invalidateViews();
        
        updateClearButton();
        updateAllButton();
        updateDeleteButton();
	}

    /**
     * Static, so callers can check for pending marks without an instance.
     */
    public static boolean hasDeletes() {
        return deleteCount != 0;
    }

    public static boolean hasExports() {
        return exportCount != 0;
    }

	@Override
	public void onStateChanged(int state, boolean marked, long id) {
		// State 0 is the delete mark and state 1 the export mark, matching markForDelete and
		// markForExport.
		if(state == 0) {
			// The count moves by one per event, and the matching id map is updated to agree.
			if (marked)
				++deleteCount;
			else
				--deleteCount;
            updateDelete(id, marked);
            
            updateDeleteButton();
            updateClearButton();
            updateAllButton();
		}
		if(state == 1) {
	        Log.d(TAG, "marked for export:" + marked);
			if (marked)
				++exportCount;
			else
				--exportCount;
			updateExported(id, marked);
			
			updateExportButton();
            updateClearButton();
            updateAllButton();
		}
	}
	
	
	public void updateClearButton() {
		if(exportCount > 0 || deleteCount > 0) {
			clearButton.setVisibility(View.VISIBLE);
		}
		else {
			clearButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the button for a positive count: the one-track text for 1, the some-tracks format for
	 * 2 to 4 and the many-tracks format above 4. exportCount 3 yields
	 * String.format(exportSomeText, 3). A zero or negative count hides the button and resets the
	 * count to 0.
	 */
	public void updateExportButton() {
		if(exportCount > 0) {
			exportButton.setVisibility(View.VISIBLE);
	        if(exportCount == 1) {
	        	exportButton.setText(exportOneText);
	        }
	        else if(exportCount > 1 && exportCount <= 4) {
	            String format = String.format(exportSomeText, exportCount);
	            exportButton.setText(format);
	        }
	        else {// more than 4 tracks to export
	        	String format = String.format(exportManyText, exportCount);
	        	exportButton.setText(format);
	        }
		}
		else {
			exportButton.setVisibility(View.GONE);
			exportCount = 0;
		}
	}
	

	/**
	 * Same rules as updateExportButton, applied to deleteCount and the delete texts.
	 */
	private void updateDeleteButton() {
		if(deleteCount > 0) {
			deleteButton.setVisibility(View.VISIBLE);
	        if(deleteCount == 1) {
	        	deleteButton.setText(deleteOneText);
	        }
	        else if(deleteCount > 1 && deleteCount <= 4) {
	            String format = String.format(deleteSomeText, deleteCount);
	            deleteButton.setText(format);
	        }
	        else {// more than 4 tracks to delete
	        	String format = String.format(deleteManyText, deleteCount);
	        	deleteButton.setText(format);
	        }
		}
		else {
			deleteButton.setVisibility(View.GONE);
			deleteCount = 0;
		}
	}
	
	private void updateAllButton() {
		if(deleteCount > 0 || exportCount > 0) {
			allButton.setVisibility(View.VISIBLE);
		}
		else {
			allButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// adapter is dereferenced here, so it must exist when state is saved; the keys match those
		// read in restoreState and restoreAdapter.
		super.onSaveInstanceState(outState);
		outState.putInt("4DEL", deleteCount);
		outState.putInt("4EXP", exportCount);
		outState.putInt("ADP_CURR_TRACK", adapter.getSelectedIndex());
		outState.putSerializable("DEL_LIST", deletedIds);
		outState.putSerializable("EXP_LIST", exportedIds);
		Log.d(TAG, "save fragment state with curr pos:" + adapter.getSelectedIndex());
	}
	

	/**
	 * Keeps deletedIds in step with one mark change; unmarking an absent id does nothing.
	 */
	private void updateDelete(long num, boolean marked) {
		Log.d(TAG, "update delete for:" + num + " with flag:" + marked);
		if (marked) {
			deletedIds.put(num, num);
		} else {
			deletedIds.remove(num);
		}
	}

	private void updateExported(long num, boolean marked) {
		Log.d(TAG, "update export for:" + num + " with flag:" + marked);
		if (marked) {
			exportedIds.put(num, num);
		} else {
			exportedIds.remove(num);
		}
	}	
}
