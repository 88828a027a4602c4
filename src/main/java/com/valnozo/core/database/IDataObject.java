/*
 * Per-instance contract for reporting a table's name, column names and column types.
 */
package com.valnozo.core.database;

import java.util.List;

public interface IDataObject {
    
    public String getTableName();
    
    public List<String> getColumnNames();
    
    public List<String> getColumnTypes();

}
