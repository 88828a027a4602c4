/*
 * Detects motion from accelerometer samples. onAcceleration turns each sample into its deviation
 * from 9.8 and tracks peaks and troughs around a moving average of that value. It records each
 * swing into ring buffers whose running sums drive detection, alerts and automatic start of
 * tracking through LocationTracker and MobilityService. reset must run before the first sample
 * because it allocates every buffer. The static active and stillCount fields are shared by all
 * instances. Callers read results and count down the pending, cooldown, alert and detection
 * counters through the public methods.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.analytics.FenronorServiceAnalyticsParams;

import android.media.ToneGenerator;

import java.util.Arrays;

/**
 * Accelerometer-based motion detection using several features per sample.
 * <p>
 * Each sample combines:
 * - Signal shape (peak/valley tracking around a moving average)
 * - Spike detection (sudden magnitude jumps)
 * - Per-axis history checks
 * - Rolling amplitude sum and peak/valley flag counters
 */
public final class MotionDetector {

    // -------------------------------------------------------------------------
    // Core state
    // -------------------------------------------------------------------------

    private int scoreThreshold;
    /**
     * Set to 1 by the peak-flag alert checks and lowered only by decrementAlerts; consumeAlert
     * reads it without clearing it.
     */
    public int alerts;
    /**
     * 1 while rising toward a peak, -1 while falling toward a trough; reset starts it at 1.
     */
    private int phase;
    private double peakValue;
    private double troughValue;
    /**
     * Becomes 1 once amplitudeSum reaches 60 and falls only through clearDetection; lastDetected
     * holds the previous sample's value so feedback fires on a change only.
     */
    public int detectionCount;
    private int amplitudeIndex;
    private int peakFlagIndex;
    private int valleyFlagIndex;
    private double amplitudeSum;
    private int lastDetected;
    private int peakFlagSum;
    public int valleyFlagSum;
    private double smoothedMagnitude;
    private int cooldown;
    private double lastMagnitude;
    private int pendingCount;
    /**
     * Ring buffer of recorded swing sizes, scoreThreshold * 15 = 75 slots with the default
     * threshold; amplitudeCount counts only its non-zero slots.
     */
    private double[] amplitudes;
    private int amplitudeCount;
    /**
     * Both flag ring buffers have scoreThreshold * 20 = 100 slots with the default threshold.
     */
    private int[] peakFlags;
    private int[] valleyFlags;
    /**
     * -1 until the first sample computes it; 1 arms the sustained-amplitude auto-start; 0
     * otherwise. Nothing shown sets it back to -1, so it is computed once per instance.
     */
    private int stage = -1;
    /**
     * 0 means no sustained high-amplitude window is open.
     */
    private long windowStartTime = 0L;
    private boolean negative = false;

    /** Time at which the detector last became or stayed active. */
    public long lastActiveTime = 0L;

    // -------------------------------------------------------------------------
    // Per-axis histories (16 samples per axis)
    // -------------------------------------------------------------------------

    private double[] lastZValues;
    private double[] lastXValues;
    private double[] lastYValues;

    /** Analytics parameters for the most recent alert, if any. */
    public FenronorServiceAnalyticsParams analytics;

    /**
     * Static, so shared by every instance; set by the oscillation score and cleared by reset or
     * deactivate.
     */
    private static boolean active;
    private static int seedA;
    private static int seedB;
    private static char[] encodedStrings;
    private static long encodedStringKey;
    /**
     * Static run length of samples passing the +/-7 bounds, kept within 0..10.
     */
    private static int stillCount;

    static {
        encodedStrings = new char[0];
        encodedStringKey = -8321024204116182977L;
        active = false;
        stillCount = 0;
        seedA = 0;
        seedB = 1;
    }

    /**
     * Builds length chars by XORing each char of the static table from offset with its index times
     * the key, truncated to char, and with salt; callers intern the result.
     */
    private static String decodeString(int offset, int length, char salt) {
        char[] out = new char[length];
        int i = 0;
        while (i < length) {
            if ((seedA + 93) % 128 % 2 == 0) {
                out[i] = (char)(encodedStrings[offset + i] ^ (i * encodedStringKey) ^ salt);
            } else {
                out[i] = (char)(encodedStrings[offset + i] ^ (i * encodedStringKey) ^ salt);
            }
            i++;
        }
        return new String(out);
    }

