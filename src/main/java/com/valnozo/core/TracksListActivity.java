/*
 * Lists the stored tracks from TrackStore, shows their total size in megabytes and offers a delete
 * button while tracks are checked. onCreate builds the views after the layout is set, then
 * attaches a TracksAdapter. Check changes arrive through onStateChanged, which keeps selectedCount
 * and the button label in step. onClick deletes the marked tracks, reloads the store and refreshes
 * the size and list. onResume and onPause report visibility to AppInfo, and onResume checks the
 * write-storage permission.
 */
package com.valnozo.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.trip.SelectionListener;
import com.valnozo.core.trip.TracksAdapter;
import com.valnozo.core.trip.TripDialogs;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;

import java.text.NumberFormat;
import java.util.Locale;

public class TracksListActivity extends ListActivity implements
		OnClickListener, SelectionListener, ItemStateListener {

	private static String logTag = "TracksListActivity";

	boolean dirty = false;
	TripDialogs deleter = null;
	
	/**
	 * US locale so the decimal separator is always a dot; onCreate limits it to two fraction
	 * digits with no grouping.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	private static TextView fileSizeView = null;
	/**
	 * These defaults are replaced from resources in loadPreferences; the some and many texts are
	 * passed to String.format with selectedCount.
	 */
	private String deleteOneText = "Delete track";
	private String deleteManyText = "Delete %n tracks";
	private String deleteSomeText = "Delete %n tracks";
	
	private ListView listView = null;
	private Button deleteButton = null;

	String distanceUnits = "km";
	String speedUnits = "km/h";
	
	/**
	 * Multiplies metres: 0.001 gives kilometres, so 2500 becomes 2.5; loadPreferences may replace
	 * it.
	 */
	protected double distanceFactor = 0.001;
	protected int distanceUnitId = 0;
	protected int speedUnitId = 0;
	/**
	 * Stays 0.0 until loadPreferences sets a factor for metres per second, e.g. 3.6 turns 10 into
	 * 36 km/h.
	 */
	protected double speedFactor = 0.0;

	boolean use24Clock = true;

	protected int coordinatesFormat = 0;

	int uiColor = ToolColors.colorBlue;
	int unitColor = 0;
	
	TracksAdapter adapter = null;
	
	private boolean fullScreen = true;

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with setActivityVisible(true) in onResume so the application's counter of visible
		// activities stays balanced.
		AppInfo.setActivityVisible(this, false);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources resources = getResources();

		// set full screen mode, no title line
		if (fullScreen) {
			// fullScreen still holds its initial true here because loadPreferences runs later, and
			// requestWindowFeature has to come before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Configured before the first format call below; the format is static, so this runs again
		// on each onCreate.
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);

		setContentView(R.layout.tracks_list);

		// Must run before onStateChanged can fire, since it loads the delete texts the button
		// shows.
		loadPreferences();

		deleter = new TripDialogs(this, this);
		
		listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		fileSizeView = (TextView) findViewById(R.id.textFileSize);
		unitColor = resources.getColor(R.color.unit_color);
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null) {
			// A stored color overrides the resource color; orange is used when the key is missing.
			unitColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
		}
		fileSizeView.setTextColor(unitColor);
		
		deleteButton = (Button) findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(this);
		// Stays hidden until onStateChanged counts a checked track.
		deleteButton.setVisibility(View.GONE);
		
		// set current list
		adapter = new TracksAdapter(this, listView, this, TrackStore.getInstance(), 0);
		if (adapter != null)
			setListAdapter(adapter);

		// Divides by 1024*1024, so a total of 3,145,728 shows as 3 and 1,572,864 as 1.5.
		fileSizeView.setText(numberFormat.format(TrackStore.getTotalSize() /
				(float)(1024 * 1024)));
		
		// set activity transitions
		AppGlobals.ActivityTransitions.getInstance().getDelegate().
			overrideTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Increments the application's visible-activity count; onPause decrements it.
		AppInfo.setActivityVisible(this, true);
		ListView listView = getListView();
		if (listView != null)
			listView.setStackFromBottom(false);
		
		// The rationale is shown on every resume until the permission is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showWriteStorageRationale(this);
		}
		onContentChanged();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// i indexes grantResults, which runs parallel to permissions.
		int i = 0;
		for (String perm : permissions) {
			if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& grantResults[i] == PackageManager.PERMISSION_DENIED) {
			}
			i++;
		}
	}

	/**
	 * Loads current user preferences
	 */
	public void loadPreferences() {
		Resources resources = getResources();
		SharedPreferences preferences = ProfileManager.getCurrentPrefs(this);
		if (preferences != null) {
			// full screen mode
			fullScreen = preferences.getBoolean("PREF_FULL_SCREEN",
					true);
			// coordinate format
			coordinatesFormat = Integer.parseInt(preferences.getString(
					"PREF_COORDINATES_FORMAT", "0"));
			// choose units for distance
			distanceUnitId = Integer.parseInt(preferences.getString(
					"PREF_DISTANCE_UNITS", "1"));
			// Ids 1 and 2 both give miles with 0.000621 per metre, 3 gives nautical miles, any
			// other id kilometres; an unset preference reads as 1, miles.
			switch (distanceUnitId) {
			case 1:
				distanceUnits = resources
						.getString(R.string.dist_units_miles_f);
				distanceFactor = 0.000621;
				break;
			case 2:
				distanceUnits = resources
						.getString(R.string.dist_units_miles_y);
				distanceFactor = 0.000621;
				break;
			case 3:
				distanceUnits = resources
						.getString(R.string.dist_units_naval);
				distanceFactor = 0.00054;
				break;
			default:
				distanceUnits = resources
						.getString(R.string.dist_units_km);
				distanceFactor = 0.001;
				break;
			}

			// choose units for speed
			int fromSpeedUnitId = speedUnitId;
			speedUnitId = Integer.parseInt(preferences.getString(
					"PREF_SPEED_UNITS", "1"));
			// An unset preference reads as 1, giving mph at 2.236936 per m/s; 2 gives knots, any
			// other id km/h.
			switch (speedUnitId) {
			case 1: // miles
				speedUnits = resources
						.getString(R.string.speed_units_ml);
				speedFactor = 2.236936;
				break;
			case 2: // knots
				speedUnits = resources
						.getString(R.string.speed_units_knots);
				speedFactor = 1.943844;
				break;
			default: // km/h
				speedUnits = resources
						.getString(R.string.speed_units_km);
				speedFactor = 3.6;
				break;
			}
			uiColor = preferences.getInt("PREF_BASE_UI_COLOR",
					ToolColors.colorBlue);
			// The stored base color is passed through AppUtils.darkenColor with 0.2 before use.
			uiColor = AppUtils.darkenColor(uiColor, 0.2f);
			use24Clock = preferences.getBoolean("PREF_24_CLOCK", false);
		}
		// Runs even without preferences, so the window flag always follows the current fullScreen
		// value.
		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Loaded whether or not preferences exist, so the button texts come from resources.
		this.deleteOneText = resources.getString(R.string.del_1_track);
		this.deleteSomeText = resources.getString(R.string.del_some_tracks);
		this.deleteManyText = resources.getString(R.string.del_many_tracks);

	}

	@Override
	public void onSelectionStarted() {
	}

	@Override
	public void onSelectionFinished() {
	}

	@Override
	public void onSelectionCancelled() {
	}

	@Override
	public void onSelectionCleared() {
	}

	@Override
	public void onSelectionChanged() {
	}

	@Override
	public void onSelectionConfirmed() {
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the framework did not route the back key to onBackPressed, so the first
		// press is handled here and repeats fall through.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Uses the same zoom animations as onCreate when leaving.
		finish();
		AppGlobals.ActivityTransitions.getInstance().getDelegate().
			overrideTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
	}


	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			// Reset because the marked tracks are about to be removed; the reload must come before
			// the size is read again.
			selectedCount = 0;
			deleteButton.setVisibility(View.GONE);
			TrackStore.deleteMarked(this);
			TrackStore.reload(this);
			fileSizeView.setText(numberFormat.format(TrackStore.getTotalSize() /
					(float)(1024 * 1024)));
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	int selectedCount = 0;
	
	@Override
	public void onStateChanged(int id, boolean state, long ident) {
		// Only events with id 0 change the count; any other id is ignored.
		if (id == 0) {
			if (state) {
				selectedCount++;
			} else {
				selectedCount--;
			}
			// One track shows deleteOneText, 2 to 4 use deleteSomeText and 5 or more
			// deleteManyText; 3 checked tracks format deleteSomeText with 3.
			if (selectedCount > 0) {
				deleteButton.setVisibility(View.VISIBLE);
				if (selectedCount == 1)
					deleteButton.setText(deleteOneText);
				else if (selectedCount > 1 && selectedCount <=4)
					deleteButton.setText(String.format(deleteSomeText, selectedCount));
				else
					deleteButton.setText(String.format(deleteManyText, selectedCount));
			} else {
				// INVISIBLE keeps the button's layout space, unlike GONE; resetting to 0 keeps
				// extra unchecks from driving the count below zero.
				deleteButton.setVisibility(View.INVISIBLE);
				selectedCount = 0;
			}
		}
	}

}
