/*
 * Declares calls to add items to a menu, create it and show it by id.
 */
package com.valnozo.core;

public interface MenuHandler {
	public abstract void addMenuItem(int id, String title, int iconID);
	public abstract int  createMenu();
	public abstract void showMenu(int id);
	
}
