/*
 * Receives raw NMEA sentences from the GPS status service and ignores them.
 */
package com.valnozo.core.service;

import android.location.GpsStatus;

public class NmeaProcessor implements GpsStatus.NmeaListener {

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
	}
	
}
