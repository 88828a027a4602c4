/*
 * Keeps a dashboard tree of folder, app, shortcut and preference cells in step with installed
 * packages and shared preferences, on top of the base app observer. A loader posted to the shared
 * worker reads the cached or default workspace through the adapter and notifies the load listener.
 * It then runs the base loader and refreshes each app cell against the resolved app list before
 * notifying the update listener. Package tasks do the base work first, then update or drop
 * matching app cells and post the collected lists to the handler. Stopping saves the tree and
 * application data.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.applauncher.AppIconLoader;

import java.util.ArrayList;
import java.util.List;

public class DashboardObserver extends AppObserver {
	private static final String TAG = "DashboardObserver"; 

	public interface DashboardDataUpdatedListener extends AppDataUpdatedListener {
		public void onShortcutUpdated(CellNode root);
		public void onWorkspaceUpdated(CellNode root);
	}

	public interface DashboardDataLoadedListener {
		public void onWorkspaceLoaded(CellNode root);
	}
	
	protected DashboardLoader mDLoaderTask=null;
	protected DashboardDataUpdatedListener mDashboardUpdatedListener;
	protected DashboardDataLoadedListener mDashboardLoadedListener;
	protected SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = null;

	public DashboardObserver(Context context) {

		mContext = context;
		
		mPackageManager = context.getPackageManager();
		mAppIntent = getAppIntent();
		// fool the list to hold all apps
		mAppIntent.setComponent(null);
		mShortcutIntent = getShortcutIntent();
		
		mIconManager = new AppIconLoader(mContext);
		
		// Every cast to DashboardAdapter in this class relies on this adapter type.
		mAppAdapter = new DashboardAdapter(context, mIconManager, mPackageManager);
		
		SharedPreferences prefs = context.getSharedPreferences(DashboardAdapter.PREF_NAME, Context.MODE_PRIVATE);
		// Kept in a field because SharedPreferences holds registered listeners only weakly; a
		// local listener could be collected and stop receiving changes.
		mPrefListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
				final String keyVal = key;
				final SharedPreferences shPref = prefs;
				// The lookup runs on the same worker that loaders are posted to, so it is queued
				// behind any tree loading in progress.
				sWorker.post(new Runnable() {
					@Override
					public void run() {
						PrefNode prefNode = ((DashboardAdapter)mAppAdapter).findPrefNode(keyVal);
						if (prefNode != null) {
							// update if strings are different
							String newValue = shPref.getString(keyVal, prefNode.value);
							if (!newValue.equalsIgnoreCase(prefNode.value)) {
								prefNode.togglePreference(mContext);
								mDashboardUpdatedListener.onShortcutUpdated(prefNode);
							}
						}
					}
				});
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(mPrefListener);
    }

	public void setDashboardLoadedListener(DashboardDataLoadedListener loadListener) {
		mDashboardLoadedListener=loadListener;
	}

	public void setDashboardUpdatedListener(DashboardDataUpdatedListener updateListener) {
		mDashboardUpdatedListener=updateListener;
	}

	/**
     * Starts a thread to load application items in the background
     */
	public void startDashboardLoader() {
		Log.d(TAG, "startDashboardLoader");
		// Under mLock the previous loader is asked to stop before its replacement is stored and
		// posted, so repeated calls leave only the newest task referenced.
		synchronized(mLock) {
			DashboardLoader oldTask = mDLoaderTask;
			if (oldTask != null) {
				Log.d(TAG, "stopLocked on old task");
				oldTask.stopLocked();
			}
			mDLoaderTask = new DashboardLoader(mContext);
			sWorker.post(mDLoaderTask);
		}
	}
	/**
	 * 
	 * @param packages
	 * @param updated
	 * @param removed
	 */
	protected void updateDashboardByPackages(String[] packages, List<AppNode> updated, List<AppNode> removed) {
		// Each package causes a full walk of the tree. With three packages the tree is walked
		// three times, and every app cell of a package is refreshed or, if no longer resolvable,
		// removed.
		final int N = packages.length;
		for (int i=0; i<N; i++) {
			((DashboardAdapter)mAppAdapter).updateDashboardData(((DashboardAdapter)mAppAdapter).getRootFolder(), packages[i], updated, removed);
		}
	}

	/**
	 * 
	 * @param packages
	 * @param removed
	 */
	protected List<AppNode> removePackagesFromDashboard(String[] packages, List<AppNode> removed) {
		final int N = packages.length;
		for (int i=0; i<N; i++) {
			((DashboardAdapter)mAppAdapter).removePackageFromDashboard(((DashboardAdapter)mAppAdapter).getRootFolder(), packages[i], removed);
		}
		// Results come back only through the removed list; the return value is always null.
		return null;
	}


	@Override
	protected PackageUpdatedTask getPackageUpdateTask(int op, String[] packages) {
		return new DashboardPackageUpdatedTask(op, packages);
	}

	protected class DashboardPackageUpdatedTask extends PackageUpdatedTask {
		public DashboardPackageUpdatedTask(int op, String[] packages) {
			super(op, packages);
		}
		public void run() {
			super.run();
			
			// Both lists are filled on this thread before any post, and they are final so the
			// posted runnable can read them after run returns.
			final List<AppNode> removed = new ArrayList<AppNode>();
			final List<AppNode> updated = new ArrayList<AppNode>();
			// Op 2 refreshes matching app cells, ops 3 and 4 remove every cell of the packages,
			// and any other op does only the base work.
			switch (mOp) {
				case 2:
					updateDashboardByPackages(mPackages, updated, removed);
					if (mDashboardUpdatedListener != null && (removed.size() > 0 || updated.size() > 0)) {
						// Listener callbacks go through mHandler rather than running on the worker
						// thread; removals are reported before updates.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								
								if (removed.size() > 0) {
									mDashboardUpdatedListener.onAppRemoved(removed, removed.size());
								} 
				
								if (updated.size() > 0) {
									mDashboardUpdatedListener.onAppsUpdated(updated, updated.size());
								}
							}
						});
					}
					break;
				case 3:
				case 4:
					removePackagesFromDashboard(mPackages, removed);
					if (mDashboardUpdatedListener != null && removed != null && removed.size() > 0) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mDashboardUpdatedListener.onAppRemoved(removed, removed.size());
							}
						});
					}
					break;
			}
		}
	}

	protected void loadAllDashboardData() {
		startDashboardLoader();
	}
	/**
	 * saves all dashboard data into xml
	 */
	public void saveDashboardData() {
		((DashboardAdapter)mAppAdapter).writeDashboardData();
		// Dashboard XML and shortcut icons are written first, then the application data.
		saveApplicationsData();
	}

	/**
	 * update icon's by comparing saved icon's with the resolved list information
	 */
	protected void updateDashboardData() {
		((DashboardAdapter)mAppAdapter).updateDashboardData(((DashboardAdapter)mAppAdapter).getRootFolder());
	}
    /**
     * removes the item from the dashboard unless it is the root or a fixed item
     * @param node
     */
    public void removeFromWorkspace(CellNode node) {
    	CellNode root=((DashboardAdapter)mAppAdapter).getRootFolder();
    	// The root, fixed cells and null input are left alone; the adapter then removes the
    	// children before the node itself.
    	if(node != null && root != null && node != root && !node.isFixed()) {
    		((DashboardAdapter)mAppAdapter).removeFromWorkspace(node);
    	}
    }

    public void stopObserving() {
		super.stopObserving();
		// save all dashboard info
		saveDashboardData();
    }

	protected class DashboardLoader extends Loader {
		public DashboardLoader(Context context) {
			super(context);
		}
		/**
		 * The load listener gets the tree before app data is loaded, so app cells may carry
		 * default icons until the refresh after super.run replaces them.
		 */
		public void run() {
			// fetch the dashboard from the local resource
			((DashboardAdapter)mAppAdapter).readDashboardData();
			if (mDashboardLoadedListener != null) {
				mDashboardLoadedListener.onWorkspaceLoaded(((DashboardAdapter)mAppAdapter).getRootFolder());
			}
			
			// if we have not stopped yet, load applications and update dashboard
			super.run();
			
			//icons verification
			((DashboardAdapter)mAppAdapter).updateDashboardData(((DashboardAdapter)mAppAdapter).getRootFolder());
			if (mDashboardUpdatedListener != null) {
				mDashboardUpdatedListener.onWorkspaceUpdated(((DashboardAdapter)mAppAdapter).getRootFolder());
			}
		}
	}
}
