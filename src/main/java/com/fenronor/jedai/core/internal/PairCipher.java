package com.fenronor.jedai.core.internal;

/**
 * Hidden-string helper. Nothing is decoded: the pair is left as it is given.
 */
public final class PairCipher {

    public static void decode(char[] pair, char key0, char key1, char key2, char key3) {
    }
}
