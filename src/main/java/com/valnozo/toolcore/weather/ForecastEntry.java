/*
 * Immutable pair of a numeric condition code and its text description, used as one forecast slot.
 */
package com.valnozo.toolcore.weather;

public class ForecastEntry {

	private final int code;
	private final String description;
	
	
	public ForecastEntry(int code, String description) {
		super();
		this.code = code;
		this.description = description;
	}
	
	public int getCode() {
		return code;
	}
	public String getDescription() {
		return description;
	}
	
}
