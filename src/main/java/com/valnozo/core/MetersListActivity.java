/*
 * Shows the trip meters as a list of prebuilt row views and keeps them tied to the trip objects
 * held by UlysseSpeedoService. The activity binds to the service in onStart, and when the
 * connection arrives it hands each row its trip status. While the activity is resumed, a handler
 * tick every 200 ms redraws the rows once per new wall-clock second. Tapping a row records its
 * index and opens a trip menu through TripDialogs, whose callbacks act on getMeter(selectedIndex).
 * The options menu exports trips to files, imports them from a chosen folder, or resets them, and
 * loadPreferences sets units, colour, clock and fullscreen from the current profile.
 */
package com.valnozo.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.trip.SelectionListener;
import com.valnozo.core.trip.TripDialogs;
import com.valnozo.core.trip.TripListView;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.widget.FileChooser;

import java.io.File;
import java.util.ArrayList;

public class MetersListActivity extends ListActivity implements TripDialogs.RenameListener, SelectionListener, FileChooser.DirectoryListener {
	private static String TAG = "MetersListActivity";
	
	/**
	 * The SDK level is parsed from the string field Build.VERSION.SDK and is used in onCreate to
	 * decide whether the title bar is removed.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	UlysseSpeedoService speedoService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop, so onStop unbinds only a
	 * connection that was actually made.
	 */
	boolean serviceBound = false;
    
	TripDialogs meterHelper = null;
    String distanceUnitLabel = "km";
	String speedUnitLabel 	= "km/h";

	
	/**
	 * These defaults hold until loadPreferences overwrites them; if there is no profile,
	 * speedFactor stays 0.
	 */
	protected double distanceFactor = 0.001;
	protected int 	 distanceUnits = 0;
	protected int speedUnits = 0;
	protected  double  speedFactor = 0;
	
	boolean  use24HourClock = true;
	
	protected int coordinatesFormat = 0;

	int baseUiColor = ToolColors.colorBlue;
	
	/**
	 * Built in onCreate with one row per meter index; later methods read adapter.items and
	 * adapter.selectedIndex directly.
	 */
	TripMeterAdapter adapter = null;
	
	private boolean fullScreen = true;
	
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	UlysseSpeedoService.LocalBinder binder = (UlysseSpeedoService.LocalBinder)service;
        	speedoService = binder.getService();
        	serviceBound = true;
        	
        	// The first successful connection applies statuses once; applyStatuses rechecks the
        	// flag and leaves it false if the service is not stored yet.
        	synchronized (statusesApplied) {
				if(!statusesApplied) {
					applyStatuses();
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			// Rows are detached from their trip objects before the service reference is dropped,
			// so no row keeps drawing trips owned by a gone service.
			clearStatuses();
        	speedoService = null;
            serviceBound = false;
        }
    };
    
	/**
	 * True once every row holds its trip status; clearStatuses sets it back to false on disconnect
	 * or stop.
	 */
	private Boolean statusesApplied = false;
    private Handler handler = new Handler();
    private int updateIntervalMs = 200; // refresh meters every 200 ms
    /**
     * Starts at 0, so the first tick after a resume always redraws.
     */
    private long lastUpdateSecond = 0;
    private Runnable updateRunnable = new Runnable() {
        public void run() {
        	// each 200 ms we refresh displayed data for better precision. 
        	// On increment seconds boundary invalidate to show correct sec.value
        	long timeSeconds = System.currentTimeMillis() / 1000;
        	// A redraw happens only when the whole second changes: ticks at 5000, 5200 and 5400 ms
        	// give second 5, 5 and 5 and redraw once, and the tick at 6000 ms redraws again.
        	if(timeSeconds > lastUpdateSecond) {
        		lastUpdateSecond = timeSeconds;
        		invalidateMeters();
        	}
        	// The runnable reposts itself, so the chain runs until onPause removes it.
        	handler.postDelayed(this, updateIntervalMs);
        }
    };

