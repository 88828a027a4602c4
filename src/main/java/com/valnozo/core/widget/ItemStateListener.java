/*
 * Receives an item's index, a boolean state and a state identifier.
 */
package com.valnozo.core.widget;

public interface ItemStateListener {

	void onStateChanged(int item, boolean equals, long stateId);
	
}
