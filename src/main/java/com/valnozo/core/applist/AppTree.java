/*
 * Keeps shortcut tiles in a Cell tree in step with cached app entries. Both walks go depth-first
 * from a given cell, treating each AppShortcut as a leaf and any other cell as a container, and
 * they only touch leaves whose packageName matches. updateApps copies thumbnail, version and label
 * from the entry that find returns, and it detaches leaves that have no entry. removeApps detaches
 * every matching leaf. Affected shortcuts are appended to caller lists, which may be null.
 */
package com.valnozo.core.applist;

import java.util.List;

public class AppTree extends EntryCache {
    protected Cell root;

    public Cell getRoot() {
        return root;
    }

    public void updateApps(Cell tnode, String packageName, List<AppShortcut> updated, List<AppShortcut> removed) {
        if (tnode != null) { // first check an item itself
            if (tnode instanceof AppShortcut) {
                // While modified is false no shortcut is touched, so both lists come back
                // unchanged.
                if (modified) {
                    AppShortcut as = (AppShortcut) tnode;
                    if (as.packageName.equals(packageName)) {
                        // A match needs both the package name and the class name.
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
                                // Removing shifts later siblings down, so the caller's loop
                                // checks the same index again.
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
                // A child removed during the loop shifts later ones down, so the same index is
                // checked again and chCount shrinks with it.
                for (int i = 0; i < chCount; ++i) {
                    child = tnode.getChild(i);
                    if (child != null) {
                        updateApps(child, packageName, updated, removed);
                        // A detached child is detected by identity. With children [A, B, C], if A
                        // is removed, getChild(0) now returns B, so i drops back to 0 and chCount
                        // goes from 3 to 2, and B is visited next.
                        if (tnode.getChild(i) != child) {
                            --i;
                            --chCount;
                        }
                    }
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
                    if (child != null) {
                        removeApps(child, packageName, removed);
                        // This is the same index correction as in updateApps. Removals deeper in
                        // the subtree do not shift this cell's own children.
                        if (tnode.getChild(i) != child) {
                            --i;
                            --chCount;
                        }
                    }
                }
            }
        }
    }
}
