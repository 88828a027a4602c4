/*
 * Builds and wires the user-profile parts for the mobility service, then forwards lifecycle and
 * flag changes to them. The constructor creates a ProfileStore, a PoiDetector that reports dwell
 * ends to poiListener, a ProfileBroadcaster, server and user config managers, and finally a
 * ProfileDispatcher that takes all of these. When a POI is left, the listener finds the config
 * entries keyed by that POI and updates each matching attribute with the dwell duration and start
 * time.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.userprofile.attributes.BaseAttribute;

import java.util.Iterator;
import java.util.List;

public final class ProfileManager {
	private MobilityService service;
	public ServerConfigEntry serverConfig;
	private UserConfigEntry userConfig;
	private Settings settings;
	public ProfileDispatcher dispatcher;
	public PoiDetector poiDetector;
	public ProfileStore store;
	Clock clock;
	private AppConfig config;
	private ProfileBroadcaster broadcaster;
	private final PoiDetector.DwellListener poiListener = new PoiDetector.DwellListener() {
		@Override
		public final void onPoiLeft(POI poi, final long intervalStart) {
			ProfileDispatcher profileDispatcher = dispatcher;
			// Dwell duration is now minus the interval start, for example start 1000 and now 61000
			// give 60000, in whatever unit the clock reports.
			final long duration = clock.now() - intervalStart;
			if (profileDispatcher.enabled) {
				ConfigManager configManager = profileDispatcher.configManager;
				String key = ProfileDispatcher.getPoiKey(poi);
				List list = (List) configManager.entries.get(key);
				// A POI with no configured entries has nothing to update.
				if (list != null) {
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						ConfigNode node = (ConfigNode) iterator.next();
						((BaseAttribute) profileDispatcher.attributes.get(node.getName())).update(ProfileDispatcher.decodeString(3, '\ua714', 47).intern(), poi, duration, intervalStart);
						// The dispatcher is told once per config entry bound to this POI, right
						// after that entry's attribute is updated.
						profileDispatcher.onAttributeUpdated(node.getName());
					}
				}
			}
		}
	};

	public ProfileManager(MobilityService service, Clock clock, Settings settings, AppConfig config, ServiceDeviceState configListener, PeriodicFlusher peridicFlusher, boolean creating, boolean broadcastProfileChanges) {
		this.service = service;
		this.clock = clock;
		store = new ProfileStore(service);
		this.settings = settings;
		poiDetector = new PoiDetector(this.clock, this.settings, store, poiListener);
		this.config = config;
		broadcaster = new ProfileBroadcaster(this.service, broadcastProfileChanges);
		
		serverConfig = new ServerConfigEntry(service, configListener, peridicFlusher, creating);
		userConfig = new UserConfigEntry(service, configListener, peridicFlusher, creating);
		// Built last because it needs the store, both config managers and the broadcaster created
		// above.
		dispatcher = new ProfileDispatcher(store, serverConfig, userConfig, this.config, broadcaster, creating);
	}

	public final void start() {
		serverConfig.start();
		userConfig.start();
	}

	/**
	 * The POI listener also checks dispatcher.enabled, so disabling here stops dwell updates as
	 * well as both config managers.
	 */
	public final void setEnabled(boolean enabled) {
		serverConfig.setEnabled(enabled);
		userConfig.setEnabled(enabled);
		dispatcher.enabled = enabled;
	}

	public final void setBroadcastEnabled(boolean enabled) {
		broadcaster.enabled = enabled;
	}

	public final void setRecording(boolean enable_RecordOnlyAccompaniments) {
		dispatcher.recording = enable_RecordOnlyAccompaniments;
	}

	public final String getName() {
		return serverConfig.name;
	}

	/**
	 * Broadcasts only when server config has entries, a user is registered and the dispatcher is
	 * enabled; the broadcaster then applies its own enabled flag too.
	 */
	public final void flushPending() {
		if (!serverConfig.entries.isEmpty() && dispatcher.userRegistered && dispatcher.enabled)
			broadcaster.broadcastProfile(dispatcher.getProfileData());
	}

	public final void stop() {
		serverConfig.stop();
		userConfig.stop();
		// The store is stopped after both config managers.
		store.stop();
	}
}
