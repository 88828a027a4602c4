/*
 * Mixes one char of buf with key in place, choosing slots by val modulo 4.
 */
package fenronor.mobility.internal;

public final class CharBlockMixer {
	
	public static void mixBlock(char[] buf, char[] key, int val) { 
		char mixed = (char) ((key[(val+2)%4] + 32718 *buf[val%4]) % 65535);
		key[(val+3)%4] = (char)((key[(val+2)%4] +32718*buf[(val+3)%4]) / 65535);
		buf[(val+3)%4] = mixed;
	}	

}
