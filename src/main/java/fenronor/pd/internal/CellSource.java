/*
 * A cell-based sensor source that reuses ActivitySource's Play Services check for its
 * availability. start copies the request's slot, count and timestamp into one
 * SensorThresholdDetector. It then registers the detector by running an ActivityRegisterTask on
 * the LocationSensorManager and waiting for the result. stop resets the detector's hit state and
 * unregisters it the same way. The detector is built once in the constructor, so the same instance
 * and its configuration carry over across start and stop cycles.
 */
package fenronor.pd.internal;

import fenronor.mobility.internal.*;
import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.sensors.SensorType;

import java.util.concurrent.FutureTask;

public final class CellSource extends AbstractSensorSource {

    private MobilityService service;
    private TriggerListenerProvider sensorSource;
    private LocationSensorManager executor;
    private SensorThresholdDetector thresholdDetector;

    public CellSource(MobilityService service, TriggerListenerProvider sensorSource, LocationSensorManager executor, EventBuffer recorder) {
        this.service = service;
        this.sensorSource = sensorSource;
        this.executor = executor;
        // The listener is read from the provider once, here, so later changes in the provider do
        // not reach the detector.
        thresholdDetector = new SensorThresholdDetector(recorder, (TriggerListener) this.sensorSource.getListener());
    }

    @Override
    public final boolean isAvailable() {
        return ActivitySource.isSupported(service);
    }

    @Override
    public final boolean start(Matchable request) {
        if (!super.start(request)) return false;

        // The request must be an EventKey; any other Matchable throws ClassCastException.
        EventKey sensorData = (EventKey) request;
        SensorThresholdDetector detector = this.thresholdDetector;
        int slot = sensorData.slot;
        int count = sensorData.count;
        long timestamp = sensorData.timestamp;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.SENSOR,
                SensorThresholdDetector.decode(false, "", new int[]{}).intern(),
                ((MotionData) detector.sensorData.sensorDataByType.get(SensorType.MOTION)).startTime);
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.THRESHOLD,
                SensorThresholdDetector.decode(false, "", new int[]{}).intern(),
                SensorThresholdDetector.decode(false, "", new int[]{}).intern(), slot,
                SensorThresholdDetector.decode(false, "", new int[]{}).intern(), count,
                SensorThresholdDetector.decode(false, "", new int[]{}).intern(), timestamp);
        // slot becomes threshold, count becomes requiredHits and timestamp becomes windowMillis;
        // all three are set before the register task runs.
        detector.threshold = slot;
        detector.requiredHits = count;
        detector.windowMillis = timestamp;
        // runAndWait blocks until the task finishes, and its boolean becomes start's result, so a
        // failed registration returns false even after super.start has succeeded.
        return executor.runAndWait(new FutureTask<>(new ActivityRegisterTask(executor, thresholdDetector, 0L)));
    }

    @Override
    public final boolean stop() {
        if (!super.stop()) return false;

        SensorThresholdDetector detector = this.thresholdDetector;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.SENSOR,
                SensorThresholdDetector.decode(false, "", new int[]{}).intern());
        // Clearing the timestamp, hit count and triggered flag makes the next run count from zero
        // instead of from the previous run's hits.
        detector.lastTimestamp = 0L;
        detector.hitCount = 0;
        detector.triggered = false;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.THRESHOLD,
                SensorThresholdDetector.decode(true, "", new int[]{}).intern());
        // Unregistering mirrors start: it runs synchronously on the same executor, and the task's
        // result is what stop returns.
        return executor.runAndWait(new FutureTask<>(new ActivityUnregisterTask(executor, thresholdDetector)));
    }

    private static byte[] encodedName = {};
    private static int lengthBias = 57;
    private static int firstCharKey = -401969486;
    private static int startIndex = -753196913;
    private static int cycleState = 0;
    private static int cycleSeed = 1;

    @Override
    public final String getName() {
        StringBuilder builder = new StringBuilder();
        // With lengthBias at 57 this gives 57 - 58 = -1, so the length is read from the table.
        int length = lengthBias - 58;
        // A length of -1 means the real length is stored in the first table entry
        boolean fromTable = length == -1;
        if (fromTable) {
            int step = cycleState + 49;
            cycleSeed = step % 128;
            step = cycleSeed + 49;
            cycleState = step % 128;
            if (encodedName != null) {
                step = cycleState + 71;
                cycleSeed = step % 128;
                // startIndex + 753196913 is -753196913 + 753196913 = 0, so the length is table
                // entry 0 plus 57, kept as a byte.
                length = (byte) (encodedName[startIndex + 753196913] + lengthBias);
            } else {
                length = (short) (((short[]) null)[startIndex + 753196913] + lengthBias);
            }
        }
        if (length > 0) {
            // When the length comes from the table, this is -753196913 + length + 753196913 - 2 +
            // 1 = length - 1. The loop then reads entries length - 1 down to 1 and never reaches
            // entry 0, which holds the length.
            int index = startIndex + (length + 753196913 - 2) + (fromTable ? 1 : 0);
            // The first character comes from firstCharKey alone and not from the table.
            char c = (char) (401969557 + firstCharKey);
            builder.append(c);
            // Each following character is the previous one plus a decoded delta, read backwards
            for (int n = 1; n < length; n++) {
                int step = cycleSeed + 39;
                cycleState = step % 128;
                if (encodedName != null) {
                    // The cast to byte wraps the difference into -128..127 before the XOR, and the
                    // result is added to the previous character.
                    c = (char) (((byte) (encodedName[index] - 63) ^ 0x76) + c);
                } else {
                    c = (char) (((short) (((short[]) null)[index] - 63) ^ 0x76) + c);
                }
                index--;
                builder.append(c);
            }
        }
        return builder.toString().intern();
    }
}
