package com.valnozo.core.content;

public interface IPersistentData {

    /**
     * @return Create database table for this kind of data
     */
    public String getCreateDBTableString();

    /**
     * Called with the stored and target schema versions so the data can migrate its table between
     * them.
     */
    public void onUpdate(int oldVersion, int newVersion);

    /**
     * @return default database table name for this kind of data
     */
    public String getDefaultDBTableName();
}
