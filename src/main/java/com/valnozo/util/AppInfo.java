/*
 * Plain holder pairing an intent resolution result with its label, description, icon and intent;
 * the constructor sets every field except the icon, which callers assign directly.
 */
package com.valnozo.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * Utility class for holding informations about an application.
 */
final class AppInfo {
	ResolveInfo resolveInfo;
	CharSequence label;
	CharSequence description;
	Drawable icon;
	Intent intent;

	AppInfo(ResolveInfo resolveInfo, CharSequence label,
			CharSequence description, Intent intent) {
		this.resolveInfo = resolveInfo;
		this.label = label;
		this.description = description;
		this.intent = intent;
	}
}