    // -------------------------------------------------------------------------
    // Initialization
    // -------------------------------------------------------------------------

    /**
     * Resets the motion detector to its initial state.
     */
    public final void reset() {
        // Must be set before the arrays below, whose sizes and the smoothing rate derive from it.
        this.scoreThreshold = 5;
        this.smoothedMagnitude = 0.0;
        this.cooldown = 0;
        this.alerts = 0;
        this.phase = 1;
        this.peakValue = 0.0;
        this.troughValue = 0.0;
        this.detectionCount = 0;
        this.amplitudeIndex = 0;
        this.peakFlagIndex = 0;
        this.valleyFlagIndex = 0;
        this.amplitudeSum = 0.0;
        this.lastDetected = 0;
        this.peakFlagSum = 0;
        this.valleyFlagSum = 0;
        this.lastMagnitude = 0.0;
        this.amplitudeCount = 0;
        // The buffers are created here, so onAcceleration on an instance that was never reset
        // would meet null arrays.
        this.amplitudes = new double[this.scoreThreshold * 15];
        this.peakFlags = new int[this.scoreThreshold * 20];
        this.valleyFlags = new int[this.scoreThreshold * 20];
        Arrays.fill(this.amplitudes, 0.0);
        Arrays.fill(this.peakFlags, 0);
        Arrays.fill(this.valleyFlags, 0);
        this.lastXValues = new double[16];
        this.lastYValues = new double[16];
        this.lastZValues = new double[16];
        Arrays.fill(this.lastXValues, 0.0);
        Arrays.fill(this.lastYValues, 0.0);
        Arrays.fill(this.lastZValues, 0.0);
        // Clears the shared static flag, which affects every instance and not only this one.
        active = false;
    }

    // -------------------------------------------------------------------------
    // Per-sample processing
    // -------------------------------------------------------------------------

