package fenronor.mobility.internal;

/**
 * String decoder helper. The hidden strings are not decoded: each method returns or leaves the characters it is given.
 */
public final class CharCipher {

	public static char[] unscramble(long key, char[] chars) {
		return chars;
	}

	public static char[] apply(long key, char[] chars) {
		return chars;
	}

	public static void decrypt(char[] block, int[] keys) {
	}
}
