/*
 * Keeps one process-wide list of trip records loaded from TripDatabase and exposes it through the
 * ChannelSettings interface, so callers share a single instance while all state lives in static
 * fields. init must run first: only its first call builds the database, and later calls just reset
 * the shared empty record and optionally clear the table. refresh reloads the list for the stored
 * time window. The selection and flag setters then change records in place by list position,
 * guarded by listLock, and item views read records through getTrack.
 */
package com.valnozo.core.track.db;

import android.content.Context;

import com.valnozo.core.data.ChannelSettings;
import com.valnozo.util.MovingAverage;
import com.valnozo.util.storage.FileStorage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the shared, static list of trips and the selection and mark state for it.
 */
public class TrackListManager implements ChannelSettings {
    private static final TripRecord emptyRecord = new TripRecord();
    private static final MovingAverage trackCache = new MovingAverage(25);
    private static final MovingAverage segmentCache = new MovingAverage(25);
    private static final MovingAverage markerCache = new MovingAverage(5);
    
    private static final AtomicBoolean loading = new AtomicBoolean(false);
    
    private final static Object listLock = new Object();
    
    protected static int listMode = 1;

    private static final TrackListManager instance = new TrackListManager();
    
    private static Context appContext = null;
    private static String    packageName = null;
    private static String    databasesDir = null;
    private static TripDatabase storage = null;
    private static List<TripRecord> tracks = null;
    
    /**
     * An endTime of -1 means an open-ended window, so reloadTracks asks for every trip since
     * startTime instead of a range.
     */
    private static long startTime = -1, endTime = -1, offset = 0;
    private static double threshold = 10.0;
    /**
     * -1 means no selection; otherwise it is an index into tracks whose record carries the marked
     * flag.
     */
    private static int selectedPosition = -1;

    private TrackListManager() {
    }
    
    /**
     * Initializes the shared track storage on first call and optionally resets its table
     */
    public static synchronized void init (Context context, boolean reset) {
        // Context, database and paths are captured only once; a different context passed on a
        // later call is ignored.
        if (null == appContext) {
            appContext = context;
            storage = new TripDatabase(appContext);
            packageName = appContext.getPackageName();
            databasesDir = FileStorage.getDatabasesPath(appContext);
        }
        
        emptyRecord.reset ();
        
        // Clearing the table does not touch the loaded list, which keeps its old records until
        // refresh runs.
        if (reset) {
            storage.resetTable();
        }
    }
    
    private static void reloadTracks () {
        synchronized (listLock) {
            // The list reference is replaced, not edited, and selectedPosition is left as is, so
            // each setter checks bounds against the current size before using an index.
            if (endTime == -1) {
                tracks = storage.findTripsSince(startTime, offset);
            } else {
                tracks = storage.findTripsInRange(startTime, endTime, offset);
            }
        }
    }

    /**
     * Returns current tracks amount
     */
    public static int getCount () {
        int count = 0;
        
        if (tracks != null)
            count = tracks.size();
        
        return count;
    }
    
    /**
     * Returns selected position or -1 if nothing selected
     */
    private static int getSelected () {
        return selectedPosition;
    }
    
    /**
     * Mark position as selected and unselect previously selected 
     */
    private static void selectPosition (int position) {
        if (tracks != null) {
            synchronized (listLock) {
                // The old record is unmarked first, so at most one record carries the mark. An
                // out-of-range position leaves nothing selected; for example, position 5 on a
                // 3-item list ends with -1.
                if (selectedPosition >= 0 && tracks.size() > selectedPosition) {
                    tracks.get(selectedPosition).setMarked(false);
                }
                selectedPosition = -1;
                if (position >=0 && tracks.size() > position) {
                    selectedPosition = position;
                    tracks.get(position).setMarked(true);
                }
            }
        }
    }
    
    /**
     * Sets the delete mark of the position
     */
    private static void setDeleteFlag (int position, boolean flag) {
        if (tracks != null) {
            synchronized (listLock) {
                // A negative position is rejected before it reaches get.
                if (position >= 0 && tracks.size() > position) {
                    tracks.get(position).deleted = flag;
                }
            }
        }
    }
    
    /**
     * Sets the export mark of the position
     */
    private static void setExportFlag (int position, boolean flag) {
        if (tracks != null) {
            synchronized (listLock) {
                if (position >= 0 && tracks.size() > position) {
                    tracks.get(position).exporting = flag;
                }
            }
        }
    }
    
    @Override
    public void refresh(Context context) {
        reloadTracks();
    }
    

    @Override
    public int getItemCount () {
        return getCount();
    }
    
    @Override
    public long getDataSize () {
        return getCount();
    }

    @Override
    public int getSelection() {
        return getSelected();
    }
    
    @Override
    public int setSelection(int position) {
        // The caller gets back the index selected before the change, or -1 if there was none.
        int prev = getSelected();
        selectPosition(position);
        return prev;
    }
    
    @Override
    public void setItemFlag(int index, int flag, boolean value) {
        // The flag is 0 for delete and 1 for export; index is the list position. Other
        // values are ignored.
        switch (flag) {
            case 0: // delete
                setDeleteFlag(index, value);
                break;
                
            case 1: // export
                setExportFlag(index, value);
                break;
                
            default:
                break;
        }
    }

    /**
     * Package-private accessor for item views. It returns null for a negative index, for an index
     * at or past the size, and before the first reload.
     */
    static TripRecord getTrack (int index) {
        TripRecord record = null;
        if (tracks != null && index >= 0) {
            
            synchronized (tracks) {
                if (tracks.size() > index)
                    record = tracks.get(index);
            }
        }
        return record;
    }
}
