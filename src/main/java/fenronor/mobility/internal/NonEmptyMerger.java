package fenronor.mobility.internal;

import java.util.Collection;

/**
 * Accepts a value only into an empty collection; any other merge fails.
 */
public final class NonEmptyMerger implements Merger {
    private static long decodeKey = 1870230580018914257L;

    @Override
    public Matchable mergeIncluding(Collection<Matchable> sample, Matchable inclusion) {
        switch (sample.size() > 0 ? 1 : 0) {
            case 0:
                return inclusion;
            default:
                throw new IllegalStateException(decodeString("").intern());
        }
    }

    @Override
    public Matchable mergeExcluding(Collection<Matchable> sample, Matchable exclusion) {
        throw new IllegalStateException(decodeString("").intern());
    }

    /**
     * Decrypts a string using a simple XOR-based cipher.
     *
     * @param obfuscatedString the obfuscated string to decrypt
     * @return the decrypted string
     */
    private static String decodeString(String obfuscatedString) {
        char[] chars = obfuscatedString.toCharArray();
        chars = CharShuffler.shuffleByMask(decodeKey, chars);
        for (int i = 4; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ chars[i % 4] ^ ((i - 4) * decodeKey));
        }
        return new String(chars, 4, chars.length - 4);
    }

}
