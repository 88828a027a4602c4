package com.valnozo.core;

/**
 * Told when a settings screen has saved its preferences.
 */
public interface SettingsListener {
	void onPreferencesSaved();
}
