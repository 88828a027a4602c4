package com.valnozo.toolcore.poi;

import com.valnozo.toolcore.location.Coordinate;

/**
 * Items are keyed, compared and merged by position; implementations here cast the argument to
 * PoiRecord.
 */
public interface PoiItem extends Coordinate, Comparable<PoiItem>{
	/**
	 * Add another PoiItem object to this one, merging interesting fields
	 */
	public void merge(PoiItem poi);
	
	/**
	 * Get unique long identification number
	 */
	public long getKey();
	
	/**
	 * Set a double value
	 */
	public void setValue(int field, double value);
	
}
