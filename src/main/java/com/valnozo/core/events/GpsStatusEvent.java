package com.valnozo.core.events;

/**
 * Immutable snapshot of GPS state; fields that a given event does not report are UNDEFINED, null
 * or 0.
 */
public class GpsStatusEvent {
	
	// availability states
	public static enum TriState {UNDEFINED, TRUE, FALSE};
	
	// GPS engine states
	public static enum FixState {UNDEFINED, STARTED, STOPPED, FIRST_FIX};
	
	// indicates the state of GPS
	public final TriState enabled;

	// indicates if GPS fix is available
	public final TriState available;
	
	// on satellite status updates, this object holds a list of satellites
	public final SatelliteList satellites;
	
	// indicates if GPS is started, stopped or has its first fix
	public final FixState fixStatus;
	
	// time to first fix as reported by GpsStatus
	public final int timeToFirstFix; 

	/**
	 * satellites may be null for every event except satellite status updates.
	 */
	public GpsStatusEvent(TriState enabled, TriState available,
			SatelliteList satellites, FixState fixStatus, int timeToFirstFix ) {
		super();
		this.enabled = enabled;
		this.available = available;
		this.satellites = satellites;
		this.fixStatus = fixStatus;
		this.timeToFirstFix = timeToFirstFix;
	}
}
