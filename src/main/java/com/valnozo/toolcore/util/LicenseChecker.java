package com.valnozo.toolcore.util;

import android.app.ActivityManager;
import android.content.Context;

import com.valnozo.toolcore.utils.AppUtils;

import java.util.List;

/**
 * Licence checks answered from what the device holds, and the package in the foreground.
 */
public class LicenseChecker {

	public static final String PRO_LICENSE = AppUtils.speedoProPattern;

	/**
	 * A licence is held only by a store-installed pro build whose process carries the licence
	 * name.
	 */
	public static boolean hasLicense(Context context, String license) {
		return AppUtils.isPro(context, license);
	}

	/**
	 * Returns the package of the first process in the foreground, or null when none is.
	 */
	public static String getForegroundPackage(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return null;
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs == null) return null;
		for (ActivityManager.RunningAppProcessInfo info : procs) {
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& info.pkgList != null && info.pkgList.length > 0)
				return info.pkgList[0];
		}
		return null;
	}
}
