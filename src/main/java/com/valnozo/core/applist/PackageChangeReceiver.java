/*
 * Listens for package added, changed and removed broadcasts and keeps the registry in step with
 * the installed activities. onReceive turns each broadcast into a LoadTask type and posts it to
 * one static background thread, so tasks run one at a time off the main thread. Each task queries
 * the package manager with a copy of baseIntent limited to one package. It then adds, replaces or
 * removes AppShortcut entries in the registry and posts the resulting lists to the listener
 * through uiHandler.
 */
package com.valnozo.core.applist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.valnozo.core.applauncher.IconUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageChangeReceiver extends BroadcastReceiver {
	
   /**
    * None of these fields is assigned in this class; the tasks read them on the observer thread,
    * and listener may be null.
    */
   protected Context context;
   protected Handler uiHandler;
   protected PackageManager packageManager;
   protected AppListener listener;
   protected EntryCache registry;
   protected Intent baseIntent;

   /**
    * Created and started once when the class loads; tasks posted through postTask run on its
    * looper in posting order.
    */
   protected static final HandlerThread observerThread = new HandlerThread("observer-loader");
   protected static final Handler observerHandler;
   static {
       observerThread.start();
       observerHandler = new Handler(observerThread.getLooper());
   }
   
   protected List<ResolveInfo> queryActivities (Intent intent) {
	   return  packageManager.queryIntentActivities(intent, 0);
   }
   
   /**
    * Returns a list of application info that match the specified package name.
    * 
    */
   protected List<ResolveInfo> queryPackageActivities (final String packageName) {
       // Copies baseIntent so that setting the package leaves the template unchanged; a null query
       // result becomes an empty list.
       final Intent mainIntent = new Intent(this.baseIntent);
       mainIntent.setPackage (packageName);
       List<ResolveInfo> appInfoList = queryActivities (mainIntent);
       if (appInfoList == null) {
    	   appInfoList = new ArrayList<ResolveInfo>();
       }
       
       return appInfoList;
   }

   /**
    * Matches by activity class name only, without comparing the package.
    */
   protected boolean containsComponent (List<ResolveInfo> resList, AppShortcut packAppInfo) {
       boolean found = false;
       for (ResolveInfo info : resList) {
           if (info.activityInfo.name.equals (packAppInfo.className)) {
               found = true;
               break;
           }
       }
       return found;
   }

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		int updType = 0; 

		if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_PACKAGE_ADDED.equals(action)) {

			final String pkgName = intent.getData().getSchemeSpecificPart();
			final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

			if (pkgName == null || pkgName.length() == 0) {
				// they sent us a bad intent
				return;
			}
			

            // Type 1 adds, 2 syncs and 3 removes. A removal with EXTRA_REPLACING is ignored, since
            // the added broadcast that follows an update carries the same flag and is handled as
            // type 2.
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            	updType = 2;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (!replacing) {
	                updType = 3;
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (!replacing) {
	                updType = 1;
                } else {
                	// a reinstalled package is handled as an update
                	updType = 2;
                }
            }

            if (updType != 0){
            	LoadTask task = createTask (updType, new String[]{pkgName});
            	postTask (task);
            }
		}

	}

    /**
     * Factory for the task; subclasses can override it to return a LoadTask subclass.
     */
    protected LoadTask createTask(int taskType, String [] packageNames) {
		return new LoadTask (taskType, packageNames);
	}

	void postTask (LoadTask task) {
    	observerHandler.post(task);
    }
	
    /**
     * Creates and registers a shortcut for each resolved activity of each package and returns them
     * in one list. It returns null when no package resolves any activity; if packages a and b
     * resolve 2 and 0 activities, the result holds 2 entries.
     */
    protected List<AppShortcut> loadNewApps (String [] packageNames) {
    	List<AppShortcut> newApps = null;
    	for (String packageName : packageNames) {
	        // collect components
	        final List<ResolveInfo> appInfoList = queryPackageActivities (packageName);
	        List<AppShortcut> appList = null;
	
	        if(appInfoList.size() > 0) {
	        	appList = new ArrayList<AppShortcut>();
	            for (ResolveInfo app : appInfoList) {
	                Bitmap thumb = IconUtils.makeIcon(app.loadIcon(packageManager), context);
	                AppShortcut appinfo = new AppShortcut(packageManager, app, thumb, Intent.ACTION_MAIN);
	                registry.add(appinfo);
	                appList.add(appinfo);
	            }
	        }
	
			if (appList != null) {
				if (newApps != null) {
					newApps.addAll(appList);
				} else {
					newApps = appList;
				}
			}
    	}
	    	
		return newApps;
    }
    
    /**
     * Fills the three caller-owned lists with what was removed, added and changed in the registry
     * for each package.
     */
    protected void syncApps (String [] packageNames,
    		   List<AppShortcut> deletedApps,
    		   List<AppShortcut> addedApps,
    		   List<AppShortcut> changedApps) {
    	for (String pkg : packageNames) {
	        // collect components
	        final List<ResolveInfo> appInfoList = queryPackageActivities (pkg);
	
	        if(appInfoList.size() > 0) {
	       		// delete activities which are not in this package anymore
	       		List<AppShortcut> oldInPkg = registry.getPrimary(); 
	       		// Iterates from the end so that removing an entry cannot shift unvisited ones if
	       		// getPrimary returns the registry's live list.
	       		for (int j = oldInPkg.size() - 1; j >=0; j--) {
	       			AppShortcut info = oldInPkg.get(j);
	       			if (pkg.equals(info.packageName) && !containsComponent (appInfoList, info)) {
	       				deletedApps.add(info);
	       				registry.remove(info);
	       			}
	       		}
	       		       		
	            // load/reload activities
	            final int len = appInfoList.size();
	            for (int i = 0; i < len; i++) {
	            	ResolveInfo app = appInfoList.get(i);
	            	AppShortcut oldPac = registry.find (app.activityInfo.applicationInfo.packageName,
	                		app.activityInfo.name);
	                Bitmap thumb = IconUtils.makeIcon(app.loadIcon(packageManager), context);
	                // For a component already known, a fresh shortcut with the current label and
	                // icon is passed with the old one to registry.copyState and reported as
	                // changed.
	                if (null == oldPac) {
	                    AppShortcut appinfo = new AppShortcut(packageManager, app, thumb, Intent.ACTION_MAIN);
	                    registry.add(appinfo);
                        addedApps.add(appinfo);
	                }
	                else {
	                	AppShortcut newPac = new AppShortcut(packageManager, app, thumb, Intent.ACTION_MAIN);
	                	registry.copyState(oldPac, newPac);
                        changedApps.add(newPac);
	                }
	            }
	
	        } else {
	        	// A package that no longer resolves any activity loses all its registry entries.
	        	List<AppShortcut> appList = registry.removeByName(pkg);
	        	if (appList != null)
	        		deletedApps.addAll(appList);
	        }
    	}
    	// Set after every call, even when no list changed.
    	registry.modified = true;

    }

    /**
     * Returns null when nothing matched.
     */
    protected List<AppShortcut> removeApps(String[] packageNames) {
        List<AppShortcut> deletedApps = null;
	    // Merges per-package removal lists, reusing the first non-null list as the result.
	    for (String pkg : packageNames){
	    	List<AppShortcut> appList = registry.removeByName(pkg);
	    	if (appList != null) {
	    		if (deletedApps != null) {
	    			deletedApps.addAll(appList);
	    		} else {
	    			deletedApps = appList;
	    		}
	    	}
	    }

	    return deletedApps;
    }

    protected class LoadTask implements Runnable {

    	int taskType = 0;
    	String [] packages;
    	
    	public LoadTask (int updType, String [] packages) {
    		this.taskType = updType;
    		this.packages = packages;
    	}

		@Override
		public void run() {   	
			// Types 3 and 4 both remove, though onReceive only creates types 1 to 3. The removal
			// case falls through to default, which only breaks.
			switch (this.taskType) {
				case 1:
		            final List<AppShortcut> apps = loadNewApps (packages);
		    		if(listener != null && apps != null && apps.size() > 0) {
		    			// The listener is called on uiHandler and only for a non-empty result.
		    			uiHandler.post(new Runnable () {
	    	        		public void run() {
	    	        			listener.onAppsAdded(apps, apps.size());
	    	        		}
		    			});
		    		}
					break;

				case 2:
					final List<AppShortcut> removedApps = new ArrayList<AppShortcut> ();
					final List<AppShortcut> addedApps = new ArrayList<AppShortcut> ();
					final List<AppShortcut> changedApps = new ArrayList<AppShortcut> ();
					syncApps (packages, removedApps, addedApps, changedApps);
		    		if(listener != null && (addedApps.size() > 0 || removedApps.size() > 0 || changedApps.size() > 0)) {
		    			// One UI message runs the callbacks in the order removed, added, changed.
		    			uiHandler.post(new Runnable () {
	    	        		public void run() {
	    	        			if(removedApps.size() > 0) {
	    	        				listener.onAppsRemoved(removedApps, removedApps.size());
	    	        			}
	    	        			if(addedApps.size() > 0) {
	    	        				listener.onAppsAdded(addedApps, addedApps.size());
	    	        			}
	    	        			if(changedApps.size() > 0) {
	    	        				listener.onAppsChanged (changedApps, changedApps.size());
	    	        			}
	    	        		}
		    			});
		    		}
					break;
				case 3:
				case 4:
		            final List<AppShortcut> deletedApps = removeApps(packages);
		    		if(listener != null && deletedApps != null && deletedApps.size() > 0) {
		    			uiHandler.post (new Runnable () {
	    	        		public void run() {
	    	        			listener.onAppsRemoved(deletedApps, deletedApps.size());
	    	        		}
		    			});
		    		}
				default:
					break;
			}
		}
    }
    
    /**
     * In the calls made here, amount always equals the list size.
     */
    public interface AppListener {
        void onAppsChanged(List <AppShortcut> apps, int amount);
        void onAppsAdded(List <AppShortcut> apps, int amount);
        void onAppsRemoved(List <AppShortcut> apps, int amount);
    }
}
