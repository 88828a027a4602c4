/*
 * Byte codes naming the value type of a column; the column-type arrays of the table classes hold
 * one of these per column.
 */
package com.valnozo.core.database;

public class DataTypeIds {
    public static final byte BOOLEAN_TYPE_ID = 0;
    public static final byte LONG_TYPE_ID = 1;
    public static final byte INT_TYPE_ID = 2;
    public static final byte FLOAT_TYPE_ID = 3;
    public static final byte DOUBLE_TYPE_ID = 4;
    public static final byte STRING_TYPE_ID = 5;
    public static final byte BLOB_TYPE_ID = 6;
    
    /**
     * Private constructor keeps this a holder of constants only.
     */
    private DataTypeIds() {}
}
