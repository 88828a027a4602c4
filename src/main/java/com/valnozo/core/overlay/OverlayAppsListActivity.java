/*
 * Lets the user keep a list of apps that get a speedometer overlay: pick launcher activities to
 * add, reset or remove entries, and launch one to test it. The adapter holds the entries and
 * stores them in SharedPreferences under indexed keys. The screen reloads them from the current
 * profile in each onResume and writes them to the active profile after each change. Remove and
 * reset go through managed dialogs 1 and 3, which read the pending index and name the adapter set
 * on a row click. The overlay service is bound in onResume and unbound in onPause, so
 * speedoService may be null while a dialog action runs.
 */
package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.AppInfo;
import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;

import java.util.ArrayList;

public class OverlayAppsListActivity extends ListActivity implements View.OnClickListener {
    /**
     * Static so the static adapter's getView can load row icons; it is replaced by a new loader in
     * each onCreate.
     */
    private static AppIconLoader iconLoader = null;
    /**
     * Replaced by the localized string in onCreate; getView shows it in place of the package name.
     */
    private static String notFoundMessage = "Application not found";

	private String deleteDialogMessage = null;
	private String resetDialogMessage = null;
    private AppListAdapter adapter = null;
    private Button addButton = null;
	private int requestCount = 0;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.overlay_apps_list);
        
        iconLoader = new AppIconLoader(this);
        
        adapter = new AppListAdapter(this);
        if(adapter != null){
        	setListAdapter(adapter);
        }
        Resources res = getResources();
        deleteDialogMessage = res.getString(R.string.delete_overap_dialog_message);
        resetDialogMessage = res.getString(R.string.reset_overap_dialog_message);
        notFoundMessage = res.getString(R.string.app_not_found);

        addButton = (Button)findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
        
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
		case 1:
		case 3:
            AlertDialog toast = (AlertDialog) dialog;
            // the dialog is created once and reused, so refresh its message
            if (id == 1) {
                // String.format puts the name the adapter chose for the clicked row into the
                // message.
                toast.setMessage(String.format(deleteDialogMessage, adapter.removeName));
            } else {
                toast.setMessage(String.format(resetDialogMessage, adapter.resetName));
            }
			break;
		case 2:
			break;
		}
    }
    
	@Override
    protected Dialog onCreateDialog(int id) {
		switch(id){
		case 1:
			String message = String.format(deleteDialogMessage, adapter.removeName);
			return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(AppInfo.getAppTitle(getApplicationContext()))
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// -1 means no removal is pending, so a stale confirm does nothing.
                	if(adapter.removeIndex == -1){
						return;
					}
					AppEntry app = adapter.entries.get(adapter.removeIndex);
                	String removedApp = null;
					if(app != null){
						removedApp = app.packageName;
					}
					    // The entry is removed under the list lock before saving, so the saved
					    // list no longer holds it.
					    synchronized(adapter.entries){
                        adapter.entries.remove(adapter.removeIndex);
					    }
                        adapter.saveToPrefs();
                        adapter.notifyDataSetChanged();
                        // The service is told about the removed package and then told to hide the
                        // overlay, but only if it is bound.
                        if(speedoService !=null && removedApp != null){
                        	speedoService.showOverlayText(removedApp);
                            speedoService.hideOverlay();
                        }
                        // Clears the pending index so a later confirm cannot remove a second
                        // entry.
                        adapter.removeIndex = -1;
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
		case 2:
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.dialog_help_limits_list_title)
			.setMessage(R.string.limits_list_help)
			.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		case 3:
			message = String.format(resetDialogMessage, adapter.resetName);
			return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.reset_overapp_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Reset keeps the entry in the list: it calls the entry's reset method, saves,
                	// and tells the service the same way as removal does.
                	if(adapter.resetIndex == -1){
						return;
					}
					AppEntry app = adapter.entries.get(adapter.resetIndex);
                	String resetApp = null;
					if(app != null){
                        app.reset();
						resetApp = app.packageName;
					}
					    adapter.saveToPrefs();
                        adapter.notifyDataSetChanged();
                        if(speedoService !=null && resetApp != null){
                        	speedoService.showOverlayText(resetApp);
                            speedoService.hideOverlay();
                        }
                        adapter.resetIndex = -1;
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
		}

        return null;
    }

	@Override
	public void onClick(View v) {
		if(v == addButton){
			pickApplication();
		}
	}

    /**
     * Does nothing when there is no result intent or it names no component. Otherwise it builds an
     * entry sized to the current screen and lets OverlayManager place it.
     */
    private void addPickedApp(Intent data){
    	if(data != null){
    		ComponentName cn = data.getComponent();
    		if(cn != null){
	    		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		wm.getDefaultDisplay().getMetrics(metrics);
	    		
	    		AppEntry app = new AppEntry(metrics.widthPixels, metrics.heightPixels);
	    		app.packageName = cn.getPackageName();
	    		app.className = cn.getClassName();
	    		
	    		OverlayManager.layoutAppPositions(this, app);
	    		
	    		PackageManager pm = getPackageManager();
	            ResolveInfo info= pm.resolveActivity(data, PackageManager.MATCH_DEFAULT_ONLY);
	            // The visible label comes from resolving the picked intent with the package
	            // manager.
	            app.label = info.loadLabel(pm).toString();
	            
	            synchronized(adapter.entries){
	            	adapter.entries.add(app);
	            }
	            adapter.saveToPrefs();
	            adapter.notifyDataSetChanged();
	            // The new app also becomes the tested app, which switches the overlay mode
	            // preference to 1.
	            saveTestedApp(app.packageName);
	    		
    		}
    	}
    }
    
    /**
     * Writes the overlay mode and the tested package to the active profile, then asks the bound
     * service to show overlay text for that package. An error from the service is logged and not
     * passed on.
     */
    private void saveTestedApp(String pckgName){
    	SharedPreferences prefs = ProfileManager.getActivePrefs(this);
        if(prefs != null){
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt("PREF_OVERLAY_MODE", 1);
        	editor.putString("PREF_OVERLAY_TESTED_APP", pckgName);
        	editor.commit();
         }
        try{
        	if(speedoService !=null){
        		speedoService.showOverlayText(pckgName);
        	}
        }catch(Exception e){
        	Log.e("OverlayAppsListActivity", e.toString());
        }
    }
    

	/**
	 * Opens the system activity chooser listing launcher activities; the pick comes back to
	 * onActivityResult with request code 6.
	 */
	public void pickApplication() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));

	    Resources	res = getResources();
	    // The progress dialog cannot be cancelled and stays up until onActivityResult dismisses
	    // it, or startActivitySafely when the launch throws.
	    progressDialog = ProgressDialog.show(this, 
	    		res.getString(R.string.progress_dlg_working), 
	    		res.getString(R.string.progress_dlg_collect_data), true,	false);

        startActivitySafely(pickIntent, 6);
	}

    /**
     * Both failure branches dismiss the progress dialog and show the same toast, so the screen is
     * never left blocked; the SecurityException branch also logs the intent.
     */
    void startActivitySafely(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        	if (progressDialog != null)
        		progressDialog.dismiss();
        	progressDialog = null;
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
        	if (progressDialog != null)
        		progressDialog.dismiss();
        	progressDialog = null;
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e("OverlayAppsListActivity", "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   	  // Dismissed first for every result, including a cancelled pick.
   	  if(progressDialog != null){
   		  progressDialog.dismiss();
   		  progressDialog = null;
   	  }

       if (resultCode == RESULT_OK) {
           switch (requestCode) {
               case 6: // application picked
            	   addPickedApp(data);
            	   break;
           }
        }
    }        
    
    /**
     * Holds the app entries and draws one row per entry with remove and reset buttons. A button
     * click records which row and name the confirm dialog applies to.
     */
    public static class AppListAdapter extends BaseAdapter implements View.OnClickListener{
    	
    	/**
    	 * Guarded by synchronized blocks on the list itself when it is loaded, saved, added to or
    	 * removed from.
    	 */
    	private ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
    	private Context context = null;
    	private LayoutInflater inflater = null;
    	
    	/**
    	 * -1 means no action is pending; set by onClick and read by the dialog handlers.
    	 */
    	public int removeIndex = -1;
    	public int resetIndex = -1;
    	
    	public String removeName = null;
    	public String resetName = null;
    	
        static class AppViewHolder {
        	TextView appName;
        	TextView appPackage;
            ImageView icon;
            View removeIcon;
            View resetIcon;
        }
    	
		public AppListAdapter(Context ctx) {
			context = ctx;
			inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int index) {
			return entries.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder viewHolder;
			// Rows are inflated once and their child views cached in a holder kept in the view's
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_overlay_item, null);
                viewHolder = new AppViewHolder();
                viewHolder.appName = (TextView) convertView.findViewById(R.id.appName);
                viewHolder.appPackage = (TextView) convertView.findViewById(R.id.appPackage);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
                viewHolder.removeIcon = (ImageView) convertView.findViewById(R.id.remove_icon);
                viewHolder.removeIcon.setOnClickListener(this);
                viewHolder.resetIcon = (ImageView) convertView.findViewById(R.id.reset_icon);
                viewHolder.resetIcon.setOnClickListener(this);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (AppViewHolder)convertView.getTag();
            }
             
             AppEntry entry = entries.get(position);
             
             viewHolder.appName.setText(entry.label);
             viewHolder.appPackage.setText(entry.packageName);
             viewHolder.icon.setImageBitmap(iconLoader.getActivityIcon(new ComponentName(entry.packageName, entry.className), ""));

             if(viewHolder.icon == null){
            	 viewHolder.appPackage.setText(notFoundMessage);
             }
             
             // reset icons are tagged with an offset of 1000 to tell them from remove icons
             viewHolder.removeIcon.setTag(new Integer(position));
             // Example: position 3 tags remove with 3 and reset with 1003, which onClick decodes
             // back to reset index 3.
             viewHolder.resetIcon.setTag(new Integer(position + 1000));
             
             return convertView;
		}
		
		/**
		 * Each entry's keys start with this prefix, its index and an underscore, e.g.
		 * "ovrl_app_2_".
		 */
		public static String prefKeyPrefix(){
			return "ovrl_app_";
		}
		
		/**
		 * Replaces the list with up to PREF_APP_OVERLAY_NUM entries. It returns false only when
		 * index 0 fails to load; a stored count of zero returns true.
		 */
		private boolean loadEntries(SharedPreferences prefs){
			DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

        	boolean result = true;
        	String keyPrefix = prefKeyPrefix();
        	int cnt = prefs.getInt("PREF_APP_OVERLAY_NUM", 0);
        	StringBuilder key = new StringBuilder();
        	synchronized (this.entries){
        		this.entries.clear();
        		for(int i=0; i<cnt; i++){
        			// create a new entry key with current index
        			key.setLength(0);
        			key.append(keyPrefix).append(i).append('_');
        			
        			
        			AppEntry app = new AppEntry(screenWidth, screenHeight);
        			if(app.load(prefs, key.toString())){
        				this.entries.add(app);
        			}else{
        				// stop at the first entry that can't be loaded
        				if(i == 0){
        					result = false;
        				}
        				break;
        			}
        		}
            	// Makes sure the Maps entry is first: when the list is empty or starts with
            	// another package, a default entry is put at index 0 and saved.
            	if(cnt == 0 || this.entries.size() == 0 || !this.entries.get(0).packageName.contentEquals("com.google.android.apps.maps")){
	            	AppEntry appEntry = OverlayManager.createDefaultMapsApp(context);
	            	if(appEntry != null){
	            		this.entries.add(0, appEntry);
	            		saveToPrefs();
	            	}
            	}
            	// A stored Maps entry without a class name gets the Maps activity class and is
            	// saved again.
            	if(this.entries.size()>0 && this.entries.get(0).packageName.contentEquals("com.google.android.apps.maps")){
            		if(entries.get(0).className == null){
            			entries.get(0).className = "com.google.android.maps.MapsActivity";
            			saveToPrefs();
            		}
            	}
            	
            	// A hook called after every load, while the lock is still held; empty in this
            	// class.
            	onEntriesChanged();
        	} //synchronized (this.entries)  
        	return result;
        }
		
		public void onEntriesChanged(){
		}
		
		/**
		 * Clears the keys for indices 0 to size-1 and commits, then writes each entry in list
		 * order plus the count and commits again. Loading reads only as many entries as that
		 * count, so it bounds what is read back.
		 */
		private void saveEntries(SharedPreferences prefs){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				
        		String keyPrefix = prefKeyPrefix();
        		
        		// clean up previous entries
	        	StringBuilder key = new StringBuilder();
        		for(int i=0; i<entries.size(); i++){
        			key.setLength(0);
        			key.append(keyPrefix).append(i).append('_');
        			AppEntry.clearPrefs(editor, key.toString());
        		}
        		editor.commit();
        		
        		int i=0;
        		synchronized (this.entries) {
        		for(AppEntry app:this.entries){
        			key.setLength(0);
        			key.append(keyPrefix).append(i++).append('_');
        			app.save(editor, key.toString());
        		}
        		} //synchronized (this.entries)
        		editor.putInt("PREF_APP_OVERLAY_NUM", entries.size());
        		editor.commit();
			}
		};
		
		/**
		 * Reads from the current profile, while saveToPrefs writes to the active profile.
		 */
		public void reloadEntries(){
        	SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
        	if(prefs != null){
        		loadEntries(prefs);
        	}
		}
		
		public void saveToPrefs(){
        	SharedPreferences prefs = ProfileManager.getActivePrefs(context);
        	if(prefs != null){
        		saveEntries(prefs);
        	}
		}

		@Override
		public void onClick(View v) {
			// Tags of 1000 or more come from reset icons and the rest from remove icons.
			int pos = ((Integer)v.getTag()).intValue();
			if(pos >= 1000){
				pos-=1000;
				resetIndex = pos;
				AppEntry app = entries.get(resetIndex);
				resetName = app.label;
				// Labels shorter than 2 characters fall back to the class name. The dialog is
				// shown for any non-empty name.
				if(resetName.length()<2 ){
					resetName = app.className;
				}
				
				if(resetName.length()>0){
					((Activity)context).showDialog(3);
				}
			}else{
	    		// The remove branch checks the position against the list size before using it.
	    		if(entries.size() > pos){
	    			removeIndex = pos;
	    			AppEntry app = entries.get(pos);
	    			
	    			// The Maps entry cannot be removed: a toast is shown and no dialog opens.
	    			if(app.className != null && app.className.contentEquals("com.google.android.maps.MapsActivity")){
	    				Toast.makeText(context, R.string.delete_maps_warning, Toast.LENGTH_SHORT).show();
	    			}else{
	    				
		    			
		    			removeName = app.label;
		    			// The same fallback and non-empty check as for reset.
		    			if(removeName.length()<2 ){
		    				removeName = app.className;
		    			}
		    			
		    			if(removeName.length()>0){
		    				((Activity)context).showDialog(1);
		    			}
	    			}
	    		}
			}
		}
    }    // class AppListAdapter
    
    @Override
	protected void onPause() {
		super.onPause();
        // The screen counts as visible until it is hidden here, and again from onResume.
        AppInfo.setActivityVisible(this, false);
        unbindSpeedoService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppInfo.setActivityVisible(this, true);
		if(adapter != null){
			// reload from preferences
			adapter.reloadEntries();
		}
		// notify about dirty data
        onContentChanged();
        bindSpeedoService();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int pos = position;
		String appPackage = null;
		String appClass = null;
		// Package and class are read under the list lock; an entry missing either one is not
		// launched.
		synchronized (adapter.entries) {
    			AppEntry app = adapter.entries.get(pos);
    			if(app != null){
    				appPackage = app.packageName;
    				appClass = app.className;
    			}
		} //synchronized (adapter.entries)
		
		if(appPackage == null || appClass == null)
			return;

		// The app is stored as the tested app before launch, whether or not the launch works.
		saveTestedApp(appPackage);
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Needed to start another app's launcher activity as its own task.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.setClassName(appPackage, appClass);

        try {
            startActivity(mainIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, launchFailedMessage, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, launchFailedMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            Toast.makeText(this, launchFailedMessage, Toast.LENGTH_SHORT).show();
        }
	}
	
	
    public String launchFailedMessage = "Unable to launch application";
    private boolean serviceBound = false;
    UlysseSpeedoService speedoService = null;

	/**
	 * The binder is cast to the service's local binder, so binding only works with a service in
	 * the same process.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder _service) {
			// cast the IBinder to get the service instance
			UlysseSpeedoService.LocalBinder binder = (UlysseSpeedoService.LocalBinder) _service;
			speedoService = binder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// serviceBound stays true here, so onPause still calls unbindService.
			speedoService = null;
		}
	};

	private void bindSpeedoService(){
		Intent serviceIntent = new Intent(this, UlysseSpeedoService.class);
		// serviceBound holds what bindService returns, and unbindSpeedoService runs only when it
		// is true.
		serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindSpeedoService(){
		// Unbind from the service
		if(serviceBound) {
			// The service is told the UI is hidden before unbinding. Exceptions from either call
			// are ignored, and serviceBound is cleared either way so no second unbind is tried.
			try{
				if(speedoService !=null){
					speedoService.onUiHidden();
				}
			    unbindService(serviceConnection);
			    speedoService = null;
			}catch(Exception e){
				
			}
			serviceBound = false;
		}
	}
}
