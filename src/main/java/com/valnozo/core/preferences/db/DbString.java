/*
 * Holds one named string setting tied to a profile; a null value is allowed and toString then
 * prints it as "null".
 */
package com.valnozo.core.preferences.db;

public class DbString extends DbValue {
	
	String value;

	public DbString() {
	}
	
	public DbString(String name, String value, long profile) {
		this.name = name;
		this.value = value;
		this.profile = profile;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DbString :").append(name)
			.append(", val:").append(value)
			.append(", profile:").append(profile)
			.append(", id:").append(id);
		return sb.toString();
	}
	
}
