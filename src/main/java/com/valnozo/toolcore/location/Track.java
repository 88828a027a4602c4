/*
 * Represents a named point at a fixed position that collects weather samples in insertion order.
 * Adding, searching by timestamp range and trimming happen under a lock on the sample list.
 * isWithin compares the distance from GeoLocation.distanceBetween with a limit in meters.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.weather.WeatherInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Track extends GeoPoint {
	// Attributes
	public final String name;
	public final String description;
	/**
	 * Sample reads, addSample and trimming lock this list, but getSamples does not.
	 */
	private final ArrayList<WeatherInfo> samples = new ArrayList<WeatherInfo>();

	public Track(Location location, String aName, String aDescription) {
		super(location);
		this.name = aName;
		this.description = aDescription;
		
	}
	
	public void addSample(WeatherInfo info) {
		synchronized(samples){
			samples.add(info);
		}
	}
	
	public List<WeatherInfo> getSamples() {
		return samples;
	}
	
	public boolean isWithin(Location location, float maxdistance) {
		float distance = GeoLocation.distanceBetween(getLatitude(), getLongitude(),
				location.getLatitude(), location.getLongitude());
		// The limit is inclusive, so a distance exactly equal to maxdistance counts as within.
		return distance <= maxdistance;
	}

	public boolean isWithin(Track impact, float maxdistance) {
		float distance = GeoLocation.distanceBetween(getLatitude(), getLongitude(),
				impact.getLatitude(), impact.getLongitude());
		return distance <= maxdistance;
	}

	public WeatherInfo findSample(long timestart, long period) {
		
		if (samples.size() == 0) return null;
		// The two arguments are treated as the ends of an inclusive time range in either order, so
		// (500, 100) searches from 100 to 500.
		long ts = Math.min(timestart, period);
		long tf = Math.max(timestart, period);
		
		long t;
		synchronized(samples){
			// Returns the first sample in insertion order whose timestamp falls in the range, not
			// the closest one.
			for (WeatherInfo i: samples){
				t = i.getTimestamp();
				if (t<ts || t> tf)continue;
				return i;
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps the samples whose timestamp is at or after ts, in their existing order. They are
	 * gathered into a new list, and samples is then cleared and refilled from it.
	 */
	public void trimBefore(long ts){
		WeatherInfo i;
		long t;
		ArrayList<WeatherInfo> temp = null;
		synchronized(samples){
			temp = null;
			for (Iterator<WeatherInfo> itr = samples.iterator();itr.hasNext();){
				i = itr.next();
				t = i.getTimestamp();
				if (t<ts) continue;
				
				if (temp == null) temp = new ArrayList<WeatherInfo>();
				if (temp != null) temp.add(i);
			}
			
			if (temp != null){
				samples.clear();
				samples.addAll(temp);
			}
		}
	}
}
