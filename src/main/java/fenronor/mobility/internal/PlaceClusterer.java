package fenronor.mobility.internal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges location clusters and ranks them by hourly counts.
 */
public final class PlaceClusterer
{
    /** The visit store. */
    VisitStore store;
    /** The settings store. */
    SettingsStore2 cache;
    /** The time provider. */
    SystemTimeProvider settings;

    /**
     * Instantiates a new place clusterer.
     * @param store the visit store.
     * @param cache the settings store.
     * @param settings the time provider.
     */
    public PlaceClusterer(VisitStore store, SettingsStore2 cache
            , SystemTimeProvider settings) {
        this.store = store;
        this.cache = cache;
        this.settings = settings;
    }

    /**
     * XORs each character after the first with its position times the
     * first character and with the cipher key.
     *
     * @param obfuscatedString obfuscated input string.
     * @return de-obfuscated string.
     */
    static String decode(String obfuscatedString) {
        String result = null;
        char[] buffer = obfuscatedString.toCharArray();
        char key = buffer[0];
        char[] scratch = new char[buffer.length - 1];
        int i = 1;
        for (; i < buffer.length; i++) {
            int step = counter + 79;
            limitCounter = step % 128;
            int branch = step % 2 == 0 ? 17 : 25;
            switch (branch) {
                case 17:
                    scratch[i - 1] = (char)
                            ((buffer[i] ^ i * key) ^ cipherKey);
                    break;
                case 25:
                default:
                    scratch[i - 1] = (char)
                            ((buffer[i] ^ i * key) ^ cipherKey);
                    break;
            }
        }
        result = new String(scratch);
        return result;
    }

    /** The cipher key. */
    private static long cipherKey = 4679961582503233802L;

    /** The counter. */
    static int counter = 0;

    /** The limit counter. */
    static int limitCounter = 1;

    /**
     * Merge into clusters.
     *
     * @param store
     *     the store
     * @param clusters
     *     the clusters
     * @param victim
     *     the victim
     * @param reading
     *     the reading
     */
    static void mergeIntoClusters(
            VisitStore store  , ArrayList clusters, ArrayList victim
            , Location reading) {

        boolean merged = false;
        for(int i = 0; (i < clusters.size()) && (merged == false); ++ i) {
            LocationFix nth = (LocationFix) clusters.get(i);

            List smaller = nth.entries, larger = victim;
            if(smaller.size() > larger.size()) {
                // swap
                List temp = smaller; smaller = larger; larger = temp;
            }
            int overlap = 0 , removed = 0;
            List list = new ArrayList();
            for(int j = 0; j < smaller.size(); ++ j) {
                if(!larger.contains(smaller.get(j))) {
                    removed ++;
                    list.add(smaller.get(j));
                } else
                    overlap ++;
            }
            merged = (removed == 0) ||
                (overlap > 0 && larger.addAll(list));
            if(merged) {
                merged = true;
                if(victim.size() > nth.entries.size()) {
                    store.updateRecord(nth.ttf, victim);
                } else if(removed > 0) {
                    store.updateRecord(nth.ttf, nth.entries);
                }
                if(reading != null) {
                if(reading.getLatitude() != 0.0 &&
                        reading.getLongitude() != 0.0) {

                    int id = nth.ttf;
                    store.helper.getWritableDatabase();
                    LocationFix updateTarget = store.loadRecord(id);
                    double precision = updateTarget.accuracy;
                    if((int)precision == 0) {
                        updateTarget.latitude = reading.getLatitude();
                        updateTarget.longitude = reading.getLongitude();
                        updateTarget.accuracy = 1;
                    }else {
                        double newLat = reading.getLatitude() *
                                (1 / (1 + precision)) + updateTarget.latitude *
                                        (precision / (1 + precision));
                        double newLon = reading.getLongitude() *
                                (1 / (1 + precision)) + updateTarget.longitude *
                                        (precision / (1 + precision));
                        updateTarget.latitude = newLat;
                        updateTarget.longitude = newLon;
                        updateTarget.accuracy =
                                Math.min((int) (precision + 1), 50);
                    }

                    SQLiteDatabase database = store.helper.getWritableDatabase();
                    ContentValues row = new ContentValues();
                    row.put(VisitStore.decode(3,
                            '\0', 41).intern(),
                            updateTarget.latitude);
                    row.put(VisitStore.decode(3,
                            '\0', 44).intern(),
                            updateTarget.longitude);
                    row.put(VisitStore.decode(3,
                            '\0', 47).intern(),
                            updateTarget.accuracy);
                    database.update(VisitStore.decode(15, '\u4478',
                            50).intern(), row,
                            VisitStore.decode(3,
                                    '\0', 65).intern() + updateTarget.ttf,
                            null);
                }
            }
        }
        }
        if(!merged)
            store.insertRecord(victim, reading);
    }

    static ArrayList findTopClusters(HashMap map,
            ArrayList clusters) {
        Map<LocationFix, Integer> clMap1 =
                new HashMap<LocationFix, Integer>()
            , clMap2 = new HashMap<LocationFix, Integer>();
        ArrayList results = new ArrayList();

        for(int i = 0; i < clusters.size(); ++i) {
            LocationFix location = (LocationFix) clusters.get(i);
            int dayResult = 0 ,
                    nightResult = 0;
            for(int j = 0; j < location.entries.size(); ++j) {
                Object report = location.entries.get(j);
                Map place = (Map) map.get(report);
                if(place != null) {
                    for(int k = 0; k < 6; ++k) {
                        Integer dayCount = (Integer) place.get(k);
                        dayResult = (dayCount != null) ?
                                dayResult + dayCount : dayResult;
                    }
                    clMap1.put(location, dayResult);
                    for(int k = 11; k < 15 + 1; ++k) {
                        Integer nightCount = (Integer) place.get(k);
                        nightResult = (nightCount != null) ?
                                nightResult + nightCount : nightResult;
                    }
                    clMap2.put(location, nightResult);
                }
            }
        }

        int maxCount1 = 0; LocationFix type1 = null;
        for(Map.Entry<LocationFix, Integer> entry:
                clMap1.entrySet()) {
            if(entry.getValue() > maxCount1) {
                maxCount1 = entry.getValue();
                type1 = entry.getKey();
            }}
        results.add(type1);

        int maxCount2 = 0; LocationFix type2 = null;
        for(Map.Entry<LocationFix, Integer> entry:
                clMap2.entrySet()) {
            if(entry.getValue() > maxCount2) {
                maxCount2 = entry.getValue();
                type2 = entry.getKey();
            }}
        results.add(type2);
        return results;
    }
}
