/*
 * Tracks whether any activity is on screen and builds a cached display title for the app. The
 * visibility count is kept by the SpeedometerApplication instance, so isActivityVisible reports
 * true only while calls to setActivityVisible with true outnumber those with false. getAppTitle
 * joins the app name resource with the installed version name.
 */
package com.valnozo.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.valnozo.toolcore.util.LicenseChecker;

public class AppInfo {

	private static long lastFixTime = 0;
	private static String appTitle = null;

	/**
	 * Throws ClassCastException if the Application passed in is not a SpeedometerApplication.
	 */
	public static boolean isActivityVisible(Application app) {
		// True while at least one activity has reported itself visible through setActivityVisible.
		return (((SpeedometerApplication) app).getCounter() > 0);
	}

	/**
	 * Synchronized on the AppInfo class, so count changes made through this method never run
	 * concurrently.
	 */
	public static synchronized void setActivityVisible(Activity activity,
			boolean visible) {
		SpeedometerApplication app = (SpeedometerApplication) activity
				.getApplication();
		app.changeCount(visible);
	}

	public static String getAppTitle(Context context) {
		// The title is built once and kept in a static field; if the package lookup fails,
		// appTitle stays null and the next call tries again.
		if (appTitle == null) {
			try {
				PackageManager pman = context.getPackageManager();
				PackageInfo pinfo = pman.getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_META_DATA);

				int app_name = R.string.app_name;
				// With the pro license the pro name resource is used, so the result is that name,
				// a space, and versionName.
				if (LicenseChecker.hasLicense(context, LicenseChecker.PRO_LICENSE))
					app_name = R.string.app_name_pro;
				
				StringBuilder sb = new StringBuilder(context.getResources()
						.getString(app_name));

				sb.append(' ').append(pinfo.versionName);

				appTitle = sb.toString();

			} catch (NameNotFoundException e) {

			}
		}
		return appTitle;
	}
}
