/*
 * Holds a name, a value and an integer priority, URL-encoding the name when the entry is built and
 * ordering entries by priority. The charset, the separators used by toString and the JSON keys all
 * come from the private decode helper, which rebuilds strings from the static keyChars table.
 * UserStateSnapshot calls toJson on each entry in its list when it serializes. Encoding and JSON
 * failures are logged and never thrown to the caller.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class EncodedEntry implements Comparable {
	
	/**
	 * Orders entries by ascending priority: an entry with priority 3 compared with one of priority
	 * 5 returns -1, and equal priorities return 0 with no tie-break. Passing any object that is
	 * not an EncodedEntry throws ClassCastException at the cast.
	 */
	@Override
	public final int compareTo(Object object) {
		EncodedEntry entry = (EncodedEntry) object;
		if (entry.priority == this.priority) {
			return 0;
		} else if (entry.priority < this.priority) {
			return 1;
		} else {
			return -1;
		}
	}
	
	private String encodedName;
	private String value;
	private int priority;
	
	public EncodedEntry(String name, String value, int priority) {
		// If the charset is rejected, the error is logged and encodedName stays null, while value
		// and priority are still assigned below.
		try {
			this.encodedName = URLEncoder.encode(name, decode(true, new String(""), new int[]{}).intern());
		} catch (UnsupportedEncodingException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(false, new String(""), new int[]{}).intern());
		}
		this.value = value;
		this.priority = priority;
	}
	
	@Override
	public final String toString() {
		// Joins the encoded name, the value and the priority, with a separator string between each
		// pair.
		String result = this.encodedName + decode(false, new String(""), new int[]{}).intern() + this.value + decode(false, new String(""), new int[]{}).intern() + this.priority;
		return result;
	}
	
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(decode(false, new String(""), new int[]{}).intern(), this.encodedName);
			json.put(decode(true, new String(""), new int[]{}).intern(), this.value);
			json.put(decode(true, new String("\001\001\001\001\001"), new int[]{}).intern(), this.priority);
		} catch (JSONException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(false, new String(""), new int[]{}).intern());
		}
		return json;
	}
	private static char[] keyChars = {};
	
	// Decodes an obfuscated string from the key table.
	private static String decode(boolean reverse, String input, int[] params) {
		try {
			// The input bytes act as per-position flags: a byte equal to 1 adds one to that
			// position in the loop below.
			byte[] bytes = input.getBytes("");
			int offset = params[0];
			int length = params[1];
			int prevBase = params[2];
			int rotation = params[3];
			char[] copy = new char[length];
			System.arraycopy(keyChars, offset, copy, 0, length);
			char[] stage2;
			
			if (bytes == null) {
				stage2 = copy;
			} else {
				stage2 = new char[length];
				char previousPlain = 0;
				// Each output char is twice the table char, plus the flag bit, minus the previous
				// output char, so every position depends on the one before it. For table chars 5
				// then 4 with no flags, the outputs are 10 and then 8 - 10, which wraps in char
				// arithmetic to 65534.
				for (int i = 0; i < length; i++) {
					if (bytes[i] == 1) {
						stage2[i] = (char) ((copy[i] << 1) + 1 - previousPlain);
					} else {
						stage2[i] = (char) ((copy[i] << 1) - previousPlain);
					}
					previousPlain = stage2[i];
				}
			}
			
			// Rotates left by rotation places: with length 5 and rotation 2, "abcde" becomes
			// "cdeab".
			if (rotation > 0) {
				copy = new char[length];
				System.arraycopy(stage2, 0, copy, 0, length);
				System.arraycopy(copy, 0, stage2, length - rotation, rotation);
				System.arraycopy(copy, rotation, stage2, 0, length - rotation);
			}
			char[] stage4;
			if (!reverse) {
				stage4 = stage2;
			} else {
				stage4 = new char[length];
				for (int j = 0; j < length; j++) {
					stage4[j] = stage2[length - j - 1];
				}
			}
			
			// When the third parameter is positive, it is subtracted from every char of the
			// result.
			if (prevBase > 0) {
				for (int j = 0; j < length; j++) {
					stage4[j] -= params[2];
				}
			}
			
			return new String(stage4);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * The cast to an inferred type parameter lets a checked exception escape without a throws
	 * clause. The method never returns normally; its return type only lets callers write "throw
	 * rethrow(...)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
