/*
 * Decides whether the running app counts as the pro edition: its process name must contain a given
 * pattern, and its installer must be reported as "com.android.vending".
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {
	protected static boolean isCorrectSource(Context context){
	    boolean flag = false;
	    final PackageManager mPackageMgr = context.getPackageManager();
	    try {
	        ApplicationInfo appInfo = mPackageMgr.getApplicationInfo(context.getPackageName(), 0);
	        // getInstallerPackageName can return null, and equals on the literal then gives false
	        // rather than throwing; a NameNotFoundException also leaves flag false.
	        flag = "com.android.vending".equals(mPackageMgr.getInstallerPackageName(appInfo.packageName));
	    } catch (PackageManager.NameNotFoundException unused) {}
	    return flag;
	}
	
	@SuppressWarnings("unused")
	public static String speedoProPattern = "com.valnozo.speedometerpro";
	
	public static boolean isPro(Context context, String proPattern){
		ApplicationInfo ai = context.getApplicationInfo();
		// && binds tighter than ?:, so contains runs only when processName is non-null and the
		// installer check passed.
		return ai.processName != null && isCorrectSource(context) ? ai.processName.contains(proPattern) : false;
}

}
