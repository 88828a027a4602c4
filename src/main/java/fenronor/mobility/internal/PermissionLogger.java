/*
 * Builds one text report of whether the given service holds each permission in a fixed set, and
 * sends it to LogManager under the PERMISSIONS log type. For each permission, reportPermissions
 * appends a name, a 4-char separator and one of two status words picked from
 * checkCallingOrSelfPermission. Every string comes from decodeString, which slices stringTable by
 * offset and length and XORs each char with a seed and with the char index times keySeed.
 */
package fenronor.mobility.internal;

import android.content.pm.PackageManager;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

public final class PermissionLogger {
    /**
     * Logs, for each permission of a fixed set, whether it is granted.
     *
     * @param mobilityService the service on which checkCallingOrSelfPermission is called
     */
    public static void reportPermissions(final MobilityService mobilityService) {

        // Collects the whole report so that it is logged as a single message.
        final StringBuilder sb = new StringBuilder();
        sb.append(decodeString(39, (char) 0, 0).intern()).append(decodeString(4, (char) 22646, 39).intern());
        // The grant check is turned into 74 or 62 only to choose a case. 62 means denied and
        // appends the 6-char word at offset 50, and 74 appends the 7-char word at offset 43. Every
        // later entry maps granted to the 7-char word and denied to the 6-char word in the same
        // way.
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(39, (char) 0, 0).intern()) == PackageManager.PERMISSION_GRANTED) ? 74 : 62) {
            case 62:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
            default:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
        }
        // Each later entry begins with the 1-char delimiter at offset 56. The delimiter therefore
        // sits between entries and never appears before the first entry or after the last.
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(27, (char) 57667, 57).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(27, (char) 57667, 57).intern()) == PackageManager.PERMISSION_GRANTED) ? 32 : 97) {
            case 32:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
            default:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
        }
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(28, (char) 1189, 84).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(28, (char) 0, 112).intern()) == PackageManager.PERMISSION_GRANTED) ? 55 : 91) {
            case 55:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
            default:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
        }
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(39, (char) 0, 140).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(39, (char) 0, 140).intern()) == PackageManager.PERMISSION_GRANTED) ? 1 : 0) {
            case 1:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
            default:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
        }
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(36, (char) 0, 179).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(36, (char) 0, 179).intern()) == PackageManager.PERMISSION_GRANTED) ? 59 : 26) {
            case 59:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
            default:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
        }
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(41, (char) 47853, 215).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(41, (char) 47853, 215).intern()) == PackageManager.PERMISSION_GRANTED) ? 5 : 98) {
            case 98:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
            default:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
        }
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(41, (char) 21949, 256).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(41, (char) 21949, 256).intern()) == PackageManager.PERMISSION_GRANTED) ? 1 : 0) {
            case 1:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
            default:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
        }
        sb.append(decodeString(1, (char) 43119, 56).intern()).append(decodeString(32, (char) 35649, 297).intern())
                .append(decodeString(4, (char) 22646, 39).intern());
        switch ((mobilityService.checkCallingOrSelfPermission(
                decodeString(32, (char) 35649, 297).intern()) == PackageManager.PERMISSION_GRANTED) ? 64 : 57) {
            case 57:
                sb.append(decodeString(6, (char) 60068, 50).intern());
                break;
            default:
                sb.append(decodeString(7, (char) 5458, 43).intern());
                break;
        }
        // The report goes to LogManager together with the 29-char string at offset 329.
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.PERMISSIONS, decodeString(29, (char) 15917, 329).intern(),
                sb.toString());
    }

    /**
     * Multiplied by the char index, so each position is XORed with a different value. The product
     * i * keySeed may wrap around, but only its low 16 bits survive the cast to char.
     */
    private static long keySeed = -9168742116309298665L;
    private static char[] stringTable = {};

    /**
     * offset + len must not exceed the length of stringTable. For i = 0 the keySeed term is 0, so
     * with seed 0 the first char is the table entry unchanged.
     */
    private static String decodeString(final int len, final char seed, final int offset) {
        final char[] value = new char[len];
        for (int i = 0; i < len; i++)
            value[i] = (char) (stringTable[offset + i] ^ (i * keySeed) ^ seed);
        return new String(value);
    }
}
