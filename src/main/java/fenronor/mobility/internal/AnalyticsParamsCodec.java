/*
 * Keeps one counter or flag value per FenronorServiceAnalyticsParams constant, stored in that
 * constant's counters or flags map under its key. It turns those values into a delimited string or
 * a JSON array and rebuilds them from the string. Both the delimited writer and the reader walk
 * values() in the same order, so each piece is matched to a constant only by its position. Every
 * delimiter, JSON name and log text comes from decode.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.analytics.FenronorServiceAnalyticsParams;
import fenronor.pd.service.analytics.AnalyticsType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the analytics parameter values and serializes them to a delimited string or
 * to json, and restores them from the delimited string.
 */
public final class AnalyticsParamsCodec {

    /**
     * Seed for both CharShuffler.shuffleByMask and the XOR step in decode, so changing it changes
     * every decoded string.
     */
    private static long decodeKey = -5528637442784640317L;

    public static void incrementCount(FenronorServiceAnalyticsParams params) {
        // A constant of the other type is left unchanged, and so does enableFlag.
        if (params.type == AnalyticsType.COUNTER) {
            // The stored Integer is unboxed before one is added, so an entry for key must already
            // exist, as resetAll or loadFromString provide.
            params.counters.put(params.key, params.counters.get(params.key) + 1);
        }
    }

    public static void enableFlag(FenronorServiceAnalyticsParams param) {
        if (param.type == AnalyticsType.FLAG) {
            param.flags.put(param.key, true);
        }
    }

    public static void loadFromString(String allAnalyticsString) {
        String[] allAnalyticsStringArr = allAnalyticsString.split(decode("").intern());

        // If the piece count differs from the constant count, the pieces can't be matched to
        // constants, so every value is reset instead.
        if (allAnalyticsStringArr.length != FenronorServiceAnalyticsParams.values().length) {
            // erase
            resetAll();
            return;
        }
        // i advances once per constant, so pieces "4", "true", "0" for constants COUNTER, FLAG,
        // COUNTER give counter 4, flag true, counter 0.
        int i = 0;
        for (FenronorServiceAnalyticsParams p : FenronorServiceAnalyticsParams.values()) {
            int val = 0;
            boolean flag = false;
            switch (p.type) {
                case COUNTER:
                    val = Integer.parseInt(allAnalyticsStringArr[i++]);
                    p.counters.put(p.key, val);
                    break;
                case FLAG:
                    flag = Boolean.parseBoolean(allAnalyticsStringArr[i++]);
                    p.flags.put(p.key, flag);
                    break;
            }
        }
    }

    public static String toSerialString() {
        StringBuilder sb = new StringBuilder();
        for (FenronorServiceAnalyticsParams p : FenronorServiceAnalyticsParams.values()) {
            switch (p.type) {
                case COUNTER:
                    sb.append(p.counters.get(p.key)).append(decode("").intern());
                    break;
                case FLAG:
                    sb.append(p.flags.get(p.key)).append(decode("").intern());
                    break;
            }
        }
        // The delimiter is appended after every value, so the last character is cut off to drop
        // the trailing one.
        int length = sb.toString().length();
        return sb.toString().substring(0, length - 1);
    }

    /**
     * The chars are shuffled, then each char from index 4 on is XORed with one of the first four,
     * cycling by i % 4, and with (i - 4) * decodeKey narrowed to a char. The first four chars are
     * then dropped.
     */
    private static String decode(String encrypted) {
        char[] arr = encrypted.toCharArray();
        arr = CharShuffler.shuffleByMask(decodeKey, arr);
        for (int i = 4; i < arr.length; i++) {
            arr[i] ^= arr[i % 4] ^ ((i - 4) * decodeKey);
        }
        String dec = new String(arr, 4, arr.length - 4);
        return dec;
    }


    /*
     * reset counters to zero and switches to disabled
     */
    public static void resetAll() {
        for (FenronorServiceAnalyticsParams p : FenronorServiceAnalyticsParams.values()) {
            switch (p.type) {
                case COUNTER:
                    p.counters.put(p.key, 0);
                    break;
                case FLAG:
                    p.flags.put(p.key, false);
                    break;
            }
        }
    }

    public static String toJsonString() {
        JSONArray allJsonAnalytics = toJsonArray();
        return allJsonAnalytics.toString();
    }

    /**
     * Each object holds the key and the value under two decoded names. On JSONException the error
     * is logged and the objects built so far are returned.
     */
    private static JSONArray toJsonArray() {
        JSONArray analyticsJsonArray = new JSONArray();
        try {

            for (FenronorServiceAnalyticsParams p : FenronorServiceAnalyticsParams.values()) {
                JSONObject jsoPair = new JSONObject();
                jsoPair.put(decode("").intern(), p.key);
                switch (p.type) {
                    case COUNTER:
                        // Appending "" stores counters as strings, just like flags.
                        jsoPair.put(decode("").intern(), p.counters.get(p.key) + "");
                        break;
                    case FLAG:
                        jsoPair.put(decode("").intern(), p.flags.get(p.key) + "");
                        break;
                }
                analyticsJsonArray.put(jsoPair);
            }

        } catch (JSONException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode("").intern());
        }
        return analyticsJsonArray;
    }
}
