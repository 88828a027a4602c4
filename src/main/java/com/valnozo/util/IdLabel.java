/*
 * Pairs a fixed integer code with a label that callers may reassign.
 */
package com.valnozo.util;

public class IdLabel {

	public IdLabel(int newCode, String newLabel) {
		code = newCode;
		label = newLabel;
	}
	
	public final int code;
	public String label;
}
