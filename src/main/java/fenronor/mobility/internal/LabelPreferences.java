/*
 * Decides whether a label is accepted by reading a boolean flag, keyed by the label's name, from a
 * private shared-preferences file. The file's name is not stored as a literal: preferencesName
 * builds it one character at a time from a length bias, a character bias and a byte table, and the
 * constructor opens the file with that name. The static tick and tock counters are rewritten along
 * the way but do not feed into the name that is returned.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.accelerometerlabeling.Label;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Label filter backed by shared preferences.
 */
public final class LabelPreferences implements LabelFilter {
    private static byte[] table = {}; private static int lengthBias  = 39;  private static int charBias = 609290232; private static int indexBias  = 1115011445;private static int tick = 0;
    private static int tock = 1;
    SharedPreferences preferences;
    public LabelPreferences(MobilityService context) {
        // The name is built again on every construction, and MODE_PRIVATE keeps the file readable
        // only by this app.
        this.preferences = context.getSharedPreferences(preferencesName().intern(), Context.MODE_PRIVATE);
    }

    @Override
    public final boolean accepts(Label label) {
        // A label with no stored entry defaults to false, so only labels explicitly saved as true
        // pass the filter.
        return preferences.getBoolean(label.name(), false);
    }

    /**
     * Decodes the obfuscated preferences file name.
     */
    private static String preferencesName() {
        StringBuilder p = new StringBuilder();
        // The name's length comes from lengthBias unless the length works out to -1, in which case
        // it is read from the first table entry plus the bias.
        int length = lengthBias - 17;
        boolean fromTable;
        if (length == -1) {
            int t = tock + 81;
            tick = t % 128;
            fromTable = true;
        } else {
            fromTable = false;
        }
        if (fromTable) {
            int t = tick + 41;
            tock = t % 128;
            if (table != null) {
                length = (byte) (table[indexBias - 1115011445] + lengthBias);
            } else {
                length = (short) (((short[]) null)[indexBias - 1115011445] + lengthBias);
            }
        }
        // A length of zero or less yields an empty name.
        if (length > 0) {
            int t = tock + 29;
            tick = t % 128;
            int index = length - 1115011445 - 2 + indexBias + (fromTable ? 1 : 0);
            // The first character comes only from charBias and needs no table entry.
            char v = (char) (-609290167 + charBias);
            p.append(v);
            for (int n = 1; n < length; n++) {
                if (table != null) {
                    int u = tick + 119;
                    tock = u % 128;
                    // Each later character is the previous one plus a table byte minus 72,
                    // narrowed to a byte, so every character depends on all the ones before it.
                    v = (char) ((byte) (table[index] - 72) + v);
                } else {
                    v = (char) ((short) (((short[]) null)[index] - 72) + v);
                }
                p.append(v);
                // The table is read from high index to low.
                index--;
            }
            return p.toString();
        }
        return p.toString();
    }
}
