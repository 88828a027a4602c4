/*
 * Classifies a stream of three-axis accelerometer samples as still (0) or moving (1). detect
 * low-pass filters the magnitude and keeps a decaying mean of the squared deviation from it, the
 * energy. Samples above or below the thresholds raise counters until one of them switches the
 * state. init must run before the first detect, because until then the smoothing factors and
 * limits are all zero.
 */
package fenronor.pd.service;

public class MobilityDetector {
    private double movingThreshold;
    private double stillThreshold;
    private int state = 0;

    private int activeCount;
    private int quietCount;
    private int activeThreshold;
    private int quietLimit;

    private double filteredMagnitude;
    private double smoothing;
    private double velocityDecay;

    private int startLevel;
    private double energy;

    public void init() {
        smoothing = 0.75;
        velocityDecay = .75;
        activeThreshold = 10;
        quietLimit = 30;
        movingThreshold = 0.015;
        stillThreshold = 0.007;

        startLevel = 10;

        state = 0;

        filteredMagnitude = startLevel;
        energy = 0;
        activeCount = 0;
        quietCount = 0;
    }

    public void detect(float x, float y, float z) {
        double acceleration = Math.sqrt(x * x + y * y + z * z);

        filteredMagnitude = smoothing * filteredMagnitude + (1 - smoothing) * acceleration;
        energy = velocityDecay * energy + (1 - velocityDecay)
                * (acceleration - filteredMagnitude) * (acceleration - filteredMagnitude);

        if (energy >= movingThreshold) {
            activeCount++;
            quietCount = 0;
        }

        if (energy < movingThreshold)
            quietCount++;

        // A sample below stillThreshold counts twice, so very quiet input returns to state 0 after
        // 15 samples instead of 30.
        if (energy < stillThreshold)
            quietCount++;

        // Quiet samples do not clear activeCount, so the ten high-energy samples that switch to
        // state 1 need not be consecutive.
        if (activeCount >= activeThreshold) {
            state = 1;
            activeCount = 0;
            quietCount = 0;
        }

        if (quietCount >= quietLimit) {
            state = 0;
            activeCount = 0;
            quietCount = 0;
        }
    }

    public int getState() {
        return state;
    }
}
