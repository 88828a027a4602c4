package com.valnozo.toolcore.sensor;

/**
 * Turns a stream of sensor readings into an on/off state: on above the threshold. The listener is
 * told of the first state and of every change after it.
 */
public class ThresholdSensor {

	public interface Listener {
		void onChanged(boolean state);
	}

	protected final float threshold;
	private final Listener listener;
	private Boolean state = null;

	public ThresholdSensor(float threshold, Listener listener) {
		this.threshold = threshold;
		this.listener = listener;
	}

	public void update(float value) {
		setState(value > threshold);
	}

	protected void setState(boolean newState) {
		if (state == null || state != newState) {
			state = newState;
			if (listener != null)
				listener.onChanged(newState);
		}
	}

	public boolean getState() {
		return state != null && state;
	}
}
