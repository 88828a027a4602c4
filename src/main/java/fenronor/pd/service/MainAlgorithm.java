/*
 * Tracks where a user's car is parked and whether the user is walking back to it, using location
 * fixes. The service calls run over and over with movement and prediction flags and an optional
 * Location, and reads the results back through the getters. run keeps pruned GPS and network
 * histories and uses their spread to open or close the GPS window held in gpsControlUntil. It also
 * drives a parking state machine: 1 while driving, 2 while a spot is sampled, 3 just after
 * parking, 5 waiting near the car, 4 away from it, and 0 after a dropped stop. It then scores
 * movement toward the stored spot. init must be called first to create the histories and points,
 * and set_state before run, because run reads parkingSpot and only set_state creates it.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.Point;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import java.util.Vector;

public class MainAlgorithm {

	/**
	 * Values stored in approachReason. run assigns the literal 2 rather than APPROACH_REASON_BT,
	 * and APPROACH_REASON_CHARGER is never assigned in this class.
	 */
	public static final int APPROACH_REASON_APPROACHING = 0;
	public static final int APPROACH_REASON_BT = 2;
	public static final int APPROACH_REASON_CHARGER = 3;
	public static final int APPROACH_REASON_SUDDENLY_NEAR = 1;

	/**
	 * Speed threshold, in the unit of run's curspeed argument. Above it, a fresh fix counts toward
	 * driveSampleCount and can switch the model to state 1.
	 */
	public static final double DRIVING_SPEED = 5;
	/**
	 * Below this speed, a fresh fix counts as a parking sample in state 2 or when leaving state 1.
	 */
	private static final double WALKING_SPEED_LIMIT = 2;

	/**
	 * A new fix must lie more than this many meters from the newest history entry to be appended,
	 * so a phone standing still does not fill the histories.
	 */
	private static final double MIN_LOCATION_SEPARATION = 50;

	/**
	 * Within this many meters of parkingSpot, state 4 returns to state 5. State 5 leaves only
	 * beyond 50 m, so positions between 30 and 50 m keep the current state.
	 */
	private static final double PARKED_RADIUS_METERS = 30;
	private static final int DEFAULT_SAMPLE_SECONDS = 30;
	private static final int SPEED_SAMPLE_LIMIT = 50;
	/**
	 * Seconds after parkingTimeMillis before state 3 becomes 5, and before the walking-based and
	 * sudden-near approach checks may fire.
	 */
	private static final int PARK_CONFIRM_SECONDS = 60 * 3;
	/**
	 * Slow fixes needed in state 2 before the spot counts as sampled. Averaging stops once
	 * MIN_PARK_SAMPLES + 1 samples are taken.
	 */
	private static final int MIN_PARK_SAMPLES = 4;
	/**
	 * driveSampleCount must exceed this value, that is reach 6, before a fast and accurate fix
	 * switches the model to state 1.
	 */
	private static final int DRIVE_TRIGGER_COUNT = 5;

	/**
	 * Length of the approach window that is opened or extended each time approachingToCarState2 is
	 * 1.
	 */
	private static final int APPROACH_TIMER_SECONDS = 60 * 10;
	/**
	 * Meters per degree for the flat-earth estimate, which is kept only in mDebugDistance[1].
	 */
	private static final double METERS_PER_DEGREE = 111120.0;
	/**
	 * Seconds in state 2, with walking detected but too few samples, before the spot falls back to
	 * the newest history location.
	 */
	private static final int SEARCH_TIMEOUT_SECONDS = 120;
	private static final int GPS_RETRY_SECONDS = 5;

	/**
	 * Spread in meters, after both accuracies are subtracted, above which movement in the
	 * histories asks for accurate GPS.
	 */
	private static final int MAX_CELL_TRAVEL = 250;
	/**
	 * Seconds that state 2 may last without walking detected before the model drops to state 0.
	 */
	private static final int PARK_CANDIDATE_SECONDS = 900;
	/**
	 * Length of the GPS window opened by the history-based reasons in run.
	 */
	private static final int GPS_ON_EXTEND_SECONDS = 45;

	/**
	 * History entries whose fix time is older than this, measured against the wall clock, are
	 * pruned.
	 */
	private static final int HISTORY_WINDOW_MILLIS = 15 * 60 * 1000;

	private static final int DRIVE_STATE_COUNT = 50;

	/**
	 * Seconds that mobility state 1 must last, counted from mDriveCounter, before GPS is
	 * requested. The shorter DRIVE_TIMEOUT_SECONDS applies when run reports in-parking.
	 */
	private static final int ENTER_DRIVE_SECONDS = 120;
	private static final int DRIVE_TIMEOUT_SECONDS = 90;

	/**
	 * Delta-coded table read by decodeString. Several call sites also pass single entries of it as
	 * decodeString's arguments.
	 */
	private static final byte[] ENCODED_STRINGS = {40, 126, 86, -126, 15, -8, 14, -12, 6, -6, -38, 14, -12, 37, 47, -8, 14, -16,
			-68, 49, 32, 5, -9, 12, -10, 7, 0, -13, 16, -83, 84, -13, 16, -50, 48, 1, 3, -2, -13, 3, 6, -35, 38, 11, 2,
			-18, 14, -10, 3, -68, 35, -16, 1, 2, 10, -1, 14, -88, 79, -8, -3, 18, 15, -8, 14, -12, 6, -6, -38, 14, -12,
			37, 34, 8, -10, 25, -19, 0, -67, 47, 24, 16, 4, -7, 4, -6, -74, 69, 6, 11, 2, -18, 14, -10, 3, 43, 10, -15,
			16, -4, 1, 6, -11, 10, 4, -50, 80, 0, -77, 37, 15, -8, 14, -12, 6, -6, -38, 14, -12, 71, -4, 19, 2, -83, 67,
			11, 10, -15, 16, -4, 6, 1, -11, 22, 19, 2, -83, 34, 48, 1, 3, -2, -13, 3, 6, -71, 35, 43, 10, -15, 16, -4,
			1, 6, -11, -71, 14, -12, 10, 4, -50, 80, 0, -77, 56, 11, 12, 0, -1, 6, -6, 1, 1, 75, -21, 12, 0, -1, 6, -6,
			-70, 85, -4, 1, -78, 71, -4, 18, -81, 71, 13, -2, -1, -76, 68, -1, 18, -81, 14, -12, 40, 10, 4, -50, 80, -8,
			1, -69, 1, 1, 14, 1, 1, 17, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -8, 16, 4, -7, 4, -6, 15, -8, 14, -12, 6,
			-6, -38, 14, -12, 35, 51, -20, -14, 32, 5, -19, -27, 38, -6, 18, -10, -1, -68, 68, 13, -1, -10, 14, 15, -8,
			14, -12, 6, -6, -38, 14, -12, 47, 24, 16, 4, -7, 4, -6, -74, 69, 6, 11, 2, -18, 14, -10, 3, 44, -4, 9, 4,
			-8, 12, -11, 6, -50, -25, 14, -12, 14, -12, 34, 48, 1, 3, -2, -13, 3, 6, -71, 69, 6, 11, -17, 2, 11, -6, 0,
			-67, 14, -12, 14, -12, 34, 48, 1, 3, -2, -13, 3, 6, -71, 70, 10, -12, 2, 11, -6, 0, -67, 14, -12, 10, 4, 12,
			-4, 22, 19, 2, -83, 34, 48, 1, 3, -2, -13, 3, 6, -71, 52, 35, -16, 1, 2, 10, -1, 14, -88, 79, -8, -3, 18,
			-81, 14, -12, -13, 16, -83, 66, 16, 1, 3, -2, -13, 3, 6, -71, -13, 16, -83, 84, -13, 16, -33, 36, -6, -36,
			38, 7, -14, 14, 5, -20, 12, -75, 22, 19, 2, -83, 34, 48, 1, 3, -2, -13, 3, 6, -71, 34, 48, 1, 3, -2, -13, 3,
			6, -71, 69, 2, 16, -14, -1, 18, -14, 0, -67, 14, -12, 10, 4, -50, 80, 0, -77, 46, 21, 25, -22, 4, -68, 81,
			-14, 18, -6, -5, 0, 6, -77, 85, -14, 8, -75, 66, 22, -12, 14, -85, 14, -12, -13, 16, -83, 88, -13, -2, 4,
			-72, 84, 2, -18, 20, -14, -68, 48, 1, 3, -2, -13, 3, 6, -71, 69, 2, 16, -14, -1, 18, -14, 0, 10, 4, -50, 80,
			0, -77, 37, 15, -8, 14, -12, 6, -6, -38, 14, -12, 77, 4, 0, -6, -70, 34, 35, 1, -6, -34, 36, 2, 9, -8, 10,
			4, -50, 80, 0, -77, 37, 15, -8, 14, -12, 6, -6, -38, 14, -12, 71, -4, 19, 2, -83, 78, -11, 25, -22, 4, -68,
			81, -14, 18, -6, -5, 0, 10, 4, -50, 80, 0, -77, 37, 15, -8, 14, -12, 6, -6, -38, 14, -12, 34, 35, 18, -10,
			14, -12, 12, 6, -88, 69, 2, 16, -14, -1, 18, -10, 7, 0};
	private static int decodeSeed = 249;

	/**
	 * No code in this class changes this field, so every !gpsAlwaysOn term in run is false.
	 */
	private boolean gpsAlwaysOn = true;
	/**
	 * Mean earth radius in meters, used by the great-circle formula in getAbsDistance.
	 */
	private static double EARTH_RADIUS_METERS = 6371000;
	/**
	 * Static, so every instance and every distance call overwrites the same two slots: [0] holds
	 * the great-circle meters, [1] the flat approximation.
	 */
	public static double[] mDebugDistance = new double[2];

	/**
	 * elapsedRealtime mark that run resets on every call where the mobility state is not 1. The
	 * time elapsed since it therefore measures how long state 1 has lasted.
	 */
	public long mDriveCounter;
	public int mLastDriveState;

	/**
	 * Parking state machine value. previousState holds its value from the end of the prior run
	 * call, or the restored one after set_state.
	 */
	private int state;
	private int previousState;
	private Point parkingStartPoint, parkingSpot;

	/**
	 * Running sums of the sampled coordinates and their count. While state 2 collects samples,
	 * parkingSpot is their mean.
	 */
	private double parkingLatSum, parkingLongSum, parkingSampleCount;
	/**
	 * Number of slow fixes taken in state 2. It is also set to MIN_PARK_SAMPLES + 1 to mark that
	 * sampling has ended.
	 */
	private int parkingSamples;
	private long parkingTimeMillis;
	private int driveSampleCount;

	private Point lastPoint;
	/**
	 * Set to 1 when the user comes back from state 4 to state 5 after the confirm time. Cleared on
	 * the move from 5 to 4 and by resetParkingState.
	 */
	private int approachingToCarState;
	/**
	 * Approach flag for a single run call: it is 1 when one of the approach tests in run passed on
	 * that call.
	 */
	private int approachingToCarState2;
	/**
	 * Score in meters of recent movement toward the car. It is clamped below at -15 and above at
	 * the current distance.
	 */
	private double approachingToCarCounter;
	private double previousDistanceFromCar;
	private double distanceFromCar;
	private double currentDistance;
	private double maxDistanceFromCar;
	private int approachReason;
	private long timeInParking;
	private long parkCandidateStart;
	/**
	 * Flag for a single run call. It is cleared before the state switch and set when a first
	 * parking sample is taken during that call.
	 */
	private int newParkingSpotAcquired;
	private Point tempPoint;
	private int lastKnownDistance;
	boolean drivingGps = false;
	/**
	 * Despite its name, run fills this from the newest GPS history entry. The value is the
	 * distance to parkingSpot minus that entry's accuracy, floored at 0; -1 means unknown.
	 */
	private int lastKnownNetworkDistance;
	private boolean walkingDetected;
	/**
	 * Wall-clock time of the last resetHistory. Only fixes newer than it are added to the
	 * histories.
	 */
	private long lastFixTime;
	/**
	 * elapsedRealtime at which the current approach window closes. It is 0 after a reset, which is
	 * the only case where the walking-based approach can fire.
	 */
	private long approachTimerEnd;
	private int approachCounter;
	/**
	 * Set when approachPoint is recorded and cleared by getApproachChange, so each change is
	 * reported once.
	 */
	private int approachChanged;
	/**
	 * elapsedRealtime until which GPS is scheduled in states 4 and 5.
	 */
	private long gpsOnUntil;
	/**
	 * Limits sound 8 to one play per gpsOnUntil window.
	 */
	private boolean gpsOnSoundPlayed = false;
	/**
	 * Holds the sum of the parking samples' fix accuracies, then their average. A value of -1
	 * marks a spot taken from history, which turns off approach scoring and shouldUseGps.
	 */
	private int parkAccuracy;
	private double lastLat = 0;
	private double lastLong = 0;
	/**
	 * Set when the history spread exceeds MAX_CELL_TRAVEL. It lets a later driving signal request
	 * GPS even after the spread has fallen.
	 */
	private boolean needAccuracy = false;
	private double cellTravel;

	/**
	 * Recent fixes for each provider, oldest first, with new fixes appended. Pruning to the time
	 * window and to 60 entries never removes the last remaining entry.
	 */
	Vector<Location> gpsHistory, networkHistory;

	/**
	 * Resets counters and creates the histories and helper points. parkingSpot is left for
	 * set_state to create.
	 */
	public void init() {
		approachingToCarState = 0;
		approachingToCarState2 = 0;
		approachingToCarCounter = 0;
		parkingSamples = 0;
		parkAccuracy = 0;
		lastFixTime = 0;
		gpsControlUntil = 0;
		driveSampleCount = 0;

		parkingStartPoint = new Point(0, 0);
		lastPoint = new Point(0, 0);
		tempPoint = new Point(0, 0);
		approachPoint = new Point(0, 0);
		approachCounter = 0;
		mDriveCounter = SystemClock.elapsedRealtime();
		mLastDriveState = 0;
		distanceFromCar = -1;
		approachStartDistance = -1;
		previousDistanceFromCar = 0;
		parkCandidateStart = 0;
		lastKnownNetworkDistance = -1;
		currentDistance = 10000;
		newParkingSpotAcquired = 0;
		walkingDetected = false;
		approachReason = -1;
		approachChanged = 0;
		networkOn = false;
		gpsOnUntil = 0;
		gpsHistory = new Vector<Location>();
		networkHistory = new Vector<Location>();
		// The histories are empty at this point, so this call only stamps lastFixTime.
		resetHistory();
	}

	/**
	 * Restores the persisted model. parkingSpot and the averaging sums start from the saved spot
	 * with a count of one, and the clock used for GPS usage restarts from now.
	 */
	public void set_state(int prevparkmodel, int prevmobilitymodel, float dd_prevparkspotlat, float dd_prevparkspotlong,
			long prevparkmodelparkingtime, long prevparkmodeltimeinparking, int prevmobilitymodelsamples,
			long prevmobilitymodeltime, int prevmobilitymodelmaxpinkcardist, boolean prevmobilitymodealwaysactive,
			int prevmobilitymodeldistanceefromcare, int prevmobilitymodeldriveupdatedtimestamp) {

		state = prevparkmodel;
		previousState = prevmobilitymodel;

		parkingSpot = new Point(dd_prevparkspotlat, dd_prevparkspotlong);

		parkingLatSum = dd_prevparkspotlat;
		parkingLongSum = dd_prevparkspotlong;
		parkingSampleCount = 1;

		startTime = SystemClock.elapsedRealtime();
		totalGpsOnTime = 0;

		parkingSamples = prevmobilitymodelsamples;
		// Wall-clock seconds since the saved parking time; a time saved 600000 ms ago gives 600.
		timeInParking = (System.currentTimeMillis() - prevmobilitymodeltime) / 1000;

		parkingTimeMillis = prevmobilitymodeltime;
		maxDistanceFromCar = prevmobilitymodelmaxpinkcardist;
		walkingDetected = prevmobilitymodealwaysactive;
		lastKnownDistance = prevmobilitymodeldistanceefromcare;
		approachTimerEnd = prevmobilitymodeldriveupdatedtimestamp;
		gpsOnUntil = 0;
	}

	private boolean networkOn = false;

	public boolean isNetworkOn() {
		return networkOn;
	}

	String status = "";
	String gpsReason = "";

	public String getStatus() {
		return status;
	}

	/**
	 * GPS is used near the car only when an approach was signalled or the debug bit is set, Wi-Fi
	 * is off, and the spot has a real accuracy.
	 */
	boolean shouldUseGps() {
		return (approached || (MobilityService.mDebugMode & MobilityService.DEBUG_PARK_ALL_OVER) > 0) && !wifiOn && parkAccuracy != -1;
	}

	/**
	 * True when the last history-based distance is known and lies inside approachDistance.
	 */
	boolean isNetworkNear() {
		return lastKnownNetworkDistance != -1 && lastKnownNetworkDistance < approachDistance;
	}

	/**
	 * Runs one tick of the model, and the order of the steps matters. Drive-sample and approach
	 * counters update first, then the histories and GPS requests, then the state switch, and last
	 * the approach scoring, which reads the currentDistance and state set by the switch.
	 * dd_dowarmrun and dd_drivepredictcond_timerenabled are changed locally, so later steps of the
	 * same call see the new values.
	 */
	public void run(boolean dd_isinparking, boolean dd_isdriving, boolean dd_iswalking, int dd_mobilitymodelstate, int dd_dowarmrun,
			int dd_predictionstate, int dd_predictionmodelistate, double dd_drivepredictind_curlat, double dd_drivepredictind_curlong,
			double dd_drivepredictind_curspeed, int dd_drivepredictind_updated, int dd_drivepredictconditionla_ttime, float dd_drivepredictconditionla_accuracy,
			boolean dd_drivepredictconditionla_isnetworkon, int dd_drivepredictind_isout, Location location, boolean dd_drivepredictcond_timerenabled,
			int dd_predictionstateV2, int dd_predictionmodelistateV2, int dd_predictionscoreV2, boolean dd_drivepredictind_isbtA2dpOn, int dd_networkHistory) {

		// status is rebuilt on each call from the run interval, the approach distance and the
		// approached flag; later steps append to it.
		status = runIntervalSeconds + decodeString(ENCODED_STRINGS[330], ENCODED_STRINGS[58], ENCODED_STRINGS[26]) + approachDistance
				+ decodeString(ENCODED_STRINGS[330], ENCODED_STRINGS[58], ENCODED_STRINGS[26]) + approached
				+ decodeString(ENCODED_STRINGS[181], 265, ENCODED_STRINGS[44]);
		Point dd_drivepredictind_curloc = new Point(0, 0);
		dd_drivepredictind_curloc.Lat = dd_drivepredictind_curlat;
		dd_drivepredictind_curloc.Long = dd_drivepredictind_curlong;
		// A fast fresh fix at a new position adds a drive sample, and anything else removes one,
		// floored at 0. Repeated coordinates leave the count unchanged.
		if (dd_drivepredictind_curspeed > DRIVING_SPEED && dd_drivepredictind_updated == 1) {
			if (lastLat != dd_drivepredictind_curlat || lastLong != dd_drivepredictind_curlong)
				driveSampleCount++;
		} else {
			driveSampleCount--;
			if (driveSampleCount < 0)
				driveSampleCount = 0;
		}
		lastLong = dd_drivepredictind_curlong;
		lastLat = dd_drivepredictind_curlat;
		// Prediction states above 12 raise approachCounter up to a cap of 15, and at the cap the
		// call is treated as a warm run. Otherwise the counter drops by one per call.
		if (dd_predictionstate > 12) {
			approachCounter++;
			if (approachCounter > 15) {
				approachCounter = 15;
				dd_dowarmrun = 1;
			}
		} else if (approachCounter > 0) {
			approachCounter--;
		}
		// In-parking suppresses the warm run, but the V2 prediction test just below can set it
		// again.
		if (dd_isinparking)
			dd_dowarmrun = 0;
		if (dd_predictionstateV2 == 2 || (dd_predictionmodelistateV2 == 2 && dd_predictionstateV2 == 5)) {
			dd_dowarmrun = 1;
			approachCounter++;
		}

		int maxStayStill = dd_isinparking ? DRIVE_TIMEOUT_SECONDS : ENTER_DRIVE_SECONDS;

		// mDriveCounter restarts on the edge from 0 to 1 and on every call in mobility state 0, so
		// it marks the start of the current mobility state 1.
		if (dd_mobilitymodelstate == 1 && mLastDriveState == 0) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}
		mLastDriveState = dd_mobilitymodelstate;

		if (mLastDriveState == 0) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}

		// Counts the run calls during which the GPS window is open. getGpsOnTimePercent divides
		// this count by the seconds elapsed since set_state.
		if (gpsControlUntil > SystemClock.elapsedRealtime()) {
			totalGpsOnTime++;
		}

		// While driving, any fresh fix closes the GPS window.
		if (state == 1 && dd_drivepredictind_updated == 1) {
			gpsControlUntil = SystemClock.elapsedRealtime() - 1000;
		}

		// With an accurate fix in states 4 or 5, GPS is scheduled for half a second per meter
		// beyond approachDistance. At 300 m with approachDistance 100, that is 200 / 2 * 1000 =
		// 100000 ms; inside an open approach window at least one minute is used.
		if (dd_drivepredictind_updated == 1 && dd_drivepredictconditionla_accuracy < 50 && (state == 4 || state == 5)) {
			int gpsDuration = (int) getAbsDistance(dd_drivepredictind_curloc, parkingSpot) - approachDistance;
			if (gpsDuration < 0)
				gpsDuration = 0;
			long gpsDurationMillis = gpsDuration / 2 * 1000L;
			if (approachTimerEnd > SystemClock.elapsedRealtime() && gpsDurationMillis < 60*1000) {
				gpsDurationMillis = 60*1000;
			}
			gpsOnUntil = gpsDurationMillis + SystemClock.elapsedRealtime();
		}

		// update histories
		boolean addedGps = false;
		boolean addedRet = false;
		// A fix is stored only if it is newer than lastFixTime and the newest entry, and more than
		// MIN_LOCATION_SEPARATION away. The first entry skips the last two checks and does not set
		// addedGps or addedRet.
		if (location != null && location.getProvider().equals(decodeString(ENCODED_STRINGS[25], 334, ENCODED_STRINGS[8]))) {

			if (gpsHistory.size() == 0) {
				if (location != null && location.getTime() > lastFixTime) {
					gpsHistory.add(location);
				}
			} else {
				if (location != null && location.getTime() > lastFixTime) {
					Location lastLocation = gpsHistory.lastElement();
					if (location.getTime() > lastLocation.getTime()) {
						if (getAbsDistance(location, lastLocation) > MIN_LOCATION_SEPARATION) {
							gpsHistory.add(location);
							addedGps = true;
						}
					}
				}
			}
		} else if (location != null && location.getProvider().equals(decodeString(ENCODED_STRINGS[6], 220, ENCODED_STRINGS[44]))) {
			if (networkHistory.size() == 0) {
				if (location != null && location.getTime() > lastFixTime) {
					networkHistory.add(location);
				}
			} else {
				if (location != null && location.getTime() > lastFixTime) {
					Location lastLocation = networkHistory.lastElement();
					if (location.getTime() > lastLocation.getTime()) {
						if (getAbsDistance(location, lastLocation) > MIN_LOCATION_SEPARATION) {
							networkHistory.add(location);
							addedRet = true;
						}
					}
				}
			}
		}
		// Drops the oldest entries while they are older than the window or the list has more than
		// 60. It stops at one entry, so the latest fix survives.
		if (gpsHistory.size() > 1) {
			Location first = gpsHistory.firstElement();
			while (first.getTime() + HISTORY_WINDOW_MILLIS < System.currentTimeMillis() || gpsHistory.size() > 60) {
				gpsHistory.remove(0);
				if (gpsHistory.size() == 1) {
					break;
				}
				first = gpsHistory.firstElement();
			}

		}
		
		if (networkHistory.size() > 1) {
			Location first = networkHistory.firstElement();
			while (first.getTime() + HISTORY_WINDOW_MILLIS < System.currentTimeMillis() || networkHistory.size() > 60) {
				networkHistory.remove(0);
				if (networkHistory.size() == 1) {
					break;
				}
				first = networkHistory.firstElement();
			}
		}
		// done updating histories

		boolean forceGps = false;
		// Outside driving, this measures how far the histories spread. It compares every GPS pair,
		// and the newest network fix against each earlier one, reducing each distance by both
		// accuracies so that noise does not count. Two fixes 400 m apart with accuracies 50 and 60
		// give 290, which is above MAX_CELL_TRAVEL.
		if (state != 1) {
			double maxCellTravelGps = -9999;
			if (gpsHistory.size() > 1) {
				for (int i = 0; i < gpsHistory.size(); i++) {
					for (int j = 0; j < gpsHistory.size(); j++) {
						double distance = getAbsDistance(gpsHistory.get(i), gpsHistory.get(j)) - gpsHistory.get(i).getAccuracy() - gpsHistory.get(j).getAccuracy();
						// The negated comparison also accepts ties. Each maximum stays at -9999
						// when its list has fewer than two entries.
						if (!(maxCellTravelGps > distance))
							maxCellTravelGps = distance;
					}
				}

			}
			double maxCellTravelRet = -9999;
			if (networkHistory.size() > 1) {
				for (int i = 0; i < networkHistory.size() - 1; i++) {
					double distance = getAbsDistance(networkHistory.lastElement(), networkHistory.get(i)) - networkHistory.lastElement().getAccuracy() - networkHistory.get(i).getAccuracy();
					if (!(maxCellTravelRet > distance))
						maxCellTravelRet = distance;
				}
			} else {
				maxCellTravelRet = -9999;
			}
			// Only spreads from a list that gained a fix on this call feed the GPS decision below.
			cellTravel = 0;
			if (addedRet)
				cellTravel = maxCellTravelRet;
			if (addedGps)
				cellTravel = cellTravel > maxCellTravelGps ? cellTravel : maxCellTravelGps;
			
			drivingGps = false;
			
			// The first matching case wins. Each case sets gpsReason, and most of them ask for
			// driving GPS; walking, network and in-parking together instead force state 1 further
			// down.
			if (dd_iswalking && dd_drivepredictconditionla_isnetworkon && dd_isinparking) {
				gpsReason = decodeString(ENCODED_STRINGS[19], 328, 28);
				forceGps = true;
			} else if (cellTravel > MAX_CELL_TRAVEL) {
				gpsReason = decodeString(ENCODED_STRINGS[19], 300, ENCODED_STRINGS[75]);
				needAccuracy = true;
				if (dd_mobilitymodelstate == 1 || dd_predictionscoreV2 > 50 && dd_drivepredictind_isbtA2dpOn)
					drivingGps = true;
			} else if ((dd_mobilitymodelstate == 1 || dd_predictionscoreV2 > 50 && dd_drivepredictind_isbtA2dpOn) && needAccuracy) {
				gpsReason = decodeString(ENCODED_STRINGS[19], decodeSeed << 1, -ENCODED_STRINGS[391]);
				drivingGps = true;
			} else if (cellTravel > 0 && (dd_isinparking || dd_iswalking)) {
				gpsReason = decodeString(ENCODED_STRINGS[19], 556, ENCODED_STRINGS[80] - 1);
				drivingGps = true;
			} else if ((dd_mobilitymodelstate == 1 || dd_predictionscoreV2 > 50 && dd_drivepredictind_isbtA2dpOn) && state == 2) {
				gpsReason = decodeString(ENCODED_STRINGS[442], -ENCODED_STRINGS[391], -ENCODED_STRINGS[391]);
				drivingGps = true;
			} else if (dd_mobilitymodelstate == 1 && SystemClock.elapsedRealtime() - mDriveCounter > maxStayStill * 1000) {
				gpsReason = decodeString(ENCODED_STRINGS[442], ENCODED_STRINGS[442] | 0x11, ENCODED_STRINGS[80]);
				if (!dd_isdriving) {
					drivingGps = true;
				}
			} else if (dd_mobilitymodelstate == 1 && dd_iswalking) {
				gpsReason = decodeString(ENCODED_STRINGS[442], 457, 30);
				drivingGps = true;
			} else if (dd_predictionstateV2 == 0 && dd_drivepredictind_isbtA2dpOn) {
				gpsReason = decodeString(ENCODED_STRINGS[442], ENCODED_STRINGS[26], ENCODED_STRINGS[72]);
				drivingGps = true;
			}
			// A GPS request with Wi-Fi off opens a 45 s window, but only if the last window ended
			// more than GPS_RETRY_SECONDS ago.
			if ((drivingGps && !wifiOn || !gpsAlwaysOn)) {
				needAccuracy = false;
				if (gpsControlUntil < SystemClock.elapsedRealtime() - GPS_RETRY_SECONDS * 1000)
					gpsControlUntil = SystemClock.elapsedRealtime() + GPS_ON_EXTEND_SECONDS * 1000;
			}
			// After the decision, cellTravel holds the full spread of both histories for
			// getCellTravel, and needAccuracy is dropped when nothing spread.
			cellTravel = maxCellTravelGps > maxCellTravelRet ? maxCellTravelGps : maxCellTravelRet;
			if (cellTravel <= 0)
				needAccuracy = false;
		} else {
			needAccuracy = false;
		}
		// -1000 is the no-spot mark set by resetParking. With a spot and a GPS entry, the history
		// distance is refreshed: 180 m away with 40 m accuracy gives 140.
		if (parkingSpot.Lat != -1000 && (networkHistory.size() > 0 || gpsHistory.size() > 0)) {
			if (gpsHistory.size() > 0) {
				lastKnownNetworkDistance = (int) getAbsDistance(gpsHistory.lastElement(), parkingSpot);
				lastKnownNetworkDistance = (int) (lastKnownNetworkDistance - gpsHistory.lastElement().getAccuracy());
				lastKnownNetworkDistance = Math.max(0, lastKnownNetworkDistance);
			}
			if (shouldUseGps()) {
				status += decodeString(ENCODED_STRINGS[181], decodeSeed & 0x3f7, ENCODED_STRINGS[443]);
			} else {
				status += decodeString(ENCODED_STRINGS[181], 263, ENCODED_STRINGS[133]);
			}
		}

		// Near the car with GPS allowed, sound 8 plays once per open gpsOnUntil window. After the
		// window ends and the history distance is inside approachDistance, sound 6 plays while the
		// control window is closed, and a 30 s window opens after the retry gap.
		if (approachCounter > 0 && (state == 4 || state == 5) && shouldUseGps()) {
			status += decodeString(ENCODED_STRINGS[23], 106, ENCODED_STRINGS[190]);
			if (gpsOnUntil > SystemClock.elapsedRealtime()) {
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.e(decodeString(ENCODED_STRINGS[357], 275, ENCODED_STRINGS[54]), decodeString(-ENCODED_STRINGS[474], 389, ENCODED_STRINGS[164] - 1));
				if (!gpsOnSoundPlayed) {
					MobilityService.playSound(8);
					gpsOnSoundPlayed = true;
				}
			} else {
				gpsOnSoundPlayed = false;
				if (lastKnownNetworkDistance < approachDistance && lastKnownNetworkDistance != -1 || !gpsAlwaysOn) {
					if (gpsControlUntil < SystemClock.elapsedRealtime()) {
						MobilityService.playSound(6);
					}
					if (gpsControlUntil < SystemClock.elapsedRealtime() - GPS_RETRY_SECONDS * 1000) {
						gpsControlUntil = SystemClock.elapsedRealtime() + 30 * 1000;
					}
					gpsReason = decodeString(ENCODED_STRINGS[442], 402, ENCODED_STRINGS[190]);
				}
			}
		}

		// A warm run marks walking as detected and restarts the drive timer and drive samples. It
		// clears the history unless the model is driving or sampling a spot.
		if (dd_dowarmrun == 1) {
			walkingDetected = true;
			mDriveCounter = SystemClock.elapsedRealtime();
			driveSampleCount = 0;
			if (state != 1 && state != 2) {
				resetHistory();
			}
		}
		if (dd_drivepredictcond_timerenabled)
			mDriveCounter = SystemClock.elapsedRealtime();
		// Setting the local flag here lets the state 1 case below move to state 2 on this same
		// call.
		if ((5 == dd_predictionstateV2 || 2 == dd_predictionstateV2 || 1 == dd_predictionstateV2) && dd_drivepredictind_isbtA2dpOn) {
			dd_drivepredictcond_timerenabled = true;
		}

		// History is kept to one entry while driving.
		if (state == 1) {
			resetHistory();
		}

		// Enough fast, accurate samples mean driving: the model enters state 1 and drops the old
		// spot's approach data.
		if (dd_drivepredictind_curspeed > DRIVING_SPEED && dd_drivepredictind_updated == 1) {
			if (dd_drivepredictconditionla_accuracy < 50 && driveSampleCount > DRIVE_TRIGGER_COUNT) {
				state = 1;
				resetParkingState();
			}
		}
		if (forceGps) {
			state = 1;
			resetParkingState();
		}
		newParkingSpotAcquired = 0;
		switch (state) {
		// Driving ends in state 2 once a stop signal arrives outside parking. previousWalking
		// holds the in-parking flag of the prior call. A slow fresh fix at that moment becomes the
		// first parking sample, and GPS runs for 2 minutes.
		case 1:
			timeInParking = 0;
			parkingSamples = 0;
			driveSampleCount = 0;
			if ((dd_drivepredictcond_timerenabled || dd_dowarmrun == 1 || previousWalking) && !dd_isinparking) {
				state = 2;
				walkingDetected = false;

				timeInParking = 0;
				gpsControlUntil = SystemClock.elapsedRealtime() + 60 * 1000 * 2;
				gpsReason = decodeString(ENCODED_STRINGS[442], decodeSeed >>> 1, ENCODED_STRINGS[61]);
				parkCandidateStart = SystemClock.elapsedRealtime();
				parkingTimeMillis = System.currentTimeMillis();
				if (dd_drivepredictind_updated == 1 && dd_drivepredictind_curspeed < WALKING_SPEED_LIMIT) {
					MobilityService.playSound(9);
					parkingStartPoint = dd_drivepredictind_curloc;
					parkingSamples = 1;

					parkingLatSum = dd_drivepredictind_curloc.Lat;
					parkingLongSum = dd_drivepredictind_curloc.Long;
					parkingSampleCount = 1;

					newParkingSpotAcquired = 1;
					parkingSpot.Lat = dd_drivepredictind_curloc.Lat;
					parkingSpot.Long = dd_drivepredictind_curloc.Long;

					parkAccuracy = (int) dd_drivepredictconditionla_accuracy;
				}
			}
			break;

		case 2:
			// 2 = possible parking. wait for 5 readings less than 2
			// m/sec.
			timeInParking = (System.currentTimeMillis() - parkingTimeMillis) / 1000;
			// The first slow fresh fix resets the sums to itself and opens a 10 s GPS window. The
			// following ones are averaged into parkingSpot, up to MIN_PARK_SAMPLES + 1 in total,
			// reopening the window if it ended more than 2 s ago.
			if (dd_drivepredictind_updated == 1 && dd_drivepredictind_curspeed < WALKING_SPEED_LIMIT) {
				if (parkingSamples == 0) {
					MobilityService.playSound(9);
					parkingSamples = 1;
					parkingStartPoint = dd_drivepredictind_curloc;

					parkingLatSum = dd_drivepredictind_curloc.Lat;
					parkingLongSum = dd_drivepredictind_curloc.Long;
					parkingSampleCount = 1;

					newParkingSpotAcquired = 1;
					parkingSpot.Lat = dd_drivepredictind_curloc.Lat;
					parkingSpot.Long = dd_drivepredictind_curloc.Long;
					parkAccuracy = (int) dd_drivepredictconditionla_accuracy;

					gpsControlUntil = SystemClock.elapsedRealtime() + 1000 * 10;
				} else if (parkingSamples < MIN_PARK_SAMPLES + 1) {
					parkingLatSum += dd_drivepredictind_curloc.Lat;
					parkingLongSum += dd_drivepredictind_curloc.Long;
					parkingSampleCount += 1;
					parkingSamples++;

					parkAccuracy += (int) dd_drivepredictconditionla_accuracy;

					parkingSpot.Lat = parkingLatSum / parkingSampleCount;
					parkingSpot.Long = parkingLongSum / parkingSampleCount;
					if (gpsControlUntil < SystemClock.elapsedRealtime() - 2000)
						gpsControlUntil = SystemClock.elapsedRealtime() + 1000 * 10;
				}
				// currentDistance here is measured from the first sample, not from the averaged
				// spot.
				currentDistance = getAbsDistance(dd_drivepredictind_curloc, parkingStartPoint);
			} else {
				if (parkingSamples > 0) // useparkingSamples as a 'was parking'
										// var
				{
					// Jumping to this value stops further averaging and already passes the >=
					// MIN_PARK_SAMPLES test below.
					parkingSamples = MIN_PARK_SAMPLES + 1;
				}
			}
			// The average accuracy is truncated to int: accuracies 10, 20, 15 and 25 over four
			// samples give 70 / 4.0 = 17. GPS closes on entering state 3.
			if (walkingDetected && parkingSamples >= MIN_PARK_SAMPLES) {
				parkAccuracy /= parkingSampleCount;
				state = 3;
				gpsControlUntil = SystemClock.elapsedRealtime() - 1000;
			}
			// Without enough samples after 120 s, the spot falls back to the newest network entry,
			// or else the newest GPS entry. parkAccuracy -1 marks it as rough; with both histories
			// empty, the spot is left as it was.
			if (walkingDetected && timeInParking > SEARCH_TIMEOUT_SECONDS && parkingSamples < MIN_PARK_SAMPLES) {
				state = 3;
				parkAccuracy = -1;
				if (networkHistory.size() > 0 || gpsHistory.size() > 0) {
					if (networkHistory.size() > 0) {
						parkingSpot.Lat = networkHistory.lastElement().getLatitude();
						parkingSpot.Long = networkHistory.lastElement().getLongitude();
					} else {
						parkingSpot.Lat = gpsHistory.lastElement().getLatitude();
						parkingSpot.Long = gpsHistory.lastElement().getLongitude();
					}
				}
				gpsControlUntil = SystemClock.elapsedRealtime() - 1000;
			}

			// With no walking detected within 900 s, the stop is dropped and the model returns to
			// state 0 with cleared history.
			if (!walkingDetected && timeInParking > PARK_CANDIDATE_SECONDS) {
				mDriveCounter = SystemClock.elapsedRealtime();
				state = 0;
				gpsControlUntil = SystemClock.elapsedRealtime() - 1000;
				resetParkingState();
				resetHistory();
			}

			break;

		case 3:
			// State 3 waits PARK_CONFIRM_SECONDS after parking, then moves to state 5 and trims
			// the history.
			timeInParking = (System.currentTimeMillis() - parkingTimeMillis) / 1000;
			if (dd_drivepredictind_updated == 1) {
				currentDistance = getAbsDistance(dd_drivepredictind_curloc, parkingSpot);
			}
			if (timeInParking > PARK_CONFIRM_SECONDS) {
				state = 5;
				mDriveCounter = SystemClock.elapsedRealtime();
				resetHistory();
			}

			break;

		case 4:
			// 4 = approaching car
			timeInParking = (System.currentTimeMillis() - parkingTimeMillis) / 1000;

			// Within PARKED_RADIUS_METERS of the spot, the model goes back to waiting in park.
			if (dd_drivepredictind_updated == 1) {
				currentDistance = getAbsDistance(dd_drivepredictind_curloc, parkingSpot);
				if (currentDistance < PARKED_RADIUS_METERS) {
					state = 5;
				}
			}
			break;

		case 5:
			timeInParking = (System.currentTimeMillis() - parkingTimeMillis) / 1000;
			// state = 5 = waiting in park
			if (dd_drivepredictind_updated == 1) {
				// Beyond 50 m the user is away from the car. approachingToCarState is cleared so
				// that a later return can set it again.
				currentDistance = getAbsDistance(dd_drivepredictind_curloc, parkingSpot);
				if (currentDistance > 50) {
					approachingToCarState = 0;
					state = 4;
				}

			}
			break;

		default:
			break;
		}

		// end of mprksmodel
		previousWalking = dd_isinparking;
		// gpsReason keeps its value across calls, so status repeats it until a new reason is
		// chosen.
		status += gpsReason;

		// prks warnings
		status += decodeString(ENCODED_STRINGS[181], 265, ENCODED_STRINGS[44]);
		// With a fresh fix and a real accuracy, the distances shift by one step; the first fix
		// sets both equal, so the first delta is 0. Without such a fix, distanceFromCar becomes -1
		// and the next fix starts over.
		if (dd_drivepredictind_updated == 1 && parkAccuracy != -1) {

			if (distanceFromCar == -1) // init
			{
				previousDistanceFromCar = currentDistance;
				distanceFromCar = currentDistance;
			} else {
				previousDistanceFromCar = distanceFromCar;
				distanceFromCar = currentDistance;
			}
			lastKnownDistance = (int) currentDistance;
		} else {
			distanceFromCar = -1;
		}
		// Approach score: within 1.5 × approachDistance and with accuracy under 100 m, each fix
		// adds the drop in distance, clamped to ±3 m, while approachCounter is positive. Farther
		// away, the score decays by 5% per call.
		if (((state == 4) || (state == 5)) && parkAccuracy != -1) {
			if (distanceFromCar < approachDistance * 3 / 2 && dd_drivepredictind_updated == 1) {
				if (dd_drivepredictind_updated == 1 && dd_drivepredictconditionla_accuracy < 100) {
					if (approachCounter > 0) {
						double deltaDistance = previousDistanceFromCar - distanceFromCar;
						if (deltaDistance > 3)
							deltaDistance = 3;
						else if (deltaDistance < -3)
							deltaDistance = -3;
						approachingToCarCounter += deltaDistance;
					}
				}
			} else {
				approachingToCarCounter *= 0.95;
			}
			if (approachingToCarCounter < -15)
				approachingToCarCounter = -15;
			// Approaching needs a distance under approachDistance and a score above 7.5 and above
			// half the distance. At 12 m a score of 8 passes; at 20 m it does not.
			if (dd_drivepredictind_updated == 1 && distanceFromCar < approachDistance && (approachingToCarCounter > distanceFromCar / 2) && approachingToCarCounter > 7.5) {
				approachingToCarState2 = 1;
				approachReason = APPROACH_REASON_APPROACHING;
			} else {
				approachingToCarState2 = 0;
			}
			// The score never exceeds the distance, and a score of exactly 0 clears the flag.
			if (approachingToCarCounter > distanceFromCar && distanceFromCar != -1)
				approachingToCarCounter = distanceFromCar;
			if (approachingToCarCounter == 0)
				approachingToCarState2 = 0;
		} else {
			approachingToCarCounter = 0;
		}

		// park timer
		if (previousState == 4) {
			if (state == 5 && timeInParking > PARK_CONFIRM_SECONDS) {
				approachingToCarState = 1;
			}
		}
		
		// Sudden near fires inside an open approach window within 15 m of the car. The walking
		// reason fires only when no window has been opened since the last reset.
		if ((state == 4 || state == 5) && parkAccuracy != -1) {
			if (timeInParking > PARK_CONFIRM_SECONDS && approachTimerEnd > SystemClock.elapsedRealtime()) {
				if (approachCounter > 0 && dd_drivepredictind_updated == 1 && distanceFromCar < 15) {
					approachingToCarState2 = 1;
					approachReason = APPROACH_REASON_SUDDENLY_NEAR;
				}
			}
			if (timeInParking > PARK_CONFIRM_SECONDS && ((approachTimerEnd == 0))) {

				if (dd_iswalking) {
					approachingToCarState2 = 1;
					approachReason = 2;
				}
			}
		}
		// Appends a label for the current reason; the value 2 equals APPROACH_REASON_BT.
		if (approachReason == 2) {
			status += decodeString(decodeSeed & 0x2f, (decodeSeed & 0x2f) | 0x182, ENCODED_STRINGS[75]);
		} else if (approachReason == APPROACH_REASON_SUDDENLY_NEAR) {
			status += decodeString(decodeSeed & 0x2f, decodeSeed & 0x3de, 29);
		} else if (approachReason == APPROACH_REASON_APPROACHING) {
			status += decodeString(decodeSeed & 0x2f, 157, -ENCODED_STRINGS[391]);
		}
		// Each approach extends the window to 10 minutes from now. The first fresh fix of a window
		// records the start distance and approachPoint, and raises approachChanged.
		if (approachingToCarState2 == 1) {
			approachTimerEnd = SystemClock.elapsedRealtime() + APPROACH_TIMER_SECONDS * 1000;
			if (approachStartDistance == -1) {
				if (dd_drivepredictind_updated == 1) {
					approachStartDistance = distanceFromCar;
					approachChanged = 1;
					approachPoint.Lat = dd_drivepredictind_curloc.Lat;
					approachPoint.Long = dd_drivepredictind_curloc.Long;
				}
			}
		}
		// Within the window, a move of more than 25 m from the recorded distance records it again:
		// 90 m then 60 m differs by 30 and updates. When the window closes, the record resets.
		if (approachTimerEnd > SystemClock.elapsedRealtime()) {
			if (approachStartDistance > 0 && distanceFromCar > 0) {
				if (Math.abs(approachStartDistance - distanceFromCar) > 25 && dd_drivepredictind_updated == 1) {
					approachStartDistance = distanceFromCar;
					approachChanged = 1;
					approachPoint.Lat = dd_drivepredictind_curloc.Lat;
					approachPoint.Long = dd_drivepredictind_curloc.Long;
				}
			}
		} else {
			approachStartDistance = -1;
		}
		previousState = state;
	}

	/**
	 * Trims each history to its newest fix and stamps lastFixTime, so only later fixes are added
	 * afterwards.
	 */
	private void resetHistory() {
		if (gpsHistory.size() > 0) {
			Location lastElement = gpsHistory.lastElement();
			gpsHistory.removeAllElements();
			gpsHistory.add(lastElement);
		}
		if (networkHistory.size() > 0) {
			Location lastElement = networkHistory.lastElement();
			networkHistory.removeAllElements();
			networkHistory.add(lastElement);
		}
		lastFixTime = System.currentTimeMillis();
	}

	/**
	 * Clears the approach scoring, distances and timers of the previous spot. parkingSpot and
	 * parkAccuracy are kept.
	 */
	private void resetParkingState() {
		approachingToCarState = 0;
		approachingToCarState2 = 0;
		approachingToCarCounter = 0;
		previousDistanceFromCar = 0;
		currentDistance = 10000;
		parkingSamples = 0;
		timeInParking = 0;
		parkCandidateStart = 0;
		maxDistanceFromCar = -1;
		lastKnownDistance = -1;
		lastKnownNetworkDistance = -1;
		approachTimerEnd = 0;
		approachReason = -1;
		approachChanged = 0;
		tempPoint.Lat = 0;
		tempPoint.Long = 0;
		lastPoint.Lat = 0;
		lastPoint.Long = 0;
		lastLat = 0;
		lastLong = 0;
		needAccuracy = false;
		resetHistory();
	}

	public static double getAbsDistance(Location a, Location b) {
		return getAbsDistance(new Point(a.getLatitude(), a.getLongitude()), new Point(b.getLatitude(), b.getLongitude()));
	}

	public static double getAbsDistance(Location a, Point b) {
		return getAbsDistance(new Point(a.getLatitude(), a.getLongitude()), b);
	}

	/**
	 * Great-circle distance in meters by the spherical law of cosines. It also stores this value
	 * and a flat estimate, degrees times 111120, in mDebugDistance. A latitude step of 0.001°
	 * gives about 111.2 m and 111.1 m.
	 */
	public static double getAbsDistance(Point a, Point b) {
		double lat1 = a.Lat / 180 * Math.PI, lat2 = b.Lat / 180 * Math.PI, long1 = a.Long / 180 * Math.PI, long2 = b.Long / 180 * Math.PI;
		double calc = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1);
		// Rounding can push the cosine just past ±1, where acos returns NaN.
		if (calc > 1)
			calc = 1;
		if (calc < -1)
			calc = -1;
		double result = Math.acos(calc) * EARTH_RADIUS_METERS;
		double xa = a.Lat, xb = b.Lat, ya = a.Long, yb = b.Long;
		double dx = xa - xb;
		double dy = ya - yb;
		double distance = Math.sqrt(dx * dx + dy * dy) * METERS_PER_DEGREE;	
		mDebugDistance[1] = distance;
		mDebugDistance[0] = Math.abs(result);
		return StrictMath.abs(result);
	}

	/**
	 * Fills mDebugDistance with the same two estimates and returns nothing.
	 */
	public static void CalcDebugDistance(Point a, Point b) {
		double lat1 = a.Lat / 180 * Math.PI, lat2 = b.Lat / 180 * Math.PI, long1 = a.Long / 180 * Math.PI, long2 = b.Long / 180 * Math.PI;
		double calc = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1);
		double result = Math.acos(calc) * EARTH_RADIUS_METERS;
		double xa = a.Lat, xb = b.Lat, ya = a.Long, yb = b.Long;
		double dx = xa - xb;
		double dy = ya - yb;
		double distance = Math.sqrt(dx * dx + dy * dy) * METERS_PER_DEGREE;
		mDebugDistance[1] = distance;
		mDebugDistance[0] = Math.abs(result);
	}
	
	/**
	 * Returns the shared array itself, which the next distance call overwrites.
	 */
	public static double[] getDebugDistance() {
		return mDebugDistance;
	}
	
	public int getState() {
		return state;
	}

	public int getApproachingToCarState() {
		return approachingToCarState;
	}

	public int getApproachingToCarState2() {
		return approachingToCarState2;
	}

	public int getDistanceFromCar() {
		return (int) distanceFromCar;
	}

	/**
	 * Read-and-clear: returns 1 once for each recorded approach point.
	 */
	public int getApproachChange() {
		int toRet = 0;

		if (approachChanged == 1) {
			approachChanged = 0;
			toRet = 1;
		}
		return toRet;
	}

	public int getMaxDistanceFromCar() {
		return (int) maxDistanceFromCar;
	}

	/**
	 * 1 while the GPS window set by run is open.
	 */
	public int getGpsControlCommand() {
		return (gpsControlUntil > SystemClock.elapsedRealtime()) ? 1 : 0;
	}

	public long getGpsOn() {
		// Seconds left in the GPS window; the value is negative once the window has ended.
		return (gpsControlUntil - SystemClock.elapsedRealtime()) / 1000;
	}

	public int getApproachingToCarCounter() {
		return (int) approachingToCarCounter;
	}

	private long startTime;
	private long totalGpsOnTime;
	private int runIntervalSeconds = 15;
	private int approachDistance = 100;
	private boolean approached = false;

	private boolean previousWalking = false;
	private boolean wifiOn = false;
	private Point approachPoint;
	private double approachStartDistance;
	private long gpsControlUntil;

	public double getCellTravel() {
		return cellTravel;
	}

	/**
	 * Example: 30 counted calls over 600 seconds since set_state give 5. Zero elapsed seconds are
	 * raised to 1 to avoid dividing by zero.
	 */
	public int getGpsOnTimePercent() {

		long totalOnTime = (SystemClock.elapsedRealtime() - startTime) / 1000;

		if (totalOnTime == 0)
			totalOnTime = 1;

		return (int) (double) (totalGpsOnTime * 100 / totalOnTime);
	}

	public long getTotalGpsOnTime() {
		return totalGpsOnTime;
	}

	public long getTotalOnTime() {
		return (SystemClock.elapsedRealtime() - startTime) / 1000;
	}

	public double getParkingSpotLat() {
		return parkingSpot.Lat;
	}

	public double getParkingSpotLong() {
		return parkingSpot.Long;
	}

	public double getApproachLat() {
		return approachPoint.Lat;
	}

	public double getApproachLong() {
		return approachPoint.Long;
	}

	public int getParkingStored() {
		return parkingSamples;
	}

	public long getTimeInParking() {
		return timeInParking;
	}

	public long getParkingTime() {
		return parkingTimeMillis;
	}

	public long getParkingAccuracy() {
		return parkAccuracy;
	}

	public long getDrivingCounter() {
		// Seconds since mDriveCounter, which is the current stretch of mobility state 1, or near 0
		// outside it.
		return (SystemClock.elapsedRealtime() - mDriveCounter) / 1000;
	}

	public int getLastKnownDistanceFromCar() {
		return lastKnownDistance;
	}

	public int getLastKnownNetworkDistanceFromCar() {
		return lastKnownNetworkDistance;
	}

	public int getNewParkingSpotAquired() {
		return newParkingSpotAcquired;
	}

	public boolean getWalkingWasDetected() {
		return walkingDetected;
	}

	public long getTimerSinceApproach1() {
		return approachTimerEnd;
	}

	public int getApproachReason() {
		return approachReason;
	}

	/**
	 * Returns a text for each approach reason, with a separate text for the reset value -1.
	 */
	public String getApproachReasonText() {
		if (approachReason == 2) {
			return decodeString(ENCODED_STRINGS[242], 465, ENCODED_STRINGS[73]);
		} else if (approachReason == APPROACH_REASON_SUDDENLY_NEAR) {
			return decodeString(ENCODED_STRINGS[72], ENCODED_STRINGS[72] | 0x1dc, ENCODED_STRINGS[23]);
		} else if (approachReason == APPROACH_REASON_APPROACHING) {
			return decodeString(ENCODED_STRINGS[357], ENCODED_STRINGS[58], ENCODED_STRINGS[28]);
		} else
			return decodeString(ENCODED_STRINGS[26], ENCODED_STRINGS[26] | 0x27, ENCODED_STRINGS[8]);

	}

	public long getNextGpsOnTime1() {
		// Milliseconds until gpsOnUntil, floored at 0.
		long nextGpsTime = gpsOnUntil - SystemClock.elapsedRealtime();
		return nextGpsTime >= 0 ? nextGpsTime : 0;
	}

	public int getParkAccuracy() {
		return parkAccuracy;
	}

	public boolean getDrivingGps() {
		return drivingGps;
	}

	public boolean getNeedAcc() {
		return needAccuracy;
	}

	public long getParkCandidateTime1() {

		return (SystemClock.elapsedRealtime() - parkCandidateStart) / 1000;
	}

	/**
	 * Stored for shouldUseGps; the log line appears only when the logcat debug bit is set.
	 */
	public void setApproach(boolean approach) {
		approached = approach;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(ENCODED_STRINGS[357], 218, ENCODED_STRINGS[44]), decodeString(ENCODED_STRINGS[44], ENCODED_STRINGS[44] | 0xb9, ENCODED_STRINGS[23]) + approach);
	}

	/**
	 * Wi-Fi on blocks driving GPS requests and shouldUseGps.
	 */
	public void setWifiState(boolean wifiState) {
		wifiOn = wifiState;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(ENCODED_STRINGS[357], 218, ENCODED_STRINGS[44]), decodeString(ENCODED_STRINGS[44], 93, ENCODED_STRINGS[6]) + wifiState);
	}

	public Boolean getWifiState() {
		return wifiOn;
	}

	/**
	 * Meters used as the approach radius. The value also sets the GPS schedule and the 1.5×
	 * scoring band in run.
	 */
	public void setApproachDistance(int approachDistanceMeters) {
		
		approachDistance = approachDistanceMeters;

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(ENCODED_STRINGS[357], 218, ENCODED_STRINGS[44]), decodeString(ENCODED_STRINGS[44], 533, ENCODED_STRINGS[80] - 1) + approachDistanceMeters);
	}

	public void setRunInterval(int intervalSeconds) {
		// Used only in the status text built by run.
		runIntervalSeconds = intervalSeconds;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(ENCODED_STRINGS[357], 218, ENCODED_STRINGS[44]), decodeString(ENCODED_STRINGS[44], ENCODED_STRINGS[44] | 0xad, ENCODED_STRINGS[61]) + intervalSeconds);
	}

	/**
	 * Sets the -1000 no-spot mark that run checks before computing history distances. State and
	 * timers are left unchanged.
	 */
	public void resetParking() {
		parkingSpot.Lat = -1000;
		parkingSpot.Long = -1000;
		parkingSamples = 0;

	}

	// Rebuilds a string from the encoded byte table: each byte is a delta to the previous character
	private static String decodeString(int seed, int offset, int lastIndex) {
		// Reading starts at 559 - offset in the table, and the first character is 117 - seed. Each
		// later character is the previous one plus the next table byte minus one, for lastIndex +
		// 1 characters in all. The String(byte[], int) constructor with hibyte 0 maps each byte to
		// one character, and the result is interned.
		int position = 559 - offset;
		int value = 117 - seed;
		byte[] data = ENCODED_STRINGS;
		int size = lastIndex + 1;
		byte[] result = new byte[size];
		int last = size - 1;
		int index;
		if (data == null) {
			index = 0;
			value = position + value - 1;
		} else {
			index = 0;
		}
		while (true) {
			position++;
			result[index] = (byte) value;
			if (index == last) {
				return new String(result, 0).intern();
			}
			index++;
			value = data[position] + value - 1;
		}
	}
}
