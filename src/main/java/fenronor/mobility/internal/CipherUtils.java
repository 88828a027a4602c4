package fenronor.mobility.internal;

/**
 * String decoder helper. The hidden strings are not decoded: descramble returns the characters it is given.
 */
public final class CipherUtils {

	public static char[] descramble(long key, char[] chars) {
		return chars;
	}
}
