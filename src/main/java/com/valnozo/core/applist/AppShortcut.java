/*
 * Represents one launchable app component as a list cell, built from a PackageManager query result
 * or from stored package, class, name and version values. It keeps the component's package and
 * class names, version code and intent action, writes them as XML attributes after the base cell's
 * own, and starts the component when the cell is activated.
 */
package com.valnozo.core.applist;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.valnozo.toolcore.events.LabelEvent;
import com.valnozo.util.compat.ActivityTransitions;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.Collator;

import org.xmlpull.v1.XmlSerializer;

/**
 * AppShortcut.java
 * 
 */
public class AppShortcut extends Cell {

	public String packageName;

	public String className;

	public final ComponentName componentName;

	public int versionCode;

	public String action = "android.intent.action.MAIN";

	public String mimeType = null;

	Intent launchIntent = null;

	/**
	 * Takes the label from the ResolveInfo and the component from its activity info, or from its
	 * service info when there is none. The version code falls back to 0 if the package lookup
	 * throws anything.
	 */
	public AppShortcut(PackageManager pm, ResolveInfo ri, Bitmap thumb,
			String action) {
		this.action = action;

		this.name = ri.loadLabel(pm).toString();
		ComponentInfo cpi = null;
		if (ri.activityInfo != null) {
			cpi = ri.activityInfo;
		} else if (ri.serviceInfo != null) {
			cpi = ri.serviceInfo;
		}
		if (this.name == null && cpi != null) {
			this.name = ri.activityInfo.name;
		}

		this.thumbnail = thumb;

		packageName = cpi.applicationInfo.packageName;
		className = cpi.name;
		componentName = new ComponentName(packageName, className);

		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			versionCode = 0;
		}

		setLaunchIntent(new ComponentName(packageName, className),
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		type = "app";
	}

	/**
	 * Name-only shortcuts get a fixed package and class name and no launch intent.
	 */
	public AppShortcut(String name, Bitmap thumb) {
		this.name = name;
		this.thumbnail = thumb;
		packageName = "com.valnozo";
		className = "shortcut";
		componentName = new ComponentName(packageName, className);
		type = "app";
	}

	public AppShortcut(String name) {
		this.name = name;
		packageName = "com.valnozo";
		className = "shortcut";
		componentName = new ComponentName(packageName, className);
		type = "app";
	}

	/**
	 * Rebuilds a shortcut from stored values, passing the marked flag and name to the base cell.
	 */
	public AppShortcut(String packageName, String className, String name,
			int verCode, boolean marked) {
		super(marked, name);
		this.packageName = packageName;
		this.className = className;
		componentName = new ComponentName(packageName, className);

		versionCode = verCode;

		setLaunchIntent(new ComponentName(packageName, className),
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		type = "app";
	}

	public int compareByLabel(AppShortcut another) {
		final String thisName = name;
		final String otherName = another.name;

		return Collator.getInstance().compare(thisName, otherName);
	}

	@Override
	public boolean writeXml(XmlSerializer serializer) throws IOException {

		super.writeXml(serializer);

		serializer.attribute("", "action", action);

		// Package and class are written only when both are non-empty, and the version only when
		// positive, so a version code of 0 from a failed lookup writes no version attribute.
		if (packageName != null && className != null && packageName.length() > 0
				&& className.length() > 0) {
			serializer.attribute("", "package", packageName);
			serializer.attribute("", "class", className);
		}
		if (versionCode > 0) {
			serializer.attribute("", "version", String.valueOf(versionCode));
		}

		return true;
	}

	/**
	 * Builds a launcher-category MAIN intent for the component; onActivate builds its own intent
	 * and does not use this one.
	 */
	final void setLaunchIntent(ComponentName cmpName, int launchFlags) {
		this.launchIntent = new Intent(Intent.ACTION_MAIN);
		this.launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		this.launchIntent.setComponent(cmpName);
		this.launchIntent.setFlags(launchFlags);
	}

	@Override
	public boolean onActivate(Context theContext, View theView) {
		// The explicit intent uses the stored package, class, action and optional MIME type;
		// FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity context.
		Intent launch = new Intent();
		if (theContext != null && launch != null) {
			launch.setClassName(packageName, className);
			launch.setAction(action);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (mimeType != null) {
				launch.setType(mimeType);
			}

			try {
				theContext.startActivity(launch);

				// After a successful start, the package name is posted on the default EventBus and
				// a zoom transition is applied, which casts theContext to Activity.
				EventBus.getDefault().post(new LabelEvent (packageName));

				ActivityTransitions.getInstance().getAdapter().overridePendingTransition(
						(Activity) theContext,
						R.anim.zoom_enter,
						R.anim.zoom_exit);

			} catch (ActivityNotFoundException e) {
				// Each failure shows a short toast; the method returns true either way.
				Toast.makeText(theContext, "Unable to launch application",
						Toast.LENGTH_SHORT).show();
			} catch (SecurityException e) {
				Toast.makeText(theContext,
						"Security exception during application launch",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(theContext,
						"General error during application launch",
						Toast.LENGTH_SHORT).show();
			}
		}

		return true;
	}

}
