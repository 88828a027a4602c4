/*
 * Holds one named int setting tied to a profile, using the id, name and profile fields of DbValue.
 */
package com.valnozo.core.preferences.db;

public class DbInteger extends DbValue {
    int value;

    public DbInteger() {
    }

    public DbInteger(String name, int value, long profile) {
        this.name = name;
        this.value = value;
        this.profile = profile;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Passing null throws, since the Integer is unboxed into the int field.
     */
    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DbInteger :").append(name)
                .append(", val:").append(value)
                .append(", profile:").append(profile)
                .append(", id:").append(id);
        return sb.toString();
    }
}
