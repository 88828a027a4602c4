package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.sensors.SensorType;

/**
 * Notifies the listener once after {@link #requiredHits} consecutive sample batches contained a value
 * at or above {@link #threshold}, each batch arriving within {@link #windowMillis} of the previous one.
 */
public final class SensorThresholdDetector implements SampleListener {

    public long lastTimestamp;
    public EventBuffer sensorData;
    public TriggerListener listener;

    public int threshold = 75;
    public int requiredHits = 3;
    public long windowMillis = 10000;

    public int hitCount;
    public boolean triggered = false;

    public SensorThresholdDetector(EventBuffer sensorData, TriggerListener listener) {
        this.sensorData = sensorData;
        this.listener = listener;

        lastTimestamp = 0;
        hitCount = 0;
        triggered = false;
    }

    /**
     * Counts this batch as a hit if any sample reaches {@link #threshold} and it arrived within
     * {@link #windowMillis} of the previous batch; otherwise the count starts over.
     *
     * @param timestamp current timestamp
     * @param xAccelMilliG the samples to check
     */
    @Override
    public final void onSamples(long timestamp, int[] xAccelMilliG) {
        if (!triggered) {
            boolean hit = false;
            for (int value : xAccelMilliG) {
                if (value >= threshold) {
                    hit = true;
                    break;
                }
            }
    
            if (hit && (timestamp - lastTimestamp) <= windowMillis) {
                hitCount++;
            } else {
                hitCount = 0;
            }
    
            if (hitCount == requiredHits) {
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.DETECTION,
                        decode(false, "", new int[]{}).intern(),
                        ((MotionData) sensorData.sensorDataByType.get(SensorType.MOTION)).startTime);
                triggered = true;
                listener.onTrigger();
            }
    
            lastTimestamp = timestamp;
        }
    }

    public static String decode(boolean reverse, String mask, int[] params) {
        try {
            int index = 0;
            byte[] maskBytes = mask.getBytes("ISO-8859-1");
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] table = charTable;
            char[] source = new char[length];
            System.arraycopy(table, offset, source, 0, length);
            char[] decoded;
            if (maskBytes != null) {
                decoded = new char[length];
                int pos = 0;
                char previous = '\u0000';
                while (pos < length) {
                    if (maskBytes[pos] == 1) {
                        int next = cycleCounter + 19;
                        cycleValue = next % 128;
                        decoded[pos] = (char) (((source[pos] << 1) + 1) - previous);
                    } else {
                        decoded[pos] = (char) ((source[pos] << 1) - previous);
                    }
                    previous = decoded[pos];
                    pos++;
                }
            } else {
                decoded = source;
            }
            if (rotation > 0) {
                int next = cycleValue + 121;
                cycleCounter = next % 128;
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
            char[] result;
            if (reverse) {
                result = new char[length];
                int pos = 0;
                while (pos < length) {
                    result[pos] = decoded[(length - pos) - 1];
                    pos++;
                }
            } else {
                result = decoded;
            }
            if (shift > 0) {
                int next = cycleCounter + 35;
                cycleValue = next % 128;
                while (index < length) {
                    result[index] = (char) (result[index] - params[2]);
                    index++;
                }
            }
            return new String(result);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static int cycleCounter = 0;
    private static int cycleValue = 1;
    private static char[] charTable = {};

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
