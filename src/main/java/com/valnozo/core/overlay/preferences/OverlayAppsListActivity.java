/*
 * Shows the stored overlay apps as a list, lets the user add one through the system activity
 * picker, delete or reset an entry after a confirmation dialog, and launch an entry as the tested
 * overlay app. The nested adapter owns the entry list: it rebuilds it from the default
 * preferences, merges in the local preferences, and writes every change back to the local
 * preferences only. Each edit is followed by a save, a list refresh and a reloadOverlayApps call
 * on the bound speedometer service. The adapter's onClick records a pending row index and name,
 * and dialogs 1 and 3 read them. onResume reloads the list and binds the service, and onPause
 * unbinds it.
 */
package com.valnozo.core.overlay.preferences;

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
import android.view.Display;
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
import com.valnozo.core.overlay.AppEntry;
import com.valnozo.core.overlay.OverlayManager;
import com.valnozo.core.preferences.AppPreferences;
import com.valnozo.core.service.UlysseSpeedoService;

import java.util.ArrayList;

public class OverlayAppsListActivity extends ListActivity implements View.OnClickListener {


	/**
	 * This is static, so one value is shared by every instance. onCreate replaces it with the
	 * localised string, and getView shows it in place of the package name.
	 */
	private static String notFoundMessage = "Application not found";
	/**
	 * This is set in onCreate, and getView uses it for every row, so no row can be drawn before
	 * onCreate has run.
	 */
	private static AppIconLoader iconLoader = null;

	private String deleteMessage = null;
	private String resetMessage = null;
	private AppListAdapter adapter = null;

	private Button addButton = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Set from bindService's return value and again on connection. unbindSpeedoService acts only
	 * while it is true.
	 */
	private boolean isBound = false;
	UlysseSpeedoService speedoService = null;

	/**
	 * The binder is cast to UlysseSpeedoService.LocalBinder, so this works only with that
	 * service's local binder. Exceptions from onClientBound are ignored, and the connection still
	 * counts as bound.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			UlysseSpeedoService.LocalBinder sgnl = (UlysseSpeedoService.LocalBinder)binder;
			speedoService = sgnl.getService();
			try {
				if (speedoService != null)
					speedoService.onClientBound();
			}
			catch (Exception e) {}
			isBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, every later service call is skipped by its null check.
			speedoService = null;
		}
	};

	public static class AppListAdapter extends BaseAdapter implements View.OnClickListener {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
		/**
		 * A value of -1 means nothing is pending. onClick sets these fields, and the OK handlers
		 * of dialogs 1 and 3 read them and reset the index. Cancel leaves them unchanged.
		 */
		public int pendingRemoveIndex = -1;
		public int pendingResetIndex = -1;
		public String pendingDeleteName = null;
		public String pendingResetName = null;

		static class ViewHolder {
			ImageView iconView;
			TextView labelView;
			TextView packageView;
			View removeButton;
			View resetButton;
		}

