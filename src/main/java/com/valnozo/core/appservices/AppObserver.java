package com.valnozo.core.appservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.Log;

import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.applauncher.IconUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the installed apps and shortcut creators into the adapter on a worker thread, hands them
 * out in batches, and follows package changes while observing.
 */
public class AppObserver extends BroadcastReceiver {
	private static final String TAG = "AppObserver";

	public interface AppDataLoadedListener {
		public void onAppsLoaded(List<AppNode> data, int startingNdx);
		public void onShortcutsLoaded(List<AppNode> data, int startingNdx);
	}

	public interface AppDataUpdatedListener {
		public void onAppsUpdated(List<AppNode> data, int numOfNodes);
		public void onShortcutsUpdated(List<AppNode> data, int numOfNodes);
		public void onAppChanged(List<AppNode> data, int numOfNodes);
		public void onAppAdded(List<AppNode> data, int numOfNodes);
		public void onAppRemoved(List<AppNode> data, int numOfNodes);
	}

	/**
	 * One worker thread for every observer, so loads and package tasks run in order.
	 */
	protected static final HandlerThread sWorkerThread = new HandlerThread("app-observer");
	protected static final Handler sWorker;
	static {
		sWorkerThread.start();
		sWorker = new Handler(sWorkerThread.getLooper());
	}

	protected final Handler mHandler = new Handler();
	protected final Object mLock = new Object();

	protected Context mContext;
	protected PackageManager mPackageManager;
	protected Intent mAppIntent;
	protected Intent mShortcutIntent;
	protected AppIconLoader mIconManager;
	protected AppObserverAdapter mAppAdapter;

	protected AppDataLoadedListener mAppLoadedListener;
	protected AppDataUpdatedListener mAppUpdatedListener;

	private boolean mObserving = false;

	public AppObserverAdapter getAdapter() {
		return mAppAdapter;
	}

