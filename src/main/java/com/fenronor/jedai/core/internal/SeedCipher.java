package com.fenronor.jedai.core.internal;

/**
 * Hidden-string helper. Nothing is decoded: it returns the characters it is given.
 */
public final class SeedCipher {

    public static char[] expand(long seed, char[] chars) {
        return chars;
    }
}
