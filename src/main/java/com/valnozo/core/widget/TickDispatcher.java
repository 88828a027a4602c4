/*
 * Calls registered TickListeners on a Handler at a fixed interval, passing the current time, and
 * drops each listener whose onTick returns false; the runnable stops re-posting itself and clears
 * running once no listener remains.
 */
package com.valnozo.core.widget;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class TickDispatcher {

	public static interface TickListener {
		/**
		 * Should return true if needs ticks after this tick, otherwise the listener will be removed from list
		 */
		boolean onTick(long time);
	}
	
	/**
	 * Static, so the interval given to the latest constructor applies to every instance.
	 */
	private static long interval = 100;
	private AtomicBoolean running = new AtomicBoolean(false);
	
	protected ArrayList<TickListener> listeners = new ArrayList<TickListener>();
	
	private Handler handler = new Handler();
	
	private Runnable tickRunnable = new Runnable() {		
		@Override
		public void run() {
			long time = System.currentTimeMillis();
			
			if (listeners.size() > 0) {
				boolean allDone = true;
				Iterator<TickListener> iter = listeners.iterator();
				while (iter.hasNext()) {
					TickListener tl = iter.next();
					boolean nextTickRequired = tl.onTick(time);
					
					if (!nextTickRequired) {
						// Removal goes through the iterator, which avoids a
						// ConcurrentModificationException while walking the list.
						iter.remove();
					} else {
						allDone = false;
					}
					
				}
				
				if (allDone) {
					handler.removeCallbacks(this);
					running.set(false);
				} else 
					handler.postDelayed(this, interval);
			} else {
				synchronized (running) {
					handler.removeCallbacks(this);
					running.set(false);
				}
			}
		}
	};
	
	public TickDispatcher(long interval) {
		TickDispatcher.interval = interval;
	}
}
