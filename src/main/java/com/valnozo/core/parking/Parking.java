/*
 * Models a parking place as a Poi placed by an Android Location or a GeoPoint, holding its kind,
 * address or name, total and free spot counts, paid status, and when its free-spot count was last
 * current. Counts and paid status start at -1, the NO_DATA value, until a setter runs.
 */
package com.valnozo.core.parking;

import android.location.Location;

import com.valnozo.core.network.Poi;
import com.valnozo.toolcore.location.GeoPoint;

public class Parking extends Poi {
	
	public static final int NO_DATA = -1;
	public static final int TYPE_SPOT = 0;
	public static final int TYPE_LOT = 1;
	public static final int TYPE_COVERED = 2;
	
	private long updateTime;
	private int totalSpots = -1;
	private int freeSpots = -1;
	/**
	 * Stays -1 until setAccess stores 1 for true or 0 for false; getPayedStatus returns it raw.
	 */
	private int	isFree = -1; 
	private int type;
	private String address;
	private String name;
	
	public Parking(Location loc, int type, String address) {
		super(loc);
		this.type = type;
		this.address = address;
	}
	
	public Parking(GeoPoint point, int type, String address) {
		super(point);
		this.type = type;
		this.address = address;
	}
	
	public Parking(GeoPoint point, String name) {
		super(point);
		this.type = TYPE_LOT;
		this.name = name;
	}
	
	public void setTotalSpots(int val) {
		totalSpots = val;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setFreeSpots(int val) {
		freeSpots = val;
	}
	
	public void setAccess(boolean isFree) {
		if (isFree)
			this.isFree = 1;
		else 
			this.isFree = 0;
	}
	
	public int getPayedStatus() {
		return isFree;
	}

	public int getTotalSpots() {
		return totalSpots;
	}

	/**
	 * Set free spots count and data age
	 * @param val - number of free spots
	 * @param dataAge - data age in seconds
	 */
	public void setFreeSpots(int val, int dataAge) {
		freeSpots = val;
		// Back-dates the time by the data's age: dataAge 30 puts updateTime 30000 ms before now,
		// so getAge right away returns 30.
		updateTime = System.currentTimeMillis() - dataAge * 1000; 
	}
	
	public int getFreeSpots() {
		return freeSpots;
	}
	
	public long getUpdateTime() {
		return updateTime;
	}
	
	/**
	 * Get the data age in seconds
	 */
	public long getAge() {		
		return (System.currentTimeMillis() - updateTime) / 1000;
	}

}
