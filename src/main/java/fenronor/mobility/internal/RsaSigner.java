/*
 * Signs a string with a private key rebuilt from an encoded PKCS#8 string and returns the
 * signature as Base64. Each name it needs (charset, signature algorithm, key algorithm, log text)
 * comes from decodeString. Failures are logged and turned into null rather than thrown.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public final class RsaSigner {
    public static String sign(final String input) {
        try {
            byte[] bytes = input.getBytes(decodeString("").intern());
            Signature sign =
                    Signature.getInstance(decodeString("")
                            .intern());
            sign.initSign(loadPrivateKey());
            sign.update(bytes);
            // Flag 11 is URL_SAFE | NO_WRAP | NO_PADDING: no line breaks, no '=' padding, and '-'
            // and '_' in place of '+' and '/'.
            return Base64.encodeToString(sign.sign(), 11);
        } catch (Exception e) {
            LogManager
                    .getInstance()
                    .log(ServiceLoggingSettings.LogType.e,
                            decodeString("")
                                    .intern(),
                            decodeString("")
                                    .intern());
        }
        return null;
    }

    private static PrivateKey loadPrivateKey() {
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader =
                    new BufferedReader(new StringReader(
                            decodeString("")
                                    .intern()
                    ));
            String line;
            // Lines are joined without separators, which strips any line breaks before the Base64
            // decode.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            byte[] keyBytes = Base64.decode(builder.toString(), Base64.NO_PADDING);
            PKCS8EncodedKeySpec aSpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(decodeString("").intern());
            return keyFactory.generatePrivate(aSpec);
        } catch (Exception e) {
            LogManager
                    .getInstance()
                    .log(ServiceLoggingSettings.LogType.e,
                            decodeString("")
                                    .intern(),
                            decodeString("")
                                    .intern());
        }
        return null;
    }

    private static long salt = 7841525642927145868L;

    private static String decodeString(final String data) {
        char[] chars = data.toCharArray();
        char[] copy = CharShuffler.shuffleByMask(salt, chars);
        // Chars from index 4 on are XORed with one of the first four, cycling by i % 4, and with
        // (i - 4) * salt cut to 16 bits; the first four chars are then dropped from the result.
        for (int i = 4; i < copy.length; i++) {
            copy[i] = (char) ((copy[i] ^ copy[i % 4]) ^ ((i - 4) * salt));
        }
        return new String(copy, 4, copy.length - 4);
    }
}