    /**
     * Main per-sample entry point.  Applies the multi-feature detection pipeline.
     */
    public final void onAcceleration(MobilityService service, float x, float y, float z) {
        double dx = (double) x;
        double dy = (double) y;
        double dz = (double) z;
        // With the threshold 5, alpha = 1/25 = 0.04, so the average follows roughly the last 25
        // samples.
        double alpha = 1.0 / (this.scoreThreshold * 5);
        double smoothAlpha = 1.0 - alpha;
        // A device at rest reading a magnitude of 9.8 gives 0, so values are deviations from about
        // one g and can be negative.
        double signedMagnitude = Math.sqrt(dx * dx + dy * dy + dz * dz) - 9.8;

        if (this.stage < 0) {
            this.stage = (MobilityService.isAutoStartEnabled()
                    && !LocationTracker.getInstance().started
                    && MobilityService.getStartMode().equalsIgnoreCase(decodeString(0, 19, (char) 0).intern())) ? 1 : 0;
        }

        // Spike detection: a sudden magnitude jump arms the pending counter.
        if (signedMagnitude - this.lastMagnitude > 1.5) {
            // Armed when the deviation jumps by more than 1.5 in one sample, e.g. 0.2 to 2.0; only
            // decrementPending counts it down.
            this.pendingCount = 10;
        }
        this.lastMagnitude = signedMagnitude;

        // Exponential moving average of the magnitude itself
        this.smoothedMagnitude = (this.smoothedMagnitude * smoothAlpha) + (alpha * signedMagnitude);

        if (signedMagnitude > 3.0) {
            // Set to 5 on any deviation above 3.0; only decrementCooldown lowers it.
            this.cooldown = 5;
        }

        // Maintain amplitude circular buffer
        this.amplitudeSum -= this.amplitudes[this.amplitudeIndex];
        // The slot about to be reused is emptied first so the sum covers only the last 75 samples;
        // the count drops only if that slot held a recorded swing.
        if (this.amplitudes[this.amplitudeIndex] > 0.0) {
            this.amplitudeCount--;
        }
        this.amplitudes[this.amplitudeIndex] = 0.0;

        // Maintain peak flag circular buffer
        this.peakFlagSum -= this.peakFlags[this.peakFlagIndex];
        this.peakFlags[this.peakFlagIndex] = 0;
        // Keeps the flag sum from going below zero.
        if (this.peakFlagSum < 0) this.peakFlagSum = 0;

        // Maintain valley flag circular buffer
        this.valleyFlagSum -= this.valleyFlags[this.valleyFlagIndex];
        this.valleyFlags[this.valleyFlagIndex] = 0;
        if (this.valleyFlagSum < 0) this.valleyFlagSum = 0;

        // Peak/valley tracking around the moving average
        if (this.phase == 1) {
            // Rising: looking for a peak
            if (signedMagnitude > this.peakValue) {
                this.peakValue = signedMagnitude;
            }
            // On crossing below the average, record the peak-to-trough range
            if (signedMagnitude < this.smoothedMagnitude) {
                // Example: peak 4.0 and trough -0.5 give 4.5, which is recorded as an amplitude; a
                // range of 2.0 sets a peak flag instead; a range of 0.3 sets only a valley flag.
                double range = Math.abs(this.peakValue - this.troughValue);
                if (range > 3.0) {
                    // Range already exceeds 3 here, so only the upper bound of 6 acts, e.g. 8.2 is
                    // stored as 6.0.
                    double clamped = Math.min(Math.max(range, 1.0), 6.0);
                    this.amplitudes[this.amplitudeIndex] = clamped;
                    this.amplitudeSum += clamped;
                    this.amplitudeCount++;
                } else if (range > 0.4) {
                    this.peakFlags[this.peakFlagIndex] = 1;
                    this.peakFlagSum++;
                }

                // Any swing over 0.2 sets this flag, including the large ones above, so
                // valleyFlagSum counts all swings while peakFlagSum counts only those from 0.4 to
                // 3.0.
                if (Math.abs(this.peakValue - this.troughValue) > 0.2) {
                    this.valleyFlags[this.valleyFlagIndex] = 1;
                    this.valleyFlagSum++;
                }

                // The new trough search starts from the sample that crossed below the average.
                this.phase = -1;
                this.troughValue = signedMagnitude;
            }
        } else if (this.phase == -1) {
            // Falling: looking for a valley
            if (signedMagnitude < this.troughValue) {
                this.troughValue = signedMagnitude;
            }
            if (signedMagnitude > this.smoothedMagnitude) {
                // Crossing back above the average restarts the peak search from this sample.
                this.phase = 1;
                this.peakValue = signedMagnitude;
            }
        }

        // Advance circular buffer indices
        this.amplitudeIndex++;
        this.peakFlagIndex++;
        this.valleyFlagIndex++;
        // All indices advance on every sample, recorded or not, so each window spans a fixed
        // number of samples.
        if (this.amplitudeIndex >= this.scoreThreshold * 15) {
            this.amplitudeIndex = 0;
        }
        if (this.peakFlagIndex >= this.scoreThreshold * 20) {
            this.peakFlagIndex = 0;
        }
        if (this.valleyFlagIndex >= this.scoreThreshold * 20) {
            this.valleyFlagIndex = 0;
        }

        // Persistence: if amplitude sum is strong enough, record detection
        if (this.amplitudeSum >= 60.0) {
            // Since stored swings are capped at 6, reaching 60 needs at least 10 recorded swings
            // within the last 75 samples.
            this.detectionCount = 1;
        }

        // Auto-start once the amplitude sum has stayed above 60 for more than 20 seconds
        if (this.stage == 1) {
            // Strictly above 60 is required here, unlike the >= 60 detection check; any sample at
            // or below 60 closes the window.
            if (!(this.amplitudeSum > 60.0)) {
                this.windowStartTime = 0L;
            } else if (this.windowStartTime == 0L) {
                this.windowStartTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.windowStartTime > 20000L) {
                // Reached only after more than 20000 ms of samples continuously above 60.
                LocationTracker tracker = LocationTracker.getInstance();
                tracker.lastStartMillis = System.currentTimeMillis();
                tracker.started = true;
                MobilityService.startTracking();
                // Dropping to 0 makes this auto-start fire at most once per instance.
                this.stage = 0;
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.TRACKING,
                        decodeString(19, 29, '\u03A4').intern(),
                        decodeString(48, 49, (char) 0).intern());
            }
        }

