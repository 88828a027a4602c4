/*
 * Integer ids for hex menu events and buttons, grouped by the menu that uses them; interface
 * fields are implicitly public, static and final.
 */
package com.valnozo.core.widget.menu;

public interface IHexMenu {
	/**
	 * hex menu events
	 */
	public static int SET_UNITS = 0x06;
	public static int SET_UNITS_1_ID = 0x01;
	public static int SET_UNITS_2_ID = 0x02;
	public static int EXIT_ID = 0x3c;

	public static int DASHBOARD_ID = 0x08;
	public static int NAVI_ID = 0x09;
	public static int MAX_SPEED_ID = 0x04;

	public static int APP_EXIT_ID = 0x0D;
	public static int PROFILES_ID = 0x0B;
	public static int COMM_ID = 0x0A;
	public static int RACING_ID = 0x0C; // speed counter menu

	// Profiles settings menu
	public static int UNITS_KM = 0x0A;
	/**
	 * Values repeat across groups: the unit ids 0x0A to 0x0C equal COMM_ID, PROFILES_ID and
	 * RACING_ID, and SOUND_ID equals APP_EXIT_ID.
	 */
	public static int UNITS_MPH = 0x0B;
	public static int UNITS_KNOTS = 0x0C;
	public static int SOUND_ID = 0x0D;
	public static int SPEED_EDGE_ID = 0x0E;

	// Settings menu
	public static int SETTINGS_ID = 0x33;
	public static int METERS_ID = 0x34;
	public static int ORIENT_ID = 0x35;
	public static int RESET_MAX_ID = 0x36;
	public static int HELP_ID = 0x37;
	public static int CONTACT_ID = 0x38;
	public static int PURCHASE_ID = 0x3B;
	public static int TRACKS_ID = 0x3A;

	// HUD menu button
	public static int HUD_ID = 0x05;

	/**
	 * 60 is the same value as EXIT_ID (0x3c).
	 */
	public static final int LAST_ITEM_ID = 60;
}
