/*
 * Abstract base whose three static table-metadata accessors all return null; subclasses can only
 * hide static methods, not override them.
 */
package com.valnozo.core.database;

import java.util.List;

public abstract class DataObject {

    public static String getTableName() { return null;};
    
    public static List<String> getColumnNames() { return null;};
    
    public static List<String> getColumnTypes() { return null;};

}
