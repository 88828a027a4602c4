package com.valnozo.toolcore.events.timer;

import com.valnozo.toolcore.geo.BoundingBox;
import com.valnozo.toolcore.poi.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Spatial index of PoiItems over an area in microdegrees: a 2-d tree of TimerEntry nodes, split by
 * longitude (startTime) and latitude (endTime) in turn. Coordinates are passed longitude first.
 */
public class TimerSource {

	private long minLonE6, minLatE6, maxLonE6, maxLatE6;
	private TimerEntry root = null;
	private TimerEntry last = null;

	public TimerSource(long minLonE6, long minLatE6, long maxLonE6, long maxLatE6) {
		resize(minLonE6, minLatE6, maxLonE6, maxLatE6);
	}

	/**
	 * Changes the indexed area; the items stay.
	 */
	public void resize(long minLonE6, long minLatE6, long maxLonE6, long maxLatE6) {
		this.minLonE6 = minLonE6;
		this.minLatE6 = minLatE6;
		this.maxLonE6 = maxLonE6;
		this.maxLatE6 = maxLatE6;
	}

	public BoundingBox getBounds() {
		return new BoundingBox(minLatE6, minLonE6, maxLatE6, maxLonE6);
	}

	public void add(PoiItem item) {
		final long lon = item.getLonE6();
		final long lat = item.getLatE6();
		TimerEntry parent = null;
		TimerEntry node = root;
		boolean byLon = true;
		boolean goLeft = false;
		while (node != null) {
			node.count++;
			parent = node;
			goLeft = byLon ? lon < node.startTime : lat < node.endTime;
			node = goLeft ? node.left : node.right;
			byLon = !byLon;
		}
		TimerEntry entry = new TimerEntry(lon, lat, lon, lat, parent);
		entry.setAction(item);
		entry.count = 1;
		if (parent == null)
			root = entry;
		else if (goLeft)
			parent.left = entry;
		else
			parent.right = entry;
		// keep insertion order for getItems
		entry.prev = last;
		if (last != null) last.next = entry;
		last = entry;
	}

	/**
	 * Returns the item at exactly this position, or the given default.
	 */
	public PoiItem find(long lonE6, long latE6, PoiItem def) {
		TimerEntry node = root;
		boolean byLon = true;
		while (node != null) {
			if (node.startTime == lonE6 && node.endTime == latE6)
				return node.getAction();
			boolean goLeft = byLon ? lonE6 < node.startTime : latE6 < node.endTime;
			node = goLeft ? node.left : node.right;
			byLon = !byLon;
		}
		return def;
	}

	/**
	 * Items inside the box, edges included.
	 */
	public List<PoiItem> query(long minLonE6, long minLatE6, long maxLonE6, long maxLatE6) {
		ArrayList<PoiItem> result = new ArrayList<PoiItem>();
		query(root, true, minLonE6, minLatE6, maxLonE6, maxLatE6, result);
		return result;
	}

	private void query(TimerEntry node, boolean byLon, long minLon, long minLat, long maxLon, long maxLat,
			List<PoiItem> result) {
		if (node == null) return;
		if (node.startTime >= minLon && node.startTime <= maxLon && node.endTime >= minLat && node.endTime <= maxLat)
			result.add(node.getAction());
		final long v = byLon ? node.startTime : node.endTime;
		final long lo = byLon ? minLon : minLat;
		final long hi = byLon ? maxLon : maxLat;
		if (lo < v) query(node.left, !byLon, minLon, minLat, maxLon, maxLat, result);
		if (hi >= v) query(node.right, !byLon, minLon, minLat, maxLon, maxLat, result);
	}

	public List<PoiItem> getItems() {
		ArrayList<PoiItem> result = new ArrayList<PoiItem>();
		TimerEntry entry = last;
		while (entry != null) {
			result.add(0, entry.getAction());
			entry = entry.prev;
		}
		return result;
	}

	public int size() {
		return root == null ? 0 : root.count;
	}
}
