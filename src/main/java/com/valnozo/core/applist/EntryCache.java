package com.valnozo.core.applist;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps the list of app shortcuts. Lookups and removals on primary do nothing while it is null;
 * removeByName also searches secondary.
 */
public class EntryCache {

	protected boolean modified = false;

	private List<AppShortcut> primary = new ArrayList<AppShortcut>();
	private List<AppShortcut> secondary;

	/**
	 * @return the primary
	 */
	public List<AppShortcut> getPrimary() {
		return primary;
	}

	public void add(AppShortcut app) {
        insertSorted(app, primary);
	}

	/**
	 * 
	 * @param name
	 *            - package name to look for and to remove
	 * @return list of removed apps
	 */
	public List<AppShortcut> removeByName(String name) {
		// Stays null when nothing matches, so callers must treat null as "none removed", not
		// expect an empty list.
		List<AppShortcut> res = null;

		if (primary != null) {
			for (ListIterator<AppShortcut> i = primary.listIterator(); i
					.hasNext();) {
				final AppShortcut entry = i.next();
				if (entry.packageName.equals(name)) {
					if (res == null)
						res = new ArrayList<AppShortcut>();
					res.add(entry);
					// Removing through the iterator keeps the scan valid; List.remove here would
					// throw ConcurrentModificationException on the next step.
					i.remove();
				}
			}
		}

		if (secondary != null) {
			for (ListIterator<AppShortcut> i = secondary.listIterator(); i
					.hasNext();) {
				final AppShortcut entry = i.next();
				if (entry.packageName.equals(name)) {
					if (res == null)
						res = new ArrayList<AppShortcut>();
					res.add(entry);
					i.remove();
				}
			}
		}

		return res;
	}

	/**
	 * removes application from the list of selected apps
	 * 
	 * @param app
	 *            - application shortcut to remove
	 */
	public void remove(AppShortcut app) {
		if (primary != null) {
			primary.remove(app);
		}
	}

	/**
	 * copies mutable values of the application shortcut
	 * 
	 * @param that
	 *            - destination application shortcut
	 * @param newApp
	 *            - source application shortcut
	 */
    public void copyState(AppShortcut that, AppShortcut newApp) {
        that.thumbnail = newApp.thumbnail;
        that.name = newApp.name;
    }

	/**
	 * 
	 * @param packageName
	 *            - package name of the requested application
	 * @param className
	 *            - class name of the requested application
	 * @return according application found in data structures
	 */
	public AppShortcut find(String packageName, String className) {
		AppShortcut res = null;
		if (primary != null) {
			// Scans from the end, so when duplicates exist the last matching entry wins.
			for (int i = primary.size() - 1; i >= 0; --i) {
				final AppShortcut entry = primary.get(i);
				if (entry.className.equals(className)
						&& entry.packageName.equals(packageName)) {
					res = entry;
					break;
				}
			}
		}
		return res;
	}


    protected void insertSorted(AppShortcut entry, List<AppShortcut> listToSort) {
        if (listToSort != null) {
            // Walks backwards from the tail and inserts after the first entry that does not sort
            // after the new one. If none does, or the list is empty, it goes at the front.
            int idx = listToSort.size() - 1;
            while (idx >= 0) {
                AppShortcut ae = listToSort.get(idx);
                if (entry.compareByLabel(ae) >= 0) {
                    listToSort.add(idx + 1, entry);
                    return;
                }
                --idx;
            }
            listToSort.add(0, entry);
        }
    }
}
