/*
 * Shows the stored shots as a list in which rows can be marked for deletion or for sharing, with
 * action buttons that appear only while something is marked. The adapter reports each mark change
 * back through onStateChanged (id 0 for delete, id 1 for export), which keeps a counter and an id
 * map per kind in step and then refreshes the buttons. ShotStore holds the shots and their marks;
 * the fragment calls its delete and share operations and shows its data size. The counters and id
 * maps go into the saved Bundle and are read back in onCreateView, but the adapter is only built
 * in onActivityCreated, so the restored marks are pushed into it there.
 */
package com.valnozo.core.screenshot;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.toolcore.util.Fonts;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ShotsListFragment extends ListFragment implements View.OnClickListener, ItemStateListener {
	
	private static String TAG = "ShotsListFragment";

	/**
	 * Shared by every instance; the US locale fixes '.' as the decimal point, and
	 * onActivityCreated sets two fraction digits and no grouping, so 3,670,016 divided by
	 * 1,048,576 shows as "3.5".
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

	private TextView fileSizeView = null;
	
	/**
	 * Static, so both counters are shared across instances; onCreateView zeroes them and
	 * restoreState overwrites them when a Bundle exists.
	 */
	static int deleteCount = 0;
	static int exportCount = 0;

	/**
	 * Placeholder labels that loadPreferences replaces from resources; the two-to-four and
	 * five-or-more formats take the count as their %d argument.
	 */
	private String deleteOneText = "Delete shot";
    private String deleteManyText = "Delete %d shots";
    private String deleteSomeText = "Delete %d shots";    
    private String exportOneText = "Share shot";
    private String exportManyText = "Share %d shots";
    private String exportSomeText = "Share %d shots";
    
	// UI elements
	private ListView listView = null;
	private Button deleteButton = null;
	private Button exportButton = null;
	private Button clearButton = null;
	private Button selectAllButton = null;

	// UNITS
	String distanceUnits   = "km"; // distance units
	String speedUnits      = "km/h"; // speed units
	protected double distanceFactor = 1.0 / 1000.0; // distance units representation
	protected int distanceUnitsMode = 0; // distance units
	protected int speedUnitsMode = 0;  // speed units
	protected double speedFactor = 0.0; // speed units
	
	boolean use24HourClock = true; // 24 hours clock

	protected int coordinatesFormat = 0;
	
    int baseUiColor = ToolColors.colorBlue;
    int unitColor = 0;
    
    private int defaultTextColor = Color.BLACK;

	com.valnozo.core.screenshot.ShotListAdapter adapter = null;

    
    // Activity    
    Activity activity = null;
    
    // UI    
    View rootView = null;

	// delete/export selection
	private HashMap<Long, Long> deletedIds = new HashMap<Long, Long>();
	private HashMap<Long, Long> exportedIds = new HashMap<Long, Long>();
	
	/**
	 * Decides whether the select-all button marks everything or clears everything on its next
	 * press.
	 */
	private boolean allSelected = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// Without this reset, counts from an earlier instance would survive because the fields are
    	// static.
    	deleteCount = 0;
    	exportCount = 0;

    	Log.d(TAG, "onCreateView");

		View result = inflater.inflate(R.layout.shots_list2, null, false);
		
		rootView = result;
        
        fileSizeView = (TextView) result.findViewById(R.id.textFileSize);
        unitColor = getResources().getColor(R.color.unit_color);
        fileSizeView.setTextColor(unitColor);
        
		selectAllButton  = (Button)result.findViewById(R.id.btnAll);
		selectAllButton.setOnClickListener(this);
		// Every action button starts hidden; the update methods make it visible once a count is
		// above zero.
		selectAllButton.setVisibility(View.GONE);
        Typeface iconFont = Fonts.FontLoader.getTypeface(getActivity().getApplicationContext());
		selectAllButton.setTypeface(iconFont);
		selectAllButton.setText(R.string.fa_check);
		defaultTextColor = selectAllButton.getTextColors().getDefaultColor();
		
		deleteButton  = (Button)result.findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(this);
		deleteButton.setVisibility(View.GONE);

		exportButton = (Button)result.findViewById(R.id.btnExport);
		exportButton.setOnClickListener(this);
		exportButton.setVisibility(View.GONE);

		clearButton = (Button)result.findViewById(R.id.btnClear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.GONE);

		// The store is refreshed first so the size label reflects the current files; the size is
		// divided by 1024 × 1024 before formatting.
		ShotStore.getInstance().refresh(getActivity());
        fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getDataSize() / 1.048576E06F));
		
		
		// restore selection state
		restoreState(savedInstanceState);

		return result;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);

		activity = getActivity();

		loadPreferences();
		
		listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		ShotStore.getInstance().refresh(activity.getApplicationContext());
		
		if (fileSizeView != null)
	        fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getDataSize() / 1.048576E06F));

		// Passing this as the listener routes the adapter's mark changes into onStateChanged.
		adapter = new com.valnozo.core.screenshot.ShotListAdapter(activity, listView, this, ShotStore.getInstance(), 3);
		
		if (adapter != null) {
			setListAdapter(adapter);
			// Re-applies the restored id sets now that there are rows to mark.
			if (savedInstanceState != null) {
				applySelectionToAdapter(savedInstanceState);
			}
		}
		
	    // Builds a centered "EMPTY LIST" label, adds it to the list's parent and registers it as
	    // the empty view, so the ListView swaps it in whenever the adapter has no rows; the window
	    // flags make it neither focusable nor touchable.
	    TextView noItemsTextView = new TextView(getActivity());

	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT, 
            0,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
	    
		wlp.gravity = Gravity.CENTER;

	    noItemsTextView.setTextSize(32);
	    noItemsTextView.setTextColor(Color.WHITE); 
	    noItemsTextView.setText("EMPTY LIST"); 
	    
	    ViewGroup vp  = (ViewGroup) listView.getParent();
	    vp.addView(noItemsTextView, wlp);
		
		listView.setEmptyView(noItemsTextView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the adapter so shots added or removed while paused appear, then updates the size
		// label.
		adapter.refresh();

		if (fileSizeView != null)
	        fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getDataSize() / 1.048576E06F));
	}
	
	/**
	 * For callers outside the fragment: reloads the data and tells the ListView to redraw.
	 */
	public void reloadShots() {
		if (adapter != null) {
			adapter.refresh();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onStateChanged(int id, boolean checked, long ind)
	{
		// ind is the row id; the counter and the matching id map move together, and a count that
		// drops below zero is clamped back to 0 by the button update.
		if (id == 0) { // delete pressed
			if (checked)
				deleteCount++;
			else  {
				deleteCount--;
			}
			updateDeleteSelection(ind, checked);
			updateDeleteButton();
	    	updateClearButton();
	    	updateSelectAllButton();
		}
		
		if (id == 1) {
			Log.d(TAG, "marked for export:" + checked);
			if (checked)
				exportCount++;
			else {
				exportCount--;
			}
			
			updateExportSelection(ind, checked);
	    	updateExportButton();
	    	updateClearButton();
	    	updateSelectAllButton();
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These four keys must match the ones restoreState reads.
		outState.putInt("4DEL", deleteCount);
		outState.putInt("4EXP", exportCount);
		outState.putSerializable("DEL_LIST", deletedIds);
		outState.putSerializable("EXP_LIST", exportedIds);
		Log.d(TAG, "save fragment state with curr pos:" + adapter.getSelectedIndex());
	}
	
    /**
     * Putting an id that is already present leaves the map unchanged, and removing an absent id
     * does nothing.
     */
    private void updateDeleteSelection(long ind, boolean checked) {
    	Log.d(TAG, "update delete for:" + ind + " with flag:" + checked);
    	if (checked)
    		deletedIds.put(ind, ind);
    	else
    		deletedIds.remove(ind);
    }

    private void updateExportSelection(long ind, boolean checked) {
    	Log.d(TAG, "update export for:" + ind + " with flag:" + checked);
    	if (checked)
    		exportedIds.put(ind, ind);
    	else
    		exportedIds.remove(ind);
    }


	@Override
	public void onClick(View v) {
		if (v == selectAllButton) {
			toggleSelectAll();
		}
		else if (v == deleteButton) {
			deleteSelected();
		}
		else if (v == exportButton) {
			// After ShotStore shares the marked shots, only the local export count and id map are
			// reset.
			ShotStore.shareMarked(getActivity());
			clearExportSelection();
		}
		else if (v == clearButton) {
			clearSelection();
		}
	}

	/**
	 * Select-all only extends a kind of selection already in progress: a delete count of 0 or an
	 * export count of 0 keeps that kind untouched.
	 */
	private void toggleSelectAll() {
		if (allSelected) {
			allSelected = false;
			// clear all
			ShotStore.clearMarks();
			clearExportSelection();
			clearDeleteSelection();
		}
		else {
			allSelected = true;
			// Row ids 0..count-1 are then marked.
			int count = ShotStore.getInstance().getItemCount();
			if (deleteCount > 0) {
				// With 10 shots and canDeleteAll false, deleteCount becomes 9, matching the
				// selected shot being left unmarked below.
				deleteCount = count;
				if (!ShotStore.canDeleteAll())
					deleteCount--;
				if (deleteCount < 0)
					deleteCount = 0;
				deletedIds.clear();
				for (long id=0; id<count; id++) {
					deletedIds.put(id, id);
					// The store marks are what deleteMarked removes; the selected shot is the one
					// left out of the count.
					ShotStore.setDeleteMark((int) id, id != ShotStore.getInstance().getSelection());
				}
			}
			if (exportCount > 0) {
				ShotStore.markAllForExport();
				exportCount = count;
				exportedIds.clear();
				for (long id=0; id<count; id++)
					exportedIds.put(id, id);
			}
				
		}
		
		updateDeleteButton();
    	updateExportButton();
    	updateClearButton();
    	updateSelectAllButton();
		// Redraws the visible rows so their check states follow the new marks.
		listView.invalidateViews();

	}
	
	/**
	 * Drops the store's marks and both local selections, then hides the buttons through the update
	 * calls.
	 */
	private void clearSelection() {
		ShotStore.clearMarks();
		clearExportSelection();
		clearDeleteSelection();
		
		updateDeleteButton();
    	updateExportButton();
    	updateClearButton();
    	updateSelectAllButton();
		listView.invalidateViews();
	}
	
	private void deleteSelected() {
		// Resets only the delete state before ShotStore removes the marked shots; the export count
		// and ids are left as they are.
		clearDeleteSelection();
		adapter.clearSelection();
		ShotStore.deleteMarked(activity);
		// The adapter is reloaded after deletion, so the rows and the size label reflect the
		// remaining shots.
		adapter.refresh();
        fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getDataSize() / 1.048576E06F));
		listView.invalidateViews();
    	updateClearButton();
    	updateSelectAllButton();
    	updateDeleteButton();
	}

	public void clearExportSelection() {
		exportCount = 0;
		exportedIds.clear();
	}
	
	private void clearDeleteSelection() {
		deleteCount = 0;
		deletedIds.clear();
	}

    public void loadPreferences() {
    	Resources res = getResources();
		// Preferences are stored as strings and parsed with Integer.parseInt, so a non-numeric
		// value throws NumberFormatException; when no preferences exist, the field defaults stay.
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(activity);
		if (null != prefs) {
			
			String str = prefs.getString("PREF_COORDINATES_FORMAT", "0");
			coordinatesFormat = Integer.parseInt(str);

			// With no stored value, the default "1" selects miles; an unknown mode falls back to
			// kilometres. Distances are multiplied by the factor, so 1500 × 0.001 gives 1.5 km.
			str = prefs.getString("PREF_DISTANCE_UNITS", "1");
			distanceUnitsMode = Integer.parseInt(str);
			switch(distanceUnitsMode) {
        		case 1:
        			distanceUnits = res.getString(R.string.dist_units_miles_f);
        			distanceFactor = 0.000621;
        			break;
        		case 2:
        			distanceUnits = res.getString(R.string.dist_units_miles_y);
        			distanceFactor = 0.000621;
        			break;
        		case 3:
        			distanceUnits = res.getString(R.string.dist_units_naval);
        			distanceFactor = 0.00054;
        			break;
        		case 0:
        		default:
        			distanceUnits = res.getString(R.string.dist_units_km);
        			distanceFactor = 0.001;
        			break;
			}

			// The factor scales a speed in metres per second, so 10 × 3.6 gives 36 km/h, 10 ×
			// 2.236936 about 22.4 mph, and 10 × 1.943844 about 19.4 knots.
			str = prefs.getString("PREF_SPEED_UNITS", "1");
			speedUnitsMode = Integer.parseInt(str);
			switch(speedUnitsMode) {
        		case 1:
        			speedUnits = res.getString(R.string.speed_units_ml);
        			speedFactor = 2.236936;
        			break;
        		case 2:
        			speedUnits = res.getString(R.string.speed_units_knots);
        			speedFactor = 1.943844;
        			break;
        		case 0:
        		default:
        			speedUnits = res.getString(R.string.speed_units_km);
        			speedFactor = 3.6;
        			break;
			}
			baseUiColor = AppUtils.darkenColor(prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);

			use24HourClock = prefs.getBoolean("PREF_24_CLOCK", false);
		}
		// Labels are loaded even without preferences, replacing the placeholder defaults.
		deleteOneText = res.getString(R.string.del_1_item);
		deleteSomeText = res.getString(R.string.del_some_items);
		deleteManyText = res.getString(R.string.del_many_items);

		exportOneText = res.getString(R.string.export_1_item);
		exportSomeText = res.getString(R.string.export_some_items);
		exportManyText = res.getString(R.string.export_many_items);

    }

    @SuppressWarnings("unchecked")
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {

			Log.d(TAG, "restore fragment state ");

			// The counters are restored and the buttons refreshed before the id maps are read.
			deleteCount = savedInstanceState.getInt("4DEL", 0);
			exportCount = savedInstanceState.getInt("4EXP", 0);
			updateDeleteButton();
	    	updateExportButton();
	    	updateClearButton();
	    	updateSelectAllButton();
			
			// The unchecked casts hold because onSaveInstanceState stores HashMap<Long, Long>; a
			// missing key gives null, which applySelectionToAdapter checks for.
			deletedIds = (HashMap<Long, Long>) savedInstanceState.getSerializable("DEL_LIST");
			exportedIds = (HashMap<Long, Long>) savedInstanceState.getSerializable("EXP_LIST");
			
			// apply selection to the adapter, if it's already exists
			// if it's not - it will be applied after the adapter is created
			if (adapter != null) {
				applySelectionToAdapter(savedInstanceState);
			}
		}
		
	}

	private void applySelectionToAdapter(Bundle savedInstanceState) {
		// The refresh runs first so the rows exist before their ids are marked.
		adapter.refresh();
			
		if (deletedIds != null) {
			Set<Long> deleted = deletedIds.keySet();
			Log.d(TAG, "set <" + deleted.size() + "> deleted shots");
			adapter.markDeleted(deleted);
		}

		if (exportedIds != null) {
			Set<Long> exported = exportedIds.keySet();
			Log.d(TAG, "set <" + exported.size() + "> exported shots");
			adapter.markExported(exported);
		}
	}


    public void updateClearButton() {
		if (exportCount > 0 || deleteCount > 0)
			clearButton.setVisibility(View.VISIBLE);
		else
			clearButton.setVisibility(View.GONE);
    }

	public void updateExportButton() {
		if (exportCount > 0) {
			exportButton.setVisibility(View.VISIBLE);
	    	// The label depends on the count: 1 uses the singular text, 2 to 4 the "some" format
	    	// and 5 or more the "many" format, so 3 shows String.format(exportSomeText, 3).
	    	if (exportCount == 1)
				exportButton.setText(exportOneText);
	    	else if (exportCount > 1 && exportCount <= 4)
	    		exportButton.setText(String.format(exportSomeText, exportCount));
	    	else
	    		exportButton.setText(String.format(exportManyText, exportCount));
		}
    	else  {
			exportButton.setVisibility(View.GONE);
    		// A non-positive count is stored back as 0, which undoes a count that went negative.
    		exportCount = 0;
    	}
	}
	
	private void updateDeleteButton() {
    	if (deleteCount > 0) {
			deleteButton.setVisibility(View.VISIBLE);
	    	if (deleteCount == 1)
				deleteButton.setText(deleteOneText);
	    	else if (deleteCount > 1 && deleteCount <= 4)
	    		deleteButton.setText(String.format(deleteSomeText, deleteCount));
	    	else
	    		deleteButton.setText(String.format(deleteManyText, deleteCount));
    	}
    	else {
			deleteButton.setVisibility(View.GONE);
    		deleteCount = 0;
    	}
	}

	/**
	 * Select-all is offered only while some delete or export mark exists.
	 */
	private void updateSelectAllButton() {
		if (deleteCount > 0 || exportCount > 0)
			selectAllButton.setVisibility(View.VISIBLE);
		else
			selectAllButton.setVisibility(View.GONE);
	}
	

}