    String saveTitle = "Save";
    CharSequence titleText = null;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        Resources res = getResources();
        
        // Below API 14 the title bar is removed from the window.
        if (sdkVersion < 14) 
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } 

        // The same in-process check decides in TripMeterAdapter whether the three extra meters
        // exist.
        if(AppUtils.isInProcess(this, AppUtils.packageName)) {
        	setTitle(R.string.app_name_pro);
        } else {
        	setTitle(R.string.app_name);
        }

        // This runs before the adapter is built, so the fullscreen flag is already on the window
        // when the rows are created.
        loadPreferences();
        
        // Init dialog helper class
        meterHelper = new TripDialogs(this, this);
        
        // create trip meters adapter
        adapter = new TripMeterAdapter(this, meterHelper);
        if (adapter != null)
        	setListAdapter(adapter);

        // Zoom transition animation
        AppGlobals.ActivityTransitions.getInstance().getDelegate().overrideTransition( this, R.anim.zoom_enter, R.anim.zoom_exit);
        
        // The screen stays on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * Load user preferences
	 */
	public void loadPreferences() 
	{
		Resources res = getResources();
		
		// If there are no settings, the unit fields keep their defaults, but saveTitle and the
		// fullscreen flag below are still applied.
		SharedPreferences settings = ProfileManager.getCurrentPrefs(this);
		
		if(settings != null)
		{
			fullScreen   = settings.getBoolean("PREF_FULL_SCREEN", true);
			
			// Unit and format choices are stored as strings and parsed, so a non-numeric value
			// throws NumberFormatException.
			coordinatesFormat = Integer.parseInt(settings.getString("PREF_COORDINATES_FORMAT", "0"));
			
			distanceUnits = Integer.parseInt(settings.getString("PREF_DISTANCE_UNITS", "1"));
			switch(distanceUnits)
			{
				// Because default shares the case 0 branch, any value outside 0 to 3 uses case 0;
				// for example, 7 gives the km label and factor 0.001.
				default:
				case 0:
					distanceUnitLabel = res.getString(R.string.dist_units_km);
					distanceFactor = 0.001;
					break;
				// Cases 1 and 2 use the same factor and differ only in their label.
				case 1:
					distanceUnitLabel = res.getString(R.string.dist_units_miles_f);
					distanceFactor = 0.000621;
					break;
				case 2:
					distanceUnitLabel = res.getString(R.string.dist_units_miles_y);
					distanceFactor = 0.000621;
					break;
				case 3:
					distanceUnitLabel = res.getString(R.string.dist_units_naval);
					distanceFactor = 0.00054;
					break;
			}
			
			int oldSpeedUnits = speedUnits;
			
			speedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			// The default branch works the same way here: an unknown value such as 5 falls to case
			// 0 with factor 3.6.
			switch(speedUnits)
			{
				default:
				case 0:
					speedUnitLabel = res.getString(R.string.speed_units_km);
					speedFactor = 3.6;
					break;
				case 1:
					speedUnitLabel = res.getString(R.string.speed_units_ml);
					speedFactor = 2.236936;
					break;
				case 2:
					speedUnitLabel = res.getString(R.string.speed_units_knots);
					speedFactor = 1.943844;
					break;
			}
			
			// The stored colour is darkened by 0.2 before use, with blue as the starting colour
			// when none is saved.
			baseUiColor = AppUtils.darkenColor(settings.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);

			use24HourClock = settings.getBoolean("PREF_24_CLOCK", false);
		}

		saveTitle = res.getString(R.string.dialog_save_title);
		
		// fullScreen defaults to true, so without a profile the window is fullscreen.
		if( fullScreen ) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}
	
    @Override
    protected void onResume() 
    {
    	// setSpeedValue stores the units and reloads preferences only on the first row.
    	if (adapter != null)
    		adapter.setSpeedValue(speedUnits);

    	AppInfo.setActivityVisible(this, true);
    	
    	ListView lv = getListView();
    	if(lv != null) {
    		lv.setStackFromBottom(false);
    	}
        onContentChanged();
    	
        // This starts the redraw chain that onPause cancels, so each resume and pause pair runs
        // exactly one chain.
        handler.postDelayed(updateRunnable, updateIntervalMs);

        super.onResume();
    }
    

    @Override
    protected void onPause() 
    {
		if (adapter != null)
			adapter.onIndexChanged(speedUnits);
		
		AppInfo.setActivityVisible(this, false);
		
		// The pending tick is removed, so the rows are not redrawn while paused.
		handler.removeCallbacks(updateRunnable);
		
    	super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected, which is where the statuses get applied.
        bindService(new Intent(this, UlysseSpeedoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
    
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Statuses are cleared before unbinding, so the rows hold no trip references once the
		// service is released.
		if(serviceBound) {
			clearStatuses();
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

    /**
     * Rows 0 to 5 always get trips 0 to 5, and rows 6 to 8 get trips 6 to 8 only with extended
     * meters, matching the 6 or 9 rows the adapter builds. If the service is missing, the method
     * returns with the flag still false, so a later connection can retry.
     */
    synchronized public void applyStatuses() {
    	if(statusesApplied)
    		return;
    
		if(speedoService != null && serviceBound) {
 			adapter.items.get(0).setStatus(speedoService.speedProvider.getTrip(0));
 			adapter.items.get(1).setStatus(speedoService.speedProvider.getTrip(1));
 			adapter.items.get(2).setStatus(speedoService.speedProvider.getTrip(2));
 			adapter.items.get(3).setStatus(speedoService.speedProvider.getTrip(3));
 			adapter.items.get(4).setStatus(speedoService.speedProvider.getTrip(4));
 			adapter.items.get(5).setStatus(speedoService.speedProvider.getTrip(5));
 			if(adapter.hasExtendedMeters) {
 	 			adapter.items.get(6).setStatus(speedoService.speedProvider.getTrip(6));
 	 			adapter.items.get(7).setStatus(speedoService.speedProvider.getTrip(7));
 	 			adapter.items.get(8).setStatus(speedoService.speedProvider.getTrip(8));
 			}
 			statusesApplied  = true;
		}
    }

    /**
     * Rows are reset to a null status only if statuses were applied, but the flag is cleared in
     * every case.
     */
    synchronized public void clearStatuses() {
    	if(statusesApplied) {
    		for(TripListView tlv: adapter.items) {
    			tlv.setStatus(null);
    		}
    	}
    	statusesApplied = false;
    }

    /**
     * Called from the tick and redraws every row.
     */
    protected void invalidateMeters() {
		for(TripListView tlv: adapter.items) {
			tlv.invalidate();
		}
    }

    private void resetAdapter() {
    	adapter.clearSelection();
    }
    
    /**
     * Indices 0 to 8 map to the service trips of the same number, and any other index, including
     * -1 for no selection, gives null. The service must be bound here.
     */
    private TripStatus getMeter(int index) {
    	TripStatus meter = null;
    	
    	switch(index) {
    	case 0:
    		meter = speedoService.speedProvider.getTrip(0);
    		break;
    	case 1:
    		meter = speedoService.speedProvider.getTrip(1);
    		break;
    	case 2:
    		meter = speedoService.speedProvider.getTrip(2);
    		break;
    	case 3:
    		meter = speedoService.speedProvider.getTrip(3);
    		break;
    	case 4:
    		meter = speedoService.speedProvider.getTrip(4);
    		break;
    	case 5:
    		meter = speedoService.speedProvider.getTrip(5);
    		break;
    	case 6:
    		meter = speedoService.speedProvider.getTrip(6);
    		break;
    	case 7:
    		meter = speedoService.speedProvider.getTrip(7);
    		break;
    	case 8:
    		meter = speedoService.speedProvider.getTrip(8);
    		break;
    	}
    	
    	return meter;
    }
    
	@Override
	public void onRename() {
		Log.d(TAG, "onRename");
		if (meterHelper == null)
			meterHelper = new TripDialogs(this, this);
		if (meterHelper != null) {
			// The index comes from the row clicked last in TripMeterAdapter.onClick.
			TripStatus meter = getMeter(adapter.selectedIndex);
			meterHelper.showRenameDialog(meter, meter.getName(), this, this);
		}
	}

	@Override
	public void onSaveReset() {
		Log.d(TAG, "onSaveReset");
		
		// Without write permission, the rationale is shown instead of the save dialog.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showWriteStorageRationale(this);
		} else {
			if (meterHelper == null) {
				meterHelper = new TripDialogs(this, this);
			}
			if (meterHelper != null) {
				TripStatus meter = getMeter(adapter.selectedIndex);
				// The dialog title is saveTitle, a space, then the meter name.
				meterHelper.showSaveDialog(meter, saveTitle + " " + meter.getName(), this);
			}
		}
	}

	@Override
	public void onResetMeter() {
		TripStatus meter = getMeter(adapter.selectedIndex);
		// The service trip is reset in place, and its row shows the change on the next tick.
		meter.reset();
	}

	@Override
	public void onDone() {
		SharedPreferences settings = ProfileManager.getCurrentPrefs(this);
		
		if(null != settings) {
			SharedPreferences.Editor prefs = settings.edit();
			if(null != prefs) {
				// The index is saved before resetAdapter sets selectedIndex back to -1; the other
				// order would store -1.
				prefs.putInt("PREF_SELECTED_TRIP_METER", adapter.selectedIndex);
				prefs.commit();
			}
		}

		resetAdapter();
		
		// The caller receives result code 100 when the activity closes.
		this.setResult(100);
        finish();
		
        AppGlobals.ActivityTransitions.getInstance().getDelegate().overrideTransition( this, R.anim.zoom_enter, R.anim.zoom_exit);
    }

	@Override
	public void onExport() {
		if (new TripDialogs(this, this) != null) {
			TripStatus meter = getMeter(adapter.selectedIndex);
			meterHelper.showSendDialog(meter, this);
		}
	}

	@TargetApi(5)
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean res = true;
        
        // Below API 5 the platform does not call onBackPressed, so the first press of the back
        // key, with repeat count 0, is routed to it by hand.
        if(Build.VERSION.SDK_INT < 5)
        {
        	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        	{
	            onBackPressed();
        	}
        	else
        		res = super.onKeyDown(keyCode, event);
        }
        else
        	res = super.onKeyDown(keyCode, event);
        
        return res;
    }

	@Override
	public void onBackPressed()
    {
        finish();
        AppGlobals.ActivityTransitions.getInstance().getDelegate().overrideTransition( this, R.anim.zoom_enter, R.anim.zoom_exit);
    }

	@Override
	protected void onDestroy() {
		if(adapter != null) {
			// The first row is released before the activity is torn down.
			adapter.refreshFirstItem();
		}
		super.onDestroy();
	}

	@Override
	public void onCopy() {
		if (new TripDialogs(this, this) != null) {
			TripStatus meter = getMeter(adapter.selectedIndex);
			meterHelper.showSetDialog(meter, this);
		}
	}

	/**
	 * Trips 1 to 5, and 6 to 8 with extended meters, are reset, while trip 0 is left alone; all
	 * rows are then redrawn.
	 */
	private void resetAllMeters() 
	{
		speedoService.speedProvider.getTrip(1).reset();
		speedoService.speedProvider.getTrip(2).reset();
		speedoService.speedProvider.getTrip(3).reset();
		speedoService.speedProvider.getTrip(4).reset();
		speedoService.speedProvider.getTrip(5).reset();
		
		if(adapter.hasExtendedMeters){
			speedoService.speedProvider.getTrip(6).reset();
			speedoService.speedProvider.getTrip(7).reset();
			speedoService.speedProvider.getTrip(8).reset();
		}
		
		for(TripListView tlv : adapter.items) {
			tlv.invalidate();
		}
	}
	
	/**
	 * The storage root prefix is cut from dirPath; for example, root /sdcard and dirPath
	 * /sdcard/trips give /trips. A dirPath shorter than the root makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private void exportMeter(TripStatus meter, String dirPath, String postfix) {
		if(meter != null) {
			// FileStorage takes the folder below the storage root
			meter.saveToFile(this, dirPath.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length()), postfix);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.trip_meters, menu);
    	
		return true;
	}  
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{
            super.onPrepareOptionsMenu(menu);
            return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
            // The result stays false when storage or permission is missing; otherwise any item,
            // even one not handled below, returns true.
            boolean res = false;
            
    		Resources res_global = getResources();
            
            // Do we have SD card and permission to use it?
        	boolean extStorageAvailable 		= false;
        	
    		// A null result means external storage is unusable, and the two strings are the
    		// messages passed for that case.
    		String dirPath = AppUtils.getStorageDir(this, 
    				res_global.getString(R.string.csv_file_nonwritable_storage), 
    				res_global.getString(R.string.csv_file_storage_not_avail));
    		
    		if( dirPath != null ) {
    			extStorageAvailable			= true;
    		}
    		
    		if(!extStorageAvailable)
    			return res;
            
            if(item.getItemId() == R.id.export_meters) 
            {
    			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    					!= PackageManager.PERMISSION_GRANTED) {
    				PermissionsChecker.showWriteStorageRationale(this);
    				return res;
    			}

    			// Each trip is written with its postfix, so the import below can find it by the
    			// same name; trip 0 is not exported.
    			exportMeter(speedoService.speedProvider.getTrip(1), dirPath, "today");
    			exportMeter(speedoService.speedProvider.getTrip(2), dirPath, "yesterday");
    			exportMeter(speedoService.speedProvider.getTrip(3), dirPath, "week");
    			exportMeter(speedoService.speedProvider.getTrip(4), dirPath, "month");
    			exportMeter(speedoService.speedProvider.getTrip(5), dirPath, "total");

    			if(adapter.hasExtendedMeters){
    				exportMeter(speedoService.speedProvider.getTrip(6), dirPath, "user1");
    				exportMeter(speedoService.speedProvider.getTrip(7), dirPath, "user2");
    				exportMeter(speedoService.speedProvider.getTrip(8), dirPath, "user3");
    			}
            }
            else if(item.getItemId() == R.id.import_meters)
            {
    			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    					!= PackageManager.PERMISSION_GRANTED) {
    				PermissionsChecker.showWriteStorageRationale(this);
    				return res;
    			}
    			
            	// The folder picker starts at the storage directory, and the import itself runs in
            	// onDirectorySelected.
            	FileChooser folderDialog = new FileChooser(this, new File(dirPath));
            	folderDialog.setDirectoriesOnly(true);
            	folderDialog.addDirectoryListener(this);
            	folderDialog.createDialog();
            }
            else if(item.getItemId() == R.id.reset_meters)
            {
            	// Asks for confirmation before resetAllMeters runs.
            	new AlertDialog.Builder(this)
    			.setIcon(R.drawable.icon)
    			.setTitle(R.string.meters_reset_title)
    			.setMessage(R.string.meters_reset_msg)
    			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					resetAllMeters();
    					dialog.dismiss();
    				}
    			})
    			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			})
    			.create()
    			.show();
            }
            
            res = true;
            return res;
    }
    
	/**
	 * A "total" file must exist before anything is read. The meters are then loaded in the order
	 * week, month, today, yesterday, total, and user1 to user3 with extended meters. Each one that
	 * loads is copied into its service trip and its file is deleted, and the first one that fails
	 * stops the import with false. For example, if week and month load but today does not, trips 3
	 * and 4 are already updated and their files are gone, yet the result is false. Only a full run
	 * redraws the rows and returns true.
	 */
	protected boolean importMeters(String directory) {
		boolean res = false;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showWriteStorageRationale(this);
		} else {

			File total = new File(directory, "total");
			String folder = directory.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
			if (total.exists() && total.isFile()) {
				TripStatus meter = new TripStatus(this, folder, "week", true);
				if (meter.isLoaded()) {
					copyMeterFields(meter, speedoService.speedProvider.getTrip(3));
					new File(directory, "week").delete();

					meter = new TripStatus(this, folder, "month", true);
					if (meter.isLoaded()) {
						copyMeterFields(meter, speedoService.speedProvider.getTrip(4));
						new File(directory, "month").delete();

						meter = new TripStatus(this, folder, "today", true);
						if (meter.isLoaded()) {
							copyMeterFields(meter, speedoService.speedProvider.getTrip(1));
							new File(directory, "today").delete();

							meter = new TripStatus(this, folder, "yesterday", true);
							if (meter.isLoaded()) {
								copyMeterFields(meter, speedoService.speedProvider.getTrip(2));
								new File(directory, "yesterday").delete();

								meter = new TripStatus(this, folder, "total", true);
								if (meter.isLoaded()) {
									copyMeterFields(meter, speedoService.speedProvider.getTrip(5));
									new File(directory, "total").delete();

									if (adapter.hasExtendedMeters) {
										meter = new TripStatus(this, folder, "user1", true);
										if (meter.isLoaded()) {
											copyMeterFields(meter, speedoService.speedProvider.getTrip(6));
											new File(directory, "user1").delete();

											meter = new TripStatus(this, folder, "user2", true);
											if (meter.isLoaded()) {
												copyMeterFields(meter, speedoService.speedProvider.getTrip(7));
												new File(directory, "user2").delete();

												meter = new TripStatus(this, folder, "user3", true);
												if (meter.isLoaded()) {
													copyMeterFields(meter, speedoService.speedProvider.getTrip(8));
													new File(directory, "user3").delete();
												} else {
													return res;
												}
											} else {
												return res;
											}
										} else {
											return res;
										}
									}

									for(TripListView tlv : adapter.items) {
										tlv.invalidate();
									}
									res = true;
								}
							}
						}
					}
				}
			} else {
				// Without a total file a toast is shown, and the false result also makes
				// onDirectorySelected show its error dialog.
				Toast.makeText(this, R.string.no_meter_files, Toast.LENGTH_SHORT).show();
			}
		}
		
		return res;
	}
	
	
	/**
	 * Only time, address, location, distance, elevation and speed values are copied; the
	 * destination keeps its own name and reset mode.
	 */
	private void copyMeterFields(TripStatus src, TripStatus dst) {
		dst.setBeginTime(src.getBeginTime());
		dst.setStartAddress(src.getStartAddress());
		dst.setBeginDistance(src.getBeginDistance());
		dst.updateStartLocation(src.getStartLocation());

		dst.setEndTime(src.getEndTime());
		dst.setTotalDistance(src.getTotalDistance());
		dst.setTotalTime(src.getTotalTime());
		dst.setMovingTime(src.getMovingTime());
		dst.setElevationGain(src.getElevationGain());
		
		dst.setMaxSpeed(src.getMaxSpeed());
		dst.setMaxDistance(src.getMaxDistance());
	}

	@Override
	public void onDirectorySelected(File directory) {
		// A false result, whether from a missing permission, missing files or a partial import,
		// shows the same dialog.
		boolean res = importMeters(directory.getAbsolutePath());
		if( !res ) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.import_meters_error)
			.setMessage(R.string.meter_file_not_found)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
		}
	}

	@Override
	public void onRenamed() {
		// All rows are redrawn so the new name appears at once.
		for(TripListView tlv : adapter.items) {
			tlv.invalidate();
		}
	}
	
	/**
	 * The rows are prebuilt views that are never recycled, so getView ignores convertView and
	 * returns the stored view for that position.
	 */
	private static class TripMeterAdapter extends BaseAdapter implements View.OnClickListener
	{
		public ArrayList<TripListView>		items = new ArrayList<TripListView>();
		/**
		 * A value of -1 means no row is selected; onClick sets it and clearSelection resets it.
		 */
		private int 						selectedIndex = -1;
		TripDialogs listener = null;
		private int 						speedValue = 0;
		public  int pressedIndex = -1;
		public int unusedCount = 0;
		private Context context;
		public final boolean hasExtendedMeters;
		
		public TripMeterAdapter(Context context, TripDialogs listener)
		{
			this.context = context;
			this.listener = listener;
			// Six rows normally, or nine when the app runs in the AppUtils.packageName process.
			int num=6;
			if(AppUtils.isInProcess(context, AppUtils.packageName)){
				hasExtendedMeters = true;
				num=9;
			} else {
				hasExtendedMeters = false;
			}
			for(int iii=0;iii<num;iii++){
				TripListView tlv = new TripListView(this.context, iii);
				if(null != tlv) {
					// The view id equals the row index, so onClick can recover the index with
					// getId.
					tlv.setId(iii);
					tlv.setOnClickListener(this);
					items.add(tlv);
				}
			}
		}
		
		public void refreshFirstItem() {
			if(items.size() >= 1) {
				items.get(0).release();
			}
		}
		
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The modulo keeps the lookup inside the list even for a position past its end.
			return items.get(position % items.size());
		}
		
		public void setSpeedValue(int speedValue)
		{
			this.speedValue = speedValue;
			
			TripListView tlv = items.get(0);
			
			if(tlv != null)
				tlv.loadPreferences();
		}
		
		public void onIndexChanged(int index)
		{
		}

		@Override
		public void onClick(View view) 
		{
			// The previous row is deselected before the new one is recorded.
			clearSelection();
			TripListView tlv = (TripListView)view;
			
			// The index is stored before the null-status check, so a row without a trip still
			// becomes the selection.
			selectedIndex = tlv.getId();
			TripStatus status = tlv.getStatus();
			if(status == null)
				return;
			
			
			// The menu opens only when setHighlighted(false) returns true.
			if(tlv.setHighlighted(false))
	    	{
				tlv.setSelected(true);
				String str = status.getName();

				if(listener != null) 
				{
					boolean isPro = AppUtils.isInProcess(context, "com.valnozo.speedometerpro");
					boolean showRename = isPro;
					// Reset is offered only for daily-reset trips, Save only for keys total and
					// cust1 to cust3, and Copy only for cust1 to cust3; for example, a daily trip
					// with key today shows Reset, plus Rename when isPro is true.
					boolean showReset = status.getResetMode() == TripStatus.RESET_DAILY;
					boolean showSave = status.getKey().equals("total")
							|| status.getKey().equals("cust1")
							|| status.getKey().equals("cust2")
							|| status.getKey().equals("cust3");

					boolean showCopy = status.getKey().equals("cust1")
							|| status.getKey().equals("cust2")
							|| status.getKey().equals("cust3");

					Dialog d = listener.createTripMenu(showSave, showReset, showRename, showCopy, isPro);
					if(d != null)
					{
						if(str != null) {
							d.setTitle(str);
						}
						d.show();
					}
				}
	    	}
		}
		
		private void clearSelection()
		{
			// The bounds check skips a stale index beyond the list before the selection is
			// cleared.
			if(selectedIndex != -1 && selectedIndex < items.size())
			{
				TripListView tlv = items.get(selectedIndex);
				tlv.setSelected(false);
			}
			selectedIndex = -1;
		}
	}

}
