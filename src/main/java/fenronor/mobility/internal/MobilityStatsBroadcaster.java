/*
 * Collects stored tracking statistics and sends them to other components in one broadcast Intent.
 * broadcastStats fills eight strings, either with built-in values or by reading JSON records from
 * the coordinator's tracker through a readable database, joining one value per record in each
 * string with a separator. It then puts each string under its own extra and broadcasts. Every
 * action, key and separator comes from decode, which reads a slice of the static key array at the
 * given offset.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stats broadcaster object
 */
public final class MobilityStatsBroadcaster {

    /**
     * Broadcasts statistics as comma separated lists
     *
     * @param service Service to broadcast from
     * @param days Value passed to the stats query
     * @param now_days Send the built-in values instead of the stored ones
     * @param store Source of the stored statistics
     */
    public static void broadcastStats(MobilityService service, int days, boolean now_days, TrackingCoordinator store) {

        // All eight start empty so that a null database or an empty result still broadcasts, just
        // with empty strings.
        String first_call_st = "";
        String locationsps = "";
        String latitudesps = "";
        String speedsps = "";
        String accuracysps = "";
        String reliabilitysps = "";
        String stationarysps = "";
        String trustedsps = "";

        // This path never touches store, so a null store is fine here.
        if (now_days) {
            // Built-in values, no stored data is read
            first_call_st = decode(13, '\0', 0).intern() + decode(14, '\ua87f', 43).intern()
                    + decode(14, '\0', 93).intern();
            locationsps = decode(9, '\uc6f0', 13).intern() + decode(10, '\u2acf', 57).intern()
                    + decode(10, '\0', 107).intern();
            latitudesps = decode(10, '\uc548', 22).intern() + decode(11, '\ubf72', 67).intern()
                    + decode(11, '\0', 117).intern();
            speedsps = decode(1, '\0', 32).intern() + decode(2, '\0', 78).intern()
                    + decode(2, '\0', 78).intern();
            accuracysps = decode(13, '\0', 0).intern() + decode(14, '\ua87f', 43).intern()
                    + decode(14, '\0', 93).intern();
            reliabilitysps = decode(3, '\0', 33).intern() + decode(4, '\u5558', 80).intern()
                    + decode(4, '\0', 128).intern();
            stationarysps = decode(4, '\0', 36).intern() + decode(5, '\u3c18', 84).intern()
                    + decode(5, '\0', 132).intern();
            trustedsps = decode(3, '\0', 40).intern() + decode(4, '\u9be4', 89).intern()
                    + decode(4, '\u9be4', 89).intern();
        } else {
            // With stored values requested and no store, the method returns without sending any
            // broadcast.
            if (store == null) return;

            JSONObject js;
            RecordTable dailyStats = store.primaryTracker;
            final SQLiteDatabase db = store.dispatcher.getReadableDatabase();

            // A null database gives a null list, which the check below treats the same as an empty
            // one.
            List<String> call_sts = db == null ? null : dailyStats.fetchRecords(days, db);

            try {
                // The first record is appended without a separator; the loop from index 1 puts the
                // separator before each later value, so three records give three values and two
                // separators per string.
                if (call_sts != null && !call_sts.isEmpty()) {
                    js = new JSONObject(call_sts.get(0));
                    // A double scaled by 1000 and cut to a long, e.g. 1.2345 becomes 1234.
                    first_call_st = first_call_st + (long) (js.getDouble(decode(10, '\0', 137).intern()) * 1000);
                    // An int divided by 1E6 gives a double, e.g. 12345678 becomes 12.345678.
                    locationsps = locationsps + js.getInt(decode(3, '\0', 147).intern()) / 1E6;
                    latitudesps = latitudesps + js.getInt(decode(4, '\u30f3', 150).intern()) / 1E6;
                    speedsps = speedsps + (float) js.getDouble(decode(8, '\0', 154).intern());
                    accuracysps = accuracysps + (long) (js.getDouble(decode(12, '\u33a1', 162).intern()) * 1000);
                    // js.get appends the stored value as its string form, whatever its JSON type.
                    reliabilitysps = reliabilitysps + js.get(decode(5, '\u7971', 174).intern());
                    stationarysps = stationarysps + js.get(decode(7, '\0', 179).intern());
                    trustedsps = trustedsps + js.get(decode(8, '\ufd7c', 186).intern());
                    // A JSONException in any record ends the loop, leaving the strings with the
                    // values appended so far.
                    for (int i = 1; i < call_sts.size(); i++) {
                        js = new JSONObject(call_sts.get(i));
                        first_call_st = first_call_st + decode(1, '\0', 194).intern()
                                + (long) (js.getDouble(decode(10, '\0', 137).intern()) * 1000);
                        locationsps = locationsps + decode(1, '\0', 194).intern()
                                + js.getInt(decode(3, '\0', 147).intern()) / 1E6;
                        latitudesps = latitudesps + decode(1, '\0', 194).intern()
                                + js.getInt(decode(4, '\u30f3', 150).intern()) / 1E6;
                        speedsps = speedsps + decode(1, '\0', 194).intern()
                                + (float) js.getDouble(decode(8, '\0', 154).intern());
                        accuracysps = accuracysps + decode(1, '\0', 194).intern()
                                + (long) (js.getDouble(decode(12, '\u33a1', 162).intern()) * 1000);
                        reliabilitysps = reliabilitysps + decode(1, '\0', 194).intern()
                                + js.get(decode(5, '\u7971', 174).intern());
                        stationarysps = stationarysps + decode(1, '\0', 194).intern()
                                + js.get(decode(7, '\0', 179).intern());
                        trustedsps = trustedsps + decode(1, '\0', 194).intern()
                                + js.get(decode(8, '\ufd7c', 186).intern());
                    }
                }
            } catch (JSONException e) {
                // Send whatever was collected before the bad entry
            }
        }

        // Each field string goes under its own extra name, so a receiver reads the eight lists
        // separately.
        Intent intent = new Intent(decode(56, '\0', 195).intern());
        intent.putExtra(decode(10, '\u6bd3', 251).intern(), first_call_st);
        intent.putExtra(decode(8, '\u865a', 261).intern(), locationsps);
        intent.putExtra(decode(9, '\0', 269).intern(), latitudesps);
        intent.putExtra(decode(8, '\0', 278).intern(), speedsps);
        intent.putExtra(decode(12, '\u62db', 286).intern(), accuracysps);
        intent.putExtra(decode(5, '\0', 298).intern(), reliabilitysps);
        intent.putExtra(decode(7, '\0', 303).intern(), stationarysps);
        intent.putExtra(decode(8, '\ub778', 310).intern(), trustedsps);

        service.sendBroadcast(intent);
    }

    private static char[] key = new char[] {};
    private static long seed = 7319496701020680631L;

    /**
     * Char i is key[offset + i] XOR (i * seed) XOR xor, cast to char so only the low 16 bits
     * count; for i = 0 the seed term is zero, giving key[offset] ^ xor. offset + len must not pass
     * the end of key, or the read throws ArrayIndexOutOfBoundsException.
     */
    private static String decode(int len, char xor, int offset) {
        char[] arr = new char[len];
        for (int i = 0; i < len; i++) {
            arr[i] = (char) (key[offset + i] ^ i * seed ^ xor);
        }
        return new String(arr);
    }
}
