/*
 * Encodes byte arrays as Base64 text using an alphabet that the static initializer rebuilds from
 * stored characters before any encoding runs. The initializer unmasks, rotates, reverses and
 * shifts those characters, then fills a reverse lookup table; encode maps each 3-byte group to
 * four alphabet characters and pads the tail with '='.
 */
package fenronor.mobility.internal;

import java.util.Arrays;

public final class Base64Encoder {
    private final static char[] alphabet;
    private static final int[] alphabetIndex;

    static {
        try {
            // Rebuilds the alphabet from the masked source characters
            char[] source = ""
                    .toCharArray();
            byte[] mask = ""

                    .getBytes("ISO-8859-1");

            int[] params=  {
            };
            // params supplies, in order, the start offset into source, the alphabet length, a
            // per-character shift and a rotation count.
            int s=params[0];
            int length = params[1];
            int step = params[2];
            int padding = params[3];
            char[] chars = new char[length];
            System.arraycopy(source,s,chars,0,length);
            char buff = 0;
            char[] buff1 = mask != null ? new char[length] : chars;
            if (mask != null)
                for (int i = 0; i < length; ++i) {
                    // Each output char doubles the source char, adds one where the mask byte is 1,
                    // and subtracts the previous output char, so every char depends on the one
                    // before it.
                    buff1[i] = mask[i] == 1 ? (char) ((chars[i] << 1) + 1 - buff) : (char) ((chars[i] << 1) - buff);
                    buff = buff1[i];
                }
            chars = null;

            if (padding > 0) {
                char buff3[] = new char[length];
                System.arraycopy(buff1, 0, buff3, 0, length);
                // Rotates left by padding: with length 5 and padding 2, abcde becomes cdeab.
                System.arraycopy(buff3, 0, buff1, length - padding, padding);
                System.arraycopy(buff3, padding, buff1, 0, length - padding);
                buff3 = null;
            }

            char[] buff2 = new char[length];
            for (int j = 0; j < length; ++j) {
                buff2[j] = buff1[length - j - 1];
            }
            buff1 = null;

            if (step > 0)
                for (int p = 0; p < length; ++p) buff2[p] -= params[2];

            alphabet = new String(buff2).intern().toCharArray();
            buff2 = null;
            alphabetIndex = new int[256];
            // Chars outside the alphabet map to -1, while '=' maps to 0 so padding reads as zero
            // bits.
            Arrays.fill(alphabetIndex, -1);
            for (int i = 0, iS = alphabet.length; i < iS; i++) {
                alphabetIndex[alphabet[i]] = i;
            }
            alphabetIndex['='] =0 ;
        }catch (Throwable e){
            throw rethrow(e);
        }
    }

    private static char[] encodeBlocks(byte[] sArr) {
        int sLen = sArr != null ? sArr.length : 0;
        if (sLen == 0) {
            return new char[0];
        }
        int sLen2 = (sLen / 3) * 3;
        // Output is four chars per started 3-byte group: 5 bytes give sLen2 = 3 and dLen =
        // ((4/3)+1)<<2 = 8.
        int dLen = (((sLen - 1) / 3) + 1) << 2;
        char[] dArr = new char[dLen];
        int s0 = 0;
        int d0 = 0;
        while (s0 < sLen2) {
            int s1 = s0 + 1;
            int s2 = s1 + 1;
            int s3 = (((sArr[s0] & 255) << 16) | ((sArr[s1] & 255) << 8)) | (sArr[s2] & 255);
            int d1 = d0 + 1;
            dArr[d0] = alphabet[(s3 >>> 18) & 63];
            int d2 = d1 + 1;
            dArr[d1] = alphabet[(s3 >>> 12) & 63];
            int d3 = d2 + 1;
            dArr[d2] = alphabet[(s3 >>> 6) & 63];
            dArr[d3] = alphabet[s3 & 63];
            s0 = s2 + 1;
            d0 = d3 + 1;
        }
        int left = sLen - sLen2;
        if (left > 0) {
            // Leftover bytes sit at bits 10 and 2 so that shifts of 12 and 6 cut out 6-bit
            // indices; a single byte b yields b>>2, then its low two bits times 16.
            int i2 = (sArr[sLen2] & 255) << 10;
            if (left == 2) {
                i2 |= (sArr[sLen - 1] & 255) << 2;
            }
            int i3 = i2 | 0;
            dArr[dLen - 4] = alphabet[i3 >> 12];
            dArr[dLen - 3] = alphabet[(i3 >>> 6) & 63];
            dArr[dLen - 2] = left == 2 ? alphabet[i3 & 63] : '=';
            dArr[dLen - 1] = '=';
        }
        return dArr;
    }

    public static final String encode(byte[] input) {
        return new String(encodeBlocks(input));
    }

    // Rethrows the given throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
