/*
 * Holds one named boolean setting tied to a profile, using the id, name and profile fields of
 * DbValue, and prints all four in toString for logging.
 */
package com.valnozo.core.preferences.db;

public class DbBoolean extends DbValue {

    boolean value;

    public DbBoolean() {
    }

    public DbBoolean(String name, boolean value, long profile) {
        this.name = name;
        this.value = value;
        this.profile = profile;
    }

    public Boolean getValue() {
        return value;
    }

    /**
     * The argument must not be null, because it is unboxed into the primitive field.
     */
    public void setValue(Boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DbBoolean :").append(name)
                .append(", val:").append(value)
                .append(", profile:").append(profile)
                .append(", id:").append(id);
        return sb.toString();
    }
}
