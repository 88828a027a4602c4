/*
 * Holds the latest activity-classification result and turns it into text: the current and previous
 * activity, confidence, score, magnitude, and the value and weight arrays. The constructor fills a
 * map from integer codes to Activity constants. reset puts the result fields back to their
 * starting state. Each serialize method returns an empty string until hasData is true; otherwise
 * it joins truncated numeric fields with separator strings built by unscramble.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.activityclassification.IActivityClassification;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityClassificationState implements IActivityClassification {

    // Encoded string table read by unscramble
    private static char[] table = {};

    /**
     * Shared listener whose callback ignores its list, used as the default so the listener field
     * does not start out null.
     */
    public final static ActivityListener NO_OP_LISTENER = new ActivityListener() {

        @Override
        public final void onActivitiesChanged(ArrayList list) {
        }

    };

    /**
     * Gates all four serialize methods; while it is false they return an empty string.
     */
    public boolean hasData = false;

    public ActivityListener listener = NO_OP_LISTENER;

    public ActivityClassifier buffer = new ActivityClassifier();

    /**
     * May be null even when hasData is true; serializeValues and serializeWeights check for that
     * and return an empty string.
     */
    public double[] values = null;

    public double[] weights = null;

    /**
     * Starts at -1, the code that codeToActivity maps to Activity.h, which matches the starting
     * currentActivity.
     */
    public int lastActivity = -1;

    public Activity currentActivity = IActivityClassification.Activity.h;

    public Activity previousActivity = IActivityClassification.Activity.h;

    /**
     * Treated as a fraction: serializeSummary multiplies it by 100 and truncates, so 0.876 is
     * written as 87.
     */
    public double confidence = 0;

    public double score = 0;

    public double magnitude = 0;

    public HashMap<Integer, Activity> codeToActivity = new HashMap<Integer, Activity>();

    public ActivityClassificationState() {
        // Codes 4 and 5 both map to a, so the mapping cannot be reversed uniquely; any code
        // outside -1..5 has no entry, and get returns null for it.
        this.codeToActivity.put(-1, IActivityClassification.Activity.h);
        this.codeToActivity.put(0, IActivityClassification.Activity.c);
        this.codeToActivity.put(1, IActivityClassification.Activity.b);
        this.codeToActivity.put(2, IActivityClassification.Activity.e);
        this.codeToActivity.put(3, IActivityClassification.Activity.d);
        this.codeToActivity.put(4, IActivityClassification.Activity.a);
        this.codeToActivity.put(5, IActivityClassification.Activity.a);
    }

    /**
     * Leaves listener, buffer, score, magnitude and codeToActivity untouched, so score and
     * magnitude keep their last values after a reset.
     */
    public final void reset() {
        this.hasData = false;
        this.values = null;
        this.weights = null;
        this.lastActivity = -1;
        this.currentActivity = IActivityClassification.Activity.h;
        this.previousActivity = IActivityClassification.Activity.h;
        this.confidence = 0;
    }

    public final String serialize() {
        if (!this.hasData) {
            return "";
        }
        // The int cast truncates toward zero, so a magnitude of 9.8 is written as 9.
        String prefix = unscramble(false, "", new int[]{}).intern() + (int) this.magnitude + unscramble(false, "", new int[]{}).intern();
        return prefix + unscramble(false, "", new int[]{}).intern() + (int) this.score + unscramble(false, "", new int[]{}).intern();
    }

    /**
     * Takes params[1] chars from table starting at params[0]. While the pattern bytes are
     * non-null, each char becomes twice itself, plus 1 where the matching pattern byte is 1, minus
     * the previously produced char. The result is then rotated left by params[3], reversed when
     * reverse is true, and shifted down by params[2] when that is positive. Each step works on the
     * output of the one before, so the order matters.
     */
    public static String unscramble(boolean reverse, String pattern, int[] params) {
        try {
            byte[] bits = pattern.getBytes("");
            int start = params[0];
            int length = params[1];
            int delta = params[2];
            int rotation = params[3];
            char[] source = table;
            char[] chars = new char[length];
            System.arraycopy(source, start, chars, 0, length);
            char previous = 0;
            if (bits != null) {
                // each char depends on the previous decoded one
                char[] decoded = new char[length];
                // This must run front to back because each decoded char subtracts the one decoded
                // just before it.
                for (int index = 0; index < length; index++) {
                    if (bits[index] != 1) {
                        decoded[index] = (char) ((chars[index] << 1) - previous);
                    } else {
                        decoded[index] = (char) (((chars[index] << 1) + 1) - previous);
                    }
                    previous = decoded[index];
                }
                chars = decoded;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // Left rotation: with length 5 and rotation 2, the text abcde becomes cdeab.
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                for (int index = 0; index < length; index++) {
                    reversed[index] = chars[(length - index) - 1];
                }
                chars = reversed;
            }
            if (delta > 0) {
                for (int index = 0; index < length; index++) {
                    chars[index] = (char) (chars[index] - params[2]);
                }
            }
            return new String(chars);
        } catch (Throwable throwable) {
            // Any exception, including checked ones, leaves through rethrow unchanged, so this
            // method needs no throws clause.
            throw rethrow(throwable);
        }
    }

    public final String serializeSummary() {
        if (!this.hasData) {
            return "";
        }
        // A confidence of 0.5 gives 50 in the output.
        return "" + this.currentActivity.name() + unscramble(true, "", new int[]{}).intern() + ((int) (this.confidence * 100.0d)) + unscramble(false, "", new int[]{}).intern();
    }

    public final String serializeValues() {
        String result = "";
        if (!this.hasData || this.values == null) {
            return result;
        }
        for (int i = 0; i < this.values.length; i++) {
            // Each value is scaled by 100, truncated and followed by a separator, so [0.25, 1.0]
            // gives 25, separator, 100, separator, with a trailing separator.
            result = result + ((int) (this.values[i] * 100.0d)) + unscramble(false, "", new int[]{}).intern();
        }
        return result;
    }

    public final String serializeWeights() {
        String result = "";
        if (!this.hasData || this.weights == null) {
            return result;
        }
        for (int i = 0; i < this.weights.length; i++) {
            // Uses the same scaling and trailing separator as serializeValues, so 0.333 is written
            // as 33.
            result = result + ((int) (this.weights[i] * 100.0d)) + unscramble(false, "", new int[]{}).intern();
        }
        return result;
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw rethrow(...), and the method never
        // actually returns.
        throw (T) throwable;
    }

}