        // Detection state changed
        if (this.detectionCount != this.lastDetected) {
            // Runs only on the sample where detectionCount differs from the previous sample's
            // value.
            if (this.detectionCount == 1
                    && MobilityService.getFeedbackLevel() == 1
                    && !MobilityService.isFeedbackMuted()) {
                if (MobilityService.isBeepEnabled()) {
                    ToneGenerator generator = new ToneGenerator(4, 100);
                    generator.startTone(93, 200);
                }
                MobilityService.notifyEvent(service, 15);
            }
            // Passes true when detection turns on and false when clearDetection has turned it off.
            LocationTracker.getInstance().setStill(this.detectionCount == 1);
            if (this.detectionCount == 1) {
                if (MobilityService.isAutoStartEnabled()) {
                    // This path starts tracking as soon as detection turns on, without the
                    // 20-second window of stage 1.
                    if (MobilityService.getStartMode().equalsIgnoreCase(decodeString(0, 19, (char) 0).intern())) {
                        LocationTracker tracker = LocationTracker.getInstance();
                        tracker.lastStartMillis = System.currentTimeMillis();
                        tracker.started = true;
                        MobilityService.startTracking();
                        LogManager.getInstance().log(ServiceLoggingSettings.LogType.TRACKING,
                                decodeString(19, 29, '\u03A4').intern(),
                                decodeString(97, 16, (char) 0).intern());
                    }
                }
            }
        }

        boolean stable = MobilityService.isStable();

        // Fifteen mid-sized swings within the last 100 samples are counted for analytics whether
        // or not an alert follows.
        if (this.peakFlagSum >= 15.0) {
            AnalyticsParamsCodec.incrementCount(FenronorServiceAnalyticsParams.PEAKS_DETECTED);
        }

        // Not stable needs 30 peak flags; stable and not stationary needs 15; stable and
        // stationary needs 30. E.g. 20 flags alert only when stable and not stationary.
        if (!stable) {
            if (this.peakFlagSum >= 30) {
                this.alerts = 1;
                this.analytics = FenronorServiceAnalyticsParams.UNSTABLE_PEAK_ALERT;
            }
        } else if (this.peakFlagSum >= 15.0 && !MobilityService.isStationary()) {
            this.alerts = 1;
            this.analytics = FenronorServiceAnalyticsParams.STABLE_PEAK_ALERT;
        } else if (this.peakFlagSum >= 30) {
            this.alerts = 1;
            this.analytics = FenronorServiceAnalyticsParams.STABLE_HIGH_PEAK_ALERT;
        }

        // Large swings across the per-axis histories mark the detector active
        int correlationScore = countOscillations(this.lastXValues)
                + countOscillations(this.lastYValues)
                + countOscillations(this.lastZValues);
        // Each axis contributes at most 8, so the total is at most 24 and must exceed 15.
        if (!(correlationScore <= 15)) {
            // The event is sent only on the change from inactive to active.
            if (!active && MobilityService.getFeedbackLevel() == 1
                    && !MobilityService.isFeedbackMuted()) {
                MobilityService.notifyEvent(service, 16);
            }
            active = true;
            this.lastActiveTime = System.currentTimeMillis();
        }

        // Slide history windows
        double minSlice1 = dy;
        double maxSlice1 = dy;
        double minSlice2 = dx;
        double maxSlice2 = dx;
        for (int i = 15; i > 0; i--) {
            this.lastXValues[i] = this.lastXValues[i - 1];
            this.lastYValues[i] = this.lastYValues[i - 1];
            this.lastZValues[i] = this.lastZValues[i - 1];
            maxSlice1 = Math.min(maxSlice1, this.lastYValues[i]);
            maxSlice2 = Math.min(maxSlice2, this.lastXValues[i]);
            minSlice1 = Math.min(minSlice1, this.lastYValues[i]);
            minSlice2 = Math.min(minSlice2, this.lastXValues[i]);
        }
        this.lastXValues[0] = dx;
        this.lastYValues[0] = dy;
        this.lastZValues[0] = dz;

        // Count consecutive samples whose recent X/Y minima pass the +/-7 bounds
        if (maxSlice1 > 7.0 || maxSlice2 > 7.0
                || minSlice1 < -7.0 || minSlice2 < -7.0) {
            // Reaches 10 after ten consecutive passing samples, stays there while they continue,
            // and drops to 0 on the first failing one.
            stillCount++;
        } else {
            stillCount = 0;
        }
        if (stillCount > 10) {
            stillCount = 10;
        }

