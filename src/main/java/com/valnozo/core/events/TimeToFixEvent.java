/*
 * Immutable event object holding a single int value set at construction.
 */
package com.valnozo.core.events;

public class TimeToFixEvent {
	
	public final int value;

	public TimeToFixEvent(int value) {
		this.value = value;
	}
}
