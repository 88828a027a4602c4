package fenronor.mobility.internal;

// This is a 16 rounds Feistel implementation using four substitution tables
public final class BlockEncryptor {

	// encrypts the four chars of *v* with the 18 round keys of *k*.
	// then the buffer array is filled with the encrypted data.
	// *k* is reversed during the call and restored afterwards.
	public static int[] encryptBlock(char[] v, int[] k) {
		int y = (v[0]<< 16) + v[1];
		int z =( v[2]<< 16) + v[3];  
		reverseArray(k);
		for (int n = 0 ; n < 16 ; ++ n)  {
			int mixed = y ^ k[n];
			y = z ^ BlockEncryptor.f(mixed);
			z = mixed;
		}		
		int left = k[16] ^ y;
		int right = z ^ k[17];		
		int[] result = {right,left};
		v[0] = (char)(right>>>16);v[1] = (char)right;
		v[2] = (char)(left>>>16);v[3] = (char)left;
		reverseArray(k);
		
		return result;
			
	}
	
	private static void reverseArray(int[] k) {
		for (int i=0;i<k.length/2; ++i)  {
			int temp = k[i];
			k[i] = k[k.length-i-1];
			k[k.length-i-1] = temp;
		}
		
	}
	
	private static int f(int v) {
		return ((SubstitutionTables.instance.tables[0][v>>>24] + SubstitutionTables.instance.tables[1][(v>>>16)&0xff]) ^ SubstitutionTables.instance.tables[2][(v>>>8)&0xff]) + SubstitutionTables.instance.tables[3][v&0xff];
	}
}
