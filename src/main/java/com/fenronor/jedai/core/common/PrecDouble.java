/*
 * Holds a double rounded to a fixed number of decimal places, keeping both the rounded text and
 * the double parsed back from that text. The constructor clamps the precision, builds the text,
 * then parses it, so doubleValue and toString agree. The integral and float conversions throw
 * instead of converting.
 */
package com.fenronor.jedai.core.common;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class PrecDouble extends Number {
    private static char[] sEncoded = {};
    private static long sKey = 6214758575180845037L;
    private final String mStringValue;
    private final double mValue;

    public PrecDouble(double value, int precision) {
        // Out-of-range precision is clamped, not rejected: 12 becomes 8, and -5 becomes -1.
        if (precision < -1) {
            precision = -1;
        } else if (precision > 8) {
            precision = 8;
        }
        // NaN and infinities skip formatting and parsing, and keep their plain String.valueOf
        // text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            this.mValue = value;
            this.mStringValue = String.valueOf(value);
            return;
        }
        // -1 keeps the full default text. 0 truncates toward zero through the long cast, so 2.9
        // gives "2" and -2.9 gives "-2".
        if (precision < 0) {
            this.mStringValue = String.valueOf(value);
        } else if (precision == 0) {
            this.mStringValue = String.valueOf((long) value);
        } else {
            // The format pattern is built from two decoded pieces, with the precision digits
            // placed between them.
            this.mStringValue = String.format(Locale.ENGLISH, decode(0, '\u9e0b', 2).intern() + precision + decode(2, '\0', 1).intern(), Double.valueOf(value));
        }
        // Parsing the text back makes mValue equal the rounded value the string shows, not the
        // original input.
        this.mValue = Double.valueOf(this.mStringValue).doubleValue();
    }

    /**
     * Decodes a string from the encoded character table.
     */
    private static String decode(int offset, char mask, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // The cast to char keeps only the low 16 bits of the long XOR result.
            chars[index] = (char) (sEncoded[offset + index] ^ index * sKey ^ mask);
        }
        return new String(chars);
    }

    @Override
    public final double doubleValue() {
        return this.mValue;
    }

    @Override
    public final float floatValue() {
        throw new NumberFormatException(decode(58, '\0', 29).intern());
    }

    @Override
    public final int intValue() {
        throw new NumberFormatException(decode(3, '\u2c55', 27).intern());
    }

    @Override
    public final long longValue() {
        throw new NumberFormatException(decode(30, '\ub8eb', 28).intern());
    }

    @Override
    @NonNull
    public final String toString() {
        return this.mStringValue;
    }
}
