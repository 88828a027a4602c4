/*
 * Gathers a location, a score, encoded entries and lists of activity and location types, and
 * serializes them into one JSON object. The timestamp is captured at construction and shifted by
 * the default time zone offset. JSON keys come from decode, which XORs each keyChars entry with a
 * position-scaled mask and a per-call key. Missing altitude, speed and bearing are written as
 * fixed sentinel values.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserStateSnapshot {
	public Location location;
	public List<EncodedEntry> entries;
	public ArrayList activities;
	public ArrayList locations;
	public float score;
	/**
	 * The initializer below runs after this field is set, so it shifts the captured time.
	 * getOffset includes any daylight saving in effect at that moment; for example, a UTC+2 zone
	 * adds 7,200,000 ms.
	 */
	public long timestamp = System.currentTimeMillis();
	{
		// shift to local time
		this.timestamp += TimeZone.getDefault().getOffset(this.timestamp);
	}
	
	/**
	 * A JSONException drops only that element, so the array can be shorter than the list. A null
	 * activities list throws NullPointerException.
	 */
	private JSONArray activityTypesJson() {
		JSONArray array = new JSONArray();
		Iterator<UserStateActivityType> values = this.activities.iterator();
		
		while (values.hasNext()) {
			UserStateActivityType element = values.next();
			JSONObject obj = new JSONObject();
			try {
				obj.put(decode(12, '\u42de', 0).intern(), element.name());
				array.put(obj);
			} catch (JSONException e) {
			}
		}
		
		return array;
	}
	private static char[] keyChars = {};
	
	/**
	 * The mask is multiplied by the position index; only the low 16 bits of each product survive
	 * the char cast.
	 */
	private static long keyMask = 7596047861628846898L;
	
	// Decodes an obfuscated string from the key table.
	private static String decode(int length, char key1, int offset) {
		char[] buffer = new char[length];
		for (int i = 0; i < length; i++) {
			// Multiplication binds before XOR, so each char is table ^ (i * keyMask) ^ key1,
			// truncated to 16 bits.
			buffer[i] = (char) (keyChars[offset + i] ^ i * keyMask ^ key1);
		}
		return new String(buffer);
	}
	
	private JSONArray locationTypesJson() {
		JSONArray array = new JSONArray();
		Iterator<UserStateLocationType> values = this.locations.iterator();
		while (values.hasNext()) {
			UserStateLocationType element = values.next();
			JSONObject obj = new JSONObject();
			try {
				obj.put(decode(12, '\u6d65', 12).intern(), element.name());
				array.put(obj);
			} catch (JSONException e) {
			}
		}
		return array;
	}
	
	/**
	 * Returns null after logging a JSONException. A null location or entries list throws
	 * NullPointerException, which is not caught here.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(decode(8, '\0', 24).intern(), this.location.getLatitude());
			json.put(decode(9, '\u0e79', 32).intern(), this.location.getLongitude());
			json.put(decode(8, '\u1097', 41).intern(), this.location.getAccuracy());
			// Both times are divided by 1000.0 to give seconds with a fraction. Locale.US keeps
			// the decimal separator a period whatever the device locale is.
			json.put(decode(10, '\0', 49).intern(), String.format(Locale.US, decode(4, '\0', 59).intern(), this.timestamp / 1000.0D));
			json.put(decode(12, '\0', 63).intern(), String.format(Locale.US, decode(4, '\0', 59).intern(), this.location.getTime() / 1000.0D));
			// -9999.0 marks a missing altitude, and -1.0 marks a missing speed or bearing.
			json.put(decode(8, '\ud8d6', 75).intern(), (this.location.hasAltitude()) ? this.location.getAltitude() : -9999.0D);
			json.put(decode(5, '\u2c0d', 83).intern(), (this.location.hasSpeed()) ? (double) this.location.getSpeed() : -1.0D);
			json.put(decode(7, '\u7ab1', 88).intern(), (this.location.hasBearing()) ? this.location.getBearing() : -1.0D);
			json.put(decode(8, '\0', 95).intern(), this.location.getProvider());
			json.put(decode(3, '\u6ea0', 103).intern(), this.score);
			
			JSONArray array = new JSONArray();		
			// Entries are written in list order, each one through EncodedEntry.toJson.
			Iterator<EncodedEntry> iterator = entries.iterator();
			while (iterator.hasNext()) {
				EncodedEntry entry = iterator.next();
				array.put(entry.toJson());
			}
			
			json.put(decode(8, '\u0de4', 106).intern(), array);
			json.put(decode(14, '\u70ff', 114).intern(), activityTypesJson());
			json.put(decode(13, '\0', 128).intern(), locationTypesJson());
			return json;
		} catch (JSONException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(52, '\u25d0', 141).intern());
		}
		
		return null;
	}
}
