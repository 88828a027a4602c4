package com.valnozo.toolcore.sensor;

/**
 * A ThresholdSensor over readings clamped to min..max, with a dead band around the threshold of a
 * tenth of that range: the state turns on above threshold + band/2 and off below threshold -
 * band/2, so readings near the threshold do not flip it back and forth.
 */
public class HysteresisSensor extends ThresholdSensor {
	private final float min;
	private final float max;
	private final float band;

	public HysteresisSensor(float min, float max, float threshold, ThresholdSensor.Listener listener) {
		super(threshold, listener);
		this.min = min;
		this.max = max;
		this.band = (max - min) / 10f;
	}

	@Override
	public void update(float value) {
		value = Math.max(min, Math.min(max, value));
		if (value > threshold + band / 2)
			setState(true);
		else if (value < threshold - band / 2)
			setState(false);
	}
}
