/*
 * Holds a start period and an end period, each paired with an integer, plus an optional
 * alternative period and value. The JSON keys for these are decoded once, during class
 * initialisation. fromJson reads the four required entries. It falls back to a null alternative
 * period and a zero value when the alternative-period key is absent. Equality looks only at the
 * start and end pairs, so two windows that differ only in their alternative pair are equal.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.userprofile.config.poi.PoiPeriod;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PoiPeriodWindow {
    /**
     * Every decode call copies its source characters from a slice of this array.
     */
    private static final char[] decodeTable = {};
    private static int decodeCounter = 0;
    private static int decodeRound = 1;
    /**
     * Static initialisers run in textual order, so decodeTable is already set when these keys are
     * decoded.
     */
    private static final String endPeriodKey = decode(true, "", new int[]{}).intern();
    private static final String altPeriodKey = decode(true, "", new int[]{}).intern();
    private static final String altValueKey = decode(false, "", new int[]{}).intern();
    public PoiPeriod altPeriod;
    public int altValue;
    public PoiPeriod endPeriod;
    public int endValue;
    public PoiPeriod startPeriod;
    public int startValue;
    private static final String endValueKey = decode(true, "", new int[]{}).intern();
    private static final String startPeriodKey = decode(true, "", new int[]{}).intern();
    private static final String startValueKey = decode(true, "", new int[]{}).intern();

    private PoiPeriodWindow(PoiPeriod startPeriod, int startValue, PoiPeriod endPeriod, int endValue, PoiPeriod altPeriod, int altValue) {
        this.startPeriod = startPeriod;
        this.startValue = startValue;
        this.endPeriod = endPeriod;
        this.endValue = endValue;
        this.altPeriod = altPeriod;
        this.altValue = altValue;
    }

    public static PoiPeriodWindow fromJson(JSONObject json) throws JSONException {
        PoiPeriod altPeriod;
        // A missing or mistyped start or end entry throws JSONException to the caller; PoiCategory
        // catches it, logs it and returns null.
        PoiPeriod startPeriod = PoiPeriod.fromString(json.getString(startPeriodKey));
        int startValue = json.getInt(startValueKey);
        PoiPeriod endPeriod = PoiPeriod.fromString(json.getString(endPeriodKey));
        int endValue = json.getInt(endValueKey);
        int altValue;
        // Only the alternative-period key is tested. When it is present, the alternative-value key
        // must also be present, or getInt throws.
        if (json.has(altPeriodKey)) {
            altPeriod = PoiPeriod.fromString(json.getString(altPeriodKey));
            altValue = json.getInt(altValueKey);
        } else {
            altPeriod = null;
            altValue = 0;
        }
        return new PoiPeriodWindow(startPeriod, startValue, endPeriod, endValue, altPeriod, altValue);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PoiPeriodWindow)) {
            return false;
        }
        PoiPeriodWindow poiPeriodWindow = (PoiPeriodWindow) obj;
        // altPeriod and altValue take no part in the comparison.
        if (!poiPeriodWindow.startPeriod.equals(this.startPeriod) || poiPeriodWindow.startValue != this.startValue || !poiPeriodWindow.endPeriod.equals(this.endPeriod) || poiPeriodWindow.endValue != this.endValue) {
            return false;
        }
        return true;
    }

    // Rebuilds a string from a slice of decodeTable; params hold offset, length, shift and rotation,
    // and each flag byte selects which reconstruction step is used for its character.
    private static String decode(boolean reverse, String flagString, int[] params) {
        byte[] flags;
        try {
            flags = flagString.getBytes("");
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception leaves unchanged but undeclared, so decode can be
            // called from static field initialisers.
            throw sneakyThrow(e);
        }
        // params needs at least four entries, and offset plus length must stay inside decodeTable,
        // or the arraycopy below throws.
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = new char[length];
        System.arraycopy(decodeTable, offset, source, 0, length);
        char[] result;
        if (flags != null) {
            result = new char[length];
            char previous = '\0';
            for (int index = 0; index < length; index++) {
                decodeCounter = (decodeRound + 99) % 128;
                // Each character is twice its source minus the previous output, plus one when its
                // flag is 1. Sources 3 and 5 with flags 1 and 0 give 7, then 10 - 7 = 3. Flags
                // therefore needs at least length bytes.
                if (flags[index] == 1) {
                    result[index] = (char) ((source[index] << 1) + 1 - previous);
                } else {
                    result[index] = (char) ((source[index] << 1) - previous);
                }
                previous = result[index];
            }
        } else {
            result = source;
        }
        // This rotates the characters left by rotation places: with length 5 and rotation 2,
        // "abcde" becomes "cdeab". Rotation must not exceed length.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            System.arraycopy(copy, 0, result, length - rotation, rotation);
            System.arraycopy(copy, rotation, result, 0, length - rotation);
        }
        // Reversal runs after rotation. Swapping the two steps would give a different result
        // whenever rotation is non-zero.
        if (reverse) {
            char[] reversed = new char[length];
            for (int index = 0; index < length; index++) {
                decodeRound = (decodeCounter + 63) % 128;
                reversed[index] = result[length - index - 1];
            }
            result = reversed;
        }
        // The shift is applied last. Char subtraction wraps around modulo 65536 instead of going
        // negative.
        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                decodeCounter = (decodeRound + 43) % 128;
                result[index] -= shift;
            }
        }
        return new String(result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable is thrown
        // as it is. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
