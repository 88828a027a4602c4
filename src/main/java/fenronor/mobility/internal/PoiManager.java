/*
 * Keeps one WorkItem per WorkMode and decides, for each new location, whether to fetch points of
 * interest (POIs) for that mode. loadCache fills the states map from files and preferences, so it
 * must run before allLoaded, cancelAll or requestRefresh; those three call states.get and
 * dereference the result. requestRefresh applies a back-off and a distance test, then starts a
 * FetchPoiTask that reports to the callback field. On a non-null result, the callback parses the
 * JSON, saves the list and the fetch location, and passes a location and mode to the Callback
 * given at construction.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.poi.WorkMode;

import android.location.Location;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class PoiManager {
    /**
     * Receives the location chosen in onResult and the mode whose POI list was just replaced.
     */
    public interface Callback {
        void onLocation(Location loc, WorkMode mode);
    }

    private static char[] keys = {};
    private static int counterA = 0;
    private static int counterB = 1;

    private MobilityService service;
    private Callback dispatcher;
    private PoiParser parser;
    private String url;
    private LogManager logger;
    /**
     * The most recent location passed to requestRefresh; onResult dispatches it instead of the
     * fetch location when its timestamp is newer.
     */
    private Location lastLocation;
    /**
     * Empty until loadCache puts exactly one entry for each WorkMode.
     */
    final HashMap<WorkMode, WorkItem> states;

    public PoiManager(MobilityService service, String url,
            PoiParser parser, Callback callback) {
        this.logger = LogManager.getInstance();
        this.lastLocation = null;
        this.states = new HashMap<>(WorkMode.values().length);

        this.service = service;
        this.url = url;
        this.parser = parser;
        this.dispatcher = callback;
    }

    /**
     * Returns false as soon as any mode's store is not flagged dirty. loadCache sets dirty to true
     * in each of its branches, so this returns true once loadCache has completed.
     */
    public final boolean allLoaded() {
        boolean all = true;
        for (WorkMode mode : WorkMode.values()) {
            if (!this.states.get(mode).store.dirty) {
                all = false;
                break;
            }
        }
        return all;
    }

    public final void cancelAll() {
        for (WorkMode mode : WorkMode.values()) {
            // Modes that have never started a fetch have a null listener and are skipped.
            FetchPoiTask task = this.states.get(mode).listener;
            if (task != null) {
                task.cancel(true);
            }
        }
    }

    /**
     * Returns true either while the mode is inside its back-off window or when the distance test
     * calls for a refresh. It still returns true when a fetch is already running and no new task
     * is started.
     */
    public final boolean requestRefresh(Location location, WorkMode mode) {
        boolean updating = false;
        this.lastLocation = location;
        WorkItem work = this.states.get(mode);

        RefreshState st = work.provider;
        // Exponential back-off while earlier requests have not succeeded
        boolean retry = false;
        if (st.attempts != 0) {
            // Capping the exponent at 6 bounds the window: 3 failed attempts give 2^3*15 = 120 ms,
            // and 6 or more give 960 ms.
            int exponent = Math.min(st.attempts, 6);
            retry = System.currentTimeMillis() - st.lastTime < (long) (Math.pow(2.0, exponent) * 15.0);
        }
        updating = retry;
        if (!retry) {
            RefreshState stateProvider = work.provider;
            Location l = stateProvider.store.lastLocation;
            // With no stored fetch location the fetch always goes ahead. Otherwise the move must
            // exceed maxDistance, for example more than 4250 for a source interval of 5.
            boolean shoudRefresh = (l == null) || (l.distanceTo(location) > stateProvider.maxDistance);
            updating = shoudRefresh;
            if (shoudRefresh) {
                boolean mustExecute = true;
                if (work.listener != null) {
                    FetchPoiTask fetchPoiTask = work.listener;
                    AsyncTask.Status status = fetchPoiTask.getStatus();
                    // A PENDING or RUNNING task blocks a second fetch for the same mode, which
                    // keeps listener pointing at the one live task.
                    if (status != AsyncTask.Status.FINISHED) {
                        mustExecute = false;
                    }
                }
                if (mustExecute) {
                    RefreshState provider = work.provider;
                    // Recording the time and counting the attempt here makes the next call back
                    // off. Only a non-null result in onResult resets attempts, so null results
                    // keep widening the window up to its cap.
                    provider.lastTime = System.currentTimeMillis();
                    provider.attempts++;
                    this.logger.log(ServiceLoggingSettings.LogType.POI, decodeRequestMessage().intern(), location, work.store.name);
                    // The task reports to the callback field below, which owns parsing, caching
                    // and dispatch.
                    work.listener = new FetchPoiTask(url, location, work, callback);
                    work.listener.execute(new Void[0]);
                }
            }
        }
        return updating;
    }

    /**
     * Each pass replaces the mode's WorkItem with a new one from TaskFactory. Any earlier item and
     * its task reference are therefore dropped.
     */
    public final void loadCache() {
        for (WorkMode mode : WorkMode.values()) {
            WorkItem taskState = TaskFactory.create(this.service, mode);
            this.states.put(mode, taskState);
            PoiStore storage = taskState.store;
            // The file name is the store name plus a decoded suffix. The save path in onResult
            // builds the same name.
            File file = storage.context.getFileStreamPath(new StringBuilder(storage.name).append(PoiStore.decodeName("").intern()).toString());
            try {
                if (file.exists()) {
                    FileInputStream input = storage.context.openFileInput(new StringBuilder(storage.name).append(PoiStore.decodeName("").intern()).toString());
                    ObjectInputStream stream = new ObjectInputStream(input);
                    // The stored object is the list that onResult serialised with writeObject.
                    List<POI> cachedList = (List) stream.readObject();
                    storage.pois = cachedList;
                    Location loc = new Location("");
                    storage.lastLocation = loc;
                    Location lastLoc = storage.lastLocation;
                    // Coordinates are read back from float preferences and default to 0.0 when
                    // missing, so the restored location has only float precision.
                    double latitude = storage.prefs.getFloat(PoiStore.decodeName("").intern(), 0.0f);
                    lastLoc.setLatitude(latitude);
                    Location lastLoc2 = storage.lastLocation;
                    double longitude = storage.prefs.getFloat(PoiStore.decodeName("").intern(), 0.0f);
                    lastLoc2.setLongitude(longitude);
                    stream.close();
                    input.close();
                    // Marks the store as loaded from cache.
                    storage.dirty = true;
                    LogManager logManager = LogManager.getInstance();
                    ServiceLoggingSettings.LogType logType = ServiceLoggingSettings.LogType.POI;
                    String name = storage.name;
                    logManager.log(logType, name, PoiStore.decodeName("").intern());
                } else {
                    storage.dirty = true;
                }
            } catch (Exception e) {
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.POI, storage.name, PoiStore.decodeName("").intern(), e.getMessage());
                // A file that could not be read is deleted, so the next call finds no file and
                // takes the else branch.
                if (file.exists()) {
                    file.delete();
                }
                storage.dirty = true;
            }
        }
    }

    /**
     * Handles a completed fetch for one WorkItem. A null JSON string is only logged, which leaves
     * attempts unchanged so the back-off keeps growing.
     */
    private final FetchPoiTask.FetchCallback callback = new FetchPoiTask.FetchCallback() {
        private static byte[] encoded = {};
        private static int lengthBase = 115;
        private static int charBase = -1477067203;
        private static int indexBase = -1315943866;
        private static int stepA = 0;
        private static int stepB = 1;

        @Override
        public final void onResult(String jsonString, Location location,
                                   WorkItem item) {
            switch (jsonString != null ? 76 : 0) {
            case 76:
                RefreshState st = item.provider;
                // Any non-null response counts as success for back-off purposes, even if parsing
                // later yields an empty list.
                st.attempts = 0;
                // parsePois returns null for empty text and an empty list on a JSON error. The
                // null case is stored below as an empty list.
                List<POI> pois = PoiParser.parsePois(jsonString);
                PoiManager poiManager = PoiManager.this;
                poiManager.logger.log(ServiceLoggingSettings.LogType.POI,
                        decode(-93, (byte) 121, 1315943885, (short) -34).intern(), item.mode,
                        decode(-103, (byte) 41, 1315943906, (short) 60).intern(), pois == null ? 0 : pois.size());

                PoiStore storage = item.store;
                // Storing the fetch location moves the origin for requestRefresh's distance test.
                storage.lastLocation = location;
                if (pois != null) {
                    storage.pois = pois;
                } else {
                    storage.pois = Collections.emptyList();
                }
                try {
                    // Mode 0 overwrites the per-mode cache file that loadCache reads back.
                    FileOutputStream output = storage.context.openFileOutput(new StringBuilder(storage.name).append(PoiStore.decodeName("").intern()).toString(), 0);
                    ObjectOutputStream outputstream = new ObjectOutputStream(output);
                    outputstream.writeObject(storage.pois);
                    outputstream.close();
                    output.close();
                    // Each coordinate is committed in its own preferences edit and narrowed to
                    // float, matching the getFloat reads in loadCache.
                    storage.prefs.edit().putFloat(PoiStore.decodeName("").intern(), (float) storage.lastLocation.getLatitude()).commit();
                    storage.prefs.edit().putFloat(PoiStore.decodeName("").intern(), (float) storage.lastLocation.getLongitude()).commit();
                } catch (Exception e) {
                    LogManager logManager = LogManager.getInstance();
                    ServiceLoggingSettings.LogType logType = ServiceLoggingSettings.LogType.POI;
                    String name = storage.name;
                    logManager.log(logType, PoiStore.decodeName("").intern(), name, e.getMessage());
                }
                // If the device has reported a newer location since the fetch started, that one is
                // dispatched instead of the fetch location.
                Location loc = lastLocation != null && lastLocation.getTime() > location.getTime() ? lastLocation : location;
                dispatcher.onLocation(loc, item.mode);
                break;
            default:
                PoiManager.this.logger.log(ServiceLoggingSettings.LogType.POI, decode(-95, (byte) 46, 1315943866, (short) -57).intern());
                break;
            }
        }

        // Builds a string character by character. Its length is lengthKey plus lengthBase, and a
        // sum of -1 means the length is read from the encoded table instead. The first character
        // comes from a constant sum, and each later one is the previous character plus (table byte
        // plus addend) XOR mask, with the table read backwards from position.
        private static String decode(int lengthKey, byte mask, int index, short addend) {
            StringBuilder builder = new StringBuilder();
            int length = lengthKey + lengthBase;
            int fromTable = length == -1 ? 1 : 0;
            if (fromTable != 0) {
                if (encoded != null) {
                    int step = stepB + 11;
                    stepA = step % 128;
                    length = (byte) (encoded[indexBase + index] + lengthBase);
                } else {
                    length = (short) (((short[]) null)[indexBase + index] + lengthBase);
                }
            }
            if (length > 0) {
                int step = stepB + 59;
                stepA = step % 128;
                int position = index + length - 2 + indexBase + fromTable;
                char current = (char) (1477067283 + charBase);
                builder.append(current);
                for (int count = 1; count < length; count++) {
                    if (encoded == null) {
                        current = (char) (((short) (((short[]) null)[position] + addend) ^ mask) + current);
                    } else {
                        int loopStep = stepA + 41;
                        stepB = loopStep % 128;
                        current = (char) (((byte) (encoded[position] + addend) ^ mask) + current);
                    }
                    builder.append(current);
                    position--;
                }
            }
            return builder.toString();
        }
    };

    /**
     * Copies a slice of keys chosen by params. When bytes is present, each character becomes twice
     * the source value, plus one if its flag byte is 1, minus the previous result. The array is
     * then rotated left by rotation places and every character is lowered by shift.
     */
    private static String decodeRequestMessage() {
        try {
            int[] params = {};
            byte[] bytes = "".getBytes("");
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(keys, start, source, 0, length);
            char[] chars;
            if (bytes != null) {
                chars = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    int step = counterA + 85;
                    counterB = step % 128;
                    if (bytes[i] == 1) {
                        chars[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        chars[i] = (char) ((source[i] << 1) - previous);
                    }
                    previous = chars[i];
                }
            } else {
                chars = source;
            }
            if (rotation > 0) {
                int step = counterB + 69;
                counterA = step % 128;
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // The first rotation characters move to the end and the rest shift to the front;
                // for length 5 and rotation 2, "abcde" becomes "cdeab".
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            if (shift > 0) {
                int step = counterA + 79;
                counterB = step % 128;
                for (int i = 0; i < length; i++) {
                    chars[i] -= shift;
                }
            }
            return new String(chars);
        } catch (Throwable thrown) {
            // The caught Throwable is rethrown as it is, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Type erasure makes the cast unchecked, so checked exceptions escape without a throws clause.
     * The RuntimeException return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
