/*
 * Holds one location point together with its timestamp and a label, plus state, level and synced
 * values that begin at -1, -1 and false, and renders all of them as one line of text. The fixed
 * text between the values comes from decodeString, which expands four packed ints into eight chars
 * through BlockCipher.encryptBlock.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.common.Point;

import java.sql.Timestamp;

/**
 * An entry that corresponds to a single location point.
 *
 */
public final class LocationRecord {

    public Point location;
    public int state;
    public int level;
    private boolean synced;
    private Timestamp time;
    public String label;

    /**
     * Only location, time and label come from the caller.
     */
    public LocationRecord(final Point location, final Timestamp time, final String label) {
        this.location = location;
        this.state = -1;
        this.level = -1;
        this.synced = false;
        this.time = time;
        this.label = label;
    }

    @Override
    public final String toString() {
        final StringBuilder s = new StringBuilder();
        // location and time must be non-null, because getLat, getLon and toString are called on
        // them; a null label is appended as the text null.
        return s.append(decodeString(new int[] {  }, 5).intern()).append(this.location.getLat()).append(decodeString(new int[] {  }, 7).intern()).append(this.location.getLon()).append(decodeString(new int[] {  }, 7).intern()).append(this.level).append(decodeString(new int[] {  }, 8).intern()).append(this.state).append(decodeString(new int[] {  }, 6).intern()).append(this.synced).append(decodeString(new int[] {  }, 7).intern()).append(this.time.toString()).append(decodeString(new int[] {  }, 7).intern()).append(this.label).toString();
    }

    private static int[] keyTable = {};

    /**
     * key needs at least four ints and len may be at most 8. Each pass splits two ints into four
     * 16-bit chars, high half first, runs them through encryptBlock and stores them at value[2i]
     * to value[2i+3]; i takes 0 and 2, so all eight chars are filled.
     */
    private static String decodeString(final int[] key, final int len) {
        final char[] value = new char[8];
        final char[] tmp = new char[4];
        // Cloned so that any change encryptBlock makes to its table argument stays off the shared
        // keyTable.
        final int[] table_key = LocationRecord.keyTable.clone();
        for (int i = 0; i < 4; i += 2) {
            tmp[0] = (char) (key[i] >>> 16);
            tmp[1] = (char) key[i];
            tmp[2] = (char) (key[i + 1] >>> 16);
            tmp[3] = (char) key[i + 1];
            BlockCipher.encryptBlock(tmp, table_key);
            value[i << 1] = tmp[0];
            value[(i << 1) + 1] = tmp[1];
            value[(i << 1) + 2] = tmp[2];
            value[(i << 1) + 3] = tmp[3];
        }
        return new String(value, 0, len);
    }
}
