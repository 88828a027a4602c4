package com.valnozo.core.applauncher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.applist.AppLoader;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.FolderCell;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.core.preferences.ProfileManager;

/**
 * Hosts the launcher workspace over the three stored pages (apps, navi, comm). Tiles are added
 * through the system pickers; the picked app or shortcut is placed when the result comes back.
 */
public class AppLauncherActivity extends AppCompatActivity {

	private static final String TAG = "AppLauncherActivity";

	public static final int REQUEST_PICK_APPLICATION = 1;
	public static final int REQUEST_PICK_SHORTCUT = 2;
	public static final int REQUEST_CREATE_SHORTCUT = 3;

	public boolean fullScreen = true;

	AppIconLoader iconLoader = null;
	AppCacheManager cacheManager = null;
	DashboardWorkspace workspace = null;

	private int pendingRequest = 0;

	private final AppLoader[] pageLoaders = new AppLoader[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this);
		if (prefs != null)
			fullScreen = prefs.getBoolean("PREF_FULL_SCREEN", true);
		if (fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		iconLoader = new AppIconLoader(this);
		cacheManager = new AppCacheManager(this, iconLoader, getPackageManager());
		for (int i = 0; i < 3; i++)
			cacheManager.loadCache(i);

		workspace = new DashboardWorkspace(this, cacheManager);
		setContentView(workspace);
		workspace.handleStartIntent(getIntent());
	}

	/**
	 * While shown, each page follows package changes: tiles of removed apps are dropped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		for (int i = 0; i < 3; i++) {
			pageLoaders[i] = new AppLoader(this, cacheManager.getListByType(i), workspace.workspaceCallback);
			registerReceiver(pageLoaders[i], filter);
		}
	}

	@Override
	protected void onPause() {
		for (int i = 0; i < 3; i++) {
			if (pageLoaders[i] != null)
				unregisterReceiver(pageLoaders[i]);
			pageLoaders[i] = null;
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;

		switch (requestCode) {
		case REQUEST_PICK_SHORTCUT:
			// the picked activity creates the shortcut itself
			startPicker(data, REQUEST_CREATE_SHORTCUT);
			break;
		case REQUEST_PICK_APPLICATION:
		case REQUEST_CREATE_SHORTCUT:
			pendingRequest = requestCode;
			workspace.handleResumeIntent(data);
			pendingRequest = 0;
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!workspace.navigateUp())
				workspace.exitWorkspace();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A shortcut handed to the launcher in its start intent, as a shortcut creator returns it.
	 */
	public ShortcutCell getStartShortcut(Intent intent) {
		if (intent.hasExtra(Intent.EXTRA_SHORTCUT_INTENT))
			return createShortcutFromResult(intent);
		return null;
	}

	public ShortcutCell getResumeShortcut(Intent intent) {
		if (pendingRequest == REQUEST_PICK_APPLICATION)
			return createAppShortcut(intent);
		if (pendingRequest == REQUEST_CREATE_SHORTCUT)
			return createShortcutFromResult(intent);
		return null;
	}

	/**
	 * Shortcut to the activity the intent names, or null when nothing on the device handles it.
	 */
	public ShortcutCell createShortcut(Intent intent, int flags) {
		PackageManager pm = getPackageManager();
		ResolveInfo ri = pm.resolveActivity(intent, flags);
		if (ri == null || ri.activityInfo == null)
			return null;
		ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		return new ShortcutCell(ri.loadLabel(pm).toString(), iconLoader.getResolvedIcon(cn, ri), intent);
	}

	/**
	 * Application tile for the activity the intent names, or null when it is not installed.
	 */
	public ShortcutCell createAppShortcut(Intent intent) {
		PackageManager pm = getPackageManager();
		ResolveInfo ri = pm.resolveActivity(intent, 0);
		if (ri == null || ri.activityInfo == null)
			return null;
		ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		return new ShortcutCell(pm, ri, iconLoader.getResolvedIcon(cn, ri), intent);
	}

	private ShortcutCell createShortcutFromResult(Intent data) {
		Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (intent == null)
			return null;
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

		Bitmap icon = null;
		Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (extra instanceof Bitmap) {
			icon = (Bitmap) extra;
		} else {
			Parcelable extra2 = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra2 instanceof Intent.ShortcutIconResource) {
				try {
					Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra2;
					Resources resources = getPackageManager().getResourcesForApplication(iconResource.packageName);
					final int id = resources.getIdentifier(iconResource.resourceName, null, null);
					icon = IconUtils.makeIcon(resources.getDrawable(id), this);
				} catch (Exception e) {
					Log.w(TAG, "Could not load shortcut icon: " + extra2);
				}
			}
		}
		if (icon == null)
			icon = iconLoader.getDefaultIcon();

		return new ShortcutCell(name, icon, intent);
	}

	public void deleteItem(Cell item) {
		workspace.removeItemAndRefresh(item);
	}

	public void createFolder(String name) {
		FolderCell folder = new FolderCell(workspace.itemsPerPage);
		folder.name = name;
		workspace.addNewItem(folder);
	}

	public void addApplication() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));
		startPicker(pickIntent, REQUEST_PICK_APPLICATION);
	}

	public void addShortcut() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		startPicker(pickIntent, REQUEST_PICK_SHORTCUT);
	}

	private void startPicker(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}
}
