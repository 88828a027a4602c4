/*
 * estimate takes one sample at a time. It feeds a peak/valley tracker around a running mean of the
 * gravity-removed magnitude, three circular windows (step energies, drive swings, slight swings)
 * and 16-sample histories of each axis. movement, strongMovement, walkingFlag and drivingCount are
 * raised by estimate and only lowered by the dec* methods, so a caller polls a getter and then
 * decrements it as a countdown. init must run first because it allocates every buffer.
 * axisChangeDiffSum, axisChangeDetected and drivePositionCount are static, so all instances share
 * them.
 */
package fenronor.pd.service;

import java.util.Arrays;

// This class analyse accelerometer signal and detect following actions: walking/driving
// and then on top of them determines is phone moved or not
// after each estimation step (calling estimate()) getDriveState() or getWalkState() or getMovement() should be called to check the state
public class MobilityEstimation {
    private static final int DRIVE_SUM_THRESHOLD = 15;
    /**
     * drivePositionCount saturates at this value, and getDrivePosition is true only while it
     * equals it.
     */
    private static final int DRIVE_POSITION_LIMIT = 10;
    private static final double WALK_ENERGY = 3;
    private static final double PEAK_DELTA = 4.0;
    private static final double VALLEY_DELTA = 0.4;
    private static final double SIGNIFICANT_DELTA = 0.4;
    private static final double SLIGHT_DELTA = 0.2;
    private static final int MAX_HISTORY = 200;
    private static final int SHORT_STEP_COUNT = 5;
    private static final double STEP_DELTA_HIGH = 3.0;
    private static final int SLIGHT_HISTORY_SIZE = 20;
    private static final int BUFFER_FACTOR = 5;
    private static final double MIN_STEP_ENERGY = 1;
    private static final double MAX_STEP_ENERGY = 6;
    private static final int MAX_DRIVE_COUNT = 10;
    private static final int AXIS_HISTORY_SIZE = 16;
    private static final int ORIENTATION_WINDOW = 20;
    /**
     * HALF_WINDOW is 8, so calcAxisDiff compares each of the 8 newest samples with the one 8
     * places older.
     */
    private static final int HALF_WINDOW = AXIS_HISTORY_SIZE / 2;
    private static final int AXIS_CHANGE_THRESHOLD = 15;
    private static final int AXIS_DIFF_MARGIN = 2;

    private double stepEnergySum;
    private int sumDriveCount;
    private int bufferScale;
    private int slightMoveSum;
    private int stepCount;

    private int drivingCount;
    private int walkingFlag;

    private int peakState;
    private double peakValue;
    private double valleyValue;

    private double prevMagnitude;
    private double avgMagnitude;

    private int strongMovement;
    private int movement;
    private static final double ACCEL_JUMP = 1.5;
    private static final int MIN_STATE = 1;

    /**
     * This counter is static, and init does not reset it.
     */
    private static int drivePositionCount = 0;
    /**
     * 75 slots (15 × BUFFER_FACTOR), each holding one step's clamped energy or 0, so stepEnergySum
     * covers the last 75 samples.
     */
    private double[] stepEnergyBuffer;
    private int stepIndex;
    /**
     * driveBuffer and slightBuffer each have 100 slots holding 0 or 1, so their sums count swings
     * in the last 100 samples.
     */
    private int[] driveBuffer;
    private int driveIndex;
    private int[] slightBuffer;
    private int slightIndex;
    private static int axisChangeDiffSum;
    private static boolean axisChangeDetected;

    private double[] axisXHistory;
    private double[] axisYHistory;
    private double[] axisZHistory;

    public void init() {
        bufferScale = BUFFER_FACTOR;
        avgMagnitude = 0.0;
        movement = 0;
        drivingCount = 0;
        peakState = MIN_STATE;
        peakValue = 0.0;
        valleyValue = 0.0;
        walkingFlag = 0;
        stepIndex = 0;
        driveIndex = 0;
        slightIndex = 0;
        stepEnergySum = 0;
        sumDriveCount = 0;
        slightMoveSum = 0;

        prevMagnitude = 0;
        stepCount = 0;

        stepEnergyBuffer = new double[15 * bufferScale];
        driveBuffer = new int[SLIGHT_HISTORY_SIZE * bufferScale];
        slightBuffer = new int[SLIGHT_HISTORY_SIZE * bufferScale];

        Arrays.fill(stepEnergyBuffer, 0.0);
        Arrays.fill(driveBuffer, 0);
        Arrays.fill(slightBuffer, 0);

        axisXHistory = new double[AXIS_HISTORY_SIZE];
        axisYHistory = new double[AXIS_HISTORY_SIZE];
        axisZHistory = new double[AXIS_HISTORY_SIZE];

        Arrays.fill(axisXHistory, 0.0);
        Arrays.fill(axisYHistory, 0.0);
        Arrays.fill(axisZHistory, 0.0);

        axisChangeDiffSum = 0;
        axisChangeDetected = false;
    }

