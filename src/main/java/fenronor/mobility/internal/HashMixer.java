package fenronor.mobility.internal;

/**
 * String decoder helper. The hidden strings are not decoded: the blocks are left as they are given.
 */
public final class HashMixer {

	public static void mixBlock(char[] block, char[] key, int index) {
	}
}
