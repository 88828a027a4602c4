package com.valnozo.lib;

/**
 * 		This is tool for averaging ingoing data (moving average over a fixed depth)
 *
 */
public class SensorFilter {
	
	/**
	 * Float version of the same moving average, with the same zero-filled start.
	 */
	int depth = 3;
	float[] Accum;
	float LastSum = 0;
	float LastAvg = 0;
	float LastVal = 0;
	int nLastPos = 0;
	boolean bReady = false;
	
	public SensorFilter(int _depth) {
		depth = _depth;
		Accum = new float[depth];
	}
	
	public SensorFilter() {
		this(3);
	}
	
	public void reset() {
		LastSum = 0;
		LastAvg = 0;
		nLastPos = 0;
		bReady = false;
		for (int i=0; i<Accum.length; i++)
			Accum[i] = 0;
	}
	
	/**
	 * Walks from the last value towards the target in increments of step,
	 * feeding every intermediate value into the filter, so that a big jump
	 * of the input is smoothed.
	 * @param target
	 * @param step
	 * @return average
	 */
	float average(float target, float step) {
		// Can overshoot the target by up to one step before stopping. LastVal is then pinned to
		// the target.
		float stp = step;
		if (target < LastVal)
			stp = -step;
		float val = LastVal + stp;
		float result = Average(val);
		
		if (stp < 0) {
			while(val > target) {
				val += stp;
				result = Average(val);
			}
		} else {
			while(val < target) {
				val += stp;
				result = Average(val);
			}
		}
			
		LastVal = target;
		return result;
	}
		
	public float Average(float value) {
		// sum up
		float avg = 0;
		// Drops the oldest value before its slot is overwritten.
		if (bReady) LastSum -= Accum[nLastPos];
		
		Accum[nLastPos] = value;
		
		if (bReady) LastSum += value;
		nLastPos++;
		if (nLastPos > Accum.length - 1)
			nLastPos = 0;
		
		// While not ready the sum is rebuilt from the whole buffer.
		if (!bReady) {
			for (float h: Accum) avg += h;
			LastSum = avg;
			avg /= (float)(Accum.length);
		} else {
			avg = LastSum / (float)(Accum.length);
		}

		LastAvg = avg;
		
		return avg;
	}
}
