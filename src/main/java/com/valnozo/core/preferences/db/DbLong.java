/*
 * Holds one named long setting tied to a profile; in the constructor the second long is the value
 * and the third is the profile id.
 */
package com.valnozo.core.preferences.db;

public class DbLong extends DbValue {

    long value;

    public DbLong() {
    }

    public DbLong(String name, long value, long profile) {
        this.name = name;
        this.value = value;
        this.profile = profile;
    }

    public Long getValue() {
        return value;
    }

    /**
     * Null cannot be passed here, as it is unboxed into the long field.
     */
    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DbLong :").append(name)
                .append(", val:").append(value)
                .append(", profile:").append(profile)
                .append(", id:").append(id);
        return sb.toString();
    }
}
