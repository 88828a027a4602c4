package fenronor.mobility.internal;

// This is a 16 rounds TEA decryption on a block of two chars
public final class BlockDecryptor {

	public static void decryptBlock(char[] v, char key0, char key1, char key2, char key3) {
 
		// 16-bit sum, starting at 16 * 0x9e37 and decreasing by 0x9e37 each round
		char sum = '\ue370';
		
		for (int i = 0; i < 16; ++i) {
			v[1] -= ((v[0]<<4) +key2)^(v[0]+sum)^((v[0]>>>5)+key3);
			v[0] -= ((v[1]<<4) +key0)^(v[1]+sum)^((v[1]>>>5)+key1);
			
			sum -= 40503;
		}
	}
}
