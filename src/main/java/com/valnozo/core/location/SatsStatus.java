/*
 * Holds a reusable snapshot of up to 256 satellites, filled from either a legacy GpsSatellite list
 * or a GnssStatus, together with the count used in the fix and per-index getters. Each init call
 * rewrites slots in place and reuses the existing SatelliteInfo objects. The legacy path packs the
 * accepted satellites from index 0 and derives the constellation from the PRN with
 * findConstellation. The GnssStatus path keeps the source index and resets out-of-range slots to
 * defaults. In both paths, a satellite whose azimuth lies outside 0–360 or whose elevation lies
 * outside 0–90 is not counted in usedInFix.
 */
package com.valnozo.core.location;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public class SatsStatus {
	/**
	 * Caps the slot count for both init paths; extra satellites are ignored.
	 */
	private final int MAX_SATS = 256;
    private SatelliteInfo[] mSats = new SatelliteInfo[MAX_SATS];
	
    /**
     * Reset at the start of each init call and then counted again.
     */
    public int usedInFix = 0;
    
	private int mTotalSats = 0;

	public SatsStatus() {
	}
	
	public SatsStatus(Iterable<GpsSatellite> sats) {
		init(sats);
	}
	
	public SatsStatus(GnssStatus status) {
		init(status);
	}
	
	/**
	 * Skipped satellites leave no gap, so slot n holds the n-th accepted satellite; slots past the
	 * new count keep the data of an earlier update.
	 */
	public void init(Iterable<GpsSatellite> sats) {
		int nSats = 0;
		usedInFix = 0;
		for (GpsSatellite sat : sats) {
			if (nSats >= MAX_SATS)
				break;

			float az = sat.getAzimuth();
			float el = sat.getElevation();
			// Only positions within these ranges are stored; for example, an elevation of -5 skips
			// the satellite.
			if ((az > 360.0f) || (az < 0.0f) || (el > 90.0f) || (el < 0.0f))
				continue;

			// Slot objects are created once and then overwritten, which avoids allocating on each
			// update.
			if (mSats[nSats] == null)
				mSats[nSats] = new SatelliteInfo();
			
			mSats[nSats].azimuth = az;
			mSats[nSats].elevation = el;
			mSats[nSats].cn0DbHz = sat.getSnr();
			// The legacy satellite only carries a PRN, so its constellation is inferred from the
			// PRN range.
			mSats[nSats].constellation = findConstellation(sat.getPrn());
			mSats[nSats].svid = sat.getPrn();
			mSats[nSats].hasAlmanac = sat.hasAlmanac();
			mSats[nSats].hasEphemeris = sat.hasEphemeris();
			mSats[nSats].usedInFix = sat.usedInFix();
			if (mSats[nSats].usedInFix)
				usedInFix++;
			
			nSats++;
		}
		
		mTotalSats = nSats;
	}
	
	/**
	 * Fills from GnssStatus keeping the source index. A skipped satellite has its slot reset to
	 * default values.
	 */
	public void init(GnssStatus status) {
		usedInFix = 0;

		// The count includes satellites that are reset below, so getSatelliteCount can exceed the
		// number of valid slots.
		mTotalSats = status.getSatelliteCount();
		if (mTotalSats > MAX_SATS)
			mTotalSats = MAX_SATS;
		for (int idx = 0; idx < mTotalSats; idx++) {
			if (idx >= MAX_SATS) {
				break;
			}

			float az = status.getAzimuthDegrees(idx);
			float el = status.getElevationDegrees(idx);
			if ((az > 360.0f) || (az < 0.0f) || (el > 90.0f) || (el < 0.0f)) {
				// A fresh object gives the slot default values, so stale data from an earlier
				// update does not remain at that index.
				mSats[idx] = new SatelliteInfo();
				continue;
			}

			if (mSats[idx] == null)
				mSats[idx] = new SatelliteInfo();
			
			mSats[idx].azimuth = az;
			mSats[idx].elevation = el;
			mSats[idx].cn0DbHz = status.getCn0DbHz(idx);
			mSats[idx].constellation = status.getConstellationType(idx);
			mSats[idx].svid = status.getSvid(idx);
			mSats[idx].hasAlmanac = status.hasAlmanacData(idx);
			mSats[idx].hasEphemeris = status.hasEphemerisData(idx);
			mSats[idx].usedInFix = status.usedInFix(idx);
			if (mSats[idx].usedInFix)
				usedInFix++;
		}
	}

	/**
	 * Each getter returns the value stored in the slot; a negative index returns the default.
	 */
	public float getAzimuthDegrees(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return 0.0f;
		return mSats[satelliteIndex].azimuth;

	}

	float getCn0DbHz(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return 0.0f;
		return mSats[satelliteIndex].cn0DbHz;
	}

	int getConstellationType(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return 0;
		return mSats[satelliteIndex].constellation;
	}

	float getElevationDegrees(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return 0.0f;
		return mSats[satelliteIndex].elevation;
	}

	int getSatelliteCount() {
		return mTotalSats;
	}

	int getSvid(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return 0;
		return mSats[satelliteIndex].svid;
	}

	boolean hasAlmanacData(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return false;
		return mSats[satelliteIndex].hasAlmanac;
	}

	boolean hasEphemerisData(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return false;
		return mSats[satelliteIndex].hasEphemeris;
	}

	boolean usedInFix(int satelliteIndex) {
		if ((satelliteIndex < 0) || (satelliteIndex > mSats.length))
			return false;
		return mSats[satelliteIndex].usedInFix;
	}

	/**
	 * These numbers match Android's GnssStatus constellation types, so values from both init paths
	 * compare alike.
	 */
	public static final int CONSTELLATION_BEIDOU = 5;
	public static final int CONSTELLATION_GALILEO = 6;
	public static final int CONSTELLATION_GLONASS = 3;
	public static final int CONSTELLATION_GPS = 1;
	public static final int CONSTELLATION_QZSS = 4;
	public static final int CONSTELLATION_SBAS = 2;
	public static final int CONSTELLATION_UNKNOWN = 0;
	
	/**
	 * Its default values are what a reset slot reports: zero angles, unknown constellation and not
	 * used in the fix.
	 */
	private static class SatelliteInfo {
		public SatelliteInfo(){}
		
	    float azimuth = 0.0f;
	    float elevation = 0.0f;
	    float cn0DbHz = 0.0f;
	    int constellation = CONSTELLATION_UNKNOWN;
		boolean hasAlmanac;
	    int svid = 0;
	    boolean hasEphemeris = false;
	    boolean usedInFix = false;
	}
	
	/**
	 * Maps the number of the satellite to the type of its system (constellation), ex. GPS or GLONASS.
	 * 
	 * @param prn Satellite number.
	 * @return Constellation type of the satellite.
	 */
	private static int findConstellation(int prn) {
		// PRN ranges: 1–32 GPS, 33–54 SBAS, 64–96 GLONASS, 192–200 QZSS, 201–235 BeiDou, 236 and
		// up Galileo, everything else unknown; for example, PRN 70 gives GLONASS.
		if (prn < 33) {
			return CONSTELLATION_GPS;
		} else if (prn < 55) {
			return CONSTELLATION_SBAS;
		} else if (prn < 64) {
			return CONSTELLATION_UNKNOWN;
		} else if (prn < 97) {
			return CONSTELLATION_GLONASS;
		} else if (prn < 192) {
			return CONSTELLATION_UNKNOWN;
		} else if (prn < 201) {
			return CONSTELLATION_QZSS;
		} else if (prn < 236) {
			return CONSTELLATION_BEIDOU;
		} else {
			return CONSTELLATION_GALILEO;
		}
	}
}
