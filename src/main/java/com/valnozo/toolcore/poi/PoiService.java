package com.valnozo.toolcore.poi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.valnozo.toolcore.events2.ListenerList;
import com.valnozo.toolcore.events.LocationEvent;
import com.valnozo.toolcore.parking.ParkingLot;
import com.valnozo.toolcore.parking.ParkingMonitor;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton bridging a ParkingMonitor to static listeners; type 100 is the only source handled.
 */
public class PoiService {

	private static final ListenerList<Listener> listeners = new ListenerList<Listener>();
	
	private int period = 200;

	public static interface Listener{
		public void onAdded(int source);
		public void onRemoved(int source);
	}
	
	private class Relay implements Listener {
		
		public Relay(){
			
		}
		
		@Override
		public void onAdded(int source) {
			
			switch (source){
			case ParkingLot.TYPE:
				dispatchAdded();
				break;
			default: break;
			}
		}

		@Override
		public void onRemoved(int source) {
			switch (source){
			case ParkingLot.TYPE:
				dispatchRemoved();
				break;
			default: break;
			}
		}
	}
	
	private void dispatchAdded(){
		listeners.forEach(new ListenerList.Visitor<Listener>() {
			@Override
			public void accept(Listener listener) {
				listener.onAdded(100);
			}
        });
	}

	private void dispatchRemoved(){
		listeners.forEach(new ListenerList.Visitor<Listener>() {
			@Override
			public void accept(Listener listener) {
				listener.onRemoved(100);
			}
        });
	}

	private final Context context;
	private final ParkingMonitor source;
	
	private final Relay listener = new Relay(); 
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile PoiService instance;
	
	private PoiService(Context context){
		this.context = context;
		this.source = new ParkingMonitor(context);
		source.addListener(listener);
		// fixes are posted as LocationEvent on the default bus (GpsLocationProvider)
		EventBus.getDefault().register(this);
		
	}
	
	public static PoiService getInstance(Context context){
		PoiService localInstance = instance;
		if (localInstance == null){
			synchronized (PoiService.class){
				localInstance = instance;
				if (localInstance == null){
					instance = localInstance = new PoiService(context);
				}
			}
		}
		return localInstance;
	}
	
	/**
	 * Give access to the source of POIs to enlist them
	 */
	public static Collection<PoiItem> getItems(int type){
		Collection<PoiItem> ret = null;
		switch (type){
		case ParkingLot.TYPE:
			// Throws if getInstance was never called.
			ret = instance.source.getLots();
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Add listener for POI events of the given type
	 */
	public static void addItem(int type, Listener listener){
		switch (type){
		case ParkingLot.TYPE:
			// The ticker user count rises only for a listener actually added to the list.
			if (listeners.add(listener))
				acquire();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Remove listener
	 */
	public static void removeItem(int type, Listener listener){
		switch (type){
		case ParkingLot.TYPE:
			// The ticker user count falls only for a listener actually removed from the list.
			if (listeners.remove(listener))
				release();
			break;
		default:
			break;
		}
	}
	
	/**
	 * acquire POIs
	 */
	private static void acquire(){
		startTicker();
	}
	
	/**
	 * Release POIs
	 */
	private static void release(){
		stopTicker();
	}
	
	private long lastSecond = 0;
	private long nextTick = 0;
	
	private static void persist(){
		instance.source.tick();
	}
	

	public static void updateLocation(int type, Location location, double rad){
		switch (type){
		case ParkingLot.TYPE:
			// A radius below 0.1 means "use the monitor's own search radius".
			if (rad < 0.1d)
				rad  = instance.source.getSearchRadius();
			instance.source.search(location, rad);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Internal non-blocking ticker for watching POIs
	 */
	private static volatile boolean idle = false;
	private static final AtomicInteger users = new AtomicInteger(0);
	
	private Handler handler = new Handler();
	
	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			long cur = System.currentTimeMillis();
			
			// tick the source once per second
			long sec = cur / 1000L;
			// Runs every period ms but ticks the source at most once per wall-clock second.
			if (sec > lastSecond){
				lastSecond = sec;
				persist();
			}
			
			if (cur > nextTick)
				nextTick = cur + period * 2;
			
			if (!idle){
				handler.postDelayed(this, period);
			} else {
				// Stop is lazy: the ticker sees idle on its next run, then resets the count and
				// stops reposting.
				users.set(0);
			}

		}
	};
	
	/**
	 * Start POIs ticker timer
	 */
	private static void startTicker(){
		if (instance == null)
			return;
		
		// count up all clients
		synchronized(users){
			int numUsers = users.incrementAndGet();
			// start ticker if this is just the first one
			if (numUsers == 1){
				idle = false;
				instance.handler.postDelayed(instance.ticker, instance.period);
			}
		}
	}
	
	/**
	 * Stop POIs ticker timer
	 */
	private static void stopTicker(){
		if (instance == null)
			return;
		// count down tickers
		synchronized(users){
			int numUsers = users.decrementAndGet();
			// set idle mode if last client leaves
			if (numUsers == 0)
				idle = true;
		}
	}
	
	/**
	 * Receive GPS location event
	 */
	public void onEvent(LocationEvent event){
		// Uses the static instance, which is the object registered on the bus in the constructor.
		instance.source.onLocationChanged(event.location);
	}
	
}
