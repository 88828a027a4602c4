/*
 * Lists the activities that can handle an intent as rows for a list view, and turns a chosen row
 * back into a launch intent. The constructor does all the building once. It queries the package
 * manager and keeps the leading run of matches that share the first match's priority and default
 * flag. It sorts them by display name, puts any caller-supplied intents first, then groups equal
 * labels so addLabelGroup can add a telling subtitle. getView and bindView later read the built
 * rows, and getIntentAt rebuilds an explicit intent from one.
 */
package com.valnozo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ResolverAdapter extends BaseAdapter {
	/**
	 * Template for launch intents: a copy of the caller's intent, or a plain-text send intent when
	 * none is given, with its component cleared.
	 */
	private final Intent baseIntent;
	private int itemLayout;
	private int labelId;
	private int subtitleId;
	private int iconId;
	private PackageManager packageManager;
	private final LayoutInflater inflater;
	/**
	 * Rows in display order. It stays null when the query returns no matches, so getCount then
	 * reports 0 and getResolveInfo and getIntentAt return null.
	 */
	private List<AppInfo> items;
    public ResolverAdapter(Context context, Intent intent, Intent[] initialIntents,
            int labelId, int subtitleId, int iconId, int itemEntryLayout) {
    	inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	if (intent == null) {
    		baseIntent = new Intent(Intent.ACTION_SEND);
    		baseIntent.setType("text/plain");
    	}
    	else {
    		baseIntent = new Intent(intent);
    	}
        PackageManager pm = context.getPackageManager();
        this.packageManager = pm;
        this.labelId = labelId;
        this.subtitleId = subtitleId;
        this.iconId = iconId;
        this.itemLayout = itemEntryLayout;
        baseIntent.setComponent(null);
        

        // The query uses the caller's intent when one is given, otherwise the default send intent.
        List<ResolveInfo> rList = pm.queryIntentActivities(intent != null ? intent : baseIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // Queries are sorted by priority. Walk through the list and
        // remove any that have lower priority than the first one.
        if (rList != null) {
            int N = rList.size();
            if (N > 0) {
                ResolveInfo r0 = rList.get(0);
                // At the first entry whose priority or default flag differs from entry 0, the
                // inner loop drops it and every later entry. N shrinks to i, so the outer loop
                // ends. Example: priorities 5, 5, 3, 5 leave only the first two.
                for (int i=1; i<N; i++) {
                    ResolveInfo ri = rList.get(i);
                    if (r0.priority != ri.priority ||
                                r0.isDefault != ri.isDefault) {
                        while (i < N) {
                            rList.remove(i);
                            N--;
                        }
                    }
                }

                // Sorting by display name puts entries with equal labels next to each other, which
                // the grouping pass below relies on.
                if (N > 1) {
                    // Sort the remaining matches by display name.
                    Collections.sort(rList, new ResolveInfo.DisplayNameComparator(pm));
                }
                
                items = new ArrayList<AppInfo>();
                
                // First put the initial items at the top.
                if (initialIntents != null) {
                    for (int i = 0; i < initialIntents.length; i++) {
                        Intent ii = initialIntents[i];
                        if (ii == null) {
                            continue;
                        }
                        // An intent that resolves to no activity is logged and skipped rather than
                        // shown.
                        ActivityInfo ai = ii.resolveActivityInfo(pm, 0);
                        if (ai == null) {
                            Log.w("ResolverActivity", "No activity found for " + ii);
                            continue;
                        }
                        ResolveInfo ri = new ResolveInfo();
                        ri.activityInfo = ai;
                        if (ii instanceof ParcelableIntent) {
                        	ParcelableIntent pii = (ParcelableIntent)ii;
                        	ri.labelRes = pii.getPriority();
                        	ri.nonLocalizedLabel = pii.getLabel();
                        	ri.icon = pii.getCount();
                        }
                        // These rows carry their own intent, which getIntentAt copies in place of
                        // baseIntent.
                        items.add(new AppInfo(ri, ri.loadLabel(context.getPackageManager()), null, ii));
                    }
                }

                // Then add the resolved activities, grouped by label.

                r0 = rList.get(0);
                // start marks the first index of the current run of equal labels, and a null label
                // falls back to the package name. Each time the label changes, the finished run
                // [start, i-1] goes to addLabelGroup. Example: labels Mail, Mail, Notes give group
                // 0–1 inside the loop, then 2–2 after it.
                int start = 0;
                CharSequence r0Label = r0.loadLabel(pm);
                for (int i=1; i<N; i++) {
                    if (r0Label == null) {
                        r0Label = r0.activityInfo.packageName;
                    }
                    ResolveInfo ri = rList.get(i);
                    CharSequence riLabel = ri.loadLabel(pm);
                    if (riLabel == null) {
                        riLabel = ri.activityInfo.packageName;
                    }
                    if (riLabel.equals(r0Label)) {
                        continue;
                    }
                    addLabelGroup(rList, start, i-1, r0, r0Label);
                    r0 = ri;
                    r0Label = riLabel;
                    start = i;
                }

                // Process last package
                addLabelGroup(rList, start, N-1, r0, r0Label);
            }
        }
    }

    /**
     * Adds one row for each entry in ril[start..end], inclusive, all sharing r0Label.
     */
    private void addLabelGroup(List<ResolveInfo> ril, int start, int end,
            ResolveInfo r0, CharSequence r0Label) {
        final int NA = end - start + 1;
        // A lone entry needs no subtitle.
        if (NA == 1) {
            // No duplicate labels. Use label for entry at start
            items.add(new AppInfo(r0, r0Label, null, null));
        }
        else {
            boolean duplicateLabels = false;
            // A null or repeated application label means app labels can't tell the group apart, so
            // package names become the subtitles instead.
            CharSequence pkgLabel = (r0.activityInfo.applicationInfo.loadLabel(
                    packageManager));
            if (pkgLabel == null) {
                duplicateLabels = true;
            }
            if (!duplicateLabels) {
                // Check that the application labels of the group are all distinct.
                HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                duplicates.add(pkgLabel);
                for (int i=start+1; i<=end; i++) {
                    ResolveInfo ri = ril.get(i);
                    CharSequence jPkgLabel = (ri.activityInfo.applicationInfo.loadLabel(
                            packageManager));
                    if (jPkgLabel == null || duplicates.contains(jPkgLabel)) {
                        duplicateLabels = true;
                        break;
                    }
                    duplicates.add(jPkgLabel);
                }
                duplicates.clear();
            }
            
            // Tell entries apart by application label, or by package name if those clash.

            for (int i=start; i<=end; i++) {
                ResolveInfo ri = ril.get(i);
                // Example: two "Share" activities from apps labelled Notes and Mail get those app
                // labels as subtitles. If both apps were labelled Notes, each row shows its
                // package name.
                if (duplicateLabels) {
                    items.add(new AppInfo(ri, r0Label, ri.activityInfo.packageName, null));
                }
                else {
                    items.add(new AppInfo(ri, r0Label,
                            ri.activityInfo.applicationInfo.loadLabel(
                                    packageManager), null));
                }
            }
        }
    }

    /**
     * position must be below getCount(), or List.get throws.
     */
    public ResolveInfo getResolveInfo(int position) {
        return items == null ? null : items.get(position).resolveInfo;
    }


    /**
     * Builds the launch intent for the entry at the given position.
     */

    public Intent getIntentAt(int position) {
        if (items == null) { 
            return null;
        }
        
        AppInfo ai = items.get(position);
        
        // Works on a copy, so the flags and component set here don't change the stored intents;
        // FORWARD_RESULT passes any result request on to the chosen activity.
        Intent intent = new Intent(ai.intent != null ? ai.intent : baseIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo actInfo = ai.resolveInfo.activityInfo;
        // The explicit component sends the launch straight to this row's activity.
        intent.setComponent(new ComponentName(
                actInfo.applicationInfo.packageName, actInfo.name));
        
        return intent;        
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the position itself; row data is read through getResolveInfo or getIntentAt.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
    	return position; 
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        
        // Reuses a recycled row when offered. Otherwise it inflates without attaching, since the
        // list adds the row itself.
        if (convertView == null) {
            view = inflater.inflate(
                this.itemLayout, parent, false);
        } else {
            view = convertView;
        }
        
        bindView(view, items.get(position), labelId, subtitleId, iconId);
        return view;
    }

    /**
     * Bind this view to the given application.
     *
     * @param view the view to populate
     * @param info the info to bind to the view
     */
    private final void bindView(View view, AppInfo info, int labelResource, int subtitleResource,
     int iconResource) {
        TextView text = (TextView)view.findViewById(labelResource);
        TextView text2 = (TextView)view.findViewById(subtitleResource);
        ImageView icon = (ImageView)view.findViewById(iconResource);
        text.setText(info.label);
        // The subtitle view is removed from layout when the row has no description, so it takes no
        // space.
        if (info.description != null) {
        	text2.setVisibility(View.VISIBLE);
            text2.setText(info.description);
        } else {
        	text2.setVisibility(View.GONE);
        }
        // Icons load on first bind and are cached in the row, so later binds reuse them.
        if (info.icon == null) {
            info.icon = info.resolveInfo.loadIcon(packageManager);
        }
        icon.setImageDrawable(info.icon);
    }
}
