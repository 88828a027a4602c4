/*
 * Reorders chars by mask bit i%64: set bits fill slots zero to three, overflowing to the tail;
 * clear bits fill from slot four, overflowing to the front.
 */
package fenronor.mobility.internal;

public final class CharShuffler {
	
	public static char[] shuffleByMask(long mask, char[] from) {
		char[] result = new char[from.length];
		int front= 0;
		int back = 4;
		for (int i = 0; i < from.length; ++i) {
			if (((mask >>> i) & 1) == 1)  {
				if (front < 4)  {
					result[front++] = from[i];
				}
				else {
					result[back++] = from[i];
				}
			}
			else {
				if (back < result.length)  {
					result[back++] = from[i];
				}
				else {
					result[front++] = from[i];
				}
			}
		}
		return result;
	}

	// Decoder helper: returns the characters it is given, not unshuffled.
	public static char[] deshuffle(long mask, char[] from) {
		return from;
	}
}
