/*
 * Stores accelerometer label data in a private file of the service and reads it back as JSON.
 * formatLabelBlock turns one labelled sample list into a text block: a marker line, a line holding
 * the first timestamp, label and mode, then one line per sample. loadLabels reads that file
 * through the service. parseLabels splits it into lines and groups each block into a JSON object
 * with time, label, mode and a sample array built by parseRecord; all blocks are collected under a
 * single key. deleteStoredFile removes the same file, and every text constant comes from decode.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.accelerometerlabeling.AccelerometerLabelingImpl;
import fenronor.pd.service.accelerometerlabeling.Label;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleFileStore {

    // Encoded string table read by decode
    private static char[] table = {};

    /**
     * Mixed into every char that decode produces, together with the char index and the mask given
     * for each call.
     */
    private static long key = -7413464104682537260L;

    /**
     * Supplies the file open and delete calls, so the store works only inside that service's file
     * space.
     */
    MobilityService service;

    public SampleFileStore(MobilityService service) {
        this.service = service;
    }

    // Builds a block marker, a metadata line and one line per sample
    static String formatLabelBlock(ArrayList list, Label label, AccelerometerLabelingImpl.ActivationMode mode) {
        StringBuilder builder = new StringBuilder();
        builder.append(decode(12, '\0', 0).intern()).append(decode(1, '\0', 12).intern());
        // Reads the timestamp of the first sample, so an empty list throws
        // IndexOutOfBoundsException before any text is returned.
        builder.append(((AccelerometerSample) list.get(0)).timestamp).append(decode(1, '\u5c78', 13).intern()).append(label.name())
                .append(decode(1, '\u5c78', 13).intern()).append(mode.name()).append(decode(1, '\0', 12).intern());
        for (Object sample : list) {
            builder.append(((AccelerometerSample) sample).toRecordString()).append(decode(1, '\0', 12).intern());
        }
        // The substring runs from 0 to the full length, so it returns the same text as the
        // builder.
        return builder.toString().substring(0, builder.toString().length());
    }

    // Returns null when the file is missing or cannot be read
    public final JSONObject loadLabels() {
        // Stays null when the file is missing or reading fails, and also when parseLabels returns
        // null.
        JSONObject object = null;
        try {
            // Uses the same file-name arguments as deleteStoredFile, so both act on one file.
            FileInputStream stream = this.service.openFileInput(decode(16, '\u75dd', 14).intern());
            String content = PlatformUtils.readStream(stream);
            stream.close();
            object = parseLabels(content);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return object;
    }

    static String decode(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is the table char XOR (i * key) XOR mask, computed in long arithmetic and
            // narrowed to char, so only the low 16 bits count. At i = 0 the key term is 0, and the
            // char is just table[offset] XOR mask.
            chars[i] = (char) (table[offset + i] ^ i * key ^ mask);
        }
        return new String(chars);
    }

    private static JSONObject parseLabels(String content) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            Iterator<String> iterator = Arrays.asList(content.split(decode(1, '\0', 12).intern())).iterator();
            // The first line is read before the loop; in text written by formatLabelBlock it is a
            // block marker, which the loop's first pass skips.
            String line = iterator.next();
            if (line == null) {
                return null;
            }
            while (iterator.hasNext()) {
                // When a marker is found, the line after it is the metadata line, which the next
                // pass reads as time, label and mode.
                if (decode(12, '\0', 0).intern().equals(line)) {
                    // skip the block marker, the metadata line follows
                    line = iterator.next();
                    continue;
                }
                JSONObject label = new JSONObject();
                // A metadata line with fewer than three fields throws
                // ArrayIndexOutOfBoundsException, which the JSONException handler here does not
                // catch.
                String[] parts = line.split(decode(1, '\u5c78', 13).intern());
                String time = parts[0];
                String labelName = parts[1];
                String modeName = parts[2];
                label.put(decode(15, '\u38c3', 30).intern(),
                        String.format(Locale.US, decode(4, '\0', 45).intern(),
                        Double.valueOf(Long.parseLong(time) / 1000.0)));
                label.put(decode(5, '\ub16f', 49).intern(), labelName);
                label.put(decode(4, '\u7824', 54).intern(), modeName);
                JSONArray samples = new JSONArray();
                line = iterator.next();
                // read sample lines until the next block marker or the end
                while (true) {
                    JSONObject sample = parseRecord(line);
                    // Lines without exactly 16 fields give null and are dropped without a log
                    // entry.
                    if (sample != null) {
                        samples.put(sample);
                    }
                    if (iterator.hasNext()) {
                        line = iterator.next();
                        if (!decode(12, '\0', 0).intern().equals(line)) {
                            continue;
                        }
                    }
                    break;
                }
                label.put(decode(7, '\u4f8b', 58).intern(), samples);
                array.put(label);
            }
            object.put(decode(7, '\u4023', 65).intern(), array);
            return object;
        } catch (JSONException e) {
            // A JSON error is logged and turned into null, which loadLabels passes on like a
            // missing file.
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(38, '\u25c5', 72).intern(), e);
            return null;
        }
    }

    // Returns null unless the line has exactly 16 fields
    private static JSONObject parseRecord(String line) throws JSONException {
        String[] fields = line.split(decode(1, '\u5c78', 13).intern());
        JSONObject object;
        if (fields.length == 16) {
            object = new JSONObject();
            // parseRecord skips field 4. Number parse errors are not JSONExceptions, so they reach
            // the caller of parseLabels.
            object.put(decode(1, '\0', 110).intern(), Float.parseFloat(fields[0]));
            object.put(decode(1, '\u3d33', 111).intern(), Float.parseFloat(fields[1]));
            object.put(decode(1, '\0', 112).intern(), Float.parseFloat(fields[2]));
            // Field 3 is kept as a long, while fields 7, 11 and 15 are turned into seconds text in
            // the same way as the block time.
            object.put(decode(13, '\0', 113).intern(), Long.parseLong(fields[3]));
            object.put(decode(11, '\0', 126).intern(), Float.parseFloat(fields[5]));
            object.put(decode(11, '\uc539', 137).intern(), Float.parseFloat(fields[6]));
            object.put(decode(13, '\ufe49', 148).intern(),
                    String.format(Locale.US, decode(4, '\0', 45).intern(),
                    Double.valueOf(Long.parseLong(fields[7]) / 1000.0)));
            object.put(decode(3, '\uc122', 161).intern(), Float.parseFloat(fields[8]));
            object.put(decode(4, '\0', 164).intern(), Float.parseFloat(fields[9]));
            object.put(decode(3, '\u7d25', 168).intern(), Float.parseFloat(fields[10]));
            object.put(decode(12, '\0', 171).intern(),
                    String.format(Locale.US, decode(4, '\0', 45).intern(),
                    Double.valueOf(Long.parseLong(fields[11]) / 1000.0)));
            object.put(decode(8, '\u40ef', 183).intern(), Float.parseFloat(fields[12]));
            object.put(decode(5, '\0', 191).intern(), Float.parseFloat(fields[13]));
            object.put(decode(7, '\uc8e6', 196).intern(), Float.parseFloat(fields[14]));
            object.put(decode(19, '\uf820', 203).intern(),
                    String.format(Locale.US, decode(4, '\0', 45).intern(),
                    Double.valueOf(Long.parseLong(fields[15]) / 1000.0)));
        } else {
            object = null;
        }
        return object;
    }

    public final void deleteStoredFile() {
        try {
            this.service.deleteFile(decode(16, '\u75dd', 14).intern());
        } catch (Exception e) {
            // Any failure is only logged here, so the caller gets no sign that the file may still
            // exist.
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(44, '\u89e3', 260).intern());
        }
    }
}
