/*
 * A geographic point record with a type, descriptive fields read from JSON and a sparse map of
 * numeric values. Its key packs the position into one long, which PoiCache decodes back for index
 * lookups. compareTo orders records by position, and Comparators.byValue orders them by value
 * field 0.
 */
package com.valnozo.toolcore.poi;

import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.util.JsonFields;

import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class PoiRecord extends GeoPoint implements PoiItem{
	public final int type;
	protected String note;
	protected float direction = 0.0f;
	protected String address = null;
	protected String name = null;
	protected float range;
	protected long value;
	
	/**
	 * Created on the first setValue call; getValue returns -1.0 for any field that was never set.
	 */
	HashMap<Integer, Double> values = null;


	
	private final long key;

	public PoiRecord(int latE6, int lonE6, int type) {
		super(latE6, lonE6);
		this.type = type;
		key = computeKey();
	}

	public PoiRecord(GeoPoint p, int type) {
		super(p);
		this.type = type;
		key = computeKey();
	}

	public String getName() {
		return name;
	}
	
	public void setValue(int field, double value){
		if (values == null){
			values = new HashMap<Integer, Double>();
		}
		
		if (values != null){
			values.put(field, value);
		}
	}
	
	public double getValue(int field){
		if (values != null){
			Double val = values.get(field);
			if (val != null)
				return val;
		}
		return -1.0;
	}
	
	public long getKey(){
		return key;
	}
	/**
	 * Compute long number as a composition of latitude and longitude of a point
	 */
	private long computeKey(){
		// Latitude is offset into 0..180,000,000 and placed in the high 32 bits, and longitude is
		// offset into 0..360,000,000 in the low 32 bits; lat 1,000,000 and lon -2,000,000 give
		// (91,000,000 << 32) + 178,000,000.
		return (((latE6 + 90000000L) << 32) + (lonE6 + 180000000));
	}
	
	/**
	 * Decode latitude in E6 from unique record's key
	 */
	public static long decodeLatitude(long key){
		return (key >> 32) - 90000000L ;
	}
	
	/**
	 * Decode longitude in E6 from unique record's key
	 */
	public static long decodeLongitude(long key){
		// Shifting left and then right by 32 sign-extends the low half; offset longitudes stay
		// below 2^31, so the stored value comes back unchanged, and 178,000,000 decodes to
		// -2,000,000.
		return ((key << 32) >> 32) - 180000000L ;
	}

	@Override
	public void merge(PoiItem poi) {
	}
	
	/**
	 * Restore parameters from JSON object
	 */
	public void fromJson(JSONObject object){
		
		name = JsonFields.getString("name", object, "");	
		note = JsonFields.getString("note", object, null);
		address = JsonFields.getString("address", object, null);
		value = JsonFields.getLong("val", object, -1L);
		range = JsonFields.getFloat("range", object, -1.0f);
		direction = JsonFields.getFloat("dir", object, 0.0f);	
	}
	
	public static class Comparators{
		public static Comparator<PoiItem> byValue = new Comparator<PoiItem>() {
			@Override
			public int compare(PoiItem first, PoiItem second) {
				return compareByZeroValue(first, second);
			}
		
			public int compareByZeroValue(PoiItem first, PoiItem second){
				PoiRecord lot1 = (PoiRecord)first;
				PoiRecord lot2 = (PoiRecord)second;
				// Reads field 0 straight from each map, so both records need that value set; a
				// difference under 0.5 rounds to 0 and the two compare equal.
				return (int)Math.round(lot1.values.get(0) - lot2.values.get(0));
			}
		};
	}
	
	@Override
	public int compareTo(PoiItem another) {
		return compareByPosition(another);
	}
	
	public int compareByPosition(PoiItem another) {
	    int ret = -1;
	    PoiRecord lot2 = (PoiRecord)another;

	    // Compares longitude first, then latitude; the result is 0 only for the same position,
	    // which is also when the keys match.
	    if (lonE6 < lot2.lonE6)
	    	ret = -1;
	    else if (lonE6 > lot2.lonE6)
		   	ret = 1;
	    else {
	    	if (latE6 < lot2.latE6)
	    		ret = -1;
	    	else if (latE6 > lot2.latE6)
	    		ret = 1;
	    	else ret = 0;
	    }
		return ret;
	}

}
