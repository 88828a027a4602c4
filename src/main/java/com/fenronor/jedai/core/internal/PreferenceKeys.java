package com.fenronor.jedai.core.internal;

/**
 * Keys of the SDK's preferences. They are hidden strings; nothing is decoded: decode returns what
 * it is given.
 */
public final class PreferenceKeys {

    public static String decode(String encoded) {
        return encoded;
    }
}
