package fenronor.mobility.internal;

import android.content.SharedPreferences;

/**
 * This is class with flag getters, setters and some helpers
 * 
 */
public final class PreferenceFlags {

	/**
	 * Get a flag from preferences, falling back to the inverted value of the
	 * legacy flag
	 * 
	 * @param preferences
	 *        , may be null
	 * @return true iff specified preferences indicate flag should be enabled
	 */
	public static boolean isEnabled(final SharedPreferences preferences) {
		boolean res = true;
		if (preferences == null) {
			res = false;
		} else if (preferences.contains(decodeString("", new int[]{}).intern())) {
			res = preferences.getBoolean(decodeString("", new int[]{}).intern(), false);
		} else if (preferences.contains(decodeString("", new int[]{}).intern())) {
			// Only the legacy flag exists; its value is inverted
			res = !preferences.getBoolean(decodeString("", new int[]{}).intern(), false);
		}
		return res;
	}

	/**
	 * Migrate the legacy flag to the current one, keeping backwards
	 * compatibility.
	 * 
	 * @param sharedPreferences
	 *        , not null
	 * @return the current flag value
	 */
	public static boolean migrateFlag(final SharedPreferences sharedPreferences) {
		boolean res;
		if (sharedPreferences.contains(decodeString("", new int[]{}).intern())) {
			removeLegacyKey(sharedPreferences);
			res = sharedPreferences.getBoolean(decodeString("", new int[]{}).intern(), false);
		} else {
			if (!sharedPreferences.contains(decodeString("", new int[]{}).intern())) {
				setFlag(sharedPreferences, true);
			} else {
				final boolean enabled = !sharedPreferences.getBoolean(decodeString("", new int[]{}).intern(), true);
				setFlag(sharedPreferences, enabled);
				// Remove legacy flag
				removeLegacyKey(sharedPreferences);
			}
			res = sharedPreferences.getBoolean(decodeString("", new int[]{}).intern(), false);
		}
		return res;
	}

	/**
	 * Remove legacy key if it exists
	 */
	private static void removeLegacyKey(
			final SharedPreferences sharedPreferences) {
		if (sharedPreferences.contains(decodeString("", new int[]{}).intern())) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(decodeString("", new int[]{}).intern());
			editor.commit();
		}
	}

	/**
	 * Get the flag using the latest key
	 * 
	 * @param sharedPreferences
	 * @return true iff flag set to true
	 */
	public static boolean getFlag(final SharedPreferences sharedPreferences) {
		return sharedPreferences.getBoolean(decodeString("", new int[]{}).intern(), false);
	}

	/**
	 * Set the flag using the latest key
	 * 
	 * @param sharedPreferences
	 * @param enabled
	 */
	public static void setFlag(final SharedPreferences sharedPreferences,
			final boolean enabled) {
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(decodeString("", new int[]{}).intern(), enabled);
		editor.commit();
	}

	private static char[] charTable = {};

	/**
	 * Decodes a string from the character table; the int array holds offset,
	 * length, subtrahend and rotation.
	 */
	private static String decodeString(String mask, int[] params) {
		try {
			int index = 0;
			state = (counter + 105) % 128;
			byte[] maskBytes = mask.getBytes("");
			int offset = params[0];
			int length = params[1];
			int subtract = params[2];
			int rotation = params[3];
			char[] table = charTable;
			char[] chars = new char[length];
			System.arraycopy(table, offset, chars, 0, length);
			if (maskBytes != null) {
				state = (counter + 121) % 128;
				char[] decoded = new char[length];
				char previous = '\0';
				for (int i = 0; i < length; i++) {
					if (maskBytes[i] == 1) {
						decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
					} else {
						decoded[i] = (char) ((chars[i] << 1) - previous);
					}
					previous = decoded[i];
				}
				chars = decoded;
			}
			if (rotation > 0) {
				char[] copy = new char[length];
				System.arraycopy(chars, 0, copy, 0, length);
				System.arraycopy(copy, 0, chars, length - rotation, rotation);
				System.arraycopy(copy, rotation, chars, 0, length - rotation);
			}
			if (subtract > 0) {
				while (index < length) {
					state = (counter + 101) % 128;
					chars[index] -= params[2];
					index++;
				}
			}
			return new String(chars);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static int counter = 0;
	private static int state = 1;
}
