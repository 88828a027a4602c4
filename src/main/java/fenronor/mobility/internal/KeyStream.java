package fenronor.mobility.internal;

/**
 * String decoder helper. The hidden strings are not decoded: the state is left as it is given.
 */
public final class KeyStream {

	public static void advance(char[] state, char[] keyState, int index) {
	}
}