    public void estimate(float x, float y, float z) {
        double uni_x = x, uni_y = y, uni_z = z;
        // alpha is 1 / (5 × 5) = 0.04, which makes avgMagnitude an exponential mean with a time
        // constant of about 25 samples.
        double alpha = 1.0 / (double) (bufferScale * SHORT_STEP_COUNT);
        double oneMinusAlpha = 1.0 - alpha;
        double magnitude = Math.sqrt(uni_x * uni_x + uni_y * uni_y + uni_z
                * uni_z);
        // With input in m/s², removing 9.8 puts a resting device's magnitude near 0.
        magnitude -= 9.8;

        // sudden jump in magnitude marks a strong movement
        if (magnitude - prevMagnitude > ACCEL_JUMP) {
            // strongMovement becomes 10 and stays set until decMovement1 has been called ten
            // times.
            strongMovement = MAX_DRIVE_COUNT;
        }
        prevMagnitude = magnitude;

        avgMagnitude = alpha * magnitude + oneMinusAlpha * avgMagnitude;
        if (magnitude > STEP_DELTA_HIGH) {
            // movement becomes 5 and stays set until decMovement has been called five times.
            movement = SHORT_STEP_COUNT;
        }

        // clean
        stepEnergySum -= stepEnergyBuffer[stepIndex];
        // Only slots that recorded a step hold a positive value (at least 1 after clamping), so
        // stepCount drops exactly when a counted step leaves the window.
        if (stepEnergyBuffer[stepIndex] > 0)
            stepCount--;
        stepEnergyBuffer[stepIndex] = 0.0;
        sumDriveCount -= driveBuffer[driveIndex];
        driveBuffer[driveIndex] = 0;
        // decSumDrive can lower sumDriveCount while the 1s stay in driveBuffer, so a later removal
        // could go below zero; the clamp keeps it at 0.
        if (sumDriveCount < 0)
            sumDriveCount = 0;
        slightMoveSum -= slightBuffer[slightIndex];
        slightBuffer[slightIndex] = 0;
        if (slightMoveSum < 0)
            slightMoveSum = 0;

        // While rising (state 1), the tracker records the peak. When the magnitude drops below the
        // running mean, it classifies the peak-to-valley swing of the cycle just ended, switches
        // to -1 and starts a valley at the current sample.
        if (peakState == MIN_STATE) {
            if (magnitude > peakValue) {
                peakValue = magnitude;
            }
            if (magnitude < avgMagnitude) {
                // Example: peak 4.5 and valley -0.5 give a swing of 5 > 3, stored as step energy 5
                // (clamped to 1..6). A swing of 0.5 counts as a drive swing instead. Both swings
                // exceed 0.2, so both also count as slight moves.
                if (Math.abs(peakValue - valleyValue) > STEP_DELTA_HIGH) {
                    double stepEnergy = Math.abs(peakValue - valleyValue);
                    stepEnergy = Math.min(Math.max(stepEnergy, MIN_STEP_ENERGY), MAX_STEP_ENERGY);
                    stepEnergyBuffer[stepIndex] = stepEnergy;
                    stepEnergySum += stepEnergy;
                    stepCount++;
                }
                // check for drive
                else if (Math.abs(peakValue - valleyValue) > SIGNIFICANT_DELTA) {
                    driveBuffer[driveIndex] = 1;
                    sumDriveCount++;
                }
                if (Math.abs(peakValue - valleyValue) > SLIGHT_DELTA) {
                    slightBuffer[slightIndex] = 1;
                    slightMoveSum++;
                }
                peakState = -MIN_STATE;
                valleyValue = magnitude;
            }
        } else if ((peakState == -1)) {
            // While falling (state -1), the valley follows the lowest sample; the first sample
            // above the mean starts a new peak.
            if (magnitude < valleyValue) {
                valleyValue = magnitude;
            }
            if (magnitude > avgMagnitude) {
                peakState = MIN_STATE;
                peakValue = magnitude;
            }
        }
        // next step
        stepIndex++;
        driveIndex++;
        slightIndex++;
        // The step window wraps at 75 and the drive and slight windows wrap at 100; the three
        // indices advance together but wrap separately.
        if (stepIndex >= 15 * bufferScale)
            stepIndex = 0;
        if (driveIndex >= SLIGHT_HISTORY_SIZE * bufferScale)
            driveIndex = 0;
        if (slightIndex >= SLIGHT_HISTORY_SIZE * bufferScale)
            slightIndex = 0;

        // Each step adds at most 6, so reaching 60 needs at least 10 steps among the last 75
        // samples. walkingFlag is set to 1 and cleared by decWalking.
        if (stepEnergySum >= 60.0)
            walkingFlag = 1;
        // check for driving
        if (sumDriveCount >= DRIVE_SUM_THRESHOLD)
            drivingCount = 1;

        int axisDiffXY,axisDiffYZ,axisDiffXZ;
        // The sum is rebuilt on every sample from histories that do not yet include the current
        // sample.
        axisChangeDiffSum=0;

        axisDiffXY = calcAxisDiff(axisXHistory);
        axisChangeDiffSum += axisDiffXY ;
        axisDiffYZ = calcAxisDiff(axisYHistory);
        axisChangeDiffSum += axisDiffYZ;
        axisDiffXZ = calcAxisDiff(axisZHistory);
        axisChangeDiffSum += axisDiffXZ;

        // Each axis contributes at most 8, so passing 15 needs at least two axes shifting. The
        // flag latches until gotAxisChangeDetected clears it.
        if(axisChangeDiffSum>AXIS_CHANGE_THRESHOLD)
            this.axisChangeDetected=true;

        // update axis anyway
        double tmpMaxXY = uni_y;
        double tmpMaxYZ = uni_x;
        double tmpMinXY = uni_y;
        double tmpMinYZ = uni_x;
        // Shifts each history one place toward the end, dropping the oldest value, while folding
        // the Y and X histories into the tmp values together with the current sample.
        for (int i = AXIS_HISTORY_SIZE - 1; i > 0; i--) {
            axisXHistory[i] = axisXHistory[i - 1];
            axisYHistory[i] = axisYHistory[i - 1];
            axisZHistory[i] = axisZHistory[i - 1];
            tmpMaxXY = Math.min(tmpMaxXY, axisYHistory[i]);
            tmpMaxYZ = Math.min(tmpMaxYZ, axisXHistory[i]);
            tmpMinXY = Math.min(tmpMinXY, axisYHistory[i]);
            tmpMinYZ = Math.min(tmpMinYZ, axisXHistory[i]);
        }
        axisXHistory[0] = uni_x;
        axisYHistory[0] = uni_y;
        axisZHistory[0] = uni_z;

        // The counter grows by one per qualifying sample, drops to 0 on any other sample and
        // saturates at 10, so getDrivePosition needs 10 qualifying samples in a row.
        if ((tmpMaxXY > 7.0) || (tmpMaxYZ > 7.0) || (tmpMinXY < -7.0) || (tmpMinYZ < -7.0)) {
            drivePositionCount++;
        } else {
            drivePositionCount = 0;
        }
        drivePositionCount = drivePositionCount > DRIVE_POSITION_LIMIT ? DRIVE_POSITION_LIMIT
                : drivePositionCount;
    }

