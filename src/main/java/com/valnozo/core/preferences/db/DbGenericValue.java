package com.valnozo.core.preferences.db;

import android.content.ContentValues;

/**
 * Row of a record kept in its own table(s); each kind names its tables and how to create them.
 */
public abstract class DbGenericValue extends DbValue {

    public abstract int getTablesNum();

    public abstract String getTableCreateString(int tableIndex);

    public abstract String getTableName(int tableIndex);

    public Object getValue() {
        return this;
    }

    public StringBuilder toXml(StringBuilder sb) {
        return sb;
    }

    public String toShortString(int maxLen) {
        String res = toString();
        return res.length() > maxLen ? res.substring(0, maxLen) : res;
    }

    public ContentValues getContent() {
        return toContentValues();
    }
}
