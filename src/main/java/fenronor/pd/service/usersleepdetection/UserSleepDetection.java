/*
 * Runs a two-state sleep detector that moves a user between MOVING and SLEEPING. It decides from
 * the time of day, the last motion time reported by the motion detector, and activity signals from
 * a callback. Each updateSleepState call made while enabled checks the current state in the shared
 * stateInfo, switches state when its conditions hold, and reports the change with a confidence
 * through the callback. Confidence grows with how long the user has been idle, measured from the
 * last motion or otherwise from sessionStart. stateInfo must hold MOVING or SLEEPING before an
 * enabled update, or the update throws.
 */
package fenronor.pd.service.usersleepdetection;

import fenronor.mobility.internal.BlockDecryptor;
import fenronor.mobility.internal.MotionDetector;
import fenronor.mobility.internal.SystemTimeProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

final public class UserSleepDetection {

    private static char cipherKey4 = '\u2775';
    private static char cipherKey1 = '\u4b38';
    private static char cipherKey3 = '\u785d';
    private static char cipherKey2 = '\u91ac';
    private static int cipherCounterA = 0;
    private static int cipherCounterB = 1;

    public long sessionStart;
    public boolean enabled;
    private SleepStateCallback mobilityCallback;
    private final MotionDetector source;
    public UserSleepStateInfo stateInfo = new UserSleepStateInfo();
    public SystemTimeProvider clock;

    /**
     * Decodes two chars at a time through BlockDecryptor with the four static keys, so the input
     * length must be even.
     */
    private static String decodeString(String encoded) {
        char[] in = encoded.toCharArray();
        char[] out = new char[in.length];
        char[] pair = new char[2];
        for (int i = 0; i < in.length; i += 2) {
            cipherCounterB = (cipherCounterA + 25) % 128;
            pair[0] = in[i];
            pair[1] = in[i + 1];
            BlockDecryptor.decryptBlock(pair, cipherKey1, cipherKey2, cipherKey3, cipherKey4);
            out[i] = pair[0];
            out[i + 1] = pair[1];
        }
        // the first decoded char holds the length of the result
        return new String(out, 1, out[0]);
    }

    /**
     * enabled starts false and stateInfo.state starts null, so the caller must set both before
     * updates have any effect.
     */
    public UserSleepDetection(SystemTimeProvider clock, MotionDetector motionDetectionServiceImpl,
    		SleepStateCallback mc) {
        this.source = motionDetectionServiceImpl;
        this.mobilityCallback = mc;
        this.clock = clock;
    }

    public final void updateSleepState() {
        if (enabled) {
            if (stateInfo.state == UserSleepState.MOVING) {
                boolean isNotSleeping = true;
                if (stateInfo.state == UserSleepState.SLEEPING) {
                    isNotSleeping = false;
                } else
                if (mobilityCallback.isUserActive()) {
                    isNotSleeping = true;
                } else {
                	// Only reached when the callback reports no user activity.
                	long millis = clock.getTimeMillis();
                	Calendar c = Calendar.getInstance();
                	c.setTimeInMillis(millis);
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    // The user stays awake during hours 5 to 21 or when idle for 30 minutes or
                    // less. Example: at 23:00 with the last motion 45 minutes ago, 2,700,000 ms
                    // exceeds 1,800,000 and the user is marked sleeping.
                    if ((hour < 22L && hour > 4) || (sleepDurationMs() <= 1800000L)) {
                    	isNotSleeping = true;
                    } else {
                    	isNotSleeping = false;
                    }
                }
                if (!isNotSleeping) {
                    // The timestamp marks when sleep began and is later compared with the
                    // detector's last motion time to detect waking.
                    stateInfo.timestamp = clock.getTimeMillis();
                    stateInfo.state = UserSleepState.SLEEPING;
                    stateInfo.confidence = computeConfidence();
                    mobilityCallback.onSleeping(stateInfo.confidence);
                }
            } else if (stateInfo.state == UserSleepState.SLEEPING) {
                cipherCounterA = (cipherCounterB + 29) % 128;
                boolean isNotSleeping = true;
                if (stateInfo.state == UserSleepState.MOVING) {
                	isNotSleeping = false;
                } else 
                if (mobilityCallback.isUserActive()) {
                	isNotSleeping = false;
                } else {
                	long lastSample = source.lastActiveTime;
                    // Motion recorded after the sleep timestamp means the user moved since falling
                    // asleep, while a zero value means no motion has been recorded.
                    if (lastSample != 0 && lastSample > stateInfo.timestamp) {
                    	isNotSleeping = false;
                    } else {
                    	isNotSleeping = true;
                    }
                }

                if (!isNotSleeping) {
                    stateInfo.timestamp = clock.getTimeMillis();
                    stateInfo.state = UserSleepState.MOVING;
                    // Waking is always reported with a full confidence of 1.
                    stateInfo.confidence = 1f;
                    mobilityCallback.onAwake(stateInfo.confidence);
                } else {
                    float conf = computeConfidence();
                    // Confidence steps up as idle time crosses a threshold, so onSleeping is
                    // repeated only when the value actually changed, not on every update.
                    if (Math.abs(stateInfo.confidence - conf) > 0.001f) {
                        stateInfo.confidence = conf;
                        mobilityCallback.onSleeping(stateInfo.confidence);
                    }
                }
            } else {
                // Any other state, including the initial null, is rejected.
                throw new IllegalStateException(decodeString("").intern() + stateInfo.state);
            }
        }
    }

