/*
 * Receives Google Play services activity-recognition results on the IntentService worker thread.
 * It turns the most probable activity and five per-activity confidences into extras on a new
 * intent, then starts a service in this app's package with that intent. Every text this class uses
 * is rebuilt at run time by decodeString from the shared byte table: the worker name, the action,
 * the target class, the extra keys, the activity labels and the log text. getActivityName and
 * onHandleIntent both rely on decodeString, which only reads the table and keeps no state.
 */
package fenronor.pd.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {
    private static int unusedSeed = 193;

    /**
     * Each byte minus 5 is the step from one decoded character to the next. Single entries are
     * also read as numeric arguments by the constructor and both methods, so changing any byte
     * changes several texts at once.
     */
    private static final byte[] encodedStrings = new byte[] {
        110, 45, 45, -6, 10, -10, 28, -12, 8, 6, -1, 14, -2, 7, 22, 12, 7, -1, -29, 49,
        4, -3, 8, 0, 6, 14, -6, 7, 6, -6, 8, 5, -36, 49, 4, -3, 8, 0, 6, 14, -6, 7, 6, -6, 8, 5, -6, 8, 13, -44, 49,
        4, -3, 8, 0, 6, 14, -6, 7, 4, -10, 12, 14, 5, 10, -2, 2, 8, 6, 13, -4, 17, 4, -3, 8, 0, 6, 14, -6, 7, 10,
        -4, -6, 4, -10, 8, 12, -1, 27, -17, 14, -2, -6, 8, 13, -6, 10, -2, 3, 22, -42, 49, 4, -3, 8, 0, 6, 14, -6,
        7, 18, -8, 11, 13, -3, -52, 71, -7, -49, 74, -9, 18, 9, -8, -1, 7, -50, 36, 39, -8, 12, 8, 2, 16, 10, -33,
        23, 18, 9, -8, -1, 7, -8, 17, -3, 14, 5, 10, -44, 49, 4, -3, 8, 0, 6, 14, -6, 7, 18, -8, 11, 13, -3, -52,
        71, -7, -49, 74, -9, 18, 9, -8, -1, 7, -50, 24, 7, 22, -6, 18, -8, 16, 10, 11, -5, 0, -7, 2, 24, -10, 7, 22,
        -6, 18, -8, 16, 10, -84, 83, -8, 17, -3, -64, 51, 6, 4, -4, -32, 6, 5, 5, 5, 7, 22, -6, 18, -8, 16, 10
    };

    public ActivityRecognitionIntentService() {
        // IntentService needs a name for its worker thread; decodeString builds it with a length
        // of 33 minus the stride argument.
        super (decodeString (-encodedStrings[207], encodedStrings[175] + 1, 208));
    }

    /**
     * UNKNOWN and every unlisted type fall through to identical decodeString arguments, so they
     * return the same label.
     */
    private String getActivityName (int type) {
        switch (type) {
        case DetectedActivity.IN_VEHICLE:
            return decodeString (encodedStrings[128] + 1, encodedStrings[136], encodedStrings[23]);
        case DetectedActivity.ON_BICYCLE:
            return decodeString (encodedStrings[1] + 1, encodedStrings[136], 79);
        case DetectedActivity.ON_FOOT:
            return decodeString (encodedStrings[1] + 1, encodedStrings[88] - 1, 55);
        case DetectedActivity.STILL:
            return decodeString (-encodedStrings[126], encodedStrings[6], encodedStrings[128] - 1);
        case DetectedActivity.UNKNOWN: {
            // Shifting a non-negative key right by one halves it, so the label's length comes from
            // the same table entry as its first character.
            int key = -encodedStrings[115];
            return decodeString (key, key >>> 1, 61);
        }
        case DetectedActivity.TILTING:
            return decodeString (encodedStrings[203], encodedStrings[88] - 1, 88);
        default: {
            int key = -encodedStrings[115];
            return decodeString (key, key >>> 1, 61);
        }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are only logged; nothing is forwarded.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult
                    .extractResult(intent);
            DetectedActivity mostProbableActivity = result
                    .getMostProbableActivity();
            int mostProbConfidence = mostProbableActivity.getConfidence();
            int mostProbType = mostProbableActivity.getType();
            String mostProbName = getActivityName(mostProbType);

            // Every confidence is read whichever type won, so the receiver gets all five values
            // and not only the winning one.
            int inVehicleConfidence = result.getActivityConfidence(DetectedActivity.IN_VEHICLE);
            int onBicycleConfidence = result.getActivityConfidence(DetectedActivity.ON_BICYCLE);
            int onFootConfidence = result.getActivityConfidence(DetectedActivity.ON_FOOT);
            int stillConfidence = result.getActivityConfidence(DetectedActivity.STILL);
            int tiltingConfidence = result.getActivityConfidence(DetectedActivity.TILTING);

            // The intent carries both an action and an explicit class in this app's package, so
            // startService reaches that one component.
            Intent pulse = new Intent(decodeString (-encodedStrings[207],
                    encodedStrings[23], encodedStrings[23] | 0x9a));
            pulse.setClassName(getPackageName(), decodeString (-encodedStrings[207], encodedStrings[23], encodedStrings[23] | 0x6a));
            // The extra keys are decoded texts too, and the receiving side must read the same
            // texts, so these arguments cannot change on their own.
            pulse.putExtra(decodeString (34, encodedStrings[136], 67), mostProbConfidence);
            pulse.putExtra(decodeString (encodedStrings[203],
                    -encodedStrings[18], 76), mostProbType);
            pulse.putExtra(decodeString (encodedStrings[1],
                    -encodedStrings[18], 138), mostProbName);
            pulse.putExtra(decodeString (34, 20, 94),
                    inVehicleConfidence);
            pulse.putExtra(decodeString (-encodedStrings[135],
                    encodedStrings[110] + 1, encodedStrings[112]), onBicycleConfidence);
            pulse.putExtra(decodeString (encodedStrings[127] + 1,
                    encodedStrings[110] + 1, 141), onFootConfidence);
            pulse.putExtra(decodeString (-encodedStrings[126],
                    encodedStrings[110], encodedStrings[175]), stillConfidence);
            pulse.putExtra(decodeString (encodedStrings[203],
                    encodedStrings[203] & 0x5f, -encodedStrings[100]), tiltingConfidence);
            startService(pulse);
        } else
            Log.e(decodeString (encodedStrings[23], encodedStrings[23] | 0x1e, encodedStrings[122]), decodeString (-encodedStrings[207],
                    encodedStrings[4], encodedStrings[4] | 0xb0));
    }
    /**
     * Builds a string of 33 - stride characters. The first character is key + 65, and each later
     * one is the previous one plus encodedStrings[c] - 5, with c starting at initialState + 4 and
     * advancing one byte per character. String(byte[], int) with high byte 0 maps each byte to the
     * char with the same low 8 bits. The result is interned, so equal texts share one instance.
     */
    private static String decodeString (int key, final int stride, final int initialState) {
        final byte[] strings = encodedStrings;
        key += 65;
        // stride must stay below 33: at 33 the first write overruns an empty array, and above 33
        // the allocation throws NegativeArraySizeException.
        final int size = 33 - stride;
        final byte[] decodedString = new byte[size];
        int index = 0, c = initialState + 4;

        if (strings == null) {
            c++;
            key = size + key - 5;
        }

        while (true) {
            // The character is stored before the next delta is read, so a string of n characters
            // consumes only n - 1 table entries.
            decodedString[index++] = (byte)key;
            if (index == size) return new String (decodedString, 0).intern();
            // Bytes are signed, so any table value below 5 steps downward; key is truncated to 8
            // bits only at the cast above.
            key = strings[c++] + key - 5;
        }
    }
}
