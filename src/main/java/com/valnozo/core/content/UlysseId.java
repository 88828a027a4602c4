/*
 * An immutable record holding a signature, version, UUID, time and device id, plus a flag that
 * tells whether the numeric parts parsed.
 */
package com.valnozo.core.content;

public class UlysseId {

    public final String signature;
    public final int version;
    public final String uuid;
    public final long time;
    public final String deviceId;
    public final boolean valid;

    /**
     * Parses the version, then the time. If either throws NumberFormatException, valid becomes
     * false, and the finally block still assigns all three fields. A value parsed before the
     * failure is kept: ver "3" with timeStr "x" gives version 3, time 0 and valid false. Passing
     * null for any string argument makes new String throw NullPointerException.
     */
    public UlysseId(final String sign, final String ver, final String uuidStr, final String timeStr, final String deviceIdStr) {
        boolean isValid = true;
        int ver1 = 0;
        long time1 = 0;
        
        signature = new String(sign);
        uuid = new String(uuidStr);
        deviceId = new String(deviceIdStr);

        try {
            ver1 = Integer.parseInt(ver);
            time1 = Long.parseLong(timeStr);
            isValid = true;
        } catch (NumberFormatException e) {
            isValid = false;
        }
        finally {
            valid = isValid;
            version  = ver1;
            time = time1;
        }
    }

    /**
     * Takes values that are already numeric, so the result is always marked valid.
     */
    public UlysseId(final String sign, final int ver, final String uuidStr, final long timeStr, final String deviceIdStr) {
        signature = new String(sign);
        uuid = new String(uuidStr);
        deviceId = new String(deviceIdStr);
        version  = ver;
        time = timeStr;
        valid = true;
    }
}
