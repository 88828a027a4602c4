/*
 * Receives package change tasks and applies them to an AppTree rooted at the given cell, then
 * reports the changed shortcuts to a LoadListener. createTask wraps each change in a
 * PackageUpdateTask. Its run calls super.run, then loadApps or removeApps, which walk the tree
 * once per package name and fill the removed and updated lists. The listener is called through
 * uiHandler, so the tree changes on the task's thread while the callbacks run on the handler's
 * thread.
 */
package com.valnozo.core.applist;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class AppLoader extends PackageChangeReceiver {
    public interface LoadListener extends AppListener {
        
    }

    public interface LoaderTag {
        
    }
    
    protected LoadListener loadListener;

    /**
     * Keeps the app tiles under root in step with the installed packages; callbacks arrive on the
     * thread that creates the loader.
     */
    public AppLoader(Context context, Cell root, LoadListener listener) {
        this.context = context;
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one.
        uiHandler = new Handler();
        packageManager = context.getPackageManager();
        AppTree tree = new AppTree();
        tree.root = root;
        // registry is held as an AppTree because loadApps and removeApps cast it back to that
        // type.
        registry = tree;
        baseIntent = new Intent(Intent.ACTION_MAIN);
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The same listener is kept twice: once as listener for the superclass and once as
        // loadListener, which is what the update task calls.
        this.listener = listener;
        loadListener = listener;
    }
    
    /**
     * Walks the whole tree once per package. Shortcuts that still have a cache entry are refreshed
     * into updated, and the rest of that package go into removed.
     */
    protected void loadApps(String[] packages, List<AppShortcut> updated, List<AppShortcut> removed) {
        int size = packages.length;
        for (int i = 0; i < size; ++i) {
            ((AppTree)registry).updateApps(((AppTree)registry).getRoot(), packages[i], updated, removed);
        }
    }

    protected List<AppShortcut> removeApps(String[] packages, List<AppShortcut> removed) {

        int size = packages.length;
        for (int i = 0; i < size; ++i) {
            ((AppTree)registry).removeApps(((AppTree)registry).getRoot(), packages[i], removed);
        }
        return null;
    }

    @Override
    protected PackageChangeReceiver.LoadTask createTask(int action, String[] pkgs) {
        return new PackageUpdateTask(action, pkgs);
    }

    protected class PackageUpdateTask extends PackageChangeReceiver.LoadTask {

        public PackageUpdateTask(int intentAction, String[] pkgs) {
            super(intentAction, pkgs);
        }

        @Override
        public void run() {
            super.run();
            // Both lists are final so the posted Runnable can read them, and this thread stops
            // touching them before it posts.
            final List<AppShortcut> removed = new ArrayList<AppShortcut>();
            final List<AppShortcut> updated = new ArrayList<AppShortcut>();
            switch (taskType) {
            case 2:
                // refresh the apps of the given packages
                loadApps(packages, updated, removed);
                if (loadListener != null && (removed.size() > 0 || updated.size() > 0)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Removals are reported before additions.
                            if (removed.size() > 0)
                                loadListener.onAppsRemoved(removed, removed.size());
                            if (updated.size() > 0)
                                loadListener.onAppsAdded(updated, updated.size());
                        }

                    }
                    );
                }
                break;

            case 3:
            case 4:
                // drop the apps of the given packages
                removeApps(packages, removed);
                if (loadListener != null && removed != null && removed.size() > 0) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onAppsRemoved(removed, removed.size());
                        }

                    }
                    );
                }
                break;

            default:
                break;
            }
        }
    }
}
