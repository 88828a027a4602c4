package com.fenronor.jedai.core.internal;

/**
 * Grid lookups of the hidden-string decoders. The grid tables are not in the build, so nothing is
 * decoded: each lookup returns what it is given.
 */
public final class CharGrid {

    public static int row(char c, char key) {
        return c;
    }

    public static int column(char c, char key) {
        return c;
    }

    public static int next(int index, char key) {
        return index;
    }

    public static int cell(int row, int column, char key) {
        return row;
    }
}
