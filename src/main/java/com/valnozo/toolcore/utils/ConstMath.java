package com.valnozo.toolcore.utils;

public interface ConstMath {
	/**
	 * Float versions of common angles and conversion factors.
	 */
	static final float 	PI = 3.1415927F;
	static final float 	PI_2 = 1.5707964F;
	static final float 	DEG2RAD = 0.017453292F;
	static final float 	RAD2DEG = 57.29578F;
	static final float 	PI_4 = 0.7853982F;
	
	/**
	 * Multiply meters or meters per second by these to get the named unit.
	 */
	static final double YARD_SCALE = 1.0936; // yard per meter
	static final double FEET_SCALE = 3.281; // feet per meter
	static final double MILE_SCALE = 0.000621; // mile per meter
	static final double NAUTICAL_MILE_SCALE = 0.00054; // nautical mile per meter
	static final double SPEED_KM_SCALE = 3.6; // km per hour per meter per second
	static final double SPEED_MILE_SCALE = 2.236936; // mile per hour per meter per second
	static final double SPEED_KNOT_SCALE = 1.943844; // knots per meter per second
	static final double KM_SCALE = 0.001; // km per meter

	/**
	 * Per-degree factors for angle units, e.g. 360 degrees times 17.7777778 gives 6400 mils.
	 */
	static final double MILS_SCALE = 17.7777778; // mils per degree
	static final double THOUSANDS_SCALE = 16.6666667; // thousands per degree
}