		public AppListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Reads the number of entries from PREF_APP_OVERLAY_NUM and loads each one under the key
		 * prefix "ovrl_app_<i>_", for example "ovrl_app_0_". Returns false only when entry 0 fails
		 * to load. With clear set to false, loaded entries are merged into the existing list by
		 * package name instead of replacing it.
		 */
		private boolean loadOverlays(SharedPreferences preferences, boolean clear) {
			// The screen size in pixels is passed to every AppEntry this load creates.
			DisplayMetrics dm = new DisplayMetrics();
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(dm);
			int w = dm.widthPixels;
			int h = dm.heightPixels;


			String overlayPrefix = getKeyPrefix();

			int numOverlays = preferences.getInt("PREF_APP_OVERLAY_NUM", 0);
			StringBuilder sb = new StringBuilder();

			boolean errorFound = false;

			synchronized (entries) {

				if (clear)
					entries.clear();

				// Loading stops at the first entry that fails. For example, with a count of 3
				// where entry 1 fails, only entry 0 is kept and the method returns true.
				for (int i=0; i<numOverlays; i++) {

					sb.setLength(0);
					sb.append(overlayPrefix);
					sb.append(i);
					sb.append('_');
					AppEntry rs = new AppEntry(w, h);
					if(rs.load(preferences, sb.toString())) {
						if (clear) {
							entries.add(rs);
						}
						else {
							boolean found = false;
							// The loop has no break, so every existing entry with the same package
							// name is updated from the loaded one.
							for (AppEntry entry : entries) {
								if (entry.packageName.contentEquals(rs.packageName)) {
									entry.update(rs);
									found = true;
								}
							}
							if (!found)
								entries.add(rs);
						}
					} else {
						// Both branches stop the loop. Only a failure at index 0 makes the return
						// value false, and reload ignores that value.
						if (i == 0) {
							errorFound = true;
							break;
						}
						else
							break;
					}
				}

				if (numOverlays == 0 || entries.size() == 0 || !entries.get(0).packageName.contentEquals("com.google.android.apps.maps")) {
					// not found Maps first app, insert it

					AppEntry rs = OverlayManager.createDefaultMapsApp(context);
					if (rs != null) {
						// This repeats part of the outer test because a count of 0 alone can reach
						// here while a merged list already starts with Maps. Without it, a second
						// Maps entry would be added.
						if (entries.size() == 0 || !entries.get(0).packageName.contentEquals("com.google.android.apps.maps"))
							entries.add(0, rs);
						// save() always writes to the local preferences, so it only runs when this
						// load is reading them.
						if (!clear)
							save();
					}
				}

				// A Maps entry at position 0 with no class name is given the Maps activity class
				// and, when this load reads the local preferences, saved. This lets it be launched
				// and lets onClick recognise it as undeletable.
				if (entries.size() > 0 && entries.get(0).packageName.contentEquals("com.google.android.apps.maps")
						&& entries.get(0).className == null) {
					entries.get(0).className = "com.google.android.maps.MapsActivity";
					if (!clear)
						save();
				}

				onEntriesChanged();
				return !errorFound;
			}
		}

