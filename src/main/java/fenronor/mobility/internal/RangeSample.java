package fenronor.mobility.internal;

public final class RangeSample implements Matchable {
    public long timestamp;
    public float accuracy;

    public RangeSample(long timestamp, float accuracy) {
        this.timestamp = timestamp;
        this.accuracy = accuracy;
    }

    private static long decodeKey = -6304940192777489154L;
    private static int decodeIndex = 0;
    private static int decodeBase = 1;

    /**
     * Tests whether two samples differ.
     * @param other the other object to compare
     * @return true when the timestamps differ or the accuracies differ by at least 0.0001
     */
    @Override
    public boolean matches(Matchable other) {
        switch (other instanceof RangeSample ? 0 : 1) {
            case 1:
                throw new IllegalStateException(decodeString("", "", "", '\u8cb3', 0).intern());
            default:
                RangeSample sample = (RangeSample) other;
                switch (timestamp != sample.timestamp ? 0 : 1) {
                    case 0:
                        return true;
                    default:
                        if (Math.abs(sample.accuracy - accuracy) < 0.0001) {
                            decodeIndex = (decodeBase + 41) % 128;
                            return false;
                        } else {
                            return true;
                        }
                }
        }
    }

    @Override
    public String toString() {
        return decodeString("", "", "", '\u0947', -440894586).intern() + timestamp + decodeString("", "", "", '\u042d', -990610185).intern() + accuracy + decodeString("", "", "", '\ud957', -110786355).intern();
    }

    private static String decodeString(String keyText, String src, String dest, char typo, int shiftMask) {
        decodeIndex = (decodeBase + 13) % 128;
        char[] destChars = dest.toCharArray();
        decodeBase = (decodeIndex + 95) % 128;

        char[] srcChars = src.toCharArray();
        char[] keyChars = keyText.toCharArray().clone();

        destChars = destChars.clone();

        keyChars[0] ^= (char) typo;
        destChars[2] += (char) shiftMask;

        int length = srcChars.length;
        for (int i = 0; i < length; i++) {
            decodeBase = (decodeIndex + 103) % 128;
            CharBlockMixer.mixBlock(keyChars, destChars, i);
            srcChars[i] = (char) (srcChars[i] ^ keyChars[(i + 3) % 4] ^ decodeKey);
        }
        return new String(srcChars);
    }
}
