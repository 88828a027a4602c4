/*
 * Keeps a flat set of string name/value pairs in one java.util.Properties and exposes typed
 * setters and getters over it. Each accessor builds its property name, and often its fallback
 * value, at call time by passing three integers to decodeString, which rebuilds a string from the
 * static byte table. Flag methods store a fixed decoded marker and test only for presence, while
 * numeric getters parse the stored text back into int, long or double. saveToString flattens every
 * pair into one string using decoded separators, and loadFromString clears the map and rebuilds it
 * from such a string. A setter and its getter only meet when both pass identical decodeString
 * arguments, because that call produces the name.
 */
package fenronor.pd.service;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class UIData {

	/**
	 * The only mutable state per instance; every accessor reads or writes this map. Only reset and
	 * loadFromString remove entries, and both empty it entirely.
	 */
	private Properties settings = new Properties();

	/**
	 * Read by decodeString, and several entries are also passed directly as decodeString arguments
	 * or negated first. Editing, inserting or removing any entry changes every string whose window
	 * covers it, and values stored under the old names would then no longer be found.
	 */
	private static final byte[] encodedData = {48, -58, 37, -81, -38, -11, -4, 31, -31, -21, -21, 3, -2, -9, 3, 15, -25, -8, 4,
			-46, 46, -38, -4, 10, -31, 8, -1, -23, 11, -13, -7, -4, -22, -13, -9, 0, -7, 34, -25, -23, 0, 7, -28, 50,
			-34, -21, 41, -55, 11, -15, 29, -32, -10, 3, 6, -14, -15, -3, -2, -9, 3, 32, -47, -10, 0, 7, -28, 34, -37,
			15, -21, -6, 29, -32, -10, 3, 6, 0, 7, -28, 34, -32, -10, 3, 6, 16, -21, -21, 3, -2, -9, 3, 16, -33, -3, -9,
			62, -23, -15, -3, -7, -6, 29, -18, -16, -7, 0, 3, 13, -25, -8, 4, -41, 3, -21, 7, -2, -17, 28, -23, -15, -3,
			-7, -6, 39, -41, -10, 11, -17, -8, 17, -15, -38, -4, -22, -1, 13, -6, -26, 31, -23, 0, -22, 48, -48, -1, -7,
			-7, 0, 7, -28, 40, -38, -11, 13, -12, 4, -13, -10, 29, -32, -10, 3, 6, -28, -7, 3, 26, -38, 7, -5, -31, -9,
			15, -15, 36, -33, -23, 15, 10, -22, -13, -10, -35, -12, 14, -17, 43, -48, -3, -9, 14, -16, -7, -8, 7, -10,
			-3, -9, 46, -57, 13, -17, 13, -10, -2, -23, -18, -5, 15, -21, -6, 45, -48, -10, 3, -10, 11, -17, 27, -22,
			-2, -16, -3, 6, -19, 0, 7, -28, 34, -32, -10, 3, 6, 0, 7, -28, 40, -38, -11, 13, -12, 4, -13, -10, 33, -39,
			5, 18, -32, -10, 3, 6, -25, -8, 4, 13, -21, -23, 0, -45, -7, 32, -35, 21, -31, 8, -1, -23, 11, -50, 5, -17,
			9, -9, 3, -24, -28, 19, -7, 17, -21, -21, 3, 16, -14, -14, 2, 24, -41, -10, 11, -17, -8, 17, -15, -38, -11,
			-4, 46, -21, -21, 3, -2, -9, 3, 34, -38, -4, -22, -1, 13, -6, -26, -23, -18, -5, 15, -21, -6, 45, -48, -10,
			3, -10, 11, -17, -35, -12, 14, -17, 43, -48, -3, -9, 14, -16, -7, -8, 7, -10, -3, -9, 34, -24, -27, -38, -4,
			12, 14, -48, -7, 0, 3, 15, -19, -23, 11, -38, -11, 9, -9, 3, 12, -14, -14, 2, 24, -41, -10, 11, -17, -8, 17,
			-15, -14, -15, -3, -2, -9, 3, -51, -4, -6, -1, 10, -6, -9, 31, -45, 6, 24, -43, -10, -1, -51, -4, -6, -1,
			10, -6, -9, 17, -37, 15, -21, -6, 40, -43, -10, -1, 0, 7, -28, 49, -50, 5, -17, 9, -9, 3, 16, -32, -10, 3,
			6, -50, 5, -17, 13, 17, -35, -8, 6, -15, 7, -10, -3, 0, 7, -28, 40, -38, 9, -11, -7, -1, -15, -9, 50, -48,
			-2, -4, 8, -17, 6, 13, -32, -10, 3, 6, -35, -23, -4, 11, -17, -11, 34, -37, 15, -23, 0, 7, -28, 35, -19, -7,
			-1, -21, 43, -48, -3, -10, 29, -32, -10, 3, 6, -31, -9, 15, -15, 37, -49, -9, 29, -25, -8, 4, -21, -21, 3,
			-2, -9, 3, 16, -33, -3, -9, 36, -25, -23, -34, -21, 42, -41, -14, -5, 15, -17, 7, -6, -2, -7, 12, -31, -9,
			15, -15, 33, -45, -7, 27, -25, -8, 4, -37, 15, -15, -4, -51, -4, -6, -1, 10, -6, -9, 31, -45, 9, -5, -14, 3,
			29, -41, -14, -5, 15, -17, 7, -6, -39, 5, 0, -13, -10, 15, -23, 7, -10, -3, 26, -29, -15, 13, -9, -39, -19,
			32, -25, -8, 4, -23, -15, -3, -7, -6, 32, -25, -17, 5, -10, 7, -45, 9, -5, -14, 3, 32, -51, -4, -6, -1, 10,
			-6, -9, 18, -23, -15, -3, -7, -6, 0, 7, -28, 35, -23, -18, -5, 15, -21, -6, 43, -49, -4, -1, -7, 27, -32,
			-10, 3, 6, -31, -9, 15, -15, 21, -22, -17, -8, 13, -17, 23, -14, -14, 2, -13, -7, -4, -22, -13, -9, 0, -7,
			27, -33, 7, -4, -3, -21, -21, 3, -2, -9, 3, 16, -33, -3, -9, 36, -39, -3, 3, -8, -23, -15, -3, -7, -6, 35,
			-32, -9, 33, -41, -10, 11, -17, -8, 17, -15, -13, -7, -5, -25, -8, 4, -46, 13, 10, -31, -4, -9, 8, 15, -31,
			8, -1, -23, 11, -51, -4, -6, -1, 8, -9, -5, -9, 3, -50, 5, -17, 9, -9, 3, 32, -47, -10, -38, 9, -3, -9, 2,
			-21, 11, -3, 28, -37, -18, -5, 7, -9, 9, -23, 7, -10, -3, 30, -39, -3, 3, 0, 7, -28, 34, -37, 15, -21, -6,
			44, -37, -4, -15, 25, -29, 3, -4, -15, 0, 7, -28, 46, -45, -7, 42, -49, -4, -1, -7, 27, -32, -10, 3, 6, -50,
			5, -17, 9, -9, 3, 12, -14, -14, 2, 24, -41, -10, 11, -17, -8, 17, -15, -39, 5, 0, -13, -10, 15, -23, 7, -10,
			-3, 24, -33, -1, -4, -21, -21, 3, -12, 26, -31, 8, -1, -23, 11, 0, 7, -28, 34, -32, -10, 3, 6, 16, -21, -21,
			3, -2, -9, 3, 16, -33, -3, -9, -34, 13, -9, -4, -7, 2, 22, -41, -10, 11, -17, -8, 17, -15, -33, -14, -5, 11,
			-13, 5, -17, 27, -37, 15, -23, -5, -2, -27, -19, 33, -35, 21, -31, 8, -1, -23, 11, -19, -17, -5, 6, -10, -3,
			0, 7, -28, 34, -37, 1, -5, 40, -37, -4, -15, 25, -29, 3, -4, -15, -37, -1, -23, 10, 15, -21, -23, 0, -37,
			15, -23, 11, 30, -48, -1, -7, -7, -35, -23, -4, 11, -17, -11, 41, -29, -21, 13, -11, -9, 3, -21, 7, -2, -37,
			15, -23, 11, -27, -19, -7, 4, -7, 3, 27, -39, 8, -2, -23, 7, -10, -3, 33, -41, -10, 11, -17, -8, 17, -15,
			-39, 5, 0, -13, -10, 15, -23, 7, -10, -3, 41, -61, 13, -8, -12, -3, 8, -38, -4, -6, -11, 3, -17, -1, -2, 4,
			-19, 11, -17, 37, -41, -10, 11, -17, -8, 17, -15, -47, 1, -12, 24, -37, 15, -23, -5, -2, -27, -19, -7, 4,
			-7, 3, 27, -39, 8, -2, -23, 7, -10, -3, 38, -41, -14, -5, 15, -17, 7, -6, -47, 1, -12, 24, -37, 15, -23, 11,
			-51, -4, -6, -1, 10, -6, -9, 32, -41, -14, -5, 15, -17, 7, -6, -38, -4, -22, -1, 13, -6, -26, 31, -23, 0,
			-22, -38, -11, -4, 31, -41, 4, -13, 0, 7, -28, 41, -39, 8, -12, 2, -3, 13, -32, -10, 3, 6, -51, -4, -6, -1,
			10, -6, -9, 27, -41, -10, 11, -17, -8, 17, -15, -23, -15, -3, -7, -6, 39, -41, -10, 11, -17, -8, 17, -15, 0,
			7, -28, 30, -14, -15, -3, -2, -9, 3, 16, -32, -10, 3, 6, 0, 7, -28, 34, -37, 1, -5, 25, -32, -10, 3, 6, -20,
			-19, 31, -35, 39, -41, -1, -2, -12, 2, -3, -21, -21, 3, 16, -14, -14, 2, 24, -41, -10, 11, -17, -8, 17, -15,
			-35, -12, 14, -17, 43, -48, -3, -9, 14, -16, -7, -8, 7, -10, -3, -9, 34, -32, -9, -31, -9, 15, -15, 26, -27,
			-19, 36, -39, 8, -2, -23, 7, -10, -3, 21, -31, 8, -1, -23, 11, -18, -14, -14, -2, -9, 3, 17, -19, -23, 11,
			-13, -7, -4, -22, -13, -9, 0, -7, 34, -39, -3, 3, -25, -8, 4, 14, -26, -9, 7, -6, 24, -41, -9, -5, 15, -15,
			-4, 19, -31, 8, -1, -23, 11, -21, -21, 3, 35, -41, -14, -5, 0, 7, -28, 35, -19, -7, -1, -21, 27, -32, -10,
			3, 6, -37, 7, -7, -4, 17, -14, -14, 2, 24, -41, -10, 11, -17, -8, 17, -15, -38, 9, -3, -9, 2, -21, 11, -3,
			28, -37, -18, -5, 7, -9, 9, -23, 7, -10, -3, 30, -25, -23};


	/**
	 * Static and not final, so it is shared by all instances. The three names built from it (seed
	 * & 0x3D9, seed + 0x2, seed & 0x3CE) are computed on each call, so reassigning it redirects
	 * those accessors to different names and leaves earlier values unreachable.
	 */
	private static int seed = 0xB7;

	/**
	 * Each play... method stores the same decoded marker under its own name, and its paired
	 * isPlay... method checks only presence, so the marker's content never matters. Once set, a
	 * flag stays set until reset or loadFromString clears the whole map, since no method here
	 * removes a single name.
	 */
	public void playSound() {
		settings.setProperty(decodeString(encodedData[15],
				encodedData[18], 0x423), ""
				+ decodeString(-encodedData[0x474],
						encodedData[35], 0x2FB));
	}
	/**
	 * Must pass exactly the same three arguments as playSound. Any drift looks up a different
	 * name, and this method would then return false no matter what playSound stored.
	 */
	public boolean isPlaySound(){
		return settings.getProperty(decodeString(encodedData[15],
				encodedData[18], 0x423)) != null;
	}
	
	/**
	 * Shares its first two arguments with playGpsErrorSound and playStopDeepSleep but has a
	 * different third one. That gives decodeString a different table offset for the bytes after
	 * the first.
	 */
	public void playMovementSound() {
		settings.setProperty(decodeString(encodedData[41],
				encodedData[18], 0x471),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}
	
	
	public boolean isPlayMovementSound(){
		return settings.getProperty(decodeString(encodedData[41],
				encodedData[18], 0x471)) != null;
	}
	

	/**
	 * Uses the same table entry for both of its first two arguments. The pairing still has to
	 * match isPlayMovementOriSound exactly.
	 */
	public void playMovementOriSound() {
		settings.setProperty(decodeString(encodedData[18],
				encodedData[18], 0x41B), ""
				+ decodeString(-encodedData[0x474],
						encodedData[35], 0x2FB));
	}

	
	public boolean isPlayMovementOriSound(){
		return settings.getProperty(decodeString(encodedData[18],
				encodedData[18], 0x41B)) != null;
	}
	
	
	public void playMobilityCommandSound() {
		settings.setProperty(decodeString(encodedData[35],
				encodedData[18], 0x34F),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}
	
	public boolean isPlayMobilityCommandSound(){
		return settings.getProperty(decodeString(encodedData[35],
				encodedData[18], 0x34F)) != null;
	}
	

	public void playWalkingSound() {
		settings.setProperty(decodeString(encodedData[25],
				encodedData[18], 0xAC),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}
	
	
	public boolean isPlayWalkingSound(){
		return settings.getProperty(decodeString(encodedData[25],
				encodedData[18], 0xAC)) != null;
	}
	

	public void playDrivingSound() {
		settings.setProperty(decodeString(encodedData[25],
				encodedData[18], 0x36A),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayDrivingSound(){
		return settings.getProperty(decodeString(encodedData[25],
				encodedData[18], 0x36A)) != null;
	}
	

	public void playGpsErrorSound() {
		settings.setProperty(decodeString(encodedData[41],
				encodedData[18], 0x206),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	public boolean isPlayGpsErrorSound(){
		return settings.getProperty(decodeString(encodedData[41],
				encodedData[18], 0x206)) != null;
	}
	
	
	public void playRestartErrorSound() {
		settings.setProperty(decodeString(encodedData[11],
				encodedData[18], 0x2A1),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayRestartErrorSound(){
		return settings.getProperty(decodeString(encodedData[11],
				encodedData[18], 0x2A1)) != null;
	}
	

	public void playCarExitSound() {
		settings.setProperty(decodeString(encodedData[25],
				encodedData[18], 0x4DD),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	public boolean isPlayCarExitSound(){
		return settings.getProperty(decodeString(encodedData[25],
				encodedData[18], 0x4DD)) != null;
	}
	

	public void playStartSound() {
		settings.setProperty(decodeString(encodedData[23],
				encodedData[18], 0x4C5),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayStartSound(){
		return settings.getProperty(decodeString(encodedData[23],
				encodedData[18], 0x4C5)) != null;
	}
	
	
	public void playStopSound() {
		settings.setProperty(decodeString(encodedData[28],
				encodedData[18], 0x9D),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayStopSound(){
		return settings.getProperty(decodeString(encodedData[28],
				encodedData[18], 0x9D)) != null;
	}
	
	
	public void playLockedSound() {
		settings.setProperty(decodeString(encodedData[0x111],
				encodedData[18], 0xD6),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayLockedSound(){
		return settings.getProperty(decodeString(encodedData[0x111],
				encodedData[18], 0xD6)) != null;
	}
	
	
	/**
	 * The third argument comes from the table here instead of a literal, so editing that entry
	 * also moves this name, as well as the one read by isPlayRadarSound.
	 */
	public void playRadarSound() {
		settings.setProperty(decodeString(encodedData[23],
				encodedData[18], encodedData[0x32]),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayRadarSound(){
		return settings.getProperty(decodeString(encodedData[23],
				encodedData[18], encodedData[0x32])) != null;
	}
	
	
	public void playRadarContSound() {
		settings.setProperty(decodeString(encodedData[0x36],
				encodedData[18], 0x32E),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayRadarContSound(){
		return settings.getProperty(decodeString(encodedData[0x36],
				encodedData[18], 0x32E)) != null;
	}
	
	
	public void playSoundParkingSpot() {
		settings.setProperty(decodeString(encodedData[18],
				encodedData[18], 0x1CC), ""
				+ decodeString(-encodedData[0x474],
						encodedData[35], 0x2FB));
	}
	
	public boolean isPlaySoundParkingSpot(){
		return settings.getProperty(decodeString(encodedData[18],
				encodedData[18], 0x1CC)) != null;
	}

	public void playSoundParkingSpot2() {
		settings.setProperty(decodeString(encodedData[11],
				encodedData[18], 0x4B8),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}
	
	public boolean isPlaySoundParkingSpot2(){
		return settings.getProperty(decodeString(encodedData[11],
				encodedData[18], 0x4B8)) != null;
	}
	
	
	public void playStartDeepSleep() {
		settings.setProperty(decodeString(encodedData[0x36],
				encodedData[18], 0x217),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayStartDeepSleep(){
		return settings.getProperty(decodeString(encodedData[0x36],
				encodedData[18], 0x217)) != null;
	}
	

	public void playStopDeepSleep() {
		settings.setProperty(decodeString(encodedData[41],
				encodedData[18], 0x18E),
				""
						+ decodeString(-encodedData[0x474],
								encodedData[35], 0x2FB));
	}

	
	public boolean isPlayStopDeepSleep(){
		return settings.getProperty(decodeString(encodedData[41],
				encodedData[18], 0x18E)) != null;
	}
	

	
	
	
	/**
	 * The boolean becomes the text true or false through string concatenation. getScrOnChecked
	 * returns that raw text, or null if nothing was stored, and does not convert it back to a
	 * boolean.
	 */
	public void setScrOnChecked(boolean isChecked) {
		settings.setProperty(decodeString(encodedData[348],
				encodedData[245], seed & 0x3D9), ""
				+ isChecked);
	}

	public String getScrOnChecked() {
		return settings.getProperty(decodeString(encodedData[348],
				encodedData[245], seed & 0x3D9));
	}

	/**
	 * Joins two ints into one value with a decoded separator between them. getStateColor returns
	 * the combined text without splitting it, so callers must split it themselves. It returns null
	 * until this has run once.
	 */
	public void setStateColor(int color, int stateColor) {
		settings.setProperty(decodeString(encodedData[185],
				encodedData[245], 0x176), ""
				+ color
				+ decodeString(encodedData[642], 0x48,
						0x4CE) + stateColor);
	}

	public String getStateColor() {
		return settings.getProperty(decodeString(encodedData[185],
				encodedData[245], 0x176));
	}

	public void setState(int state) {
		settings.setProperty(decodeString(encodedData[278],
				encodedData[245], 0x15D), ""
				+ state);
	}

	/**
	 * Falls back to a decoded default when the name is absent. Integer.parseInt throws
	 * NumberFormatException if the stored text is not a decimal int, for example after
	 * loadFromString has read a malformed entry.
	 */
	public int getState() {
		return Integer
				.parseInt(settings
						.getProperty(
								decodeString(encodedData[278],
										encodedData[245], 0x15D),
								decodeString(encodedData[642], 0x44,
										0x4CE)));
	}

	/**
	 * The long is stored as decimal text. getParkingTime reads it back with Long.parseLong, and
	 * its default comes from a different table window than most other getters.
	 */
	public void setParkingTime(long parkingSpotTimestamp) {
		settings.setProperty(decodeString(encodedData[108],
				encodedData[175], 0x4FC), ""
				+ parkingSpotTimestamp);
	}

	public long getParkingTime() {
		return Long.parseLong(settings.getProperty(
				decodeString(encodedData[108],
						encodedData[175], 0x4FC),
				decodeString(encodedData[850], 0x47, 0x264)));
	}

	public void setDriving(long newState) {
		settings.setProperty(decodeString(encodedData[130],
				encodedData[0], 0x3F7), ""
				+ newState);
	}

	/**
	 * The default is the same decodeString call that most getters in this class use. A stored
	 * value that is not a whole number makes Long.parseLong throw NumberFormatException.
	 */
	public long getDriving() {
		return Long.parseLong(settings.getProperty(
				decodeString(encodedData[130],
						encodedData[0], 0x3F7),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}

	public void setWalking(long newState) {
		settings.setProperty(decodeString(encodedData[130],
				encodedData[50], 0x38E), ""
				+ newState);
	}

	public long getWalking() {
		return Long.parseLong(settings.getProperty(
				decodeString(encodedData[130],
						encodedData[50], 0x38E),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}

	/**
	 * The string is stored as given. Properties, being a Hashtable, throws NullPointerException on
	 * a null value. Setters that prepend "" behave differently: they turn null into the text null.
	 */
	public void setDrivingCnt(String newCnt) {
		settings.setProperty(decodeString(encodedData[185],
				encodedData[0], 0x237), newCnt);
	}

	/**
	 * Returns text with a default, while the walking count pair below stores and parses a long.
	 * Callers must use the type of each pair consistently.
	 */
	public String getDrivingCnt() {
		return settings.getProperty(decodeString(encodedData[185],
				encodedData[0], 0x237), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	public void setWalkingCnt(long newCnt) {
		settings.setProperty(decodeString(encodedData[185],
				encodedData[50], 0x4CE), ""
				+ newCnt);
	}

	public long getWalkingCnt() {
		return Long.parseLong(settings.getProperty(
				decodeString(encodedData[185],
						encodedData[50], 0x4CE),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}

	public void setStallCnt(String newCnt) {
		settings.setProperty(decodeString(encodedData[278],
				encodedData[245], 0x2ED), newCnt);
	}

	/**
	 * The default is built from the same arguments as getParkingTime's default, so both fall back
	 * to the same text.
	 */
	public String getStallCnt() {
		return settings.getProperty(decodeString(encodedData[278],
				encodedData[245], 0x2ED), decodeString(encodedData[850],
				0x47, 0x264));
	}


	/**
	 * The second argument is a negated table entry. getAccSampleRate must negate the same entry,
	 * or it reads a different name.
	 */
	public void setAccSampleRate(long newCnt) {
		settings.setProperty(
				decodeString(encodedData[28],
						-encodedData[381], 0x3AB), ""
						+ newCnt);
	}

	public long getAccSampleRate() {
		return Long.parseLong(settings.getProperty(
				decodeString(encodedData[28],
						-encodedData[381], 0x3AB),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}

	/**
	 * Stored as given, so null throws NullPointerException. The getter has no default and returns
	 * null until this has run.
	 */
	public void setBatteryLevel(String batteryLevel) {
		settings.setProperty(decodeString(encodedData[348],
				encodedData[43], 0x16D), batteryLevel);
	}

	public String getBatteryLevel() {
		return settings.getProperty(decodeString(encodedData[348],
				encodedData[43], 0x16D));
	}

	public void setAccuracyView(String accuracy) {
		settings.setProperty(decodeString(encodedData[348],
				-encodedData[381], 0xE8), accuracy);
	}

	public String getAccuracyView() {
		return settings.getProperty(decodeString(encodedData[348],
				-encodedData[381], 0xE8));
	}

	public void setCellIdView(String cellId) {
		settings.setProperty(decodeString(encodedData[248],
				encodedData[414], 0x501), cellId);
	}

	public String getCellIdView() {
		return settings.getProperty(decodeString(encodedData[248],
				encodedData[414], 0x501));
	}

	public void setChargerBt(String chargerBt) {
		settings.setProperty(decodeString(encodedData[248],
				encodedData[130], 0x162), chargerBt);
	}

	public String getChargerBt() {
		return settings.getProperty(decodeString(encodedData[248],
				encodedData[130], 0x162));
	}

	public void setListenerStatus(String listenerStatus) {
		settings.setProperty(
				decodeString(encodedData[23],
						encodedData[151], 0x1AB), listenerStatus);
	}

	public String getListenerStatus() {
		return settings.getProperty(decodeString(encodedData[23],
				encodedData[151], 0x1AB));
	}

	public void setAlgoStatus(String algoStatus) {
		settings.setProperty(
				decodeString(encodedData[185],
						-encodedData[381], 0x11E), algoStatus);
	}

	public String getAlgoStatus() {
		return settings.getProperty(decodeString(encodedData[185],
				-encodedData[381], 0x11E));
	}

	public void setAccuracyViewColor(int accuracyViewColor) {
		settings.setProperty(
				decodeString(encodedData[41],
						-encodedData[381], 0x481), ""
						+ accuracyViewColor);
	}

	public String getAccuracyViewColor() {
		return settings.getProperty(decodeString(encodedData[41],
				-encodedData[381], 0x481));
	}

	public void setFixTime(String value) {
		settings.setProperty(
				decodeString(encodedData[130],
						encodedData[20], 0x2C5), value);
	}

	public String getFixTime() {
		return settings.getProperty(decodeString(encodedData[130],
				encodedData[20], 0x2C5));
	}

	public void setApproching(String value) {
		settings.setProperty(
				decodeString(encodedData[185],
						-encodedData[381], 0x240), value);
	}

	public String getApproching() {
		return settings.getProperty(decodeString(encodedData[185],
				-encodedData[381], 0x240));
	}

	public void setGPSTime(String value) {
		settings.setProperty(
				decodeString(encodedData[130],
						encodedData[212], 0x253), value);
	}

	public String getGPSTime() {
		return settings.getProperty(decodeString(encodedData[130],
				encodedData[212], 0x253));
	}

	public void setCarDistance(String value) {
		settings.setProperty(
				decodeString(encodedData[108],
						encodedData[414], 0x305), value);
	}

	public String getCarDistance() {
		return settings.getProperty(decodeString(encodedData[108],
				encodedData[414], 0x305));
	}

	/**
	 * Writes three independent entries in sequence. Each one is read back only by its own getter,
	 * and each getter returns null until this method has run once.
	 */
	public void setOrientation(String azimuth, String pitch, String roll) {
		settings.setProperty(
				decodeString(encodedData[54],
						encodedData[2], 0x143), azimuth);
		settings.setProperty(
				decodeString(encodedData[25],
						encodedData[2], 0x2D4), pitch);
		settings.setProperty(
				decodeString(encodedData[273],
						encodedData[2], 0x1E4), roll);
	}

	public String getOrientationAzimuth() {
		return settings.getProperty(decodeString(encodedData[54],
				encodedData[2], 0x143));
	}

	public String getOrientationPitch() {
		return settings.getProperty(decodeString(encodedData[25],
				encodedData[2], 0x2D4));
	}

	public String getOrientationRoll() {
		return settings.getProperty(decodeString(encodedData[273],
				encodedData[2], 0x1E4));
	}

	/**
	 * The doubles become text through Double.toString, and Double.parseDouble in the three getters
	 * reads them back to the same value.
	 */
	public void setGPSSensor(double lat, double lng, double speed) {
		settings.setProperty(
				decodeString(encodedData[348],
						encodedData[212], 0x4E8), lat + "");
		settings.setProperty(
				decodeString(encodedData[28],
						encodedData[212], 0x45), lng + "");
		settings.setProperty(
				decodeString(encodedData[23],
						encodedData[212], 0x27F), speed + "");
	}

	/**
	 * When the name is absent, the common decoded default is parsed. A stored value that is not a
	 * number throws NumberFormatException.
	 */
	public double getGPSSensorLat() {
		return Double.parseDouble(settings.getProperty(
				decodeString(encodedData[348],
						encodedData[212], 0x4E8),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}

	public double getGPSSensorLong() {
		return Double.parseDouble(settings.getProperty(
				decodeString(encodedData[28],
						encodedData[212], 0x45),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}

	public double getGPSSensorSpeed() {
		return Double
				.parseDouble(settings.getProperty(decodeString(
						encodedData[23], encodedData[212],
						0x27F), decodeString(encodedData[642], 0x44,
						0x4CE)));
	}

	public void setRestartCounter(int restartCounter) {
		settings.setProperty(decodeString(encodedData[23],
				encodedData[37], 0x3CB), ""
				+ restartCounter);
	}

	/**
	 * The default's second argument is 0x43 rather than the usual 0x44. With every other argument
	 * equal, each byte of this default differs by the same amount from the common one.
	 */
	public int getRestartCounter() {
		return Integer.parseInt(settings.getProperty(
				decodeString(encodedData[23],
						encodedData[37], 0x3CB),
				decodeString(encodedData[642], 0x43, 0x4CE)));
	}

	public void setCellInfo(String info) {
		settings.setProperty(decodeString(encodedData[85],
				encodedData[414], 0xDD), info);
	}

	/**
	 * One of the few getters whose default is built from a table window other than the common one.
	 */
	public String getCellInfo() {
		return settings.getProperty(decodeString(encodedData[85],
				encodedData[414], 0xDD), decodeString(encodedData[278],
				encodedData[414], 0x3DD));
	}

	/**
	 * Combines two longs with the same separator call that setStateColor uses.
	 * getRestartCounterSeconds returns the joined text unsplit, or null if unset.
	 */
	public void setRestartCounterSeconds(long restartCounterSeconds,
			long secondsSinceInstall) {
		settings.setProperty(decodeString(encodedData[11],
				encodedData[37], 0x437), restartCounterSeconds
				+ decodeString(encodedData[642], 0x48,
						0x4CE) + secondsSinceInstall);
	}

	public String getRestartCounterSeconds() {
		return settings.getProperty(decodeString(encodedData[11],
				encodedData[37], 0x437));
	}

	public void setTimeText(String timeText) {
		settings.setProperty(decodeString(encodedData[85],
				encodedData[61], 0x408), timeText);
	}

	public void setBatteryStatText(String batteryStatText) {
		settings.setProperty(decodeString(encodedData[108],
				encodedData[43], 0x338), batteryStatText);
	}

	public String getBatteryStatText() {
		return settings.getProperty(decodeString(encodedData[108],
				encodedData[43], 0x338));
	}

	public String getTimeText() {
		return settings.getProperty(decodeString(encodedData[85],
				encodedData[61], 0x408));
	}

	public void setVersionText(String versionText) {
		settings.setProperty(decodeString(encodedData[130],
				encodedData[746], 0x194), versionText);
	}

	public String getVersionText() {
		return settings.getProperty(decodeString(encodedData[130],
				encodedData[746], 0x194));
	}

	public void setDebugText(String debugText) {
		settings.setProperty(decodeString(encodedData[15],
				encodedData[0], 0x17E), debugText);
	}

	public String getDebugText() {
		return settings.getProperty(decodeString(encodedData[15],
				encodedData[0], 0x17E));
	}
	
	/**
	 * Double.valueOf returns a boxed Double, which is unboxed on return. A malformed stored value
	 * throws NumberFormatException.
	 */
	public double getParkingSpotLat(){
		return Double.valueOf(settings.getProperty(decodeString(encodedData[23], encodedData[175], 0x312),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}
	
	public void setParkingSpotLat(double lat){
		settings.setProperty(decodeString(encodedData[23], encodedData[175], 0x312), lat + "");
	}

	public double getParkingSpotLong(){
		return Double.valueOf(settings.getProperty(decodeString(encodedData[0x111], encodedData[175], 0x272),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}
	
	public void setParkingSpotLong(double x){
		settings.setProperty(decodeString(encodedData[0x111], encodedData[175], 0x272), x + "");
	}
	
	public void setParkingAccuracy(int val){
		settings.setProperty(decodeString(encodedData[0x111], encodedData[175], 0x3D9), val + "");
	}
	/**
	 * Parsed as an Integer and widened to double on return. A stored value with a fraction or
	 * exponent throws NumberFormatException, even though the return type is double.
	 */
	public double getParkingAccuracy(){
		return Integer.valueOf(settings.getProperty(decodeString(encodedData[0x111], encodedData[175], 0x3D9),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}	
	public void setAlgorithmState(int val){
		settings.setProperty(decodeString(encodedData[15], -encodedData[381], 0xFF), val + "");
	}
	/**
	 * Same path as getParkingAccuracy: an Integer parse widened to double, so only whole-number
	 * text is accepted.
	 */
	public double getAlgorithmState(){
		return Integer.valueOf(settings.getProperty(decodeString(encodedData[15], -encodedData[381], 0xFF),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}
	
	public void setDistanceFromParkingSpot(long val) {
		// Both the second and third arguments come from the same table entry, so editing it moves
		// this name twice over.
		settings.setProperty(decodeString(encodedData[0x55], encodedData[175], encodedData[175]), val + "");
	}
	public long getDistanceFromParkingSpot() {
		return Long.valueOf(settings.getProperty(decodeString(encodedData[0x55], encodedData[175], encodedData[175]),
				decodeString(encodedData[642], 0x44, 0x4CE)));
	}
	
	/**
	 * The default is the literal empty string rather than a decoded one, so this getter and
	 * getPredictedDestinationLong never return null. Callers test for an empty value instead.
	 */
	public String getPredictedDestinationLat(){
		return settings.getProperty(decodeString(encodedData[892], encodedData[175], encodedData[35]), "");
	}
	public void setPredictedDestinationLat(String lat){
		settings.setProperty(decodeString(encodedData[892], encodedData[175], encodedData[35]), lat);
	}
	

	public String getPredictedDestinationLong(){
		return settings.getProperty(decodeString(encodedData[35], encodedData[175], 0x22E), "");
	}
	public void setPredictedDestinationLong(String value){
		settings.setProperty(decodeString(encodedData[35], encodedData[175], 0x22E), value);
	}
	
	/**
	 * The third argument depends on the static seed and is recomputed on every call.
	 */
	public void setReportInterval(String reportInterval) {
		settings.setProperty(decodeString(encodedData[23],
				encodedData[37], seed + 0x2), ""
				+ reportInterval);
	}

	public String getReportInterval() {
		// Like the other interval getters, it falls back to the common decoded default and never
		// returns null. Numeric parsing is left to the caller.
		return settings.getProperty(decodeString(encodedData[23],
				encodedData[37], seed + 0x2), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	public void setChargerReportInterval(String reportInterval) {
		settings.setProperty(decodeString(encodedData[0x0B],
				encodedData[414], 0x495), ""
				+ reportInterval);
	}

	public String getChargerReportInterval() {
		return settings.getProperty(decodeString(encodedData[0x0B],
				encodedData[414], 0x495), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	
	public void setReportPeriod(String reportPeriod) {
		settings.setProperty (decodeString(encodedData[348],
				encodedData[37], 0x2BF), ""
				+ reportPeriod);
	}
	public String getReportPeriod() {
		return settings.getProperty (decodeString(encodedData[348],
				encodedData[37], 0x2BF), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	
	public void setReportSampleTime(String reportSampleTime) {
		settings.setProperty (decodeString(encodedData[25],
				encodedData[37], 0x4A4), ""
				+ reportSampleTime);
	}
	public String getReportSampleTime() {
		return settings.getProperty (decodeString(encodedData[25],
				encodedData[37], 0x4A4), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	
	public void setReportMinInterval(String reportMinInterval) {
		settings.setProperty (decodeString(encodedData[41],
				encodedData[37], 0x263), ""
				+ reportMinInterval);
	}
	public String getReportMinInterval() {
		return settings.getProperty (decodeString(encodedData[41],
				encodedData[37], 0x263), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	
	public void setApproachInterval(String approachInterval) {
		settings.setProperty (decodeString(encodedData[25],
				-encodedData[381], 0xC8), ""
				+ approachInterval);
	}
	public String getApproachInterval() {
		return settings.getProperty (decodeString(encodedData[25],
				-encodedData[381], 0xC8), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setApproachDistance(String approachDistance) {
		settings.setProperty (decodeString(encodedData[25],
				-encodedData[381], 0xF7), ""
				+ approachDistance);
	}
	public String getApproachDistance() {
		return settings.getProperty (decodeString(encodedData[25],
				-encodedData[381], 0xF7), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setApproachEnableDistance(String approachEnableDistance) {
		settings.setProperty (decodeString(encodedData[0x11F],
				-encodedData[381], 0x2E9), ""
				+ approachEnableDistance);
	}
	public String getApproachEnableDistance() {
		return settings.getProperty (decodeString(encodedData[0x11F],
				-encodedData[381], 0x2E9), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setApproachStartHour(String approachStartHour) {
		settings.setProperty (decodeString(encodedData[41],
				-encodedData[381], 0x37A), ""
				+ approachStartHour);
	}
	public String getApproachStartHour() {
		return settings.getProperty (decodeString(encodedData[41],
				-encodedData[381], 0x37A), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setApproachEndHour(String approachEndHour) {
		settings.setProperty (decodeString(encodedData[0x111],
				-encodedData[381], 0x388), ""
				+ approachEndHour);
	}
	public String getApproachEndHour() {
		return settings.getProperty (decodeString(encodedData[0x111],
				-encodedData[381], 0x388), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	
	public void setMaybeParkWakeInterval(String maybeParkWakeInterval) {
		settings.setProperty (decodeString(encodedData[0x0B],
				encodedData[124], 0x3F1), ""
				+ maybeParkWakeInterval);
	}
	public String getMaybeParkWakeInterval() {
		return settings.getProperty (decodeString(encodedData[0x0B],
				encodedData[124], 0x3F1), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	
	
	public void setDrivingWakeInterval(String drivingRequestInteval) {
		settings.setProperty (decodeString(encodedData[0xF7],
				encodedData[0], 0x1F6), ""
				+ drivingRequestInteval);
	}
	public String getDrivingWakeInterval() {
		return settings.getProperty (decodeString(encodedData[0xF7],
				encodedData[0], 0x1F6), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	
	/**
	 * The third argument is seed & 0x3CE, so this name follows any change to seed.
	 */
	public void setParkWakeInterval(String parkWakeInterval) {
		settings.setProperty (decodeString(encodedData[25],
				encodedData[175], seed & 0x3CE), ""
				+ parkWakeInterval);
	}
	public String getParkWakeInterval() {
		return settings.getProperty (decodeString(encodedData[25],
				encodedData[175], seed & 0x3CE), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	/**
	 * The third argument is a table entry, not a literal, so the name moves with that entry.
	 */
	public void setStillWakeInterval(String stillWakeInterval) {
		settings.setProperty (decodeString(encodedData[41],
				encodedData[245], encodedData[85]), ""
				+ stillWakeInterval);
	}
	public String getStillWakeInterval() {
		return settings.getProperty (decodeString(encodedData[41],
				encodedData[245], encodedData[85]), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	public void setMovingWakeInterval(String movingWakeInterval) {
		settings.setProperty (decodeString(encodedData[54],
				encodedData[124], 0x39F), ""
				+ movingWakeInterval);
	}
	public String getMovingWakeInterval() {
		return settings.getProperty (decodeString(encodedData[54],
				encodedData[124], 0x39F), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	/**
	 * The second argument negates a table entry. The getter below must negate the same entry.
	 */
	public void setEnableApproachReport(String enableApprochReport) {
		settings.setProperty (decodeString(encodedData[18],
				-encodedData[62], 0x2B4), ""
				+ enableApprochReport);
	}
	public String getEnableApproachReport() {
		return settings.getProperty (decodeString(encodedData[18],
				-encodedData[62], 0x2B4), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	public void setNetworkLocationInterval(String NetworkLocationInterval) {
		settings.setProperty (decodeString(encodedData[892],
				encodedData[1022], 0x159), ""
				+ NetworkLocationInterval);
	}
	public String getNetworkLocationInterval() {
		return settings.getProperty (decodeString(encodedData[892],
				encodedData[1022], 0x159), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	public void setNetworkLocationDistance(String networkLocationDistance) {
		settings.setProperty (decodeString(encodedData[892],
				encodedData[1022], 0x115), ""
				+ networkLocationDistance);
	}
	public String getNetworkLocationDistance() {
		return settings.getProperty (decodeString(encodedData[892],
				encodedData[1022], 0x115), decodeString(encodedData[642],
				0x44, 0x4CE));
	}



	public void setIsAccUpdate(String isAcct) {
		settings.setProperty (decodeString(encodedData[108],
				encodedData[187], 0x4F2), ""
				+ isAcct);
	}
	public String getIsAccUpdate() {
		return settings.getProperty (decodeString(encodedData[108],
				encodedData[187], 0x4F2), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	public void setIsbToothUpdate(String isAcct) {
		settings.setProperty (decodeString(encodedData[23],
				encodedData[187], 0x24D), ""
				+ isAcct);
	}
	public String getIsbToothUpdate() {
		return settings.getProperty (decodeString(encodedData[23],
				encodedData[187], 0x24D), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	public void setGpsOnUpdate(String isAcct) {
		settings.setProperty (decodeString(encodedData[108],
				encodedData[212], 0x401), ""
				+ isAcct);
	}
	public String getGpsOnUpdate() {
		return settings.getProperty (decodeString(encodedData[108],
				encodedData[212], 0x401), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	/**
	 * The third argument negates a table entry, so z is 1284 plus that entry's value.
	 */
	public void setTimeSinceInstallUpdate(String timeSinceInstall) {
		settings.setProperty (decodeString(encodedData[287],
				encodedData[61], -encodedData[200]), ""
				+ timeSinceInstall);
	}
	public String getTimeSinceInstallUpdate() {
		return settings.getProperty (decodeString(encodedData[287],
				encodedData[61], -encodedData[200]), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	public void setNetOnUpdate(String isAcct) {
		settings.setProperty (decodeString(encodedData[108],
				encodedData[1022], 0x19E), ""
				+ isAcct);
	}
	public String getNetOnUpdate() {
		return settings.getProperty (decodeString(encodedData[108],
				encodedData[1022], 0x19E), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	public void setParksUpdate(String isAcct) {
		settings.setProperty (decodeString(encodedData[108],
				encodedData[175], 0x1D6), ""
				+ isAcct);
	}
	public String getParksUpdate() {
		return settings.getProperty (decodeString(encodedData[108],
				encodedData[175], 0x1D6), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setWorkMode(String mode) {
		settings.setProperty (decodeString(encodedData[85],
				encodedData[50], 0x461), ""
				+ mode);
	}
	
	public String getWorkMode() {
		return settings.getProperty (decodeString(encodedData[85],
				encodedData[50], 0x461), decodeString(encodedData[642],
				0x44, 0x4CE));
		
	}
	
	public void setTrafficInterval(String trafficInterval) {
		settings.setProperty (decodeString(encodedData[0x111],
				encodedData[61], 0x1B9), ""
				+ trafficInterval);
	}
	public String getTrafficInterval(){
		return settings.getProperty (decodeString(encodedData[0x111],
				encodedData[61], 0x1B9), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setPowerConsamptionsAverage(String powerConsamptionsAverage){
		settings.setProperty (decodeString(encodedData[35],
				encodedData[175], 0x44E), ""
				+ powerConsamptionsAverage);
	}
	
	public String getPowerConsamptionsAverage(){
		return  settings.getProperty (decodeString(encodedData[35],
				encodedData[175], 0x44E), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setPowerConsamptionsMin(String powerConsamptionsMin){
		settings.setProperty (decodeString(encodedData[18],
				encodedData[175], 0x77), ""
				+ powerConsamptionsMin);
	}
	
	public String getPowerConsamptionsMin(){
		return settings.getProperty (decodeString(encodedData[18],
				encodedData[175], 0x77), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setPowerConsamptionsMax(String powerConsamptionsMax){
		settings.setProperty (decodeString(encodedData[18],
				encodedData[175], 0x3BE), ""
				+ powerConsamptionsMax);
	}
	
	public String getPowerConsamptionsMax(){
		return settings.getProperty (decodeString(encodedData[18],
				encodedData[175], 0x3BE), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	


	public void setTotalCpuTime(String totalCpuTime){
		 settings.setProperty (decodeString(encodedData[348],
				encodedData[61], 0x31D), ""
				+ totalCpuTime);
		
	}
	public String getTotalCpuTime(){
		return settings.getProperty (decodeString(encodedData[348],
				encodedData[61], 0x31D), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setTotalDataSent(String totalDataSent){
		 settings.setProperty (decodeString(encodedData[28],
				encodedData[61], 0x45A), ""
				+ totalDataSent);
	}
	public String getTotalDataSent(){
		return settings.getProperty (decodeString(encodedData[28],
				encodedData[61], 0x45A), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setTotalServerWake(String totalServerWake){
		 settings.setProperty (decodeString(encodedData[0x111],
				encodedData[61], 0x28D), ""
				+ totalServerWake);
	}
	public String getTotalServerWake(){
		return settings.getProperty (decodeString(encodedData[0x111],
				encodedData[61], 0x28D), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setTotalNetLocationUpdates(String totalNetLocationUpdates){
		settings.setProperty (decodeString(encodedData[892],
				encodedData[61], 0x64), ""
				+ totalNetLocationUpdates);
	}
	public String getTotalNetLocationUpdates(){
		return settings.getProperty (decodeString(encodedData[892],
				encodedData[61], 0x64), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	public void setTotalGpsTime(String totalGpsTime){
		settings.setProperty (decodeString(encodedData[348],
				encodedData[61], 0x2F8), ""
				+ totalGpsTime);
	}
	
	public String getTotalGpsTime(){
		return settings.getProperty (decodeString(encodedData[348],
				encodedData[61], 0x2F8), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	
	

	public void setAccelerometerInterval(String accelerometerInterval){
		settings.setProperty (decodeString(encodedData[0x0B],
				-encodedData[381], 0x132), ""
				+ accelerometerInterval);
		
	}
	public String getAccelerometerInterval(){
		return settings.getProperty (decodeString(encodedData[0x0B],
				-encodedData[381], 0x132), decodeString(encodedData[642],
				0x44, 0x4CE));
	}
	

	public void setWakingRate(String wakingRate){
		settings.setProperty (decodeString(encodedData[185],
				encodedData[50], 0x4E), ""
				+ wakingRate);
	}
	
	public String getWakingRate(){
		return settings.getProperty (decodeString(encodedData[185],
				encodedData[50], 0x4E), decodeString(encodedData[642],
				0x44, 0x4CE));
	}

	/**
	 * Stored as given, with no "" prefix, so null throws NullPointerException. The getter returns
	 * null until set.
	 */
	public void setDrivePosition(String drivePosition){
		settings.setProperty(decodeString(encodedData[28], encodedData[0], 0x35B), drivePosition);
	}
	
	public String getDrivePosition(){
		return settings.getProperty(decodeString(encodedData[28], encodedData[0], 0x35B));
	}
	
	/**
	 * Removes every pair, including all flags set by the play... methods. Every getter then
	 * returns its default or null.
	 */
	public void reset() {
		settings.clear();
	}

	/**
	 * Writes each pair as name, decoded separator, value and decoded terminator, all in one
	 * StringBuffer. Pair order follows the Hashtable enumeration, which is not sorted or
	 * insertion-ordered, so two saves of equal content can differ in order.
	 */
	public String saveToString() {
		StringBuffer buff = new StringBuffer();

		// The map was created without a defaults table, so this enumeration covers only names
		// stored directly.
		Enumeration<?> propNames = settings.propertyNames();
		while (propNames.hasMoreElements()) {
			// Every name reaches the map through setProperty as a String, so the cast holds.
			String key = (String) propNames.nextElement();
			buff.append(key);
			buff.append(decodeString(encodedData[642],
					-encodedData[47], 0x4CE));
			buff.append(settings.getProperty(key));
			// The terminator comes from the same call that loadFromString passes as its delimiter
			// set.
			buff.append(decodeString(encodedData[642], 0x6A, 0x501));
		}
		return buff.toString();
	}

	/**
	 * Clears before parsing, so names missing from the input are dropped rather than kept from
	 * earlier.
	 */
	public void loadFromString(String data) {
		settings.clear();

		// StringTokenizer treats each character of the delimiter string as a separate delimiter
		// and skips runs of them. Empty entries disappear, and a value containing any of those
		// characters is cut into pieces.
		StringTokenizer st = new StringTokenizer(data, decodeString(
				encodedData[642], 0x6A, 0x501));
		while (st.hasMoreTokens()) {
			String current = st.nextToken();
			// Splits at the first '=' only, so a name cannot contain '=' but a value can. A token
			// with no '=' is skipped without an error.
			int idx = current.indexOf('=');
			if (idx < 0) {
				continue;
			}
			String propName = current.substring(0, idx);
			// For a token such as key= this yields an empty value, which is stored rather than
			// skipped.
			String propValue = current.substring(idx + 1, current.length());
			settings.setProperty(propName, propValue);
		}
	}

	
	// Rebuilds a string from the encoded table: each next character is derived
	// from the previous one and the following table entry.
	private static String decodeString(int xx, int yy ,final int LENGTH){
		// A local alias of the static table, used for every step of the loop.
		final byte[] data = encodedData;
		   // The first output byte is 116 - yy. Later bytes are built by adding offsets to it, so
		   // changing only yy shifts every byte of the result by the same amount.
		   int x = (116 - yy);
		   // The result length is 24 - xx. For example, xx = 20 gives 4 bytes. xx must be below
		   // 24: at 24 the array is empty and writing index 0 throws
		   // ArrayIndexOutOfBoundsException, and above 24 the allocation throws
		   // NegativeArraySizeException.
		   int y = (24 - xx);
		   // Sets the table offset. Step i reads data[z + 1 + i], so LENGTH = 1280 gives z = 4,
		   // and a 4-byte result reads data[5], data[6] and data[7]. The table must reach z +
		   // length - 1, and LENGTH above 1283 makes the first index negative; either case throws
		   // ArrayIndexOutOfBoundsException.
		   final int z = 1284 - LENGTH;
		   
		   final byte[] decodedString = new byte[y];
		   
		   // The loop returns as soon as this index has been written, so exactly y bytes are
		   // filled.
		   final int last = decodedString.length - 1;
		   int i = 0;
		   if (data == null) {
		    x = -x + z - 4;
		   }
		  
		   do{
		    // The cast keeps only the low 8 bits. x itself is an int and can drift past the byte
		    // range across steps, wrapping only in the stored bytes.
		    decodedString[i] = ((byte)x);
		    if (i == last){
		     // This constructor takes a high byte of 0, so each char is the byte masked to 0 to
		     // 255, with no charset involved. intern returns one shared instance for equal
		     // results, although Properties lookups compare with equals anyway.
		     return new String(decodedString, 0).intern();
		    }else{
		     // Subtracts the next table entry and then 4. For example, with x = 100 and an entry
		     // of -10, the next x is 100 + 10 - 4 = 106.
		     x = x + (-data[(z + 1 + i)]) - 4;
		     i++;
		    }
		   }while (true);
		 }
}
