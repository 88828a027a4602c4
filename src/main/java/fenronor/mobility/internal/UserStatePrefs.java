/*
 * Persists user-state thresholds in a private SharedPreferences file and reads back the last saved
 * CurrentUserState from an app-private file. The constructor opens the preferences and one editor,
 * which both save methods reuse. Each threshold is stored as a float pair, an enter and an exit
 * confidence, under keys built from a decoded prefix plus the enum ordinal. loadConfig and
 * loadLocationConfig must use the same prefixes as saveActivityConfig and saveLocationConfig, or
 * saved values are never found. readState falls back to a new CurrentUserState whenever no
 * readable file exists.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.api.userstate.ConfidenceLevelThresholds;
import fenronor.pd.service.api.userstate.UserStateConfig;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.CurrentUserState;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

public final class UserStatePrefs {
    MobilityService service;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static int decodeKey = 181;
    static int decodeCarryA = 0;
    static int decodeCarryB = 1;

    public UserStatePrefs(MobilityService pdService) {
        this.service = pdService;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the preferences.
        this.prefs = this.service.getSharedPreferences(decode(false, 280, 2, "", 18).intern(), 0);
        this.editor = this.prefs.edit();
    }

    public final UserStateConfig loadConfig() {
        UserStateConfig userStateConfig = new UserStateConfig();
        for (UserStateActivityType userStateActivityType : UserStateActivityType.values()) {
            int ordinal = userStateActivityType.ordinal();
            // A type is loaded only when its enter key exists, and its exit value then defaults to
            // 0.0f if missing. Types that are absent keep whatever UserStateConfig holds by
            // default. For ordinal 3, both keys end in "3".
            if (this.prefs.contains(decode(true, 285, 10, "", 13).intern() + String.valueOf(ordinal))) {
                userStateConfig.set(userStateActivityType, this.prefs.getFloat(decode(true, 285, 10, "", 13).intern() + String.valueOf(ordinal), 0.0f), this.prefs.getFloat(decode(true, 285, 12, "", 12).intern() + String.valueOf(ordinal), 0.0f));
            }
        }
        // Activity values are applied first, then location values are added to the same object,
        // and that object is what the caller receives.
        return loadLocationConfig(userStateConfig);
    }

    private UserStateConfig loadLocationConfig(UserStateConfig userStateConfig) {
        for (UserStateLocationType userStateLocationType : UserStateLocationType.values()) {
            int ordinal = userStateLocationType.ordinal();
            if (this.prefs.contains(decode(false, 283, 11, "", 13).intern() + String.valueOf(ordinal))) {
                userStateConfig.set(userStateLocationType, this.prefs.getFloat(decode(false, 283, 11, "", 13).intern() + String.valueOf(ordinal), 0.0f), this.prefs.getFloat(decode(true, 283, 5, "", 12).intern() + String.valueOf(ordinal), 0.0f));
            }
        }
        return userStateConfig;
    }

    // Shifts every character by offset, rotates the result left by rotation and optionally reverses it
    static String decode(boolean reverse, int offset, int rotation, String encoded, int length) {
        // Only the first length characters of encoded are used, so encoded must hold at least that
        // many, and rotation must not exceed length.
        char[] charArray = encoded.toCharArray();
        char[] cArr = new char[length];
        for (int n = 0; n < length; n++) {
            int step = decodeCarryB + 69;
            decodeCarryA = step % 128;
            // offset and decodeKey combine into one shift: offset 285 with decodeKey 181 adds 104
            // to each character.
            cArr[n] = (char) ((charArray[n] + offset) - decodeKey);
        }
        if (rotation > 0) {
            int step = decodeCarryB + 77;
            decodeCarryA = step % 128;
            char[] cArr2 = new char[length];
            System.arraycopy(cArr, 0, cArr2, 0, length);
            // These two copies rotate the array left: with length 5 and rotation 2, "abcde"
            // becomes "cdeab", and reversing it afterwards gives "baedc".
            System.arraycopy(cArr2, 0, cArr, length - rotation, rotation);
            System.arraycopy(cArr2, rotation, cArr, 0, length - rotation);
        }
        if (reverse) {
            int step = decodeCarryA + 25;
            decodeCarryB = step % 128;
            char[] cArr3 = new char[length];
            for (int n = 0; n < length; n++) {
                int inner = decodeCarryB + 123;
                decodeCarryA = inner % 128;
                cArr3[n] = cArr[length - n - 1];
            }
            cArr = cArr3;
        }
        return new String(cArr);
    }

    final void saveActivityConfig(UserStateConfig userStateConfig) {
        for (Map.Entry entry : userStateConfig.getActivityConfig().entrySet()) {
            int ordinal = ((UserStateActivityType) entry.getKey()).ordinal();
            // Ordinals form the key suffix, so reordering the enum constants would attach saved
            // thresholds to different types.
            this.editor.putFloat(decode(true, 285, 10, "", 13).intern() + String.valueOf(ordinal), ((ConfidenceLevelThresholds) entry.getValue()).getEnterConfidence());
            this.editor.putFloat(decode(true, 285, 12, "", 12).intern() + String.valueOf(ordinal), ((ConfidenceLevelThresholds) entry.getValue()).getExitConfidence());
            // Committing inside the loop writes each entry to disk synchronously, so a failure
            // partway leaves the earlier entries already stored.
            this.editor.commit();
        }
    }

    final void saveLocationConfig(UserStateConfig userStateConfig) {
        for (Map.Entry entry : userStateConfig.getLocationConfig().entrySet()) {
            int ordinal = ((UserStateLocationType) entry.getKey()).ordinal();
            // Enter and exit values use the same decode arguments as loadLocationConfig, which
            // keeps the saved and loaded keys aligned.
            this.editor.putFloat(decode(false, 283, 11, "", 13).intern() + String.valueOf(ordinal), ((ConfidenceLevelThresholds) entry.getValue()).getEnterConfidence());
            this.editor.putFloat(decode(true, 283, 5, "", 12).intern() + String.valueOf(ordinal), ((ConfidenceLevelThresholds) entry.getValue()).getExitConfidence());
            this.editor.commit();
        }
    }

    public final CurrentUserState readState() {
        File fileStreamPath = this.service.getFileStreamPath(decode(true, 280, 6, "", 11).intern());
        // A null path and a missing file both mean nothing was saved yet, so a fresh state is
        // returned.
        if (fileStreamPath == null) {
            return new CurrentUserState();
        }
        int i = decodeCarryA + 103;
        decodeCarryB = i % 128;
        if (!fileStreamPath.exists()) {
            return new CurrentUserState();
        }
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        CurrentUserState currentUserState;
        try {
            fileInputStream = this.service.openFileInput(decode(true, 280, 6, "", 11).intern());
            objectInputStream = new ObjectInputStream(fileInputStream);
            currentUserState = (CurrentUserState) objectInputStream.readObject();
        } catch (Exception e) {
            // an unreadable state file falls back to a fresh state
            currentUserState = null;
        } finally {
            // Closing the object stream also closes the file stream beneath it. The nested finally
            // still closes the file stream when the ObjectInputStream constructor failed and left
            // objectInputStream null.
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException e) {
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (currentUserState == null) {
            currentUserState = new CurrentUserState();
        }
        return currentUserState;
    }
}
