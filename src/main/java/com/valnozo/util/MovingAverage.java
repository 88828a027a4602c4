package com.valnozo.util;

/**
 * Class for moving average. Generic form
 */
	
public class MovingAverage {
	// cursor position, sum and average
	double sum = 0.0;
	double average = 0.0;
	double lastValue = 0.0;
	int index = 0; // current index
	/**
	 * Until the buffer has wrapped once the sum is recomputed over the whole buffer, with unused
	 * slots counting as zero.
	 */
	boolean filled = false; // when set, the sum is updated incrementally

	// cursor will be array of doubles
	final int size;
	final double[] buffer;

	public MovingAverage(int length){
		size = length;
		buffer = new double[size];
	}
	
	public MovingAverage(){
		this(3);
	}
	
	/**
	 * Average always divides by the full length: with length 3, adding 6 first gives 2.0, not 6.0.
	 */
	public double add(double value) {
		lastValue = value;
		
		double avg = sum;
		// shift old values and calculate sum for initial case
		if (filled) {
			sum -= buffer[index];
		}
		buffer[index] = value;
		if (filled) {
			sum += value;
		}

		index++;
		if (index > buffer.length - 1)
			index = 0;
		
		// if not filled compute sum from current values
		if (!filled) {
			sum = 0.0;
			for (double v : buffer) {
				sum += v;
			}
			avg = sum / buffer.length;
		}
		else {
			avg = sum / buffer.length;
		}

		average = avg;
		return avg;
	}

	// last computed average
	public double getAverage() {
		return average;
	}
}
