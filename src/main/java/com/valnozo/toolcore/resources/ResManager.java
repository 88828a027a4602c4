package com.valnozo.toolcore.resources;

import android.content.Context;

import java.util.HashMap;

/**
 * Class designed as singleton.
 * Named resources are managed through the simple static methods.
 */
public class ResManager {

	/**
	 * One named counter with a ceiling; the ceiling is used only for level(), change() never
	 * clamps the value to it.
	 */
	public static class AddInResource {
	    public final String name;
	    public long currValue;
	    public final long maxValue;
	    public boolean isEmpty;

	    public AddInResource(String n, long maxVal){
	    	name = n;
	    	maxValue = maxVal;
	    	currValue = 0;
	    	isEmpty = true;
	    }

	    /**
	     * Adds a signed delta; a result below zero is pinned to 0 and marks the resource empty, so
	     * draining 5 from 3 gives 0, not -2.
	     */
	    public long change(long ch) {
	    	currValue += ch;
	    	if(currValue < 0) {
	    		isEmpty = true;
	    		currValue = 0;
	    	} else {
	    		isEmpty = false;
	    	}
	    	return currValue;
	    }

	    /**
	     * Fraction of capacity, e.g. 250 of 1000 gives 0.25; a zero capacity yields 0 instead of
	     * dividing by zero.
	     */
	    public float level() {
	    	return maxValue == 0 ? 0.0f : (float)currValue / (float)maxValue;
	    }
	    
	    // create a copy of the current resource
	    // and return it
	    public final AddInResource copy(){
	    	AddInResource res = new AddInResource(name, maxValue);
	    	if(res != null) {
	    		res.currValue = currValue;
	    		res.isEmpty = isEmpty;
	    	}
	    	return res;
	    }
	}

	private static final ResManager mThis = new ResManager();
	
	/**
	 * Static map keyed by name; access is unsynchronized except in init(), so callers must keep to
	 * one thread.
	 */
	private static final HashMap<String, AddInResource> mRes = new HashMap<String, AddInResource>();
	
	private ResManager() {
	}
	
	public static ResManager get(){
		return mThis;
	}
	
	/**
	 * Add a new resource with a given maximum value (capacity)
	 * 
	 * @param name
	 * @param maxValue
	 * @return True if the resource was successfully added
	 */
	public static boolean addResource(String name, long maxValue){
		// An existing name is never replaced, so the first capacity registered for a name wins.
		if (mRes.containsKey(name)) {
			return false;
		} else {
			AddInResource res = new AddInResource(name, maxValue);
			mRes.put(name, res);
			return true;
		}
	}
	
	/**
	 * Returns a copy of the named resource
	 * @param name
	 * @return the copy, or null if there is no such resource
	 */
	public static final AddInResource getState(String name){
		// Returns a copy so callers cannot alter the stored counter directly.
		AddInResource res = mRes.get(name);
		if(res != null) {
			return res.copy();
		}
		return null;
	}
	
	public static long getValue(String name) {
		AddInResource r = mRes.get(name);
		// An unknown name reads as 0, the same as an empty resource.
		return r != null ? r.currValue : 0;
	}
	
	public static boolean isEmpty(String name) {
		AddInResource r = mRes.get(name);
		// An unknown name reports not empty, unlike a registered resource that has never been
		// charged.
		return r != null ? r.isEmpty : false;
	}
	
	public static long charge(String name, long value) {
		AddInResource r = mRes.get(name);
		long res = 0;
		if(r != null) {
			// The sign of the argument is ignored, so charge always adds and discharge always
			// subtracts.
			r.change(Math.abs(value));
			res = r.currValue;
		} 
		return res;
	}
	
	public static long discharge(String name, long value) {
		AddInResource r = mRes.get(name);
		long res = 0;
		if(r != null) {
			r.change(-Math.abs(value));
			res = r.currValue;
		}
		return res;
	}
	
	/**
	 * Initialize the resource manager
	 * @param mContext
	 */
	public synchronized static void init(Context mContext) {
		
		// Drops every registered resource; the context is not used.
		mRes.clear();
	}
}
