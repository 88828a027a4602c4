/*
 * Tracks the smallest and largest values passed to set since the last reset. The infinities mark
 * "no data", so the first value replaces both.
 */
package com.valnozo.toolcore.utils;

public class MinMaxDouble {
	private double mMin;
	private double mMax;

	public MinMaxDouble() {
		reset();
	}

	public boolean hasData() {
		return (mMin != Double.POSITIVE_INFINITY) && (mMax != Double.NEGATIVE_INFINITY);
	}

	public double getMin() {
		// With no data, the getters return 0 rather than the infinity marker.
		return (mMin != Double.POSITIVE_INFINITY) ? mMin : 0;
	}

	public double getMax() {
		return (mMax != Double.NEGATIVE_INFINITY) ? mMax : 0;
	}

	public String toString() {
		return "Min: " + mMin + " Max: " + mMax;
	}

	public void reset() {
		mMin = Double.POSITIVE_INFINITY;
		mMax = Double.NEGATIVE_INFINITY;
	}

	public void set(double value) {
		// A NaN fails both comparisons and is ignored.
		if (value < mMin) {
			mMin = value;
		}
		if (value > mMax) {
			mMax = value;
		}
	}
}
