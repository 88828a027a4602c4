package com.valnozo.toolcore.utils;

/**
 * Tracks the smallest and largest longs passed to set, with the extreme long values as "no data"
 * markers.
 */
public class MinMaxLong {
	private long mMin;
	private long mMax;

	public MinMaxLong() {
		reset();
	}

	public boolean hasData() {
		// A lone set(Long.MAX_VALUE) leaves mMin at its marker, so this stays false.
		return (mMin != Long.MAX_VALUE) && (mMax != Long.MIN_VALUE);
	}

	public double getMin() {
		// Widening to double loses precision above 2^53.
		return (mMin != Long.MAX_VALUE) ? mMin : 0;
	}

	public double getMax() {
		return (mMax != Long.MIN_VALUE) ? mMax : 0;
	}

	public String toString() {
		return "Min: " + mMin + " Max: " + mMax;
	}

	public void reset() {
		mMin = Long.MAX_VALUE;
		mMax = Long.MIN_VALUE;
	}

	public void set(long value) {
		if (value < mMin) {
			mMin = value;
		}
		if (value > mMax) {
			mMax = value;
		}
	}
}
