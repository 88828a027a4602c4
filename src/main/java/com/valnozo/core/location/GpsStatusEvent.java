package com.valnozo.core.location;

/**
 * defines event, generated on GPS status change
 */
public class GpsStatusEvent {
	/**
	 * TRUE and FALSE carry a yes/no value; UNDEFINED means this event does not report that value.
	 */
	public enum EventState {
		UNDEFINED, TRUE, FALSE
	};
	
	public enum EngineStatus {
		UNDEFINED, STARTED, STOPPED, FIRST_FIX
	};
	
	public final EventState state;
		
	public GpsStatusEvent(EventState satFixed, EventState navigationEngine,
			SatsStatus satsStatus, EngineStatus engineStatus,
			int timeToFirstFix) {
		// Only the navigationEngine argument is kept; the others are ignored.
		this.state = navigationEngine;
	}
}
