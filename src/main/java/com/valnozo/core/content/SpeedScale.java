/*
 * Records which limit owns each speed from 0 to 329, one int cell per speed, holding a limit id or
 * -1 when free. setRange claims cells around a mark, resetRange frees every cell of an id, and
 * findRange and isOccupied query free space. Failures return false and set lastError, which
 * nothing here resets after a success.
 */
package com.valnozo.core.content;

import android.content.Context;

public class SpeedScale {
	
	/**
	 * A bound left at -1 means no occupied cell was found in that direction, or start itself is
	 * occupied.
	 */
	class IntPair {
		public int low = -1;
		public int high = -1;
	};

	public static final int MAX_SCALE_SPEED = 330;

	public static final int NO_ERRORS = 0;
	public static final int WRONG_INPUT = 1;
	public static final int RANGE_OCCUPIED = 2;
	
	private static final int EMPTY_CELL = -1;
	
	private final int[] scale;
	
	public int lastError = NO_ERRORS;
	
	public SpeedScale(Context context) {
		scale = new int[MAX_SCALE_SPEED];
		
		for(int i = 0; i < MAX_SCALE_SPEED; i++)
			scale[i] = EMPTY_CELL;
	}
	
	public IntPair findRange(int start) {
		IntPair res = new IntPair();
		
		for(int i = start; i >= 0; i--) {
			if (scale[i] != EMPTY_CELL) {
				if (i != start)
					res.low = i+1;
				break;
			}
		}
		for(int i = start; i < MAX_SCALE_SPEED; i++) {
			if (scale[i] != EMPTY_CELL) {
				if (i != start)
					res.high = i-1;
				break;
			}
		}
		
		return res;
	}
	
	public boolean isOccupied(int val) {
		return (scale[val] != EMPTY_CELL);  
	}
	
	public boolean setRange(int minMark, int maxMark, int mark, int id, boolean checkOverlap) throws RangeException {

		if (minMark<0 || maxMark < 0 || mark < 0 ||
			minMark > MAX_SCALE_SPEED-1 || maxMark > MAX_SCALE_SPEED-1 || mark > MAX_SCALE_SPEED-1) {
			lastError = WRONG_INPUT;
			return false;
		}
		
		if (scale[mark] != EMPTY_CELL) {
			lastError = RANGE_OCCUPIED;
			return false;
		}
		scale[mark] = id;

		// Empty cells below mark are claimed; with checkOverlap, meeting another id at i
		// overwrites half the gap to minMark and stops, e.g. minMark 40 and an occupied 44 take
		// cells 44 and 43.
		for(int i = mark - 1; i >= minMark; i--) {
			if (scale[i] != EMPTY_CELL) {
				if (checkOverlap) {
					int c = (i - minMark)/2;
					int mid = i - c;
					for(;i > mid; i--)
						scale[i] = id;
					break;
				}
			}
			else
				scale[i] = id;
		}
		
		// Upward the scan does not stop: after overwriting half the distance to maxMark, it
		// resumes one past that midpoint.
		for(int i = mark + 1; i <= maxMark; i++) {
			if (scale[i] != EMPTY_CELL) {
				if (checkOverlap) {
					int c = (maxMark - i)/2;
					int mid = i + c;
					for(;i < mid; i++)
						scale[i] = id;
				}
			}
			else
				scale[i] = id;
		}
		
		return true;
	}
	
	public void resetRange(int id) {
		for(int i = 0; i < MAX_SCALE_SPEED; i++) {
			if (scale[i] == id) 
				scale[i] = EMPTY_CELL;
		}
	}

}
