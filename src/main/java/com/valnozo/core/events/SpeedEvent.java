/*
 * Immutable event holding one speed value, posted for each published fix.
 */
package com.valnozo.core.events;

public class SpeedEvent {

	// last speed estimate
	public final float speed;
	
	public SpeedEvent(float speed) {
		this.speed = speed;
	}
}
