package com.valnozo.toolcore.parking;

import android.content.Context;
import android.location.Location;

import com.valnozo.toolcore.events2.ListenerList;
import com.valnozo.toolcore.poi.PoiCache;
import com.valnozo.toolcore.poi.PoiItem;
import com.valnozo.toolcore.poi.PoiRecord;
import com.valnozo.toolcore.poi.PoiService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the parking lots of the cache that lie near the last searched place, nearest first, and
 * tells listeners (source 100) when lots come or go. A new location is searched on the next tick.
 */
public class ParkingMonitor {

	private final PoiCache cache;
	private final ListenerList<PoiService.Listener> listeners = new ListenerList<PoiService.Listener>();
	private List<PoiItem> lots = new ArrayList<PoiItem>();
	private double searchRadius = 1000.0;
	private Location pending = null;

	public ParkingMonitor(Context context) {
		cache = new PoiCache(context);
	}

	public void addListener(PoiService.Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(PoiService.Listener listener) {
		listeners.remove(listener);
	}

	public Collection<PoiItem> getLots() {
		return lots;
	}

	public double getSearchRadius() {
		return searchRadius;
	}

	public synchronized void search(Location location, double radius) {
		if (location == null) return;
		List<PoiItem> found = cache.nearby(location, (float) radius);
		ArrayList<PoiItem> result = new ArrayList<PoiItem>();
		if (found != null) {
			for (PoiItem item : found) {
				// keep the lots within the radius, not the corners of the box
				double dist = item.distanceTo(location.getLatitude(), location.getLongitude());
				if (dist <= radius) {
					item.setValue(0, dist);
					result.add(item);
				}
			}
		}
		Collections.sort(result, PoiRecord.Comparators.byValue);

		boolean removed = !result.containsAll(lots);
		boolean added = !lots.containsAll(result);
		lots = result;
		if (removed) {
			listeners.forEach(new ListenerList.Visitor<PoiService.Listener>() {
				public void accept(PoiService.Listener listener) {
					listener.onRemoved(ParkingLot.TYPE);
				}
			});
		}
		if (added) {
			listeners.forEach(new ListenerList.Visitor<PoiService.Listener>() {
				public void accept(PoiService.Listener listener) {
					listener.onAdded(ParkingLot.TYPE);
				}
			});
		}
	}

	public synchronized void onLocationChanged(Location location) {
		pending = location;
	}

	public void tick() {
		Location location;
		synchronized (this) {
			location = pending;
			pending = null;
		}
		if (location != null)
			search(location, searchRadius);
	}
}