        // Updated last so the next sample can see whether detection changed.
        this.lastDetected = this.detectionCount;

        boolean debug = MobilityService.isDebugLoggingEnabled();
        if (debug) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.SENSORS,
                    decodeString(113, 18, '\u3245').intern(),
                    decodeString(131, 1, '\u26E5').intern(), x,
                    decodeString(132, 1, (char) 0).intern(), y,
                    decodeString(133, 1, '\u8595').intern(), z,
                    decodeString(134, 9, (char) 0).intern(), signedMagnitude,
                    decodeString(143, 10, '\u8A5B').intern(), this.pendingCount,
                    decodeString(153, 7, (char) 0).intern(), this.phase,
                    decodeString(160, 8, (char) 0).intern(), this.amplitudeSum,
                    decodeString(168, 13, '\uF448').intern(), this.amplitudeCount,
                    decodeString(181, 9, (char) 0).intern(), this.cooldown,
                    decodeString(190, 5, (char) 0).intern(), this.peakValue,
                    decodeString(195, 7, '\uD65E').intern(), this.troughValue);
        }
    }

    /**
     * Compares each of the first eight samples with the one eight positions later
     * and returns the larger of the counts of rises and drops greater than 2.0.
     */
    private static int countOscillations(double[] buffer) {
        // count tallies drops of more than 2.0 from older to newer sample and bestLimit tallies
        // rises. E.g. newest 5.0 and eight samples older 2.0 give diff 3.0, a rise counted in
        // count.
        int count = 0;
        int i = 0;
        int bestLimit = 0;
        while (i <= 7) {
            double diff = buffer[i] - buffer[i + 8];
            if (diff > 2.0) {
                count++;
            }
            if (diff < -2.0) {
                bestLimit++;
            }
            i++;
        }
        // Returns the dominant direction only, so mixed rises and drops do not add up.
        return count > bestLimit ? count : bestLimit;
    }

    // -------------------------------------------------------------------------
    // Public accessors
    // -------------------------------------------------------------------------

    /** Whether the stillness counter has reached its cap (stillCount == 10). */
    public static boolean isStill() {
        // True only once ten consecutive samples have passed the bounds in onAcceleration.
        return stillCount == 10;
    }

    /** Whether the detector is currently active. */
    public static boolean isActive() {
        return active;
    }

    /** Forces deactivation without going through reset. */
    public static void deactivate() {
        // Unlike reset, leaves every buffer and counter as it is.
        active = false;
    }

    public final void decrementCooldown() {
        // Counts down one step per call and stops at zero.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
    }

    /**
     * Counts down one step per call and stops at zero.
     */
    public final void decrementPending() {
        if (this.pendingCount > 0) {
            this.pendingCount--;
        }
    }

    public final void decrementAlerts() {
        // Counts down one step per call and stops at zero.
        if (this.alerts > 0) {
            this.alerts--;
        }
    }

    public final int getActiveCount() {
        // Returns the number of mid-sized swings flagged in the last 100 samples.
        return this.peakFlagSum;
    }

    /**
     * Returns 1 and counts the alert's analytics parameters if an alert is pending,
     * 0 otherwise.
     */
    public final int consumeAlert() {
        // Does not lower alerts, so each call before decrementAlerts counts the same analytics
        // again.
        if (this.alerts > 0) {
            AnalyticsParamsCodec.incrementCount(this.analytics);
            return 1;
        }
        return 0;
    }

    public final int hasDetection() {
        // Returns 1 while a detection is held and 0 otherwise.
        return this.detectionCount > 0 ? 1 : 0;
    }

    public final void clearDetection() {
        // Lowering the count from 1 to 0 makes the next sample report detection as turned off.
        if (this.detectionCount > 0) {
            this.detectionCount--;
        }
    }

    public final int getAmplitudeCount() {
        // Returns how many of the last 75 samples recorded a swing above 3.0.
        return this.amplitudeCount;
    }

    public final long getLastActiveTime() {
        // Returns 0 until the oscillation score first marks the detector active.
        return this.lastActiveTime;
    }

    /** Resets the accumulated amplitude sum. */
    public final void resetAmplitudeSum() {
        // Only the running sum is zeroed; the amplitude slots and amplitudeCount keep their
        // values.
        this.amplitudeSum = 0.0;
    }
}
