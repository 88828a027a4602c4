/*
 * Immutable event pairing a status text with an enabled flag and an integer code.
 */
package com.valnozo.toolcore.events;

public class StatusInfo {
	public final String 	text;
	public final boolean 	enabled;
	public final int		code;
	
	public StatusInfo(String text, boolean enabled, int code) {
		this.text = text;
		this.enabled = enabled;
		this.code = code;
	}
}
