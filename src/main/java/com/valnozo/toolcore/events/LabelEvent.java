/*
 * Immutable event carrying a single text label.
 */
package com.valnozo.toolcore.events;

public class LabelEvent {
	public final String label;

	public LabelEvent(String label) {
		this.label = label;
	}
}
