/*
 * Passes the superclass constructor the code 2 and a name string rebuilt at run time from a
 * character table. decodeString copies a slice of the table and rebuilds each character from its
 * slice entry and the character decoded before it. It then rotates the result left and subtracts a
 * fixed shift from every character. sneakyThrow lets any failure escape without a
 * checked-exception declaration.
 */
package fenronor.mobility.internal;

public final class ConfigKeys extends Source
{
    private static char[] table = {};

    protected ConfigKeys()
    {
        super(2, decodeString("", new int[]{}).intern());
    }

    // decodes an encoded string literal from the character table
    private static String decodeString(String encoded, int[] params) {
        try {
            byte[] flags = encoded.getBytes("ISO-8859-1");
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(table, offset, source, 0, length);
            char[] decoded;
            if (flags == null) {
                decoded = source;
            } else {
                decoded = new char[length];
                char previous = '\0';
                for (int index = 0; index < length; index++) {
                    if (flags[index] == 1) {
                        // Each output is twice the source character, plus 1 when the flag is 1,
                        // minus the previous output. For example, source 20, previous 30 and flag
                        // 1 give 40 + 1 - 30 = 11.
                        decoded[index] = (char) ((source[index] << 1) + 1 - previous);
                    } else {
                        decoded[index] = (char) ((source[index] << 1) - previous);
                    }
                    previous = decoded[index];
                }
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                // Rotates left by rotation places: with length 5 and rotation 2, "abcde" becomes
                // "cdeab".
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    decoded[index] -= params[2];
                }
            }
            return new String(decoded);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows the original exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
