/*
 * Holds a latitude/longitude rectangle given by its south-west and north-east corners, tests
 * whether a point lies inside it and formats it as text. Both corners start null and must be set
 * before toString or contains is called.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.common.Point;

public final class BoundingBox {
    /**
     * Subtracted from the shifted character in decode.
     */
    private static int charShift = 24;
    public Point northEast = null;
    public Point southWest = null;

    @Override
    public final String toString() {
        // Order is south-west latitude, south-west longitude, north-east latitude, north-east
        // longitude, with a decoded one-character separator between each pair of neighbouring
        // values.
        return this.southWest.getLat() + BoundingBox.decode(68, "").intern() + this.southWest.getLon() + BoundingBox.decode(83, "").intern() + this.northEast.getLat() + BoundingBox.decode(68, "").intern() + this.northEast.getLon();
    }

    /**
     * Every edge is inclusive: with latitudes 10 to 20, a point at latitude 20 passes. If
     * southWest longitude exceeds northEast longitude, no point passes both longitude checks.
     */
    public final boolean contains(Point point) {
        if (point.getLat() < this.southWest.getLat()) {
            return false;
        }
        if (point.getLat() > this.northEast.getLat()) {
            return false;
        }
        if (point.getLon() < this.southWest.getLon()) {
            return false;
        }
        if (point.getLon() > this.northEast.getLon()) {
            return false;
        }
        return true;
    }

    private BoundingBox(byte unused) {
    }

    public BoundingBox() {
        this((byte) 0);
    }

    // Decodes a single character by adding the offset and removing charShift.
    private static String decode(int offset, String encoded) {
                final char[] source = encoded.toCharArray();
                char[] result = new char[1];
                for (int index = 0; index <= 0; index++) {
                    // Only the first character of encoded is read, so encoded must hold at least
                    // one character.
                    result[0] = (char) (source[0] + offset);
                    result[0] -= BoundingBox.charShift;
                }
              char[] copy = new char[1];
              System.arraycopy(result, 0, copy, 0, 1);
              System.arraycopy(copy, 0, result, 0, 1);
              System.arraycopy(copy, 1, result,  0, 0);
              return new java.lang.String(result);
    }
}
