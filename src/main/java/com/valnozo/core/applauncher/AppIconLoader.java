package com.valnozo.core.applauncher;

import com.valnozo.core.R;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Helper class that manages application icon and label loading.
 *
 */
public class AppIconLoader
{
	/**
	 * Entries are keyed by component and never removed, so the first load for a component fixes
	 * its icon and label for the life of this loader. All access happens inside synchronized
	 * (cache).
	 */
	private final HashMap<ComponentName, CacheEntry> cache = new HashMap<ComponentName, CacheEntry>(50);
	private final PackageManager packageManager;
	private final Context context;
	private final IconUtils.LabelMetrics labelMetrics;
	private Bitmap fallbackIcon = null;
	
	private final Bitmap defaultIcon;
	private Bitmap folderIcon = null;

	public AppIconLoader(Context context)
	{
		this.context = context;
		packageManager = context.getPackageManager();
		labelMetrics = new IconUtils.LabelMetrics(context);
		defaultIcon = createDefaultIcon();
	}
	
	/**
	 * Renders the platform default activity icon once into a bitmap. Math.max(..., 1) keeps both
	 * sides at least one pixel, because a drawable without an intrinsic size reports -1 and
	 * Bitmap.createBitmap rejects sizes below 1.
	 */
	private Bitmap createDefaultIcon() {
		Drawable defaultIcon = packageManager.getDefaultActivityIcon();
		
		Bitmap bitmap = Bitmap.createBitmap(
	            Math.max(defaultIcon.getIntrinsicWidth(), 1),
	            Math.max(defaultIcon.getIntrinsicHeight(), 1),
	            Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
        defaultIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        defaultIcon.draw(canvas);
		
		return bitmap;
	}
	public Bitmap getDefaultIcon(){
		return defaultIcon;
	}

	/**
	 * Folder tiles without an icon of their own; made once from the app's folder drawable.
	 */
	public Bitmap getDefaultFolderIcon(){
		if (folderIcon == null)
			folderIcon = IconUtils.makeIcon(context.getResources().getDrawable(R.drawable.folder), context);
		return folderIcon;
	}
	/**
	 * Get icon by resolve info. The icon and label will be cached by the name of the component.
	 * 
	 * @param resolveInfo The resolve info for the item
	 * @return The icon for the item, or null if an argument is null
	 */
	public Bitmap getResolvedIcon(ComponentName componentName, ResolveInfo resolveInfo)
	{
		synchronized (cache)
		{
			if (resolveInfo == null || componentName == null)
			{
				return null;
			}

			final CacheEntry entry = loadEntryFromInfo(componentName, resolveInfo);
			// Null if building the icon failed on the first load of this component.
			return entry.icon;
		}
	}

	/**
	 * Get the icon for a particular activity. The label will be cached.
	 * 
	 * @param componentName The name of the activity to load
	 * @return The icon for the item, or null if the name is null
	 */
	public Bitmap getActivityIcon(ComponentName componentName, String appName)
	{
		synchronized (cache)
		{
			if (componentName == null)
			{
				return null;
			}

			final CacheEntry entry = loadEntryFromName(componentName, appName);
			// Also null when the activity was not found on its first lookup; that result stays
			// cached.
			return entry.icon;
		}
	}

	/**
	 * Load (and cache) the label and icon of a package type
	 * 
	 * @param resolveInfo The resolve info containing the activity
	 * @return The cached CacheEntry
	 */
	private CacheEntry loadEntryFromInfo(ComponentName componentName, ResolveInfo resolveInfo)
	{
		CacheEntry entry = cache.get(componentName);

		if (entry == null)
		{
			entry = new CacheEntry();
			cache.put(componentName, entry);
			entry.label = resolveInfo.loadLabel(packageManager).toString();
			if (entry.label == null)
			{
				entry.label = resolveInfo.activityInfo.name;
			}
			entry.icon = IconUtils.makeIcon(resolveInfo.activityInfo.loadIcon(packageManager), context);
		}

		return entry;
	}

	/**
	 * Load (and cache) the label and icon of an Activity
	 * 
	 * @param componentName The ComponentName of the Activity
	 * @return The cached CacheEntry
	 */
	private CacheEntry loadEntryFromName(ComponentName componentName, String appName)
	{
		// A cached entry is returned as is, so an appName that differs from the one given on the
		// first call is ignored.
		CacheEntry entry = cache.get(componentName);

		if (entry == null)
		{
			entry = new CacheEntry();
			cache.put(componentName, entry);

			entry.label = appName;
			try
			{
				entry.icon = IconUtils.makeIcon(packageManager.getActivityIcon(componentName), context);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// the entry stays cached without an icon
				e.printStackTrace();
			}			
		}

		return entry;
	}

	/**
	 * Cache entry for label and icon
	 */
	private static class CacheEntry
	{
		public Bitmap icon;
		public String label;
	}
}
