/*
 * Infers a user's home and work places from Wi-Fi scan results and location fixes, and keeps a
 * home/work/neutral state in shared settings. onScanResults re-clusters the scanned access point
 * ids at most about once an hour, stores the top two clusters as home and work, and then moves the
 * state by intersecting the scan with each place's stored ids. updateHomeProximity uses plain
 * distance checks to enter home or work while the state is neutral. onLocationUpdate fires the
 * listener when the last clustering run is between 60 and 75 minutes old. All methods share the
 * same settings store, so the order of these calls decides the state they see.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.common.Point;
import fenronor.pd.service.userstate.EventSource;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlaceTracker {
    /**
     * Character table that decodeString reads by offset; each call reads `len` entries starting at
     * `offset`.
     */
    private static char[] xorKeys = {};
    private static long xorMultiplier = 6204338672599209849L;
    // Counters updated along some paths; never read for decisions
    private static int cursorA = 0;
    private static int cursorB = 1;
    /**
     * Receives the HOME_PROXIMITY, WORK_PROXIMITY, AT_HOME and AT_WORK events, with 1.0f for
     * arrival and 0.0f for departure.
     */
    private UserStateManager2 reporter;
    private VisitStore deviceState;
    public SystemTimeProvider clock;
    /**
     * Shared settings holding the state text, the home and work id sets and points, the flags, and
     * the last clustering time; every method here reads or writes it.
     */
    public SettingsStore2 prefs;
    private StateListener noopListener;
    private StateListener listener;
    /**
     * Built over the same store, settings and clock as this tracker, so clustering and state
     * checks see the same data.
     */
    private PlaceClusterer processor;
    private UserProfileManager config;

    /**
     * The no-op listener is assigned first, and the supplied listener then replaces it at the end
     * of construction.
     */
    public PlaceTracker(MobilityService service, UserStateManager2 reporter, StateListener stateListener, UserProfileManager config) {
        this.noopListener = new StateListener() {
            @Override
            public void onEvent() {
            }

            @Override
            public boolean isEnabled() {
                // Reporting disabled makes onScanResults skip its state dump.
                return false;
            }
        };
        this.listener = this.noopListener;
        this.reporter = reporter;
        this.deviceState = VisitStore.getInstance(service);
        this.prefs = SettingsStore2.getInstance(service);
        this.clock = new SystemTimeProvider();
        this.processor = new PlaceClusterer(this.deviceState, this.prefs, this.clock);
        this.config = config;
        this.listener = stateListener;
    }

    /**
     * Builds each output char from xorKeys[offset + i] XOR (i * xorMultiplier), cut to a char and
     * then XORed with `initial`. The output is fully determined by its three arguments, so calls
     * with the same arguments give the same interned string, which lets the state comparisons
     * below match what setStateHome and setStateWork wrote.
     */
    private static String decodeString(int len, char initial, int offset) {
        char[] out = new char[len];
        int i = 0;
        while (true) {
            switch (i < len ? 19 : 55) {
                case 55:
                    return new String(out);
                default:
                    out[i] = (char) ((int) (((long) xorKeys[offset + i]) ^ (((long) i) * xorMultiplier)));
                    out[i] = (char) (out[i] ^ initial);
                    i++;
                    break;
            }
        }
    }

    /**
     * Returns the stored state text that setStateHome, setStateWork and onScanResults write.
     */
    public final String getState()  {
        return prefs.getStoredText();
    }

    public final String getHomeSummary() {
        return prefs.getStoredSet().toString();
    }

    public final String getWorkSummary() {
        return prefs.getSecondStoredSet().toString();
    }

    /**
     * Fires the listener only inside a 15-minute window that opens one hour after the last
     * clustering run, and sets the fifth flag, which the next clustering run clears.
     */
    public final void onLocationUpdate(Location l) {
        // Uses the same key that onScanResults writes its run time to, defaulting to 0. Example: a
        // run 70 minutes ago gives 70 - 60 = 10 minutes, so the event fires; at 80 minutes it
        // gives 20, which is at least 15, so it returns; with no run ever stored the value is huge
        // and it also returns.
        long lastKnownScan = this.clock.getTimeMillis() - this.prefs.preferences.getLong(SettingsStore2.decode(14, '\ue7db', 112).intern(), 0) - 60*60000;
        switch (lastKnownScan <= 0 ? 0 : 1) {
            case 0:
                break;
            default:
            switch (lastKnownScan >= 15*60000 ? 15 : 53 ) {
                case 15: return;
                default:
                cursorA = (cursorB + 9) % 128;
                this.prefs.setFifthFlag(true);
                // Logs the fix's latitude, longitude and accuracy, and its age in milliseconds
                // measured against the wall clock.
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(49, '\u8829', 0).intern(), l.getLatitude(), l.getLongitude(), l.getAccuracy(), System.currentTimeMillis() - l.getTime());
                this.listener.onEvent();
                return;
            }
        }
    }

    /**
     * Acts only while the state is the value that onScanResults writes on leaving a place. Home is
     * tested before work, so a fix within 50 m of both enters home.
     */
    public final void updateHomeProximity(Location l) {
        if (this.prefs.getStoredText().equals(decodeString(20, '\u58e4', 49).intern())) {
            // One Location object is reused: it holds the home point first and is later
            // overwritten with the work point.
            Location home = new Location("");
            Point homeFix = this.prefs.getHomeLocation();
            home.setLatitude(homeFix.getLat());
            home.setLongitude(homeFix.getLon());
            // Location.distanceTo returns metres, so 50.0f means within 50 metres of the stored
            // home point.
            switch (!(l.distanceTo(home) <= 50.0f) ? 1 : 0) {
                case 0:
                    cursorB = (cursorA + 1) % 128;
                    this.reporter.dispatchEvent(EventSource.HOME_PROXIMITY, 1.0f);
                    this.prefs.setFirstFlag(true);
                    setStateHome();
                    return;
                default:
                    // A departure event goes out only when the stored boolean is set, so leaving
                    // home is not reported again and again.
                    switch (!this.prefs.preferences.getBoolean(SettingsStore2.decode(26, '\000', 14).intern(), false) ? 41 : 10) {
                        case 41:
                            break;
                        default:
                            this.prefs.setFirstFlag(false);
                            this.reporter.dispatchEvent(EventSource.HOME_PROXIMITY, 0.0f);
                            break;
                    }
                    Point workFix = this.prefs.getWorkLocation();
                    home.setLatitude(workFix.getLat());
                    home.setLongitude(workFix.getLon());
                    switch (!(l.distanceTo(home) <= 50.0f) ? 19 : 45) {
                        case 45:
                            this.reporter.dispatchEvent(EventSource.WORK_PROXIMITY, 1.0f);
                            this.prefs.setSecondFlag(true);
                            setStateWork();
                            return;
                        default:
                            // Mirrors the home case: the work departure is reported only when the
                            // matching stored boolean is set.
                            switch (!this.prefs.preferences.getBoolean(SettingsStore2.decode(28, '\u974c', 40).intern(), false) ? 89 : 78) {
                                case 78:
                                    this.prefs.setSecondFlag(false);
                                    this.reporter.dispatchEvent(EventSource.WORK_PROXIMITY, 0.0f);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Mutates the caller's wifiAids list, because each id is normalised in place before it is
     * counted and compared.
     */
    public final void onScanResults(Location l, ArrayList<String> wifiAids) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(30, '\u1a50', 69).intern(), wifiAids.toString());
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(19, '\000', 99).intern(), this.prefs.getStoredText());
        long now = this.clock.getTimeMillis();
        // Same key that onLocationUpdate reads; it is rewritten below when a clustering run
        // starts.
        long lastScanTime = this.prefs.preferences.getLong(SettingsStore2.decode(14, '\ue7db', 112).intern(), 0);
        // Re-cluster at most once an hour; without the lock flag only after 75 minutes
        processing:
        switch (now - lastScanTime < 60*60000 ? 0 : 1) {
            case 0:
                break;
            default:
                switch (this.prefs.preferences.getBoolean(SettingsStore2.decode(33, '\u2cb5', 126).intern(), false) ? 19 : 53) {
                    case 53:
                        switch (now - lastScanTime <= 75*60000 ? 0 : 1) {
                            case 0:
                                break processing;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                this.prefs.setFifthFlag(false);
                // The timestamp is committed before the clustering work, so the next call and
                // onLocationUpdate measure their windows from this run.
                this.prefs.preferences.edit().putLong(SettingsStore2.decode(14, '\ue7db', 112).intern(), now).commit();
                // Calendar field 11 is HOUR_OF_DAY, so each id's count is bucketed by local hour
                // 0–23.
                int hourOfDay = Calendar.getInstance().get(11);
                PlaceClusterer pc = this.processor;
                long currentTs = pc.settings.getTimeMillis();
                // The default is the current time, so on the first run the difference is zero and
                // no weekly sweep happens.
                long lastSweepMs = pc.cache.preferences.getLong(SettingsStore2.decode(18, '\000', 196).intern(), currentTs);
                if ((MobilityService.logFlags & MobilityService.placeLogFlag) > 0) {
                    Log.i(PlaceClusterer.decode("").intern(), PlaceClusterer.decode("").intern() + hourOfDay);
                }
                // Normalises each id, writes it back into the list, and adds one to its count for
                // this hour; the later set intersections use these normalised ids.
                int idx = 0;
                while (true) {
                    switch (idx >= wifiAids.size() ? 33 : 52) {
                        case 52:
                            PlaceClusterer.counter = (PlaceClusterer.limitCounter + 1) % 128;
                            String aid =
                                    wifiAids.get(idx).replaceAll(PlaceClusterer.decode("").intern(), PlaceClusterer.decode("").intern());
                            wifiAids.set(idx, aid);
                            pc.store.incrementCount(aid, hourOfDay);
                            idx++;
                            continue;
                        default:
                            break;
                    }
                    break;
                }
                ArrayList records = pc.store.loadRecords();
                // Merges this scan's ids and the fix into the stored cluster records.
                PlaceClusterer.mergeIntoClusters(pc.store, records, wifiAids, l);
                HashMap aidStats = pc.store.loadCounts();
                if ((MobilityService.logFlags & MobilityService.placeLogFlag) > 0) {
                    PlaceClusterer.limitCounter = (PlaceClusterer.counter + 67) % 128;
                    Iterator iterator = aidStats.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Map counts = (Map) aidStats.get(key);
                        for (Integer hour : (Set<Integer>) counts.keySet()) {
                            int hourValue = hour;
                            Log.i(PlaceClusterer.decode("").intern(),
                                    PlaceClusterer.decode("").intern() + key
                                    + PlaceClusterer.decode("").intern() + hourValue
                                    + PlaceClusterer.decode("").intern()
                                    + counts.get(Integer.valueOf(hourValue)));
                        }
                    }
                }
                // Index 0 is used as home and index 1 as work below; a null entry clears that
                // place.
                List<LocationFix> topLocations = PlaceClusterer.findTopClusters(aidStats, records);
                // Runs the sweep only after more than 604,800,000 ms (7 days) since the last
                // sweep, removing entries through removeSingleEntries and then storing the current
                // time.
                switch (currentTs - lastSweepMs <= 86400*7*1000 ? 28 : 44) {
                    case 28:
                        break;
                    default:
                        PlaceClusterer.limitCounter = (PlaceClusterer.counter + 101) % 128;
                        pc.store.removeSingleEntries(aidStats);
                        pc.cache.setStoredLong(currentTs);
                        break;
                }
                // A state dump is written only when the listener reports itself enabled; an empty
                // dump is replaced by fixed text so the log line is never blank.
                switch (!this.listener.isEnabled() ? 0 : 1) {
                    case 0:
                        break;
                    default:
                        String dump = this.deviceState.dump();
                        switch (!TextUtils.isEmpty(dump) ? 10 : 66) {
                            case 10:
                                break;
                            default:
                                dump = decodeString(11, '\u2647', 118).intern();
                                break;
                        }
                        LogManager.getInstance().log(ServiceLoggingSettings.LogType.STATE_DUMP, decodeString(28, '\000', 129).intern(), dump);
                        break;
                }
                // The home id set is copied into a new HashSet before it is stored, and the
                // cluster centre becomes the home point.
                if (topLocations.get(0) != null) {
                    this.prefs.setStoredSet(new HashSet(topLocations.get(0).entries));
                    Point loc = new Point(topLocations.get(0).latitude, topLocations.get(0).longitude);
                    Location home = new Location("");
                    home.setLongitude(topLocations.get(0).longitude);
                    home.setLatitude(topLocations.get(0).latitude);
                    Object[] args = new Object[]{home, decodeString(4, '\u862a', 157).intern()};
                    this.prefs.setHomeLocation(loc);
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(12, '\u82c0', 161).intern(), loc, this.prefs.getStoredSet().toString());
                } else {
                    // With no home cluster, the id set is emptied and the point reset, so later
                    // intersections find no home match.
                    this.prefs.setStoredSet(new HashSet());
                    this.prefs.setHomeLocation(new Point());
                    Object[] args = new Object[]{null, decodeString(4, '\u862a', 157).intern()};
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(12, '\u82c0', 161).intern(), decodeString(5, '\ua122', 173).intern());
                }
                // Same handling as home, applied to the second cluster as work.
                if (topLocations.get(1) != null) {
                    this.prefs.setSecondStoredSet(new HashSet(topLocations.get(1).entries));
                    Point loc2 = new Point(topLocations.get(1).latitude, topLocations.get(1).longitude);
                    Location work = new Location("");
                    work.setLongitude(topLocations.get(1).longitude);
                    work.setLatitude(topLocations.get(1).latitude);
                    Object[] args = new Object[]{work, decodeString(6, '\000', 178).intern()};
                    this.prefs.setWorkLocation(loc2);
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(14, '\000', 184).intern(), loc2, this.prefs.getSecondStoredSet().toString());
                } else {
                    this.prefs.setSecondStoredSet(new HashSet());
                    this.prefs.setWorkLocation(new Point());
                    Object[] args = new Object[]{null, decodeString(6, '\000', 178).intern()};
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION, decodeString(14, '\000', 184).intern(), decodeString(5, '\ua122', 173).intern());
                }
                break;
        }
        // The state machine runs on every scan, clustering or not. At home or at work, a scan
        // sharing no id with that place's set drops the state back to neutral and sends a 0.0f
        // event. In neutral, the scan is checked for home first and then for work.
        switch (!this.prefs.getStoredText().equalsIgnoreCase(decodeString(4, '\u862a', 157).intern()) ? 0 : 1) {
            case 1:
                Collection<String> homeMatches = new HashSet<String>(this.prefs.getStoredSet());
                // retainAll keeps only the stored home ids seen in this scan; one shared id is
                // enough to stay at home.
                homeMatches.retainAll(wifiAids);
                switch (!homeMatches.isEmpty() ? 1 : 0) {
                    case 0:
                        cursorB = (cursorA + 101) % 128;
                        this.prefs.setFourthFlag(false);
                        this.prefs.setStoredText(decodeString(20, '\u58e4', 49).intern());
                        this.reporter.dispatchEvent(EventSource.AT_HOME, 0.0f);
                        return;
                    default:
                        return;
                }
            default:
                switch (!this.prefs.getStoredText().equalsIgnoreCase(decodeString(6, '\000', 178).intern()) ? 22 : 4) {
                    case 4:
                        Collection<String> workMatches = new HashSet<String>(this.prefs.getSecondStoredSet());
                        workMatches.retainAll(wifiAids);
                        switch (!workMatches.isEmpty() ? 84 : 35) {
                            case 84:
                                break;
                            default:
                                this.reporter.dispatchEvent(EventSource.AT_WORK, 0.0f);
                                this.prefs.setThirdFlag(false);
                                this.prefs.setStoredText(decodeString(20, '\u58e4', 49).intern());
                                break;
                        }
                        break;
                    default:
                // States other than home, work or neutral fall through here and cause no change.
                switch (!this.prefs.getStoredText().equalsIgnoreCase(decodeString(20, '\u58e4', 49).intern()) ? 1 : 0) {
                    case 0:
                        cursorB = (cursorA + 37) % 128;
                        Collection<String> neutralHomeMatches = new HashSet<String>(this.prefs.getStoredSet());
                        neutralHomeMatches.retainAll(wifiAids);
                        // When the scan matches both places, home wins because it is checked
                        // first.
                        switch (!neutralHomeMatches.isEmpty() ? 96 : 75) {
                            case 75:
                                Collection<String> neutralWorkMatches = new HashSet<String>(this.prefs.getSecondStoredSet());
                                neutralWorkMatches.retainAll(wifiAids);
                                switch (!neutralWorkMatches.isEmpty() ? 1 : 0) {
                                    case 0:
                                        return;
                                    default:
                                        cursorB = (cursorA + 111) % 128;
                                        this.reporter.dispatchEvent(EventSource.AT_WORK, 1.0f);
                                        this.prefs.setThirdFlag(true);
                                        setStateWork();
                                        return;
                                }
                            default:
                                this.reporter.dispatchEvent(EventSource.AT_HOME, 1.0f);
                                this.prefs.setFourthFlag(true);
                                setStateHome();
                                return;
                        }
                    default:
                        return;
                }
            }
            break;
        }
    }

    /**
     * Writes the same text that the home comparison in onScanResults checks for.
     */
    private void setStateHome() {
        this.prefs.setStoredText(decodeString(4, '\u862a', 157).intern());
    }

    private void setStateWork() {
        this.prefs.setStoredText(decodeString(6, '\000', 178).intern());
    }

    /**
     * isEnabled controls the state dump in onScanResults; onEvent is called from onLocationUpdate.
     */
    public interface StateListener {
        boolean isEnabled();

        void onEvent();
    }
}