    /**
     * Counts how many of the 8 newest samples exceed the sample 8 older by more than 2, and how
     * many fall short of it by more than 2, then returns the larger count (0..8). Example: a value
     * rising by 1 per sample gives a difference of 8 at every position, so the result is 8.
     */
    public int calcAxisDiff(double[] arr) {
        int diffPlus = 0;
        int diffMinus = 0;
        for (int i = 0; i <= (HALF_WINDOW - 1); i++) {
            double historyDiff = arr[i] - arr[i + HALF_WINDOW];
            if (historyDiff > AXIS_DIFF_MARGIN)
                diffPlus++;
            if (historyDiff < -AXIS_DIFF_MARGIN)
                diffMinus++;
        }
        return (diffPlus > diffMinus) ? diffPlus : diffMinus;
    }


    public int getMovement() {
        return (movement > 0) ? 1 : 0;
    }

    public int getMovement1() {
        return (strongMovement > 0) ? 1 : 0;
    }

    public int getSlightMovement() {
        return (slightMoveSum > 0) ? 1 : 0;
    }

    public int getAxisChangeDiffSum() {
        return axisChangeDiffSum ;
    }

    public boolean getDrivePosition() {
        return (drivePositionCount == DRIVE_POSITION_LIMIT);
    }

    public boolean getAxisChangeDetected() {
        return this.axisChangeDetected;
    }

    /**
     * Clears the axis-change latch so a later change can be reported again.
     */
    public void gotAxisChangeDetected() {
        this.axisChangeDetected = false;
    }

    public void decMovement() {
        if (movement > 0)
            movement--;
    }

    public void decMovement1() {
        if (strongMovement > 0)
            strongMovement--;
    }

    public void decDriving() {
        if (drivingCount > 0)
            drivingCount--;
    }

    /**
     * Lowers only the running sum; the 1s stay in driveBuffer and are subtracted again when their
     * slots are reused.
     */
    public void decSumDrive() {
        if (sumDriveCount > 0)
            sumDriveCount--;
    }

    public int getSumDrive() {
        return sumDriveCount;
    }

    public int getDriveState() {
        return (drivingCount > 0) ? 1 : 0;
    }

    public int getWalkState() {
        return (walkingFlag > 0) ? 1 : 0;
    }

    public void decWalking() {
        if (walkingFlag > 0)
            walkingFlag--;
    }

    public int getStepCount() {
        return stepCount;
    }
}
