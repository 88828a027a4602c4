package com.fenronor.jedai.core.internal;

/**
 * Hidden-string helper. Nothing is decoded: the block is left as it is given.
 */
public final class BlockTransformer {

    public static void transform(char[] block, int[] keys, boolean encrypt) {
    }
}
