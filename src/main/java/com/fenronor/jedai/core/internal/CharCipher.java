package com.fenronor.jedai.core.internal;

/**
 * Hidden-string helper. Nothing is decoded: the block is left as it is given.
 */
public final class CharCipher {

    public static void decryptBlock(char[] block, char key0, char key1, char key2, char key3) {
    }
}
