/*
 * Byte codes that name the value type of a column, and the private constructor stops the holder
 * from being instantiated.
 */
package com.valnozo.lib.track;

public class ContentTypeIds {
	
	private  ContentTypeIds() {}

	/**
	 * The codes run from 0 to 6 with no gaps.
	 */
	public static final byte BOOLEAN_TYPE_ID = 0;
	public static final byte LONG_TYPE_ID    = 1;
	public static final byte INT_TYPE_ID     = 2;
	public static final byte FLOAT_TYPE_ID   = 3;
	public static final byte DOUBLE_TYPE_ID  = 4;
	public static final byte STRING_TYPE_ID  = 5;
	public static final byte BLOB_TYPE_ID    = 6;
}
