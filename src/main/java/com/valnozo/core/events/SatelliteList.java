/*
 * Holds a reusable snapshot of the satellites from the latest GPS status update. updateSatellites
 * overwrites slots from index 0 in a fixed 256-entry array and skips satellites whose azimuth is
 * outside 0..360 or whose elevation is outside 0..90. It records how many satellites were kept in
 * count and how many were used in the fix in usedCount. Slots beyond count keep stale data from
 * earlier, longer updates.
 */
package com.valnozo.core.events;

import android.location.GpsSatellite;

public class SatelliteList {

	private static class SatelliteInfo {
		float azimuth = 0;
		float elevation = 0;
		float snr = 0;
		int constellation = 0; // see constellationOf
		int prn = 0;
		boolean hasAlmanac = false;
		boolean hasEphemeris = false;
		boolean usedInFix = false;
	}

	private final int MAX_SATELLITES = 256; 
	private SatelliteInfo[] satelliteArray = new SatelliteInfo[MAX_SATELLITES];
	public int usedCount = 0;
	private int count = 0;
	
	public void updateSatellites(Iterable<GpsSatellite> satelliteIterator) {
		int counter = 0;
		usedCount = 0;
		for (GpsSatellite s: satelliteIterator) {
			// At most 256 satellites are stored; the rest of the iteration is abandoned.
			if (counter >= MAX_SATELLITES) break;
			float az = s.getAzimuth();
			float el = s.getElevation();
			// Skipped satellites consume no slot, so the stored order is compacted.
			if (az > 360 || az < 0 || el > 90 || el < 0) continue;
			if (satelliteArray[counter] == null) {
				satelliteArray[counter] = new SatelliteInfo();
			}
			satelliteArray[counter].azimuth = az;
			satelliteArray[counter].elevation = el;
			satelliteArray[counter].snr = s.getSnr();
			satelliteArray[counter].constellation = constellationOf(s.getPrn());
			satelliteArray[counter].prn = s.getPrn();
			satelliteArray[counter].hasAlmanac = s.hasAlmanac();
			satelliteArray[counter].hasEphemeris = s.hasEphemeris();
			satelliteArray[counter].usedInFix = s.usedInFix(); 
			if (satelliteArray[counter].usedInFix) {
				usedCount++;
			}
			counter++;
		}
		count = counter;
	}

	/*
	 * Maps a PRN to a constellation group: 1 below 33, 2 below 55,
	 * 3 for 64..96, 4 for 192..200, 5 for 201..235, 6 from 236; 0 otherwise.
	 */
	private static int constellationOf(int prn) {
		if (prn < 33) return 1;
		if (prn < 55) return 2;
		if (prn >= 64) {
			if (prn < 97) return 3;
			if (prn >= 192) {
				if (prn < 201) return 4;
				if (prn < 236) return 5;
				return 6;
			}
		}
		return 0;
	}



}
