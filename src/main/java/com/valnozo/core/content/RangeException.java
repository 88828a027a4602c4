/*
 * Checked exception with a public reason code: one of the three conflict constants, or 0 until
 * set.
 */
package com.valnozo.core.content;

public class RangeException extends Exception{
	
	public final static int CONFLICT_AT_BEGIN = 1;
	public final static int CONFLICT_AT_END = 2;
	public final static int CONFLICT_INSIDE_RANGE = 3; 
	
	public int reason = 0;
	
	
}
