/*
 * Tracks the smallest and largest floats passed to set since the last reset. The infinities mark
 * "no data", so the first value replaces both.
 */
package com.valnozo.toolcore.utils;

public class MinMaxFloat {
	private float mMin;
	private float mMax;

	public MinMaxFloat() {
		reset();
	}

	public boolean hasData() {
		return (mMin != Float.POSITIVE_INFINITY) && (mMax != Float.NEGATIVE_INFINITY);
	}

	/**
	 * The float is widened to double, and 0 stands for "no data".
	 */
	public double getMin() {
		return (mMin != Float.POSITIVE_INFINITY) ? mMin : 0;
	}

	public double getMax() {
		return (mMax != Float.NEGATIVE_INFINITY) ? mMax : 0;
	}

	public String toString() {
		return "Min: " + mMin + " Max: " + mMax;
	}

	public void reset() {
		mMin = Float.POSITIVE_INFINITY;
		mMax = Float.NEGATIVE_INFINITY;
	}

	public void set(float value) {
		if (value < mMin) {
			mMin = value;
		}
		if (value > mMax) {
			mMax = value;
		}
	}
}