		/**
		 * Clears the keys for indices 0 to size-1 and commits, then writes the entries at
		 * consecutive indices followed by the count. Keys above the new size are left behind, but
		 * loadOverlays reads no further than the stored count.
		 */
		private void saveOverlays(SharedPreferences preferences) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				String overlayPrefix = getKeyPrefix();
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				for (int i=0; i<entries.size(); i++) {
					sb.setLength(0);
					sb.append(overlayPrefix);
					sb.append(i);
					sb.append('_');
					AppEntry.clearPrefs(editor, sb.toString());
				}
				editor.commit();
				sb.setLength(0);
				synchronized (entries) {
					int cnt = 0;
					for (AppEntry state : entries) {
						sb.setLength(0);
						sb.append(overlayPrefix);
						sb.append(cnt);
						sb.append('_');
						state.save(editor, sb.toString());
						cnt++;
					}
				}
				// The count is committed together with the entries, so a later load reads exactly
				// these indices.
				editor.putInt("PREF_APP_OVERLAY_NUM", entries.size());
				editor.commit();
			}
		}

		/**
		 * Always writes to the local app preferences, never to the default preferences that reload
		 * reads first.
		 */
		public void save() {
			SharedPreferences preferences = AppPreferences.getAppPreferences(context);
			if (preferences != null)
				saveOverlays(preferences);
		}

		/**
		 * The default preferences build the list from scratch. The local preferences are then read
		 * with clear=false, which updates entries whose package name matches and adds local-only
		 * entries. Reversing the two loads would change which values win.
		 */
		public void reload() {
			SharedPreferences preferences = AppPreferences.getDefaultPrefs(context);
			if (preferences != null)
				loadOverlays(preferences, true);
			preferences = AppPreferences.getAppPreferences(context);
			if (preferences != null)
				loadOverlays(preferences, false);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int arg0) {
			return entries.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_overlay_item, null);

				// Creates a ViewHolder and store references to the child views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.labelView = (TextView)convertView.findViewById(R.id.appName);
				holder.packageView = (TextView)convertView.findViewById(R.id.appPackage);
				holder.iconView = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.removeButton = convertView.findViewById(R.id.remove_icon);
				((ImageView)holder.removeButton).setOnClickListener(this);
				holder.resetButton = convertView.findViewById(R.id.reset_icon);
				((ImageView)holder.resetButton).setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			AppEntry resoluteState = entries.get(position);

			holder.labelView.setText(resoluteState.label);
			holder.packageView.setText(resoluteState.packageName);
			// The icon is looked up from the package and class name stored in the entry.
			holder.iconView.setImageBitmap(iconLoader.getActivityIcon
					(new ComponentName(resoluteState.packageName, resoluteState.className), "") );

			// In case the app no longer exists.
			if (holder.iconView == null) {
				holder.packageView.setText(notFoundMessage);
			}

			// reset icons are tagged with the position offset by 1000
			holder.removeButton.setTag(new Integer(position));
			holder.resetButton.setTag(new Integer(position+1000));

			return convertView;
		}

		/**
		 * The load and save paths both use this prefix, so the keys they build match.
		 */
		public static String getKeyPrefix() {
			return "ovrl_app_";
		}

		/**
		 * Example: tag 1002 selects a reset of row 2 and opens dialog 3. Tag 2 selects removal of
		 * row 2 and opens dialog 1, except when that row's class is the Maps activity. In that
		 * case only a toast is shown, although pendingRemoveIndex is still set.
		 */
		@Override
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			if (pos >= 1000) {
				pos -= 1000;
				pendingResetIndex = pos;
				AppEntry ls = entries.get(pos);
				pendingResetName = ls.label;
				// If the label has fewer than 2 characters, the class name is shown instead. The
				// dialog opens for any non-empty name.
				if (pendingResetName.length() < 2)
					pendingResetName = ls.className; 
				if (pendingResetName.length() > 0) {
					((Activity)context).showDialog(3);
				}
			} else {
				if (entries.size() > pos) {
					pendingRemoveIndex = pos;
					AppEntry ls = entries.get(pos);
					// The Maps entry is recognised by its class name, which loadOverlays gives to
					// a Maps entry at position 0.
					if (ls.className != null && ls.className.contentEquals("com.google.android.maps.MapsActivity")) {
						Toast.makeText(context, R.string.delete_maps_warning, Toast.LENGTH_SHORT).show();
					} else {
						pendingDeleteName = ls.label;
						if (pendingDeleteName.length() < 2)
							pendingDeleteName = ls.className; 
						if (pendingDeleteName.length() > 0) {
							((Activity)context).showDialog(1);
						}
					}
				}
			}
		}

		/**
		 * Called at the end of every loadOverlays. It does nothing here.
		 */
		public void onEntriesChanged() {}
	}

	/**
	 * Builds an entry from the picked component using the current screen size, gets its positions
	 * from OverlayManager.layoutAppPositions, and takes its label from the resolved activity. The
	 * entry is appended, saved and shown, and the service is told to reload. A missing intent or
	 * component returns without any change, and nothing here checks whether the package is already
	 * listed.
	 */
	private void addOverlayEntry(Intent intent) {

		if (intent == null)
			return;

		ComponentName cn = intent.getComponent();
		if (cn ==null)
			return;

		DisplayMetrics dm = new DisplayMetrics();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(dm);

		AppEntry rs = new AppEntry(dm.widthPixels, dm.heightPixels);
		rs.packageName = cn.getPackageName();
		rs.className = cn.getClassName();

		OverlayManager.layoutAppPositions(this, rs);

		PackageManager pm = getPackageManager();
		ResolveInfo rInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		rs.label = rInfo.loadLabel(pm).toString();

		synchronized (adapter.entries) {
			adapter.entries.add(rs);
		}

		adapter.save();
		adapter.notifyDataSetChanged();

		if (speedoService != null) {
			speedoService.reloadOverlayApps();
		}
	}

	/**
	 * Sets overlay mode 1 and the tested package in the local preferences, then passes the package
	 * to the service if it is bound. Service errors are only logged.
	 */
	private void setTestedApp(String testedApp) {
		// write the tested app to settings
		SharedPreferences preferences = AppPreferences.getAppPreferences(OverlayAppsListActivity.this);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("PREF_OVERLAY_MODE", 1);
			editor.putString("PREF_OVERLAY_TESTED_APP", testedApp);
			editor.commit();
		}

		try {
			if (speedoService != null) {
				speedoService.setTestedOverlayApp(testedApp);
			}
		} catch (Exception e) {
			Log.e("OverlayAppsListActivity", e.toString());
		}

	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not already running.
	 */
	private void bindSpeedoService() {
		Intent intent = new Intent(this, UlysseSpeedoService.class);
		isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Before unbinding, the service is told that the client has gone and is asked to reload its
	 * overlay apps. All exceptions are swallowed, and the bound flag is cleared in any case.
	 */
	private void unbindSpeedoService() {
		if (isBound == true) {
			try {
				if (speedoService != null) {
					speedoService.onClientUnbound();
					speedoService.reloadOverlayApps();
				}
				unbindService(serviceConnection);
				speedoService = null;
			}
			catch (Exception ex) {}
			isBound = false;
		}
	}


	/**
	 * Asks the system picker to list activities that match a launcher MAIN intent. The chosen
	 * component comes back in onActivityResult.
	 */
	public void pickApplication() {
		Intent main = new Intent(Intent.ACTION_MAIN, null);
		main.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, main);
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));

		Resources res = getResources();
		// Arguments: indeterminate is true and cancelable is false, so the user cannot dismiss
		// this dialog while the picker is opening.
		progressDialog = ProgressDialog.show(OverlayAppsListActivity.this,
				res.getString(R.string.progress_dlg_working),
				res.getString(R.string.progress_dlg_collect_data),
				true, false);

		// The progress dialog is closed in onActivityResult, or in launchActivityForResult when
		// the launch throws. Request code 6 is the only one that leads to a new entry.
		launchActivityForResult(pickIntent, 6);
	}

	/**
	 * When the launch succeeds, the progress dialog stays open until onActivityResult. Both
	 * failure paths close it and show a toast.
	 */
	void launchActivityForResult(Intent intent, int reqNo) {

		try {
			startActivityForResult(intent, reqNo);
		}
		catch (android.content.ActivityNotFoundException anf) {
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = null;
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
		catch (SecurityException se) {
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = null;
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			Log.e("OverlayAppsListActivity", "Launcher does not have the permission to launch " + intent +
					". Make sure to create a MAIN intent-filter for the corresponding activity " +
			"or use the exported attribute for this activity.", se);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The dialog is dismissed for every result, including a cancelled pick.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// data carries the picked component that addOverlayEntry reads.
		if (resultCode == Activity.RESULT_OK && requestCode == 6) {
			addOverlayEntry(data);
		}
	}

	/**
	 * Only the add button is handled. Row buttons go to the adapter's own onClick.
	 */
	@Override
	public void onClick(View v) {
		if (v == addButton) {
			pickApplication();
		}
	}

	/**
	 * The icon loader and messages are set up here, but the list itself is first filled by
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.overlay_apps_list);

		iconLoader = new AppIconLoader(this);

        adapter = new AppListAdapter(this);
		if (adapter != null)
			setListAdapter(adapter);

        Resources res = getResources();
        deleteMessage = res.getString(R.string.delete_overap_dialog_message);
        resetMessage = res.getString(R.string.reset_overap_dialog_message);
        notFoundMessage = res.getString(R.string.app_not_found);  

        addButton = (Button) findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
	}

	/**
	 * Dialog 1 confirms a delete, 2 shows help and 3 confirms a reset. Each dialog is created once
	 * and cached, and the stored messages are used as format strings with the pending name as
	 * their argument.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch(id) {
		case 1:
		{
			String message = String.format(deleteMessage, adapter.pendingDeleteName);

			dialog = new AlertDialog.Builder(OverlayAppsListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(AppInfo.getAppTitle(getApplicationContext()))
			.setMessage(message)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {

					// Removes the pending row under the list lock, saves the shortened list,
					// refreshes the view and asks the service to reload.
					if (adapter.pendingRemoveIndex != -1) {
						AppEntry ls = adapter.entries.get(adapter.pendingRemoveIndex);
						String resource = null;
						if (ls != null)
							resource = ls.packageName;
						synchronized (adapter.entries) {
							adapter.entries.remove(adapter.pendingRemoveIndex);
						}

						adapter.save();
						adapter.notifyDataSetChanged();

						if (speedoService != null) {
							speedoService.reloadOverlayApps();
						}

					}
					adapter.pendingRemoveIndex = -1;
				}
			}
					)	

					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing - it will close on its own
						}
					}
					).create();
		} break;
		// An information dialog whose OK button only closes it.
		case 2:
			dialog = new AlertDialog.Builder(OverlayAppsListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.dialog_help_limits_list_title)
			.setMessage(R.string.limits_list_help)
			.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
				}
			}
					).create();
			break;
		case 3: {
			String message = "";
			message = String.format(resetMessage, adapter.pendingResetName);

			dialog = new AlertDialog.Builder(OverlayAppsListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.reset_overapp_dialog_title)
			.setMessage(message)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					// AppEntry.reset is applied to the pending row and the result is saved. The
					// row stays in the list.
					if (adapter.pendingResetIndex != -1) {
						AppEntry ls = adapter.entries.get(adapter.pendingResetIndex);
						String resource = null;
						if (ls != null) {
							ls.reset();
							resource = ls.packageName;
						}

						adapter.save();
						adapter.notifyDataSetChanged();
						if (speedoService != null) {
							speedoService.reloadOverlayApps();
						}
					}
					adapter.pendingResetIndex = -1;
				}
			}
					)	

					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing - it will close on its own
						}
					}
					).create();
		} break;
		}
		return dialog;
	}

	/**
	 * Runs before every show, including for cached dialogs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) { 
		super.onPrepareDialog(id, dialog, bundle);

		switch (id) {
		case 1: {
			AlertDialog ad = (AlertDialog)dialog;
			// dialogs are cached, so refresh the message for the current entry
			ad.setMessage( String.format(deleteMessage, adapter.pendingDeleteName));
		} break;

		case 3: {
			AlertDialog ad = (AlertDialog)dialog;
			ad.setMessage( String.format(resetMessage, adapter.pendingResetName));
		} break;
		}
	}

	/**
	 * Both package and class names are needed to launch. The tested app is written before the
	 * launch, so it stays set even when the launch fails.
	 */
	@Override
	protected void onListItemClick(ListView listview, View view, int position, long id) {
		String packageName = null;
		String appName = null;

		synchronized (adapter.entries) {
			AppEntry rs = adapter.entries.get(position);
			if (rs != null) {
				packageName = rs.packageName;
				appName = rs.className;
			}
		}
		if (packageName != null && appName != null) {

			setTestedApp(packageName);

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK starts the chosen app in its own task, outside this activity's task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName(packageName, appName);
			try {
				startActivity(intent);
			}
			catch (android.content.ActivityNotFoundException anf) {
				Toast.makeText(OverlayAppsListActivity.this, launchErrorMessage, Toast.LENGTH_SHORT).show();
			}
			catch (SecurityException se) {
				Toast.makeText(OverlayAppsListActivity.this, launchErrorMessage, Toast.LENGTH_SHORT).show();
			}
			catch (Exception e) {
				Toast.makeText(OverlayAppsListActivity.this, launchErrorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This is the toast text for every launch failure in onListItemClick.
	 */
	public String launchErrorMessage = "Unable to launch application";

	/**
	 * Unbinding here also makes the service reload its overlay apps, so edits made on this screen
	 * take effect when the user leaves it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AppInfo.setActivityVisible(this, false);

		unbindSpeedoService();
	}

	/**
	 * Reloads from both preferences on every resume, so changes saved elsewhere are shown, and
	 * then binds the service again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppInfo.setActivityVisible(this, true);

		if (adapter != null)
			adapter.reload();
		onContentChanged();

		bindSpeedoService();
	}
}
