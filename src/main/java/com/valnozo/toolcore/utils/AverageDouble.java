/*
 * Keeps a moving average over a circular buffer of depth slots, 3 by default. Each average(double)
 * call writes the value into slot nLastPos, advances that slot with wraparound and returns the
 * mean so far. The two-argument average walks from the last value towards a new one in fixed steps
 * and feeds each step into the buffer.
 */
package com.valnozo.toolcore.utils;

public class AverageDouble {

	double			lastSum = 0;
	double			lastAvg = 0;
	double			lastVal = 0;
	int				nLastPos = 0;
	int				numAdded = 0;
	boolean			isFull = false;
	final int 		depth;
	final double[] 	accum;
	
	public AverageDouble(int _depth){
		super();
		depth = _depth;
		accum = new double[depth];
	}
	
	public AverageDouble(){
		this(3);
	}
	
	public void reset(){
		lastSum = 0;
		lastAvg = 0;
		nLastPos = 0;
		numAdded = 0;
		isFull = false;
		for(int i=0; i< accum.length; i++){
			accum[i] = 0;
		}
	}
	
	/**
	 * Interpolate between stored value and current value and average it through all the way
	 * @return the last averaged value
	 */
	double average(double newVal, double step) {
		// Walks down when the target is lower; example: lastVal 0, newVal 1, step 0.4 averages
		// 0.4, 0.8 and 1.2, overshooting the target.
		if(newVal < lastVal) {
			step = -step;
		}
		double tempBase = lastVal + step;
		double tempRes = average(tempBase);
		if(step < 0) {
			while(tempBase > newVal) {
				tempBase += step;
				tempRes = average(tempBase);
			}
		} else {
			while(tempBase < newVal) {
				tempBase += step;
				tempRes = average(tempBase);
			}
		}
		// Each average(double) call overwrote lastVal with a step value, so the real target is
		// stored here.
		lastVal = newVal;
		return tempRes;
	}

	/**
	 * add value and recalculate averaged value
	 * @param val_add
	 * @return averaged value
	 */
	public double average(double val_add) {
		double lastResult = 0;

		lastVal = val_add;
		if(isFull) {
			lastSum -= accum[nLastPos]; 
		}
		accum[nLastPos] = val_add;
		if(isFull) {
			lastSum += val_add; 
		}
		numAdded++;
		
		nLastPos++;
		if(nLastPos > (accum.length - 1)) {
			nLastPos = 0;
		}
		// Before the buffer is full, the sum is rebuilt over all slots (unused ones are zero) and
		// divided by numAdded. Depth 3, values 3, 6, 9: 3/1 = 3, 9/2 = 4.5 (now full), then 0 + 9
		// = 18, and 18/3 = 6.
		if(!isFull) {
			lastSum = 0;
			for(double h: accum) {
				lastSum += h;
			}
			lastResult = lastSum/(double)numAdded;
			if(numAdded == accum.length - 1) {
				isFull = true;
			}
		} else {
			lastResult = lastSum/(double)accum.length;
		}
		lastAvg = lastResult;
		
		return lastResult;
	}

	public double getAverage() {
		return lastAvg;
	}

	public double getSum() {
		return lastSum;
	}
	
	public double getLast() {
		return lastVal;
	}
	
	public boolean isComplete() {
		return isFull;
	}

}
