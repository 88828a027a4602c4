/*
 * Turns a stream of locations into a smoothed current POI and tells registered listeners when it
 * changes or its score moves. onLocation maps the movement state to a WorkMode and asks the
 * PoiManager to refresh its POI lists. If the PoiManager declines, a PoiScoreTask starts only when
 * the MovementDetector reports a significant move. detectorCallback, which is handed to the
 * PoiManager, can also start a task. Each task's scores go to clusterCallback, which keeps a
 * three-minute window of samples in the shared PoiSmoother, picks the best POI, compares it with
 * the one held in LastPoiStore, notifies listeners and persists the new choice.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.EmptyPoi;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.poi.WorkMode;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LocationPoiTracker {
    private static boolean strictMode = true;
    private static boolean useBytes = true;
    /**
     * decodeText reads characters from this table at index byte + 127 and subtracts offset from
     * each one.
     */
    private static char[] charTable = new char[]{
    };
    private static int offset = 167;
    /**
     * Holds only the most recently started scoring task, so that task is the only one onLocation
     * or startTask can later cancel.
     */
    public PoiScoreTask currentTask = null;
    /**
     * Holds Listener instances. HashSet order is unspecified, so listeners are called in no fixed
     * order.
     */
    public HashSet listeners;
    private MovementDetector visitCache;
    private EmptyHolder history;
    private LastPoiStore poiState;
    public PoiManager detector;
    private final String url;
    private LogManager logger;
    private final PoiScoreTask.ScoreCallback clusterCallback;
    private PoiManager.Callback detectorCallback;
    private PoiSmoother smoother;

    /**
     * Calls onPoiChanged on every listener; the loop body sits in the for update clause.
     * clusterCallback passes the POI being left, not the new one. Adding or removing listeners
     * during the loop would throw ConcurrentModificationException.
     */
    static void postPoiChanged(LocationPoiTracker tracker, POI poi)
    {

        for (Iterator iterator = tracker.listeners.iterator(); iterator.hasNext(); ((Listener)iterator.next()).onPoiChanged(poi));
    }

    static void postPoiScored(LocationPoiTracker tracker, POI poi, float f)
    {
        for (Iterator iterator = tracker.listeners.iterator(); iterator.hasNext(); ((Listener)iterator.next()).onPoiScored(poi, f));

    }

    /**
     * Order matters here: detectorCallback must exist before the PoiManager is built with it, and
     * poiState must be loaded before the smoother, which is seeded with the last stored POI and
     * weight.
     */
    public LocationPoiTracker(MobilityService mobilityservice, String s)
    {
        currentTask = null;
        visitCache = null;
        poiState = null;
        detector = null;
        logger = LogManager.getInstance();
        clusterCallback = new PoiScoreTask.ScoreCallback() {
            private static final int xorKey = 61918954;

            @Override
            public final void onResult(Map scores, long timestamp) {
                // The held weight decays by 10% on every result, so a held POI slowly becomes
                // easier to replace. For example, 0.6 becomes 0.54.
                smoother.weight *= 0.9F;
                // Drops samples older than 180000 ms relative to this result. It stops at the
                // first recent one, which relies on samples being appended in time order. At
                // timestamp 200000, a sample from 10000 is 190000 old and is removed.
                for (PoiSmoother.Sample sample = (PoiSmoother.Sample) smoother.samples.peek(); sample != null; sample = (PoiSmoother.Sample) smoother.samples.peek()) {
                    if (sample != null) {
                        if (timestamp - sample.time > 180000L) {
                            smoother.samples.poll();
                        } else break;
                    } else break;
                }

                // When nothing scored, an EmptyPoi sample with weight 1 is added, so "no POI"
                // competes with real POIs inside the window.
                if (scores.isEmpty()) {
                    smoother.samples.add(new PoiSmoother.Sample(new EmptyPoi(), timestamp, 1.F));
                } else {
                    for (Iterator scoreIterator = scores.entrySet().iterator(); scoreIterator.hasNext();) {
                        java.util.Map.Entry score = (java.util.Map.Entry)scoreIterator.next();
                        smoother.samples.add(new PoiSmoother.Sample((POI)score.getKey(), timestamp, ((Float)score.getValue()).floatValue()));
                    }
                }

                // Groups the window's weights by POI, using POI equals and hashCode, for bestPoi
                // to average.
                HashMap weightsByPoi = new HashMap();
                for (Iterator sampleIterator = smoother.samples.iterator(); sampleIterator.hasNext();) {
                    PoiSmoother.Sample item = (PoiSmoother.Sample)sampleIterator.next();
                    POI p = item.poi;
                    List list;
                    if (!weightsByPoi.containsKey(p)) {
                        list = new ArrayList();
                        weightsByPoi.put(p, list);
                    } else {
                        list = (List)weightsByPoi.get(p);
                    }
                    list.add(Float.valueOf(item.weight));
                }

                Pair bestPair = PoiSmoother.bestPoi(weightsByPoi);
                POI newPoiTmp = (POI)bestPair.first;
                float newWeightTmp = ((Float)bestPair.second).floatValue();
                POI newPoi = null;
                float newWeight = 1.F;
                // A candidate replaces the held POI only if it beats the decayed weight strictly.
                // If the held weight is 0.54, a candidate at 0.55 wins and one at 0.54 does not.
                if (newWeightTmp > smoother.weight)
                {
                    smoother.poi = newPoiTmp;
                    smoother.weight = newWeightTmp;
                    newPoi = newPoiTmp;
                    newWeight = newWeightTmp;
                } else
                {
                    newPoi = smoother.poi;
                    newWeight = smoother.weight;
                }
                // EmptyPoi is reported to the rest of this method as null with weight 1.
                if (newPoi.isEmptyPoi()) {
                    newPoi = null;
                    newWeight = 1.F;
                }
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.POI_SMOOTHING, PoiSmoother.decodeString("").intern(), PoiSmoother.decodeString("").intern(), smoother.poi, smoother.weight, TextUtils.join(PoiSmoother.decodeString("").intern(), smoother.samples));

                Pair p = new Pair(newPoi, newWeight);
                POI newPoi1 = (POI)p.first;
                float newWeight1 = ((Float)p.second).floatValue();
                // lastDistance holds the weight that was last reported, not a distance.
                POI oldPoi = poiState.lastPoi;
                float oldWeight = poiState.lastDistance;
                logger.log(ServiceLoggingSettings.LogType.POI, (new StringBuilder()).append(decode("", "", "", '\0', -1650674398).intern()).append((newPoi1 != null ? newPoi1.toString() : decode("", "", "", '\u5580', 0).intern())).append(decode("", "", "", '\u8b12', 248475416).intern()).append(newWeight1).append(decode("", "", "", '\uadcb', 0).intern()).toString(), (new StringBuilder()).append(decode("", "", "", '\0', 2118469795).intern()).append((oldPoi != null ? oldPoi.toString() : decode("", "", "", '\u5580', 0).intern())).append(decode("", "", "", '\u8b12', 248475416).intern()).append(oldWeight).append(decode("", "", "", '\u0a0b', 2071355344).intern()).toString());
                // Nothing happens when both old and new are null. If the ids differ, listeners get
                // onPoiChanged with the old POI, then onPoiScored with the new one. If the id is
                // the same, only a weight change above 0.01 is reported. Losing a POI sends only
                // onPoiChanged, and gaining one sends only onPoiScored.
                if (oldPoi != null || newPoi1 != null)
                {
                    if (oldPoi != null && newPoi1 != null)
                        if (oldPoi.getId() != newPoi1.getId())
                        {

                            postPoiChanged(LocationPoiTracker.this, oldPoi);
                            postPoiScored(LocationPoiTracker.this, newPoi1, newWeight1);
                        } else
                        if (Math.abs(oldWeight - newWeight1) > 0.01)
                            postPoiScored(LocationPoiTracker.this, newPoi1, newWeight1);
                    if (oldPoi != null && newPoi1 == null)
                    {

                        postPoiChanged(LocationPoiTracker.this, oldPoi);
                    } else
                    if (oldPoi == null && newPoi1 != null)
                    {
                        postPoiScored(LocationPoiTracker.this, newPoi1, newWeight1);
                    }
                    LastPoiStore store = poiState;
                    // only store when the POI or its weight actually changed
                    if ((store.lastPoi == null || newPoi1 == null || newPoi1.getId() != store.lastPoi.getId()
                            || store.lastDistance != newWeight1) && (store.lastPoi != null || newPoi1 != null)) {
                        // Both fields are set before save(), so the saved pair always matches the
                        // state listeners were just told about.
                        store.lastPoi = newPoi1;
                        store.lastDistance = newWeight1;
                        store.save();
                    }
                }
            }

            // Produces a string as long as data. Each character is XORed with one of four state
            // characters, advanced per index by KeyStream.advance, and then with xorKey; the cast
            // keeps the low 16 bits.
            private String decode(String seed, String data, String keyText, char seedMask, int keyOffset) {
                char[] keyChars = keyText.toCharArray();
                char[] dataChars = data.toCharArray();
                char[] state = seed.toCharArray().clone();
                char[] keyState = keyChars.clone();
                state[0] ^= seedMask;
                keyState[2] += (char) keyOffset;
                int length = dataChars.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    KeyStream.advance(state, keyState, i);
                    out[i] = (char) ((long) (dataChars[i] ^ state[(i + 3) % 4]) ^ xorKey);
                }
                return new String(out);
            }

        };
        // Lets the PoiManager start a scoring task for a location and mode of its choosing.
        detectorCallback = new PoiManager.Callback() {
            @Override
            public final void onLocation(Location location, WorkMode workmode) {
                startTask(location, workmode);
            }
        };
        listeners = new HashSet();
        url = s;
        history = new EmptyHolder();
        visitCache = new MovementDetector();
        detector = new PoiManager(mobilityservice, url, new PoiParser(), detectorCallback);
        poiState = new LastPoiStore(mobilityservice);
        smoother = new PoiSmoother(poiState.lastPoi, poiState.lastDistance);

    }

    /**
     * Does nothing until every PoiManager list is loaded. When requestRefresh accepts, any
     * unfinished task, which works on the old POI list copy, is cancelled and no task starts here.
     * Otherwise a task starts only on a significant move.
     */
    public final void onLocation(Location location, int movementState) {
        if (detector.allLoaded()) {
            WorkMode workmode = modeFor(movementState);
            boolean canUpdate = detector.requestRefresh(location, workmode);

            if (canUpdate) {
                if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED)
                    currentTask.cancel(true);
            } else {
                if (visitCache.isSignificantMove(location)) {
                    startTask(location, workmode);

                }
            }
        }
    }


    /**
     * States 1, 2 and 3 map to MOVING; every other value, including 0 and negative ones, maps to
     * DEFAULT.
     */
    private static WorkMode modeFor(int movementState)
    {
        WorkMode workmode;
        switch (movementState) {
            case 1:
            case 2:
            case 3:
               workmode = WorkMode.MOVING;
                return workmode;
        }
        workmode = WorkMode.DEFAULT;
        return workmode;
    }

    /**
     * Each task gets its own copy of the mode's POI list, so later changes to the store do not
     * affect a running task. On API 11 and above, tasks queue on SERIAL_EXECUTOR and run one after
     * another without cancelling earlier ones. Below that, an unfinished task is cancelled first.
     */
    private void startTask(Location location, WorkMode workmode) {
        logger.log(ServiceLoggingSettings.LogType.POI, decodeText("").intern(), location, workmode.name());
        if (Build.VERSION.SDK_INT >= 11) {
            currentTask = new PoiScoreTask(history, location, new ArrayList(detector.states.get(workmode).store.pois), clusterCallback);
            currentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        } else {
            if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                currentTask.cancel(true);
            }
            currentTask = new PoiScoreTask(history, location, new ArrayList(detector.states.get(workmode).store.pois), clusterCallback);
            currentTask.execute(new Void[0]);
        }
    }


    /**
     * Returns a copy, so callers can change the list without touching the PoiManager's store.
     */
    public final ArrayList<POI> getPois(int movementState) {
        PoiManager poimanager = detector;
        WorkMode workmode = modeFor(movementState);
        return new ArrayList(poimanager.states.get(workmode).store.pois);
    }

    /**
     * In the useBytes branch, the bytes are read from last to first, so the output is reversed.
     * Byte value b becomes charTable[b + 127] - offset; for example, byte 0 reads index 127.
     */
    private static String decodeText(String text) {
        char result[];
        char clonedTab[];
        int tableConstant;
        byte decodedBytes[];
        try {
            decodedBytes = text.getBytes("");
        } catch (UnsupportedEncodingException ex) {
            throw rethrow(ex);
        }
        clonedTab = charTable;
        tableConstant = offset;
        if (!useBytes && !strictMode) {
            result = new char[((int[]) null).length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (char) (clonedTab[((int[]) null)[(result.length - 1) - i] - 127] - tableConstant);
            }
        } else if (!useBytes) {
            result = new char[((Object[]) null).length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (char) (clonedTab[((char[]) null)[(result.length - 1) - i] - 127] - tableConstant);
            }
        } else {
            result = new char[decodedBytes.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (char) (clonedTab[(int) decodedBytes[(result.length - 1) - i] + 127] - tableConstant);
            }
        }
        return new String(result);
    }

    // rethrows a checked exception without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because the return type is RuntimeException, a caller can write throw rethrow(ex) to
        // satisfy the compiler, while the original checked exception propagates unchanged.
        throw (T) thrown;
    }

    /**
     * onPoiChanged receives the POI being left. onPoiScored receives the current POI and its
     * smoothed weight.
     */
    public static interface Listener {
        public abstract void onPoiChanged(POI poi);
        public abstract void onPoiScored(POI poi, float weight);
    }

}
