package fenronor.mobility.internal;

/**
 * String decoder helper. The hidden strings are not decoded: the pair is left as it is given.
 */
public final class CharPairCipher {

	public static void decrypt(char[] pair, char key0, char key1, char key2, char key3) {
	}
}
