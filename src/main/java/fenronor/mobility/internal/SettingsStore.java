/*
 * Keeps one shared table of string key/value settings for the service, returns entries as typed
 * values or deserialized objects, and stores the table in a private app file. Callers get the
 * single instance through getInstance, fill it with load, read it through getters that fall back
 * to a supplied default when a key is absent or won't parse, and write it back with save. The file
 * name and the log texts are built at run time by unscramble. save, load and exists build that
 * name from the same arguments, so all three refer to one file.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public final class SettingsStore
{
    /**
     * Subtracted from each character after the per-call offset is added, so the net shift is
     * offset minus 54; with offset 150 each char rises by 96.
     */
    private static int cipherShift = 54;

    private SettingsStore()
    {
    }

    private static SettingsStore instance = null;

    /**
     * Creates the instance lazily on the first call; later calls return that same object, so every
     * caller shares one properties table.
     */
    public static SettingsStore getInstance()
    {
        if (instance == null)
        {
            instance = new SettingsStore();
        }

        return instance;
    }

    /**
     * Holds every setting as a string; the typed getters parse from it, load fills it from the
     * private file and save writes it back.
     */
    public Properties properties = new Properties();

    public final int getInt(final String key, final int defaultTo)
    {
        // The default is passed as a string fallback, so an absent key parses straight to
        // defaultTo; a present but non-numeric value such as "12x" makes parseInt throw and also
        // ends at defaultTo.
        final String value = properties.getProperty(key, Integer.toString(defaultTo));
        try
        {
            return Integer.parseInt(value);
        } catch (final Exception ignored)
        {
        }
        return defaultTo;
    }

    public final long getLong(final String key, final long defaultTo)
    {
        // Same fallback rules as getInt, parsed as a long.
        final String value = properties.getProperty(key, Long.toString(defaultTo));
        try
        {
            return Long.parseLong(value);
        } catch (final Exception ignored)
        {
        }
        return defaultTo;
    }

    public final String getString(final String key, final String defaultTo)
    {
        // An absent key returns defaultTo, while a key stored with an empty value returns the
        // empty string, not the default.
        return properties.getProperty(key) != null ? properties.getProperty(key) : defaultTo;
    }

    public final Float getFloat(final String key, final float defaultTo)
    {
        // Same fallback rules as getInt; the primitive result is boxed on return, so the Float is
        // never null.
        final String value = properties.getProperty(key, Float.toString(defaultTo));
        try
        {
            return Float.parseFloat(value);
        } catch (final Exception ignored)
        {
        }
        return defaultTo;
    }

    // Counters advanced on every pass; the branches they select all do the same work.
    public static int  counterA  = 0;
    public static int  counterB  = 1;

    // Decodes a scrambled string: shifts each char, rotates by the given amount, optionally reverses.
    public static String unscramble(final boolean reverse, final int offset, final int rotation, final  String scrambled, final int length) {

        final int step = counterA + 97;
        counterB = (step % 128);

        if (step % 2 == 0){

        }


        // Only the first length chars are read, so scrambled must hold at least length chars; any
        // extra ones are ignored.
        final char[] mutatedWord = scrambled.toCharArray();

        final char[] _unscrambled_ = new char[length];

        int unscrambledIndex  = 0;


        while (unscrambledIndex < length) {


            final int loopStep = counterA + 19;
            counterB = (loopStep % 128);

            switch (loopStep % 2 == 0 ? 1 : 0) {
                case 0:

                    // Adding offset and then subtracting cipherShift gives a net shift of offset
                    // minus 54 per char, wrapping within the 16-bit char range; offset 152, for
                    // example, adds 98.
                    _unscrambled_[unscrambledIndex] = (char) (mutatedWord[unscrambledIndex] + offset);

                    _unscrambled_[unscrambledIndex] -= cipherShift;

                    unscrambledIndex++;

                    break;

                default:

                    _unscrambled_[unscrambledIndex] = (char) (mutatedWord[unscrambledIndex] + offset);

                    _unscrambled_[unscrambledIndex] -=  cipherShift;

                    unscrambledIndex++;

                    break;
            }
        }

        // Rotates left by rotation places: for "abcde" with rotation 2 the first two chars move to
        // the end and the rest to the front, giving "cdeab". rotation must lie between 0 and
        // length or arraycopy throws.
        if (rotation > 0) {

            final char[] reversed = new char[length];

            System.arraycopy(_unscrambled_, 0, reversed, 0, length);

            System.arraycopy(reversed, 0, _unscrambled_, length - rotation, rotation);

            System.arraycopy(reversed, rotation, _unscrambled_, 0, length - rotation);
        }

        // Reversal runs after the rotation; doing the two steps in the other order gives a
        // different string.
        if (reverse) {
            final int reverseStep = counterB + 123;
            counterA = (reverseStep % 128);

            switch (reverseStep % 2 != 0 ? 0 : 1) {
                case 0:

                    final char[] reversed = new char[length];

                    for (int i = 0; i < length; i++) {
                        reversed[i] = _unscrambled_[length - i - 1];
                    }

                    return new String(reversed);

                default:
                    final char[] reversed2 = new char[length];

                    for (int i = 0; i < length; i++) {
                        reversed2[i] = _unscrambled_[length - i - 1];
                    }

                    return new String(reversed2);

            }

        }

        return new String(_unscrambled_);
    }


    public final Double getDouble(final String key, final double defaultTo)
    {
        // Same fallback rules as getInt, parsed as a double and boxed on return.
        final String value = properties.getProperty(key, Double.toString(defaultTo));
        try
        {
            return Double.parseDouble(value);
        } catch (final Exception ignored)
        {
        }
        return defaultTo;
    }

    public final boolean getBoolean(final String key, final boolean defaultTo)
    {
        final String defaultToStr = Boolean.toString(defaultTo);
        final String value = properties.getProperty(key, defaultToStr);
        try
        {
            // parseBoolean does not throw; it returns true only for "true" in any letter case, so
            // stored text such as "yes" or "1" reads as false rather than as defaultTo.
            return Boolean.parseBoolean(value);
        } catch (final Exception ignored)
        {
        }
        return defaultTo;
    }

    public final boolean getBoolean(final String key)
    {
        // Behaves like getBoolean(key, false); Boolean.valueOf applies the same case-insensitive
        // "true" test.
        final String defaultToStr = Boolean.toString(false);
        final String value = properties.getProperty(key, defaultToStr);
        return Boolean.valueOf(value);
    }

    public final Serializable getObject(final String key)
    {
        // Values are stored as Base64 text of a Java-serialized object; the method returns null
        // when the key is absent, when the text is not valid Base64 or when deserialization fails,
        // logging the key with the error message in both failure cases.
        final String encoded = (properties.getProperty(key) != null) ? properties.getProperty(key) : null;
        final boolean stored = encoded != null;
        switch (stored ? 0 : 1)
        {
            case 0:
                final byte[] data;
                try
                {
                    data = Base64.decode(encoded, Base64.DEFAULT);
                } catch (final Exception ex)
                {
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, unscramble(false, 150, 20,
                            "",  36).intern() + key, ex.getMessage());
                    return null;
                }
                // The streams are declared outside the try so the finally block can close
                // whichever of them were opened, even when readObject throws.
                ObjectInputStream objectInputStream = null;
                ByteArrayInputStream byteArrayInputStream = null;
                Serializable result = null;
                boolean readDone = false;
                boolean readFailed = false;
                try
                {
                    byteArrayInputStream = new ByteArrayInputStream(data);
                    objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    result = (Serializable) objectInputStream.readObject();
                    readDone = true;
                } catch (final Exception ex)
                {
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, unscramble(false, 150, 20,
                            "",  36).intern() + key, ex.getMessage());
                    readFailed = true;
                } finally
                {
                    // Close failures are logged with the same key and swallowed, so they never
                    // replace a result that was already read.
                    try
                    {
                        if (byteArrayInputStream != null)
                        {
                            byteArrayInputStream.close();
                        }
                        switch (objectInputStream == null ? 1 : 0) {
                            case 1:

                                break;

                            default:

                                if (readDone) {
                                    counterA = (counterB + 21) % 128;
                                } else if (readFailed) {
                                    counterB = (counterA + 59) % 128;
                                } else {
                                    counterB = (counterA + 85) % 128;
                                }

                                objectInputStream.close();

                                break;
                        }
                    } catch (final Exception ex)
                    {
                        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, unscramble(false, 150, 20,
                                "",  36).intern() + key, ex.getMessage());
                    }
                }
                return result;

            default:
                return null;

        }
    }

    public final void save(final MobilityService service)
    {
        try
        {
            // MODE_PRIVATE replaces any earlier file with the same name.
            final FileOutputStream fileOut = service.openFileOutput(
                    unscramble(true, 152, 7,
                    "",  15).intern(), Context.MODE_PRIVATE);
            try
            {
                // The log call runs only after store returns. Any IOException from store or close
                // is swallowed, so callers can't tell whether the save worked.
                properties.store(fileOut, "");
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, unscramble(true, 147, 3,
                        "",  23).intern());
            } finally
            {
                fileOut.close();
            }
        } catch (final FileNotFoundException | UnsupportedEncodingException ignored)
        {
        } catch (final IOException ignored)
        {
        }
    }

    public final void load(final MobilityService service)
    {
        try
        {
            // Properties.load adds and replaces entries but keeps keys already in memory that the
            // file lacks; a missing file or unreadable content leaves the table as it was.
            final FileInputStream fos = service.openFileInput(unscramble(true, 152, 7,
                    "",  15).intern());
            try
            {
                properties.load(fos);
            } catch (final Exception ignored)
            {
            } finally
            {
                try
                {
                    fos.close();
                } catch (final IOException ignored)
                {
                }
            }
        } catch (final FileNotFoundException ignored)
        {
        }
    }

    public static boolean exists(final MobilityService service)
    {
        // Resolves the same private file name that save and load use; a null path counts as
        // absent.
        final File file = service.getFileStreamPath(
                unscramble(true, 152, 7,
                "",  15).intern());
        switch (file == null ? 10 : 38)
        {
            case 10:
                return false;
            default:
                switch (file.exists() ? 0 : 1)
                {
                    case 0:
                        return true;
                    default:
                        return false;
                }
        }
    }
}
