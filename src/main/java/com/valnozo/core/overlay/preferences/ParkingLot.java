package com.valnozo.core.overlay.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.overlay.AppEntry;
import com.valnozo.core.overlay.OverlayAppsList;
import com.valnozo.core.overlay.OverlayManager;
import com.valnozo.core.tracks.track2.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the overlay app list: one row per app, a tap marks it in the shared selection. The
 * list is read from the overlay preferences on resume and written back on each change and pause.
 */
public class ParkingLot extends BaseAdapter implements AdapterView.OnItemClickListener {

	private final Activity activity;
	private final Selection<Long, Long> selection;
	private final OverlayAppsList apps;
	private final AppIconLoader iconLoader;

	public ParkingLot(Activity activity, ListView listView, Selection<Long, Long> selection, int mode) {
		this.activity = activity;
		this.selection = selection;
		apps = new OverlayAppsList(activity);
		iconLoader = new AppIconLoader(activity);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Adds the app the picker returned, with the default window places for this screen.
	 */
	public void handleIntent(Intent data) {
		ComponentName cn = data.getComponent();
		if (cn == null)
			return;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		AppEntry app = new AppEntry(dm.widthPixels, dm.heightPixels);
		app.packageName = cn.getPackageName();
		app.className = cn.getClassName();
		OverlayManager.layoutAppPositions(activity, app);

		PackageManager pm = activity.getPackageManager();
		ResolveInfo info = pm.resolveActivity(data, PackageManager.MATCH_DEFAULT_ONLY);
		app.label = (info != null) ? info.loadLabel(pm).toString() : app.className;

		apps.add(app);
		apps.saveItems();
		notifyDataSetChanged();
	}

	public void deleteSelected() {
		List<AppEntry> selected = new ArrayList<AppEntry>();
		for (Long pos : selection.keySet()) {
			if (pos < apps.size())
				selected.add(apps.get(pos.intValue()));
		}
		apps.delete(selected);
		selection.clear();
		apps.saveItems();
		notifyDataSetChanged();
	}

	public void onPause() {
		apps.saveItems();
	}

	public void onResume() {
		apps.update();
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (selection.containsKey(id))
			selection.remove(id);
		else
			selection.put(id, id);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = View.inflate(activity, R.layout.app_overlay_item, null);
		AppEntry app = apps.get(position);
		((TextView) view.findViewById(R.id.appName)).setText(app.label);
		((TextView) view.findViewById(R.id.appPackage)).setText(app.packageName);
		((ImageView) view.findViewById(R.id.imageView1)).setImageBitmap(
				iconLoader.getActivityIcon(new ComponentName(app.packageName, String.valueOf(app.className)), ""));
		view.setActivated(selection.containsKey((long) position));
		return view;
	}
}
