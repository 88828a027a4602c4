/*
 * Holds one timer slot: start and end times with min and max bounds, an attached PoiItem action,
 * and prev/next plus left/right/parent links used by package code.
 */
package com.valnozo.toolcore.events.timer;

import com.valnozo.toolcore.poi.PoiItem;

public class TimerEntry {
	
	final long startTime;
	final long endTime;
	final long minTime;
	final long maxTime;
	
	private PoiItem action;
	
	TimerEntry prev;
	TimerEntry next;
	TimerEntry left;
	TimerEntry right;
	private TimerEntry parent;
	
	int count = 0;

	public TimerEntry(long startTime, long endTime, long minTime, long maxTime, TimerEntry parent) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.parent = parent;
	}

	public void setAction(PoiItem action) {
		this.action = action;
	}
	
	public PoiItem getAction() {
		return action;
	}
	
	
}
