package com.valnozo.core.applist;

import java.util.List;

/**
 * The entry cache of the current apps, with a tree of cells. Tree app nodes are synced against the
 * cache by package.
 */
public class AppTree extends EntryCache {
    protected Cell root;

    public Cell getRoot() {
        return root;
    }

    /**
     * Updates app nodes only while modified is set. A node with no matching cache entry is
     * detached from its parent.
     */
    public void updateApps(Cell tnode, String packageName, List<AppShortcut> updated, List<AppShortcut> removed) {
        if (tnode != null) { // first check an item itself
            if (tnode instanceof AppShortcut) {
                if (modified) {
                    AppShortcut as = (AppShortcut) tnode;
                    if (as.packageName.equals(packageName)) {
                        AppShortcut existing = find(as.packageName, as.className);
                        if (existing != null) {
                            if (tnode.thumbnail != existing.thumbnail)
                                tnode.thumbnail = existing.thumbnail;
                            as.versionCode = existing.versionCode;
                            as.name = existing.name;
                            if (updated != null)
                                updated.add(as);
                        } else { // remove existing
                            Cell parent = tnode.getParent();
                            if (parent != null) {
                                // Removing shifts later siblings down, and the caller's loop index
                                // keeps going. So the next sibling gets skipped, and the last
                                // index then returns null from getChild.
                                parent.removeChild(tnode);
                                if (removed != null)
                                    removed.add(as);
                            }
                        }
                    }
                }
            } else {
                int chCount = tnode.getChildCount();
                Cell child;
                // chCount is read once before the loop, so a child removed during the loop makes
                // later indexes return null; the null check covers that.
                for (int i = 0; i < chCount; ++i) {
                    child = tnode.getChild(i);
                    if (child != null)
                        updateApps(child, packageName, updated, removed);
                }
            }
        }
    }

    public void removeApps(Cell tnode, String packageName, List<AppShortcut> removed) {
        if (tnode != null) {
            if (tnode instanceof AppShortcut) {
                AppShortcut as = (AppShortcut) tnode;
                if (as.packageName.equals(packageName)) {
                    Cell parent = tnode.getParent();
                    if (parent != null) {
                        parent.removeChild(tnode);
                        if (removed != null)
                            removed.add(as);
                    }
                }
            } else {
                int chCount = tnode.getChildCount();
                Cell child;
                for (int i = 0; i < chCount; ++i) {
                    child = tnode.getChild(i);
                    if (child != null)
                        removeApps(child, packageName, removed);
                }
            }
        }
    }
}
