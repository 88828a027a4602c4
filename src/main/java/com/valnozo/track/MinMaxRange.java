package com.valnozo.track;

/**
 * Storage and fetch version of min-max range.
 */
public class MinMaxRange {
	/**
	 * Starts at positive infinity so the first update() always replaces it; the infinity is what
	 * isValid() treats as "no value yet".
	 */
	private double  min;
	private double  max;

	public MinMaxRange() {
		reset();
	}
	
	/**
	 * Updates range with newly fed value.
	 * @param value
	 * @return true if range updated (value is new min or new max), false if it stays intact  
	 */
	public boolean update(double value) {
		boolean updated = false;
		// Both checks run separately, so the first value fed after reset() becomes both min and
		// max.
		if (value < min) {
			min = value;
			updated = true;
		}
		if (value > max) {
			max = value;
			updated = true;
		}
		return updated;
	}

	/**
	 * Gets the min value.
	 * @return Min value, actually entered with setMin or past to update. If this range is invalid (no values entered), returns 0. 
	 */
	public double getMin() {
		// Callers never see an infinity; an empty range reads as 0 even though 0 may also be a
		// real value.
		return isValid() ? min : 0.0;
	}

	/**
	 * Get max value.
	 * @return Max value, actually entered with setMax or past to update. If this range is invalid (no values entered), returns 0.
	 */
	public double getMax() {
		return isValid() ? max : 0.0;
	}

	/**
	 * Resets the range so that it holds no values (min and max become infinities).
	 */
	public void reset() {
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
	}

	/**
	 * sets minimum and maximum
	 */
	public void setRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * sets minimal value
	 * 
	 * @param value to set as minimum
	 */
	public void setMin(double value) {
		min = value;
	}

	/**
	 * sets maximal value
	 * 
	 * @param value to set as maximum
	 */
	public void setMax(double value) {
		max = value;
	}

	/**
	 * If valid, then at least one value was typed in range. To fetch its min/max use getMin()/getMax().
	 * @return true if range min and max are not infinities
	 */
	public boolean isValid() {
		// A range set only on one side with setMin or setMax still counts as invalid, and both
		// getters then return 0.
		return min != Double.POSITIVE_INFINITY && max != Double.NEGATIVE_INFINITY;
	}

    @Override
    public String toString() {
        return "Min: "+min+" Max: "+max;
    }
}
