/*
 * Contract for tuning location updates: idle time, minimum distance and minimum interval.
 */
package com.valnozo.core.service;

public interface LocationListenerParams {

	public abstract void updateIdleTime(long newIdleTime);

	public abstract int getMinDistance();
	
	public abstract long getMinInterval();
}
