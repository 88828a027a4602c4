/*
 * Event wrapping an array of names, stored as passed.
 */
package com.valnozo.toolcore.events;

public class NameList {
	public final String[] items;
	
	public NameList(String[] list) {
		items = list;
	}
}
