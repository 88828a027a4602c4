package fenronor.mobility.internal;

/**
 * String decoder helper. The hidden strings are not decoded: the block is left as it is given.
 */
public final class BlockCipher {

	public static void encryptBlock(char[] block, int[] key) {
	}
}
