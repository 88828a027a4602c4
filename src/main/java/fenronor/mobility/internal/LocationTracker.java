/*
 * Runs one shared location request round at a time. start clears the per-round state. It picks a
 * polling delay from the moving and still states, arms a wake-up alarm and tries a forced delivery
 * at once. When no fix qualifies, a listener is registered through the sensor manager, and each
 * update re-runs deliverRound under LOCK. deliverRound compares the last-known provider fixes,
 * accepts one that is recent and accurate enough, and ends the round on success or on repeated
 * staleness. Ending the round means unregistering and starting the service with a result bundle.
 * setMoving and setStill recompute the delay and shift the pending alarm, and init must run before
 * start because the alarm and location managers come from the service.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.AlarmReceiver;
import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings.LogType;
import fenronor.pd.service.util.StartServiceSource;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.FutureTask;

public final class LocationTracker {

	private static char[] encodedChars = {};
	private static long decodeKey = -3553766077179593412L;

	private MobilityService service;
	private LocationSensorManager sensorManager;
	/**
	 * Per-round outcome flags; start replaces this object, so callers holding an old reference do
	 * not see new results.
	 */
	public LocationState flags = new LocationState();

	public String requestTag = "";

	/**
	 * Seconds a non-forced round may run after registerProviders before each further update counts
	 * as a failure.
	 */
	private int maxStaleSeconds = 15;
	/**
	 * Largest accepted accuracy radius in meters, compared against Location.getAccuracy.
	 */
	private int maxAccuracy = 50;
	/**
	 * Meters the new fix must lie from the previous accepted fix before flags.withinRadius becomes
	 * true.
	 */
	private int minDistance = 5;

	private int onLongSeconds = 120;
	private int onShortSeconds = 60;
	private int pendingCount = 0;
	private int offShortSeconds = 60;
	/**
	 * An accepted fix must carry a time no more than this many seconds before now.
	 */
	private int maxFixAgeSeconds = 1;
	private int spareCount = 1;
	private int defaultIntervalSeconds = 60;
	/**
	 * The alarm delay is offsetSeconds[movingState] plus intervalSeconds[stillState]. With the
	 * values start restores, the delays are 120 s when neither moving nor still, 60 s when only
	 * still, 180 s when only moving, and 120 s when both.
	 */
	private int[] intervalSeconds = { onLongSeconds,onShortSeconds};
	private int[] offsetSeconds = { 0, offShortSeconds };

	private Location anchorFix = null;
	public boolean running = false;
	/**
	 * Set each time registerProviders runs; deliverRound measures staleness from this time.
	 */
	private long lastCheckMillis = 0;
	/**
	 * Each of these two holds 0 or 1 and doubles as an index into offsetSeconds and
	 * intervalSeconds.
	 */
	private int movingState = 0;
	private int stillState = 0;
	public Location primaryFix;
	public Location bestFix;
	/**
	 * Wall-clock time when bestFix was first set in this round; a value above 0 lets a failing
	 * round still finish with hadFix.
	 */
	private long bestFixTime;
	private boolean hasBestFix;
	public Location firstFix;
	public Location deliveredFix;
	private Location lastFix;
	/**
	 * True when the latest listener update arrived within 3 s of the one before.
	 */
	private boolean fixBurst;
	private boolean gpsEnabled;
	private boolean networkEnabled;
	private LocationListener refreshListener = null;

	private LocationListener fixListener = null;
	private LocationManager locationManager = null;

	public String label = "";

	private double fallbackAccuracy = 0;
	public double primaryAccuracy = 0;
	public long activatedAtMillis = 0;
	public long startMillis;

	long lastStartMillis = 0;
	private boolean needsReset = false;
	private long lastRequestMillis = 0;
	/**
	 * Holds SystemClock.elapsedRealtime of the latest fixListener update, while start sets it to
	 * 0.
	 */
	public long lastFixMillis = 0;
	private int scheduledDelaySeconds = 0;
	/**
	 * Guards against registering or unregistering twice, and makes offerFix ignore outside fixes
	 * while listeners are active.
	 */
	private boolean providersRegistered = false;
	boolean started;
	public int failureCount = 0;
	private AlarmManager alarmManager = null;

	/**
	 * Both listeners hold this lock while they run deliverRound.
	 */
	public static Object LOCK = new Object();
	private static LocationTracker instance = null;

	// Strings are kept encoded and decoded on use.
	private static String decode(final char key, final int offset, final int length) {
		final char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			// Each character is XORed with its index times decodeKey and with the per-call key, so
			// the same table slice gives different text for different keys.
			chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
		}
		return new String(chars);
	}

	public final void init(final LocationSensorManager lsm, final MobilityService ms) {
		this.service = ms;
		// Both managers come from the service, so start, stop and scheduleAlarm need init to have
		// run first.
		locationManager = (LocationManager) this.service.getSystemService(decode('\0', 0, 8).intern());
		alarmManager = (AlarmManager) this.service.getSystemService(decode('\ub64c', 8, 5).intern());
		sensorManager = lsm;
	}

	public final void start(final String requestTag, final boolean isMoving,
			final boolean isStill) {
		this.flags = new LocationState();
		// The same tag comparison in tryAcceptFix decides whether an accepted fix becomes
		// primaryFix, so clearing it here keeps a previous round's primary fix out of this one.
		if (requestTag.equalsIgnoreCase(decode('\u09b8', 203, 19).intern()))
			primaryFix = null;

		this.anchorFix = null;
		// Marking the tracker inactive first means setMoving and setStill below only recompute the
		// delay. They do not move an alarm, and leaving the still state does not set needsReset.
		this.setActive(false);
		this.candidateFix = null;
		lastFix = null;
		this.bestFix = null;
		this.firstFix = null;
		fixBurst = false;
		this.gpsEnabled = false;
		this.networkEnabled = false;

		activatedAtMillis = 0;
		startMillis = 0;
		lastRequestMillis = 0;
		lastFixMillis = 0;
		scheduledDelaySeconds = 0;
		this.failureCount = 0;
		this.bestFixTime = 0;
		this.needsReset = true;

		if (this.flags != null) {
			this.flags.fix = null;
			this.flags.ready = false;
			this.flags.withinRadius = false;
			this.flags.hadFix = false;
		}
		this.setMoving(isMoving);
		this.setStill(isStill);
		this.started = false;
		// A still start records lastStartMillis and marks the round started, and the service is
		// notified of the new start time.
		if (isStill) {
			this.lastStartMillis = System.currentTimeMillis();
			this.started = true;
			MobilityService.onLastStartChanged();
		}
		// These arrays are mutable, so each round restores the defaults before computing its
		// delay.
		offsetSeconds[0] = 0;
		offsetSeconds[1] = 60;
		intervalSeconds[0] = 120;
		intervalSeconds[1] = 60;

		this.requestTag = requestTag;
		this.startMillis = System.currentTimeMillis();
		// Recomputed here because setMoving and setStill only recompute when the state changes,
		// and the delay was zeroed above.
		scheduledDelaySeconds = offsetSeconds[movingState]
				+ intervalSeconds[stillState];

		this.setActive(true);
		LogManager.getInstance().log(LogType.DEBUG, decode('\0', 13, 19).intern());
		MobilityService.setLocationRequestRunning(true);
		MobilityService.setRunningLocationRequestTag(requestTag);
		// Tries an immediate forced delivery and registers listeners only if it fails.
		requestLocation();
	}

	public final void stop() {
		// scheduleAlarm(0) cancels the pending alarm and records the current time as the next
		// alarm time.
		if (this.running) {
			scheduleAlarm(0);
			this.unregisterProviders();
			setActive(false);
			MobilityService.setLocationRequestRunning(false);
			MobilityService.setRunningLocationRequestTag("");
			LogManager.getInstance()
					.log(LogType.DEBUG,
							decode('\u4c16', 32, 18).intern());
		}
	}

	private LocationTracker() {
		this.movingState = 0;
		this.stillState = 0;
		this.fixBurst = false;
		this.candidateFix = null;
		// The listeners are built once and reused, so the unregister tasks receive the same
		// objects that were registered.
		this.fixListener = new LocationListener() {
			@Override
			public final void onStatusChanged(final String provider,
					final int status, final Bundle extras) {
			}

			@Override
			public final void onProviderEnabled(final String provider) {
			}

			@Override
			public final void onProviderDisabled(final String provider) {
			}

			@Override
			public final void onLocationChanged(final Location location) {
				// Compares against the previous update's elapsed-realtime stamp. After start
				// resets it to 0, the first update is not marked as a burst.
				final long elapsedRealtime = SystemClock.elapsedRealtime();
				if (elapsedRealtime - LocationTracker.this.lastFixMillis < 3000) {
					LocationTracker.this.fixBurst = true;
				} else {
					LocationTracker.this.fixBurst = false;
				}
				LocationTracker.this.lastFixMillis = SystemClock.elapsedRealtime();
				synchronized (LocationTracker.LOCK) {
					LocationTracker.this.deliverRound(false);
				}
			}
		};
		this.refreshListener = new LocationListener() {
			@Override
			public final void onStatusChanged(final String provider,
					final int status, final Bundle extras) {
			}

			@Override
			public final void onProviderEnabled(final String provider) {
			}

			@Override
			public final void onProviderDisabled(final String provider) {
			}

			@Override
			public final void onLocationChanged(final Location location) {
				// Unlike fixListener, this one runs a round without updating the burst flag or
				// lastFixMillis.
				synchronized (LocationTracker.LOCK) {
					LocationTracker.this.deliverRound(false);
				}
			}
		};

	}

	/**
	 * Creates the single tracker lazily on the first call and returns the same instance afterward.
	 */
	public static LocationTracker getInstance() {
		if (LocationTracker.instance == null) {
			LocationTracker.instance = new LocationTracker();
		}
		return LocationTracker.instance;
	}

	public final boolean requestLocation() {
		// The alarm is armed before any delivery attempt, so a round that never gets a fix still
		// wakes up again. Returns true only when the forced round accepted a fix at once.
		scheduleAlarm(this.scheduledDelaySeconds);
		this.lastRequestMillis = System.currentTimeMillis();
		this.setActive(true);
		if (this.deliverRound(true)) {
			return true;
		}
		this.registerProviders();
		return false;
	}

	public Location candidateFix;

	/**
	 * Accepts candidateFix when it is recent and accurate enough. With the defaults, a fix 40 m
	 * accurate and 500 ms old passes, while a 2 s old or a 60 m fix fails. An accepted fix updates
	 * the round's fix fields and resets failureCount.
	 */
	private boolean tryAcceptFix() {
		if ((this.candidateFix != null)

				&& (this.candidateFix.getTime() >= System.currentTimeMillis()
						- this.maxFixAgeSeconds * 1000)

				&& (this.candidateFix.getAccuracy() <= this.maxAccuracy)) {
			// bestFix is cleared by start, so only the first fix accepted in a round is logged as
			// best and timestamped.
			if (this.bestFix == null) {
				this.bestFix = this.candidateFix;
				this.bestFixTime = System.currentTimeMillis();
				this.hasBestFix = true;
				LogManager
						.getInstance()
						.log(LogType.DEBUG,
								decode('\u6067', 50, 25).intern(),
								decode('\0', 75, 3).intern(),
								this.bestFix.getLatitude(), decode('\u667a', 78, 4).intern(),
								this.bestFix.getLongitude(), decode('\u3141', 82, 8).intern(),
								this.bestFix.getAccuracy(), decode('\ub7e1', 90, 15).intern(),
								(System.currentTimeMillis() - this.bestFix
										.getTime()) / 1000);

				String provider = this.bestFix.getProvider();
				// A missing provider name is replaced with a fixed label, so the log entry still
				// has a value.
				if (provider == null) {
					provider = decode('\u443f', 105, 4).intern();
				}
				LogManager.getInstance().log(LogType.INFO, decode('\0', 109, 11).intern(),
						decode('\u2dd3', 120, 3).intern(), this.bestFix.getLatitude(),
						decode('\ud963', 123, 4).intern(), this.bestFix.getLongitude(),
						decode('\0', 127, 8).intern(), this.bestFix.getAccuracy(),
						decode('\0', 135, 4).intern(), this.bestFix.getTime(),
						decode('\0', 139, 9).intern(), 2,
						decode('\uf8a8', 148, 16).intern(), provider,
						decode('\0', 164, 7).intern(), decode('\u408e', 171, 4).intern(),
						decode('\0', 175, 15).intern(), 1,
						decode('\0', 190, 13).intern(), 0);
			}

			// The first fix of a round has no anchor and leaves withinRadius false. After that,
			// each accepted fix is measured against the one before it.
			if (this.anchorFix != null
					&& this.candidateFix.distanceTo(this.anchorFix) > this.minDistance) {
				this.flags.withinRadius = true;
			} else {
				this.flags.withinRadius = false;
			}

			this.anchorFix = this.candidateFix;

			// start clears firstFix but not deliveredFix, so deliveredFix keeps its earliest value
			// across rounds until setDeliveredFix changes it.
			if (this.firstFix == null) {

				this.firstFix = this.candidateFix;
			}
			if (this.deliveredFix == null) {

				this.deliveredFix = this.candidateFix;
			}

			this.lastFix = this.candidateFix;

			if (this.requestTag.equalsIgnoreCase(decode('\u09b8', 203, 19).intern())) {
				this.primaryFix = this.candidateFix;
				// The primary accuracy is taken from the value given to setFallbackAccuracy, not
				// from the fix itself.
				this.primaryAccuracy = this.fallbackAccuracy;
			}

			LogManager
					.getInstance()
					.log(LogType.DEBUG,
							decode('\ub76a', 222, 20).intern(),
							decode('\0', 242, 8).intern(), decode('\ufac3', 250, 4).intern(),
							decode('\0', 75, 3).intern(),
							this.candidateFix.getLatitude(), decode('\0', 254, 9).intern(),
							this.candidateFix.getLongitude(), decode('\u3141', 82, 8).intern(),
							this.candidateFix.getAccuracy(), decode('\ub7e1', 90, 15).intern(),
							System.currentTimeMillis()
									- this.candidateFix.getTime());

			this.failureCount = 0;
			return true;
		}
		// Rejections are logged with the candidate's details when there is one, otherwise with a
		// no-fix message.
		if (this.candidateFix != null) {
			LogManager
					.getInstance()
					.log(LogType.DEBUG,
							decode('\ub76a', 222, 20).intern(),
							decode('\0', 242, 8).intern(), decode('\u443f', 263, 5).intern(),
							decode('\0', 75, 3).intern(),
							this.candidateFix.getLatitude(), decode('\0', 254, 9).intern(),
							this.candidateFix.getLongitude(), decode('\u3141', 82, 8).intern(),
							this.candidateFix.getAccuracy(), decode('\ub7e1', 90, 15).intern(),
							System.currentTimeMillis()
									- this.candidateFix.getTime());
		} else {
			LogManager.getInstance().log(LogType.DEBUG,
					decode('\ub76a', 222, 20).intern(),
					decode('\0', 242, 8).intern(), decode('\u443f', 263, 5).intern(),
					decode('\0', 268, 20).intern());
		}
		return false;
	}

	public final boolean isMoving() {
		return this.movingState == 1;
	}

	public final boolean isStill() {
		return this.stillState == 1;
	}

	public final Location getBestFix() {
		return this.bestFix;
	}

	public final boolean isFixBurst() {
		return this.fixBurst;
	}

	public final void setMoving(final boolean moving) {
		final int newState = moving ? 1 : 0;
		// Logging and alarm shifting happen only on a real change; setting the same state again
		// does nothing.
		if (this.movingState != newState) {
			this.movingState = (moving ? 1 : 0);
			LogManager.getInstance().log(LogType.DEBUG,
					decode('\u6b17', 288, 11).intern(),
					decode('\0', 299, 8).intern(), moving);
			rescheduleAlarm();
		}
	}

	public final void setStill(final boolean still) {
		final int newState = still ? 1 : 0;
		if (this.stillState != newState) {
			this.stillState = (still ? 1 : 0);

			// Entering the still state stamps activatedAtMillis. Leaving it clears the stamp and,
			// during a running round, sets needsReset.
			if (still) {
				this.activatedAtMillis = System.currentTimeMillis();
			} else {
				this.activatedAtMillis = 0;

				if (this.running) {
					this.needsReset = true;
				}
			}
			LogManager.getInstance().log(LogType.DEBUG,
					decode('\0', 307, 10).intern(), decode('\uc049', 317, 9).intern(),
					still);
			rescheduleAlarm();
		}
	}

	// Moves the pending alarm by the change in the polling interval.
	private void rescheduleAlarm() {
		final long currentTime = System.currentTimeMillis();
		final int prevDelay = this.scheduledDelaySeconds;
		this.scheduledDelaySeconds = offsetSeconds[movingState]
				+ intervalSeconds[stillState];
		if (running) {
			final int delta = this.scheduledDelaySeconds - prevDelay;

			final long nextAlarmTime = MobilityService.getNextAlarmTime();
			final int targetDelay;
			if (delta > 0) {
				targetDelay = (int) (nextAlarmTime - currentTime) / 1000
						+ delta;
			} else {
				targetDelay = nextAlarmTime - (-delta) * 1000 <= currentTime ? 1
						: (int) (nextAlarmTime - currentTime) / 1000 - -delta;
			}
			scheduleAlarm(targetDelay);
		}
	}

	/**
	 * A zero delay cancels the alarm, and any other delay sets an RTC_WAKEUP alarm. The fixed
	 * request code with FLAG_UPDATE_CURRENT makes each call replace the previous alarm, and the
	 * next alarm time is recorded in both cases.
	 */
	private void scheduleAlarm(final int delaySeconds) {
		final long now = System.currentTimeMillis();
		final long at = now + 1000 * delaySeconds;
		LogManager.getInstance().log(LogType.DEBUG,
				decode('\0', 326, 15).intern(),
				decode('\u030c', 341, 10).intern(), at, decode('\0', 351, 16).intern(), at - now);

		final Intent intent = new Intent(this.service,
				AlarmReceiver.class);
		final int alarmID = 1234568;
		intent.putExtra(decode('\0', 367, 7).intern(), alarmID);
		intent.putExtra(decode('\u5105', 374, 8).intern(), this.requestTag);
		final PendingIntent pi = PendingIntent.getBroadcast(this.service,
				alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (delaySeconds == 0) {

			this.alarmManager.cancel(pi);
		} else {

			this.alarmManager.set(AlarmManager.RTC_WAKEUP, at, pi);
		}
		MobilityService.setNextAlarmTime(at);
	}

	/**
	 * Outside fixes are only considered while no listener is registered, and the acceptance result
	 * is not reported back.
	 */
	public final void offerFix(final Location location) {
		if (!this.providersRegistered) {
			this.candidateFix = location;
			tryAcceptFix();
		}
	}

	private void registerProviders() {
		// Set on every call, even when already registered, which restarts the staleness window
		// used by deliverRound.
		this.lastCheckMillis = System.currentTimeMillis();
		if (!this.providersRegistered) {
			if (MobilityService.isLocationListenerEnabled()) {

				final FutureTask<Boolean> task1 = new FutureTask<Boolean>(
						new NetworkRegisterTask(
								sensorManager, fixListener));
				// Each registration task runs through the sensor manager, which waits for it
				// before going on.
				sensorManager.runAndWait(task1);
			}
			if (MobilityService.isLocationUpdatesEnabled()) {

				final FutureTask<Boolean> task2 = new FutureTask<Boolean>(
						new PassiveRegisterTask(
								sensorManager, this.fixListener, (long) 0, (float) 0));
				sensorManager.runAndWait(task2);
			}
			// Marked registered even when both service switches are off and no task ran.
			this.providersRegistered = true;
			LogManager
					.getInstance()
					.log(LogType.DEBUG,
							decode('\0', 382, 15).intern(),
							decode('\0', 397, 26).intern(),
							MobilityService.isLocationListenerEnabled(),
							decode('\u0d81', 423, 30).intern(),
							MobilityService.isLocationUpdatesEnabled());
		}
	}

	private void unregisterProviders() {
		if (this.providersRegistered) {
			// Both unregister tasks run whatever registered before.
			final FutureTask<Boolean> task1 = new FutureTask<Boolean>(
					new NetworkUnregisterTask(
							sensorManager, this.fixListener));
			sensorManager.runAndWait(task1);
			final FutureTask<Boolean> task2 = new FutureTask<Boolean>(
					new PassiveUnregisterTask(
							sensorManager, this.fixListener));
			sensorManager.runAndWait(task2);
			this.providersRegistered = false;
			LogManager.getInstance().log(LogType.DEBUG,
					decode('\u9b0b', 453, 14).intern());
		}
	}

	private boolean deliverRound(final boolean force) {
		final long now = System.currentTimeMillis();
		LogManager.getInstance().log(LogType.DEBUG,
				decode('\0', 467, 17).intern(),
				decode('\u797b', 484, 9).intern(),
				force ? decode('\0', 493, 5).intern() : decode('\ub915', 498, 18).intern());
		LogManager
				.getInstance()
				.log(LogType.INFO,
						decode('\0', 516, 62).intern());
		// A forced round first tries the current candidateFix, which may still hold a fix from
		// offerFix or an earlier round, and only then the best last-known fix.
		boolean delivered = force && this.tryAcceptFix();
		if (!delivered) {
			this.pickBestLastKnown();
			delivered = this.tryAcceptFix();
		}

		final Bundle extras = new Bundle();
		boolean unregister;
		if (delivered) {
			extras.putString(decode('\ud397', 578, 10).intern(),
					decode('\ud61d', 588, 17).intern());
			this.unregisterProviders();
			unregister = true;
		} else if (!force && (now - this.lastCheckMillis) / 1000L > this.maxStaleSeconds) {
			++this.failureCount;
			LogManager.getInstance().log(LogType.DEBUG,
					decode('\0', 467, 17).intern(), decode('\ub6bc', 605, 22).intern(),
					this.failureCount);
			if (this.failureCount > 2) {
				if (this.bestFixTime > 0L) {
					this.flags.hadFix = true;
					extras.putString(decode('\ud397', 578, 10).intern(),
							decode('\ucc90', 627, 7).intern());
					this.unregisterProviders();
					unregister = true;
				} else {
					unregister = false;
				}
			} else {
				unregister = false;
			}
			if (!unregister) {
				this.scheduleAlarm(this.scheduledDelaySeconds);
			}
		} else {
			unregister = false;
		}
		LogManager.getInstance().log(LogType.DEBUG, decode('\0', 467, 17).intern(),
				decode('\0', 634, 13).intern(), unregister);
		// Only listener-driven rounds that finish start the service with the result. A forced
		// success goes back to requestLocation's caller instead.
		if (unregister && !force) {
			ServiceStarter.startServiceWithExtras(
					this.service, StartServiceSource.LOCATION_RESULT,
					extras);

		}
		return delivered;
	}

	/**
	 * Reads the last-known fix of the gps and network providers that are enabled, treating any
	 * exception as no fix. It stores the preferred fix, or null, in candidateFix.
	 */
	private void pickBestLastKnown() {
		this.gpsEnabled = this.locationManager
				.isProviderEnabled(decode('\0', 647, 3).intern());
		this.networkEnabled = this.locationManager
				.isProviderEnabled(decode('\0', 650, 7).intern());

		Location gpsLastKnown = null;
		if (this.gpsEnabled) {
			try {
				gpsLastKnown = this.locationManager
						.getLastKnownLocation(decode('\0', 647, 3).intern());
			} catch (Exception ex) {
				// no last known location from this provider
			}
		}
		Location netLastKnown = null;
		if (this.networkEnabled) {
			try {
				netLastKnown = this.locationManager
						.getLastKnownLocation(decode('\0', 650, 7).intern());
			} catch (Exception ex) {
				// no last known location from this provider
			}
		}
		Location fusedLastKnown = null;
		if (gpsLastKnown != null) {
			fusedLastKnown = gpsLastKnown;
		}
		if ((netLastKnown != null) && (gpsLastKnown == null)) {
			fusedLastKnown = netLastKnown;
		}
		// With both fixes, the network fix wins only when it is more accurate
		// and either newer or its accuracy gain outweighs its age.
		if ((netLastKnown != null) && (gpsLastKnown != null)) {
			// Accuracy in meters is compared with age in seconds. A network fix 10 m accurate and
			// 20 s older than a 40 m gps fix wins, since 30 > 20, but against a 25 m gps fix it
			// loses, since 15 < 20. With equal times, the gps fix set earlier is kept.
			final double fusedAccDiff = Math.abs(netLastKnown.getAccuracy()
					- gpsLastKnown.getAccuracy());
			final int fusedTimeDiffSeconds = Math.abs((int) (netLastKnown
					.getTime() - gpsLastKnown.getTime()) / 1000);
			if ((netLastKnown.getAccuracy() < gpsLastKnown.getAccuracy())) {
				if ((netLastKnown.getTime() > gpsLastKnown.getTime())) {
					fusedLastKnown = netLastKnown;
				} else if ((netLastKnown.getAccuracy() < gpsLastKnown
						.getAccuracy())
						&& (netLastKnown.getTime() < gpsLastKnown.getTime())) {
					if (fusedAccDiff > fusedTimeDiffSeconds) {
						fusedLastKnown = netLastKnown;
					} else {
						fusedLastKnown = gpsLastKnown;
					}
				}
			} else
				fusedLastKnown = gpsLastKnown;
		}
		this.candidateFix = fusedLastKnown;

		if (this.candidateFix != null) {
			LogManager
					.getInstance()
					.log(LogType.DEBUG,
							decode('\0', 657, 24).intern(),
							decode('\0', 75, 3).intern(),
							this.candidateFix.getLatitude(), decode('\u667a', 78, 4).intern(),
							this.candidateFix.getLongitude(), decode('\u3141', 82, 8).intern(),
							this.candidateFix.getAccuracy(), decode('\ub7e1', 90, 15).intern(),
							(System.currentTimeMillis() - this.candidateFix
									.getTime()) / 1000);
		}
	}

	public final String getRequestTag() {
		return this.requestTag;
	}

	public final boolean isActive() {
		return this.running;
	}

	/**
	 * Every change of the running flag is logged, including repeated values.
	 */
	private void setActive(final boolean isActive) {
		LogManager.getInstance().log(LogType.DEBUG,
				decode('\ufb2b', 681, 24).intern(),
				isActive);
		this.running = isActive;
	}

	public final long getStartMillis() {
		return this.startMillis;
	}

	public final boolean isStarted() {
		return this.started;
	}

	public final Location getDeliveredFix() {
		return this.deliveredFix;
	}

	public final void setDeliveredFix(final Location deliveredFix) {
		this.deliveredFix = deliveredFix;
	}

	public final Location getFirstFix() {
		return this.firstFix;
	}

	public final void setFirstFix(final Location firstFix) {
		this.firstFix = firstFix;
	}

	public final Location getPrimaryFix() {
		return this.primaryFix;
	}

	public final Location getLastFix() {
		return this.lastFix;
	}

	public final int getFailureCount() {
		return this.failureCount;
	}

	public final long getBestFixTime() {
		return this.bestFixTime;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(final String label) {
		this.label = label;
	}

	public final long getLastStart() {
		return this.lastStartMillis;
	}

	public final void setLastStart(final long lastStart) {
		this.lastStartMillis = lastStart;
	}

	public final boolean isNeedsReset() {
		return this.needsReset;
	}

	public final void setNeedsReset(final boolean needsReset) {
		this.needsReset = needsReset;
	}

	public final double getPrimaryAccuracy() {
		return this.primaryAccuracy;
	}

	public final void setFallbackAccuracy(final double fallbackAccuracy) {
		this.fallbackAccuracy = fallbackAccuracy;
	}

	/**
	 * Outcome flags for one round. As an inner class, each instance belongs to the tracker that
	 * created it.
	 */
	public final class LocationState {
		private LocationTracker owner = LocationTracker.this;

		public Location fix = null;
		public boolean ready = false;
		public boolean withinRadius = false;
		public boolean hadFix = false;

		public LocationState() {
			this.fix = null;
			this.ready = false;
			this.withinRadius = false;
		}
	}
}
