/*
 * Records location fixes into a LocationDatabase and keeps the list of Algorithm values read from
 * a JSON array. Each fix is logged, and only accurate fixes are written. The database table can be
 * dropped and rebuilt on the same helper. Key and label strings come from decodeString, which runs
 * BlockDecryptor on each pair of chars with the four fixed key chars below.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.wifistationary.algorithms.Algorithm;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for recording locations to the sqlite database and 
 * keeping the list of algorithms loaded from JSON.
 */
public final class LocationRecorder {

    /**
     * These are passed to BlockDecryptor by name as key0 to key3, not in the order they are
     * declared here.
     */
    private static char teaKey3 = (char) 0xa945;
    private static char teaKey0 = (char) 0x1872;
    private static char teaKey2 = (char) 0x8bef;
    private static char teaKey1 = (char) 0x88dc;

    // counters updated along the control flow; they do not affect the results
    private static int flowCounter = 0;
    private static int flowToggle = 1;

    // the first decoded char holds the length of the string
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        char[] decoded = new char[chars.length];
        // Each two-char block is decrypted on its own with the same key. The input length must be
        // even, because chars[i+1] is read on every step.
        for(int i = 0; i < chars.length; i+=2) {
            flowToggle = (flowCounter + 27) % 128;
            char[] block = {chars[i], chars[i+1]};
            BlockDecryptor.decryptBlock(block, teaKey0, teaKey1, teaKey2, teaKey3);
            decoded[i] = block[0];
            decoded[i+1] = block[1];
        }
        // new String throws if this count is larger than decoded.length minus one.
        char length = decoded[0];
        return new String(decoded, 1, length);
    };

    public LocationRecorder(final MobilityService service) {
		dbHelper = new LocationDatabase(service);
        algorithms = new ArrayList<Algorithm>();
	}

	/**
	 * A null fix is ignored. Any other fix is always logged, and only accuracy below 100 meters
	 * reaches insertLocation, with timeCap passed through. Android reports 0 accuracy for fixes
	 * without one, so those pass the check.
	 */
	public final void handleLocation(final Location location, long timeCap) {
		if (location == null) {
			return;
		}
		LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION,
                decodeString("").intern(),
                decodeString("").intern(),
				location.getLatitude(),
				location.getLongitude(),
				location.getAccuracy(),
				location.getProvider());
		/* require accuracy less than 100 meters */
		if (location.getAccuracy() < 100) {
			// record location to database
			dbHelper.insertLocation(location, timeCap);
		}
	}

	/**
	 * The list is cleared first, so a JSONException leaves it empty or holding only the ids read
	 * before the error. Ids are added in array order, and duplicates are kept.
	 */
	public final void loadAlgorithms(final String json) {
        algorithms.clear();
		try {
			JSONArray json_algorithms = new JSONObject(json).getJSONArray(decodeString("").intern());
			for (int i = 0; i < json_algorithms.length(); ++i) {
                flowCounter = (flowToggle + 67) % 128;
                Algorithm algorithm = Algorithm.fromId(json_algorithms.getInt(i));
                algorithms.add(algorithm);
			}
		} catch (JSONException e) {
			return;
		}
	}
	/**
	 * Runs dropTableSql and then onCreate on one writable handle, so the table is rebuilt from the
	 * helper's own schema.
	 */
	public final void resetDatabase() {
        LocationDatabase dbHelper = this.dbHelper;
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.execSQL(dbHelper.dropTableSql);
        dbHelper.onCreate(writableDatabase);
    }

	/**
	 * This is assigned once in the constructor and read by handleLocation and resetDatabase on
	 * every call.
	 */
	public LocationDatabase dbHelper;
    public ArrayList<Algorithm> algorithms;
}
