/*
 * Keeps one shared store that relays parking events and points of interest between a
 * ParkingMonitor and registered listeners. Type 100 goes to the monitor, and the inner forwarder
 * passes the monitor's start and stop callbacks on to the parking listeners; type 101 only keeps a
 * plain list of POIs and listeners. The first parking listener starts a Handler loop that runs
 * every 200 ms and asks the monitor to update at most once per second, and removing the last one
 * ends the loop. Location events from the default event bus reach the monitor through onEvent.
 */
package com.valnozo.toolcore.poi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.toolkit.shared.events.EventBusProvider;
import com.toolkit.shared.events.LocationUpdateEvent;

import com.valnozo.toolcore.events2.ListenerList;
import com.valnozo.toolcore.parking.ParkingMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PoiStore {
    
    public interface PoiListener {
        void onParkingStopped (int poiType);
        void onParkingStarted (int poiType);
    }

    private static volatile PoiStore instance;

    private static final ListenerList<PoiListener> listeners = new ListenerList<PoiListener>();
    private static final ListenerList<PoiListener> extraListeners = new ListenerList<PoiListener>();

    private static ArrayList<IPoi> pois = new ArrayList<IPoi>();

    private static final AtomicInteger activeUsers = new AtomicInteger(0);
    /**
     * Set when the listener count drops to zero; the task checks it before reposting itself, so
     * the loop ends at its next run rather than at once.
     */
    private static volatile boolean stopped = false;
    
    private final ParkingMonitor parkingMonitor;
    private final PoiForwarder forwarder = new PoiForwarder();
    private int intervalMillis = 200;
       
    /**
     * Runs once, under getInstance's lock; registering with the default bus is what lets onEvent
     * receive location updates.
     */
    private PoiStore(Context context) {
        parkingMonitor = new ParkingMonitor(context);
        parkingMonitor.addListener(forwarder);
        
        // subscribe to location updates
        EventBusProvider.get().bus(EventBusProvider.DEFAULT_BUS).register(this);
    }

    /**
     * The context is used only when the store is first built; later calls return the existing
     * store whatever context they pass.
     */
    public static PoiStore getInstance(Context context) {
        PoiStore localInstance = instance;
        if (localInstance == null) {
            synchronized (PoiStore.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new PoiStore(context);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }
    
    /**
     * Only the 0-to-1 step posts the task. removeCallbacks first drops any copy still queued from
     * a loop that was told to stop but has not run yet, so at most one loop is pending; clearing
     * stopped keeps that loop going.
     */
    private void acquireUpdates() {
        synchronized (activeUsers) {
            stopped = false;
            if (activeUsers.incrementAndGet() == 1) {
                // start periodic updates
                handler.removeCallbacks(updateTask);
                handler.postDelayed(updateTask, intervalMillis);
            }
        }
    }
    
    private void releaseUpdates () {
        synchronized (activeUsers) {
            if (activeUsers.decrementAndGet() == 0) {
                stopped = true;
            }
        }
    }

    private long lastSecond = 0;
    private long nextUpdateMillis = 0;
    
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the store, which must have one.
     */
    private Handler handler = new Handler ();
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            long timeMillis = System.currentTimeMillis();
            long timeSeconds = timeMillis / 1000L;
            
            // Refreshes only when the epoch second has advanced; with the 200 ms interval a run at
            // 10100 ms refreshes for second 10, and the run at 10300 ms does not.
            if (timeSeconds > lastSecond) {
                // second tick
                lastSecond = timeSeconds;
                
                // refresh parking
                refreshParking();
                
            }
            
            if (timeMillis > nextUpdateMillis) {
                nextUpdateMillis = timeMillis + 2 * intervalMillis;
            }
            // Resetting the count and not reposting is what ends the loop.
            if (stopped) {
                activeUsers.set(0);
            } else {
                // Repeat task after configured interval
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    /**
     * Type 100 listeners hold the update loop only when add returns true, and removeListener
     * releases it only when remove returns true, keeping the two paired; type 101 listeners are
     * only stored, other types ignored.
     */
    public void addListener(int poiType, PoiListener listener) {
        switch (poiType) {
            case 100: // parking
                if (listeners.add(listener)) {
                    acquireUpdates ();
                }
                break;
            case 101:
                extraListeners.add(listener);
                break;
            default:
                break;
        }
    }
    
    public void removeListener(int poiType, PoiListener listener) {
        switch (poiType) {
            case 100: // parking
                if (listeners.remove(listener)) {
                    releaseUpdates();
                }
                break;
            case 101:
                extraListeners.remove(listener);
                break;
            default:
                break;
        }
    }
    
    /**
     * Null POIs and unknown types give null; parking POIs go to the monitor and its return value
     * is passed back, type 101 ones are appended and returned as given.
     */
    public IPoi addPoi(int poiType, IPoi poi) {
        if (poi == null)
            return null;
        
        switch (poiType) {
            case 100: // parking
                return parkingMonitor.storePoi(poi);
            case 101:
                pois.add(poi);
                return poi;
            default:
                return null;
        }
    }
    
    /**
     * A radius below 0.1 means the monitor's own search radius, e.g. 0 falls back to it while 500
     * passes through.
     */
    public void updateLocation (int poiType, Location location, double radius) {
        switch (poiType) {
            case 100: // parking
                double radiusToUse = radius < 0.1 ? parkingMonitor.getSearchRadius() : radius;
                parkingMonitor.requestLots(location, radiusToUse);
                break;
            default:
                break;
        }
    }

    /**
     * Type 101 returns the list object itself, not a copy, so callers see later additions; unknown
     * types give null.
     */
    public Collection<IPoi> getPois (int poiType) {
        switch (poiType) {
            case 100: // parking
                return parkingMonitor.getCachedPois();
            case 101:
                return pois;
            default:
                break;
        }
        
        return null;
    }
    
    private void refreshParking() {
        parkingMonitor.update();
    }
    
    private void notifyParkingStarted () {
        listeners.forEach(new ListenerList.Visitor<PoiListener>() {
            @Override
            public void accept(PoiListener listener) {
                listener.onParkingStarted(100);
            }
        });
    }

    private void notifyParkingStopped () {
        listeners.forEach(new ListenerList.Visitor<PoiListener>() {
            @Override
            public void accept(PoiListener listener) {
                listener.onParkingStopped(100);
            }
        });
    }
    
    /**
     * Relays only the monitor's type 100 callbacks to the parking listeners.
     */
    private class PoiForwarder implements PoiListener {

        @Override
        public void onParkingStarted(int poiType) {
            if (poiType == 100)
                notifyParkingStarted();
        }

        @Override
        public void onParkingStopped(int poiType) {
            if (poiType == 100)
                notifyParkingStopped ();
        }
    }
    
    /**
     * Delivered on the main thread; each location is passed straight to the monitor.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent (LocationUpdateEvent event) {
        parkingMonitor.updateLocation(event.location);
    }
    
}
