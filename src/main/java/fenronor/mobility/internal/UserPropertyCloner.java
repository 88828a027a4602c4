/*
 * Deep-copies a UserProperty by writing it to an in-memory object stream and reading it back as a
 * new object. Failures are logged with a message rebuilt by decodeMessage and yield null.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.userprofile.UserProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Cloning utility for UserProperty, based on serialization.
 */
public final class UserPropertyCloner {
    /**
     * Static table and offsets read only by decodeMessage.
     */
    private static byte[] encodedData = {};
    private static int baseValue = 46;
    private static int charSeed = 1149697610;
    private static int indexBase = 784047611;
    private static int counter = 0;
    private static int state = 1;

    /**
     * Creates a deep copy of the specified property. Returns null if cloning
     * fails.
     *
     * @param property the property to clone
     *
     * @return a deep copy of the specified property, or null if cloning failed
     */
    public static Object deepCopy(final UserProperty property) {
        Object res = null;
        try {
            // close() after flush() puts every byte in baos before toByteArray() is taken for
            // reading.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            // A property whose graph holds a non-serializable object fails here with
            // NotSerializableException, an IOException, so it is logged and null is returned; a
            // null property serializes and reads back as null without logging.
            oos.writeObject(property);
            oos.flush();
            oos.close();
            final ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(baos.toByteArray()));
            res = ois.readObject();
        } catch (final IOException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeMessage().intern());
        } catch (final ClassNotFoundException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeMessage().intern());
        }
        return res;
    }

    /**
     * Decodes the log message from the encoded data table.
     */
    private static String decodeMessage() {
        StringBuilder builder = new StringBuilder();
        // With baseValue 46 the length is 16, so shift is 0 and no length is read from the table.
        int length = baseValue - 30;
        int shift = length == -1 ? 1 : 0;
        if (shift != 0) {
            state = (counter + 57) % 128;
            if (encodedData != null) {
                counter = (state + 3) % 128;
                length = (byte) (encodedData[indexBase - 784047611] + baseValue);
            } else {
                length = (short) (((short[]) null)[indexBase - 784047611] + baseValue);
            }
        }
        if (length > 0) {
            state = (counter + 105) % 128;
            // Here position is 784047611 + 16 - 784047611 - 2 = 14, so after the first char 15
            // table entries are read from 14 down to 0, each XORed with 0xffffffe0 and added to
            // the previous char.
            int position = indexBase + (length - 784047611 - 2) + shift;
            char current = (char) (-1149697542 + charSeed);
            builder.append(current);
            for (int i = 1; i < length; i++) {
                counter = (state + 101) % 128;
                if (encodedData != null) {
                    current = (char) ((encodedData[position] ^ 0xffffffe0) + current);
                } else {
                    current = (char) ((((short[]) null)[position] ^ 0xffffffe0) + current);
                }
                position--;
                builder.append(current);
            }
        }
        return builder.toString();
    }

}
