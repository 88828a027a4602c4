package com.valnozo.lib;

/**
 * Least-squares filter for a wrapped (cyclic) value that extrapolates
 * a little bit ahead in time.
 */
public class SensorFilterLms {
 
// RATE - rate of changes outside
	private static final int SENSORS_RATE_MS = 20;
// NUM - number of measurements out of which velocity is calculated
	private static final int COUNT = 12;
// RATIO - number of samples in future after which final velocity is evaluated
	private static final float PREDICTION_RATIO = 1.0f/3.0f;
// TIME - prediction horizon in seconds
	private static final float PREDICTION_TIME = 0.08f;

	/**
	 * Doubled buffers: each sample is written at mIndex and at mIndex-COUNT, so the last COUNT
	 * samples always lie contiguously below mIndex.
	 */
	private float mV[] 	= new float[COUNT*2];
	private float mT[] 	= new float[COUNT*2];
	public float lastVal = 0;
	
	private int mIndex;	
	private float range;	// range of the wrapped value
	private int iRange;		// integer range
	private int iRangeHalf;	// integer half-range 
	
	public SensorFilterLms(float _range) {
		range = _range;
		iRange = (int)_range;
		iRangeHalf = (int)(_range/2.0f);
		// Starts at COUNT so that mIndex-COUNT is never negative.
		mIndex = COUNT;
	}

	/*
	 * Returns value after filtering.
	 * 
	 */
	public float filter(long time, float in) {
				
		float v = in;			// used in-range average
		// Input time is in nanoseconds and is converted to seconds.
		final float t = (time * 1e-9f);
		float f;

		// run through the value a little bit to make the value inside +- iRangeHalf range
		final float p = mV[mIndex];		// at first get last value as a pivot
		// Unwraps against the previous sample. With range 360, pivot 350 and input 5, the
		// difference is 345, so the input becomes 365.
		if (v - p > iRangeHalf)	// if the difference between the value and pivot is bigger then half-range, then it
			v -= iRange;				// should be cut from range
		else if (p - v > iRangeHalf) // if the difference between the pivot and the value is bigger then half-range, then it
			v += iRange;				// should be cut from range
		
		// log results
		mIndex++;
		if (mIndex >= (COUNT*2)) mIndex = COUNT;
		mV[mIndex] = v;
		mT[mIndex] = t;
		mV[mIndex-COUNT] = v;
		mT[mIndex-COUNT] = t;
		
		float A = 0;
		float B = 0;
		float C = 0;
		float D = 0;
		float E = 0;

		// weighted least-squares sums over the last COUNT samples
		for (int i=0 ; i<COUNT-1 ; i++) {
			final int j = mIndex-1-i;
			final float Z = mV[j];
			// Time is measured from the newest sample at each interval's midpoint, and each term
			// is weighted by the squared interval.
			final float T = (0.5f * (mT[j] + mT[j+1])) - t;
			float dT = mT[j] - mT[j+1];
			dT *= dT;
			A += Z*dT;		// line 1
			B += T*dT*T;	// line 1
			C += T*dT;		// line 1+2
			D += T*dT*Z;	// line 2
			E += dT;		// line 2
		}

		final float b = (A*B - C*D) / (E*B - C*C);	//line 1
		final float a = (A - E*b) / C;					// line 2

		// extrapolate PREDICTION_TIME ahead
		f = b + PREDICTION_TIME*a;

		// wrap the result back into [0, range)
		f *= 1.0f/range;
		// Reduces to [-0.5, 0.5), then to [0, 1). For 370 with range 360: 1.0278 becomes 0.0278,
		// and the result is 10.
		if ((f>=0.f?f:-f) >= 0.5f) {
		    f = f - (float)Math.ceil(0.5f+f) + 1.f;
		}
		if (f<0.f)  f+=1.0f;

		f *= range;
		
		lastVal = f;
		return f;
	}
}
