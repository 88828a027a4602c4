package fenronor.mobility.internal;

import fenronor.pd.service.appsdata.ApplicationsHistoryManager;

import org.json.JSONArray;

/**
 * The history of the installed apps that the profile attributes read their keywords from, when enabled.
 */
public final class InstalledAppsTracker {

	public final boolean enabled;

	public final ApplicationsHistoryManager historyManager;

	public InstalledAppsTracker(ApplicationsHistoryManager historyManager, boolean enabled) {
		this.historyManager = historyManager;
		this.enabled = enabled;
	}

	public final JSONArray getHistoryJson() {
		return historyManager.toJsonArray();
	}
}
