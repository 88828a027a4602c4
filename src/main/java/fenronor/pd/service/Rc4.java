package fenronor.pd.service;

/**
 * Cipher helper for the camera data files. The data is not deciphered here: encrypt returns the bytes it is given,
 * unchanged.
 */
public class Rc4 {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return data;
    }
}