    /**
     * Returns idle time in ms from the last motion. With no recorded motion it falls back to
     * sessionStart, or while sleeping to the earlier of sessionStart and the sleep timestamp.
     */
    private long sleepDurationMs() {
        long start = source.lastActiveTime;
        if (start == 0) {
            if (stateInfo.state == UserSleepState.SLEEPING) {
                start = Math.min(stateInfo.timestamp, sessionStart);
            }
            else {
                start = sessionStart;
            }
        }
        return clock.getTimeMillis() - start;
    }

    /**
     * Confidence steps with idle time: under one hour 0.5, under two hours 0.75, otherwise 0.9,
     * plus 0.09 if the callback grants a boost. Example: 2.5 hours idle with a boost gives 0.9 +
     * 0.09 = 0.99.
     */
    private float computeConfidence() {
        long dur = sleepDurationMs();
        final float MEDIUM = 0.5f;
        float value = MEDIUM;
        if (dur < 3600000) {
            value = MEDIUM;
        } else
        if (dur < 7200000) {
            value = 0.75f;
        } else {
            value = 0.9f;
        }
        if (mobilityCallback.hasConfidenceBoost()) {
            value += 0.09f;
        }
        return value;
    }

    public interface SleepStateCallback {
        boolean hasConfidenceBoost();

        void onSleeping(float confidence);

        boolean isUserActive();

        void onAwake(float confidence);
    }

    /**
     * Holds the current detector state, the confidence last reported and the time of the last
     * state change, serialized field by field in a fixed order.
     */
    public static class UserSleepStateInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public UserSleepState state;
        public float confidence;
        public long timestamp;

        private static int seedA = 0;
        private static int seedB = 1;
        private static char[] keyTable = {(char) 17};

        @Override
        public String toString() {
            // state must be non-null here, because name() is called on it.
            return state.name() + decodeString("", new int[]{}).intern() + confidence + decodeString("", new int[]{}).intern() + timestamp;
        }


        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(state);
            out.writeFloat(confidence);
            out.writeLong(timestamp);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            state = (UserSleepState) in.readObject();
            confidence = in.readFloat();
            timestamp = in.readLong();
        }

        /**
         * table1D gives, in order, the start index into keyTable, the slice length, an amount
         * subtracted from each char and a left-rotation count, so it needs at least four entries.
         */
        private static String decodeString(String font, int[] table1D) {
            seedA = (seedB + 101) % 128;
            byte[] sourceBytes = font.getBytes(StandardCharsets.ISO_8859_1);
            int baseKeyIdx = table1D[0];
            int baseValueIdx = table1D[1];
            int amp = table1D[2];
            int shift = table1D[3];

            char[] baseKey = keyTable;
            char[] charSubKey = new char[baseValueIdx];
            System.arraycopy(baseKey, baseKeyIdx, charSubKey, 0, charSubKey.length);
            char carry;
            if (sourceBytes != null) {
                seedB = (seedA + 1) % 128;
                char[] outputBytes = new char[charSubKey.length];
                carry = 0;
                // Each output char is the key char doubled, plus one if the matching source byte
                // is 1, minus the previous output char. The source must be at least as long as the
                // slice.
                for (int i = 0; i < outputBytes.length; ++i) {
                    seedB = (seedA + 81) % 128;
                    if (sourceBytes[i] == 1) {
                        outputBytes[i] = (char) ((charSubKey[i] << 1) + 1 - carry);
                    }
                    else {
                        outputBytes[i] = (char) ((charSubKey[i] << 1) - carry);
                    }
                    carry = outputBytes[i];
                }
                charSubKey = outputBytes;
            }
            // Rotates left by shift, so the first shift chars move to the end and the rest move to
            // the front.
            if (shift > 0) {
                char[] stringToByteArray = new char[charSubKey.length];
                System.arraycopy(charSubKey, 0, stringToByteArray, 0, stringToByteArray.length);
                System.arraycopy(stringToByteArray, 0,
                    charSubKey, 0 + (charSubKey.length - shift), shift);
                System.arraycopy(stringToByteArray, 0 + shift,
                    charSubKey, 0, charSubKey.length - shift);
            }
            if (amp > 0) {
                for (int i = 0; i < charSubKey.length; ++i) {
                    seedA = (seedB + 25) % 128;
                    // Subtracts table1D[2], the same value as amp, from every char.
                    charSubKey[i] -= table1D[2];
                }
            }
            {
                return new String(charSubKey);
            }
        }
    }
}
