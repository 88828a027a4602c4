/*
 * Holds one named float setting tied to a profile; getValue boxes the primitive field and setValue
 * unboxes its argument, so setValue must not receive null.
 */
package com.valnozo.core.preferences.db;

public class DbFloat extends DbValue {
	
	float value;

	public DbFloat() {
	}
	
	public DbFloat(String name, float value, long profile) {
		this.name = name;
		this.value = value;
		this.profile = profile;
	}

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DbFloat :").append(name)
			.append(", val:").append(value)
			.append(", profile:").append(profile)
			.append(", id:").append(id);
		return sb.toString();
	}
}
