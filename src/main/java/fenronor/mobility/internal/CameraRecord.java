/*
 * Parses one delimited text line into a camera point: latitude, longitude, three integer fields,
 * an integer that SpeedAlert compares with the travel heading, and two text fields. The separator
 * given to split comes from the static decrypt helper, which builds it from the static table and
 * seed fields. Fields are filled in line order, and parsing stops at the first one that fails, so
 * earlier fields keep their parsed values and later ones keep the defaults.
 */
package fenronor.mobility.internal;

public final class CameraRecord
{
    private static byte[] bytes = {};
    private static int shiftValue = 104;
    private static int charSeed = -1608312259;
    private static int indexBase = 1997292625;
    public double longitude;
    public double latitude;
    private int parseFlag;
    public int speedLimit;
    private int radius;
    public int type;
    private String label;
    private String note;
    public static double EARTH_RADIUS_FACTOR;

    /**
     * Every field is reset before parsing, so a short or malformed line yields zeros and empty
     * strings for whatever was not reached.
     */
    public CameraRecord(final String s) {
        this.longitude = 0.0;
        this.latitude = 0.0;
        this.parseFlag = 0;
        this.speedLimit = 0;
        this.radius = 0;
        this.type = 0;
        this.label = "";
        this.note = "";
        // String.split treats its argument as a regular expression, so the decoded separator is
        // read as a pattern, not as literal text.
        final String[] split = s.split(CameraRecord.decrypt().intern());
        try {
            // Latitude is read first in the line, even though longitude is declared first.
            this.latitude = Double.parseDouble(split[0]);
            this.longitude = Double.parseDouble(split[1]);
            this.parseFlag = Integer.parseInt(split[2]);
            this.speedLimit = Integer.parseInt(split[3]);
            this.radius = Integer.parseInt(split[4]);
            this.type = Integer.parseInt(split[5]);
            // A missing field throws ArrayIndexOutOfBoundsException and bad numbers throw
            // NumberFormatException; both are swallowed below.
            this.label = split[6];
            this.note = split[7];
        }
        catch (Exception ex) {}
    }

    static {
        CameraRecord.EARTH_RADIUS_FACTOR = 0.0225;
    }

    // Decodes the obfuscated field separator from the embedded byte table.
    private static String decrypt() {
        int extra = 0;
        final StringBuilder sb = new StringBuilder();
        // The length is derived from shiftValue; only when the result is -1 is the real length
        // read from the table entry selected by indexBase.
        int length = shiftValue - 105;
        final boolean fromTable = length == -1;
        if (fromTable) {
            if (bytes == null) {
                length = (short) (((short[]) null)[indexBase - 1997292625] + shiftValue);
            }
            else {
                length = (byte) (bytes[indexBase - 1997292625] + shiftValue);
            }
        }
        // A length of zero or less returns the empty builder.
        if (length > 0) {
            final int start = indexBase + (length - 1997292625 - 2);
            if (fromTable) {
                extra = 1;
            }
            int position = start + extra;
            // The first character comes from charSeed; each later one adds a table byte minus 81
            // to the previous character while the position walks backward.
            char c = (char) (1608312350 + charSeed);
            sb.append(c);
            for (int count = 1; count < length; count++) {
                if (bytes != null) {
                    c = (char) ((byte) (bytes[position] - 81) + c);
                }
                else {
                    c = (char) ((short) (((short[]) null)[position] - 81) + c);
                }
                position--;
                sb.append(c);
            }
            return sb.toString();
        }
        return sb.toString();
    }
}
