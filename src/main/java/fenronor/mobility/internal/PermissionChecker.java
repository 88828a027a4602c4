package fenronor.mobility.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * A class used to check if a permission is granted. The names of all permissions declared in
 * android.Manifest.permission are collected once, when the instance is created; a permission
 * that is not among them is treated as granted. To check a permission, one needs to use the
 * {@link #isGranted(android.content.Context, String)} function or
 * {@link #areAllGranted(android.content.Context, String[])}.
 */
public class PermissionChecker {
    private static char[] stringTable = {};
    private static int keyOffset = 115;

    static {
        PermissionChecker.checkEnabled = true;
    }

    private final HashSet permissionNames;
    private final HashSet missingPermissions;
    private static PermissionChecker instance;
    private static boolean available;
    private static boolean checkEnabled;

    private static final String TAG = PermissionChecker.class.getSimpleName();

    static {
        PermissionChecker.available = true;
        PermissionChecker.instance = null;
    }

    private PermissionChecker() {
        this.permissionNames = new HashSet(1);
        this.missingPermissions = new HashSet(1);
        this.loadPermissionNames();
    }

    /**
     * Use this function to get the shared PermissionChecker, which is created on first use.
     *
     * @return The shared permission checker.
     */
    public static PermissionChecker getInstance() {
        if (PermissionChecker.instance == null) {
            PermissionChecker.instance = new PermissionChecker();
        }
        return PermissionChecker.instance;
    }

    /**
     * This function is used to find all the permission names defined in
     * android.Manifest.permission.
     *
     */
    private synchronized void loadPermissionNames() {
        for (final Field field : Manifest.permission.class.getFields()) {
            String permissionName;
            try {
                permissionName = (String) field.get("");
            } catch (IllegalAccessException e) {
                Log.e(PermissionChecker.TAG,
                        decodeString("".getBytes(StandardCharsets.ISO_8859_1), null, null).intern(), e);
                permissionName = null;
            }
            missingPermissions.add(permissionName);
        }
    }

    /**
     * Checks if a certain permission is granted.
     *
     * @param context    A valid Android context
     * @param permission the string of the permission's name, as appears in the Manifest file
     * @return true if specified permission is granted or is not declared in
     * android.Manifest.permission, false otherwise or if context is null
     */
    public synchronized final boolean isGranted(final Context context, final String permission) {
        boolean res = false;
        if (context != null) {
            res = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                    || (!missingPermissions.contains(permission));
        }
        return res;
    }

    /**
     * Checks if all permissions of an array are granted.
     *
     * @param context     Android context
     * @param permissions array of permissions' names, as appears in the Manifest file
     * @return true if all permissions are granted, false otherwise or if context is null
     */
    public synchronized final boolean areAllGranted(final Context context, final String[] permissions) {
        boolean res = false;
        if (context != null) {
            res = true;
            for (int i = 0; i < permissions.length; ++i) {
                res &= isGranted(context, permissions[i]);
            }
        }
        return res;
    }

    // Reads the packed indices in reverse order from the source selected by the flags.
    private static String decodeString(final byte[] bytes, final int[] codes, final char[] chars) {
        final char[] value;
        if (available) {
            final int len = bytes.length;
            value = new char[len];
            for (int i = 0; i < len; i++) {
                value[i] = (char) (stringTable[bytes[len - 1 - i] + 127] - keyOffset);
            }
        } else if (checkEnabled) {
            final int len = chars.length;
            value = new char[len];
            for (int i = 0; i < len; i++) {
                value[i] = (char) (stringTable[chars[len - 1 - i] - 127] - keyOffset);
            }
        } else {
            final int len = codes.length;
            value = new char[len];
            for (int i = 0; i < len; i++) {
                value[i] = (char) (stringTable[codes[len - 1 - i] - 127] - keyOffset);
            }
        }
        return new String(value);
    }
}
