/*
 * Classifies movement from a stream of location samples into a numeric status kept in static
 * fields shared process-wide. addSample buffers up to 80 samples and keeps peak and
 * running-average speed; when the buffer is full, flushSamples runs updateStatus and restarts it.
 * updateStatus calls evaluateStatus, which picks the next status from the current one, the enabled
 * flag, the sample limit and the average speed. Sampling halts on status 5 or 6 or after repeated
 * unchanged results. reset re-evaluates and clears the session sums, but the accepting flag and
 * the status stay as they are.
 */
package com.valnozo.core.service;

import com.valnozo.toolcore.location.GeoLocation;

public class CarrierStatus {
	private static String TAG = "CarrierStatus";
	
	private static int status = 0;
	
	private static boolean enabled = false;
			
	private static int sampleCount = 0;
	/**
	 * Fixed buffer size; sampleCount is both the fill level and the next write index.
	 */
	private final static int maxSamplesNom = 80;
	private final static GeoLocation[] samples = new GeoLocation[maxSamplesNom];
	private static float peakSpeed = 0.0f;
	private static float sessionPeakSpeed = 0.0f;
	
	private static int pendingCount = 0;

	private static int sampleTotal = 0;
	private static float speedSum = 0;

	private static boolean accepting = true;
	private static int unchangedCount = 0;
	
	// limits for activity detection
	private static int minSamples = 0;
	private static int limitCount = 0;
	
	public static int getStatus() {
		return status;
	}
	
	public static void setEnabled(boolean flag) {
		enabled = flag;
	}

	public static void addSample(GeoLocation location) {
		if (!accepting) {
			return;
		}
		float speed = location.getSpeed();
		// if there are no space in the queue, flush current samples
		if (sampleCount >= maxSamplesNom)
			flushSamples(speed);

		// absolute speed peak for session
		if (sessionPeakSpeed < speed)
			sessionPeakSpeed = speed;

		if (peakSpeed < speed)
			peakSpeed = speed;
		
		// average speed for session 
		speedSum += speed;
		sampleTotal++;
		
		// append a new sample to queue
		samples[sampleCount++] = location;

	}

	protected static void flushSamples(float speed) {
		// apply analysis
		updateStatus();
			
		// reset speed sample sums
		sampleCount = 0;

	}
	
	public static void reset() {
		// apply analysis
        updateStatus();
        
        // reset speed sample sums
        sampleCount = 0;
        
        // reset sums
        speedSum = 0;
        sampleTotal = 0;
        sessionPeakSpeed = 0;
	}

	protected static void updateStatus() {
		int newStatus = evaluateStatus();
		// statuses 5 and 6 are final and stop sampling
		if (newStatus == 5 || newStatus == 6) {
			accepting = false;
			status = newStatus;
		} else {
			// Counts consecutive evaluations that end in the same status; once the counter passes
			// 10, on the eleventh, sampling stops.
			if (newStatus == status && ++unchangedCount > 10) {
				accepting = false;
			}
			else {
				unchangedCount = 0;
				if (newStatus > status)
					status = newStatus;
			}
		}
	}
	
	public static float getAverageSpeed() {
		return (sampleTotal != 0) ? (speedSum / sampleTotal) : 0.0f;
	}
	
	public static void setThresholds(int limit, int low) {
		minSamples = low;
		limitCount = limit;
	}

	/**
	 * Checked from the top: an average of 250 gives 6, 50 gives 3, 20 gives 4 and 10 gives 0.
	 */
	private static int computeSpeedStatus() {
		float avgSpeed = getAverageSpeed();
		
		if (avgSpeed > 200)
			return 6;
		if (avgSpeed > 40)
			return 3;
		if (avgSpeed > 15)
			return 4;
		
		return 0;
	}

	private static boolean hasEnoughSamples() {
		// Holds only while enabled and the first value given to setThresholds is at least 80.
		return enabled && limitCount >= maxSamplesNom;
	}

	/**
	 * Writes the new status into the field as well as returning it. Statuses 3 to 5 change only
	 * while disabled, and only to 4 or 6; statuses 0 to 2 jump to 3 once hasEnoughSamples holds
	 * and otherwise follow the average speed; 6 and other values never change.
	 */
	public static int evaluateStatus() {
		switch (status) {
		case 3:
		case 4:
		case 5:
			if (!enabled) {
				int newStatus = computeSpeedStatus();
				if (newStatus > 3)
					status = newStatus;
			}
			break;

		case 0:
		case 1:
		case 2:
			if (hasEnoughSamples()) {
				status = 3;
			} else {
				status = computeSpeedStatus();
			}
			break;

		default:
			break;
		}

		return status;
	}

}