	public Intent getAppIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return intent;
	}

	public Intent getShortcutIntent() {
		return new Intent(Intent.ACTION_CREATE_SHORTCUT);
	}

	public void setAppLoadedListener(AppDataLoadedListener listener) {
		mAppLoadedListener = listener;
	}

	public void setAppUpdatedListener(AppDataUpdatedListener listener) {
		mAppUpdatedListener = listener;
	}

	public void startObserving() {
		if (!mObserving) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addDataScheme("package");
			mContext.registerReceiver(this, filter);
			mObserving = true;
		}
	}

	public void stopObserving() {
		if (mObserving) {
			mContext.unregisterReceiver(this);
			mObserving = false;
		}
	}

	/**
	 * Operations: 1 added, 2 changed (or replaced), 3 removed.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (intent.getData() == null)
			return;
		final String pkgName = intent.getData().getSchemeSpecificPart();
		if (pkgName == null || pkgName.length() == 0)
			return;
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

		int op = 0;
		if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			op = 2;
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (!replacing)
				op = 3;
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			op = replacing ? 2 : 1;
		}
		if (op != 0)
			sWorker.post(getPackageUpdateTask(op, new String[] { pkgName }));
	}

	protected PackageUpdatedTask getPackageUpdateTask(int op, String[] packages) {
		return new PackageUpdatedTask(op, packages);
	}

	protected List<AppNode> queryApps(Intent intent, String packageName) {
		Intent query = new Intent(intent);
		if (packageName != null)
			query.setPackage(packageName);
		List<ResolveInfo> infos = mPackageManager.queryIntentActivities(query, 0);
		List<AppNode> nodes = new ArrayList<AppNode>();
		for (ResolveInfo info : infos) {
			Bitmap icon = IconUtils.makeIcon(info.loadIcon(mPackageManager), mContext);
			nodes.add(new AppNode(mPackageManager, info, icon, query.getAction()));
		}
		return nodes;
	}

	protected class PackageUpdatedTask implements Runnable {
		protected int mOp;
		protected String[] mPackages;

		public PackageUpdatedTask(int op, String[] packages) {
			mOp = op;
			mPackages = packages;
		}

		public void run() {
			final List<AppNode> changed = new ArrayList<AppNode>();
			final List<AppNode> removed = new ArrayList<AppNode>();
			for (String pkg : mPackages) {
				if (mOp == 2 || mOp == 3) {
					List<AppNode> old = mAppAdapter.removePackage(pkg);
					if (old != null)
						removed.addAll(old);
				}
				if (mOp == 1 || mOp == 2) {
					for (AppNode node : queryApps(mAppIntent, pkg)) {
						mAppAdapter.addApp(node);
						changed.add(node);
					}
				}
			}
			if (mAppUpdatedListener != null) {
				mHandler.post(new Runnable() {
					public void run() {
						if (removed.size() > 0)
							mAppUpdatedListener.onAppRemoved(removed, removed.size());
						if (changed.size() > 0) {
							if (mOp == 1)
								mAppUpdatedListener.onAppAdded(changed, changed.size());
							else
								mAppUpdatedListener.onAppChanged(changed, changed.size());
						}
					}
				});
			}
		}
	}

	/**
	 * Reads the cached app list first, then the installed apps and shortcut creators.
	 */
	protected class Loader implements Runnable {
		protected final Context mLoaderContext;
		private boolean mStopped = false;

		public Loader(Context context) {
			mLoaderContext = context;
		}

		public void stopLocked() {
			mStopped = true;
		}

		public void run() {
			mAppAdapter.loadCachedData();
			synchronized (mLock) {
				if (mStopped)
					return;
			}
			mAppAdapter.setAppData(sorted(queryApps(mAppIntent, null)));
			mAppAdapter.setShortcutData(sorted(queryApps(mShortcutIntent, null)));
		}

		private List<AppNode> sorted(List<AppNode> nodes) {
			List<AppNode> list = new ArrayList<AppNode>();
			for (AppNode node : nodes) {
				int i = 0;
				while (i < list.size() && list.get(i).compareNode(node) <= 0)
					i++;
				list.add(i, node);
			}
			return list;
		}
	}

	/**
	 * Hands the app list to the loaded listener in batches, after the loader has filled it.
	 */
	public void enumerateApps(final int batchSize) {
		sWorker.post(new Runnable() {
			public void run() {
				List<AppNode> data = mAppAdapter.getAppData();
				if (data == null) {
					mAppAdapter.setAppData(queryApps(mAppIntent, null));
					data = mAppAdapter.getAppData();
				}
				for (int i = 0; i < data.size() && mAppLoadedListener != null; i += batchSize) {
					List<AppNode> batch = new ArrayList<AppNode>(data.subList(i, Math.min(i + batchSize, data.size())));
					mAppLoadedListener.onAppsLoaded(batch, i);
				}
			}
		});
	}

	public void enumerateShortcuts(final int batchSize) {
		sWorker.post(new Runnable() {
			public void run() {
				List<AppNode> data = mAppAdapter.getShortcutData();
				if (data == null) {
					mAppAdapter.setShortcutData(queryApps(mShortcutIntent, null));
					data = mAppAdapter.getShortcutData();
				}
				for (int i = 0; i < data.size() && mAppLoadedListener != null; i += batchSize) {
					List<AppNode> batch = new ArrayList<AppNode>(data.subList(i, Math.min(i + batchSize, data.size())));
					mAppLoadedListener.onShortcutsLoaded(batch, i);
				}
			}
		});
	}

	/**
	 * Builds a shortcut cell from what a shortcut creator returned.
	 */
	public CellNode createShortcut(Intent data) {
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
					Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
					final int id = resources.getIdentifier(iconResource.resourceName, null, null);
					icon = IconUtils.makeIcon(resources.getDrawable(id), mContext);
				} catch (Exception e) {
					Log.w(TAG, "Could not load shortcut icon: " + extra2);
				}
			}
		}
		if (icon == null)
			icon = mIconManager.getDefaultIcon();

		ShortcutNode node = new ShortcutNode(name, intent.toUri(0));
		node.iconBitmap = icon;
		return node;
	}

	public void executeNode(CellNode node) {
		node.execute(mContext, null);
	}

	public void saveApplicationsData() {
		mAppAdapter.saveCachedData();
	}
}
