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
	public final SatsStatus satsStatus;
	public final EngineStatus engineStatus;
	public final int timeToFirstFix;
		
	public GpsStatusEvent(EventState satFixed, EventState navigationEngine,
			SatsStatus satsStatus, EngineStatus engineStatus,
			int timeToFirstFix) {
		// The yes/no value comes from satFixed when defined, else from navigationEngine.
		this.state = satFixed != EventState.UNDEFINED ? satFixed : navigationEngine;
		this.satsStatus = satsStatus;
		this.engineStatus = engineStatus;
		this.timeToFirstFix = timeToFirstFix;
	}
}
