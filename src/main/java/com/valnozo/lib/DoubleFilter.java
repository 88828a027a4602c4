package com.valnozo.lib;

/**
 * 		This is tool for averaging ingoing data (moving average over a fixed depth)
 *
 */
public class DoubleFilter {
	
	/**
	 * Running sum of the buffer, kept in step with accum so the average needs no full rescan.
	 */
	double lastSum = 0;
	double lastAvg = 0;
	double lastVal = 0;
	int nLastPos = 0;
	/**
	 * While false, each call re-sums the whole buffer instead of updating lastSum incrementally.
	 */
	boolean bReady = false;
	
	final int depth;
	
	/**
	 * Ring buffer of the last depth inputs, starting zero-filled, so early averages are pulled
	 * toward 0: depth 3, first value 6 gives 2.
	 */
	final double[] accum;
	
	public DoubleFilter(int depth) {
		this.depth = depth;
		accum = new double[this.depth];
	}
	
	public DoubleFilter() {
		this(3);
	}
	
	public void reset() {
		lastSum = 0;
		lastAvg = 0;
		nLastPos = 0;
		bReady = false;
		for (int i=0; i<accum.length; i++)
			accum[i] = 0;
	}
	
	/**
	 * Walks from the last value towards the target in increments of step,
	 * feeding every intermediate value into the filter, so that a big jump
	 * of the input is smoothed.
	 * @param target
	 * @param step
	 * @return average
	 */
	double average(double target, double step) {
		// Can overshoot the target by up to one step: from 0 toward 1 with step 0.4 it feeds 0.4,
		// 0.8 and 1.2.
		double stp = step;
		if (target < lastVal)
			stp = -step;
		double val = lastVal + stp;
		double result = average(val);
		
		if (stp < 0) {
			while(val > target) {
				val += stp;
				result = average(val);
			}
		} else {
			while(val < target) {
				val += stp;
				result = average(val);
			}
		}
			
		// Pins lastVal to the exact target so that the next walk starts from it, not from the
		// overshoot.
		lastVal = target;
		return result;
	}
		
	public double average(double value) {
		lastVal = value;
		// sum up
		double avg = 0;
		// The slot at nLastPos holds the oldest value, so it leaves the sum before being
		// overwritten.
		if (bReady) lastSum -= accum[nLastPos];
		
		accum[nLastPos] = value;
		
		if (bReady) lastSum += value;
		nLastPos++;
		// Wraps the write position back to 0 after the last slot.
		if (nLastPos > accum.length - 1)
			nLastPos = 0;
		
		if (!bReady) {
			for (double h: accum) avg += h;
			lastSum = avg;
			avg /= (double)(accum.length);
		} else {
			avg = lastSum / (double)(accum.length);
		}

		lastAvg = avg;
		
		return avg;
	}
	
	public double getAverage() { return lastAvg; }
	public double getSum() { return lastSum; }
	public double getLast() { return lastVal; }
}
