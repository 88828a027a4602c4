/*
 * Corrects fix altitudes using a persisted list of reference samples. Each new fix gets the
 * current offset at once, while a background search looks for the closest stored sample whose
 * accuracy radius covers the fix and, if one is found, sets a new offset for later fixes.
 * addSample keeps one sample per covered spot and saves the list to altitude.bin. The sample list,
 * the offset and the fix sequence are shared with the search threads under this object's monitor.
 */
package com.valnozo.core.sensors;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.util.ToolBase;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

public class AltitudeTracker extends ToolBase {
	
	private static final String [] LOCATION_PERMISSIONS = new String [] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};
	private static final String [] ADDRESS_PERMISSIONS = new String [] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};
	
	private Context context;
	private double  altitude;
	private TrackPoint currentSample;
	private TrackPoint nearestSample;
	private Track	samples;
	private double altitudeOffset;
	private long fixSeq = 0;
	
	public void onEvent(LocationPair evt) {	
		onLocation(evt.second);
	}
	
	public void onLocation(GeoLocation loc) {

		currentSample = new TrackPoint(loc);
		// Uses the offset left by earlier searches, since this fix's own search finishes later on
		// another thread.
		altitude = currentSample.getAltitude()+altitudeOffset;
		
		findNearest();
	}
	
	/**
	 * The track is read and the offset set under the tracker's lock, and only the search of the
	 * latest fix may set the offset. A sample counts as a match only when the fix lies within that
	 * sample's own accuracy radius, and the closest such sample wins.
	 */
	private void findNearest() {
		final TrackPoint end = currentSample;
		final long seq;
		synchronized (this) {
			seq = ++fixSeq;
		}
		(new Thread(new Runnable() {
			public void run() {
				boolean found = false;
				float nearestDist = 10000000;
				TrackPoint start = null;
				double niceOffset = 0.0;
				
				synchronized (AltitudeTracker.this) {
					if (samples != null) {
						for(TrackPoint sample: samples) {
							float dist = sample.distanceTo(end);
							if (dist < sample.getAccuracy() && dist < nearestDist) {
								nearestDist = dist;
								start = sample;
								found = true;
								// The offset is sample altitude minus fix altitude; a sample at
								// 120 m and a fix reading 112 m give 8.
								niceOffset = start.getAltitude() - end.getAltitude();
							}
						}
					}
					if (found && seq == fixSeq) {
						nearestSample = start;
						altitudeOffset = niceOffset;
						end.setAltitudeOffset(altitudeOffset);
					}
				}
			}
		})).start();
	}
	
	/**
	 * The first call only creates the list. Later calls remove the nearest stored sample whose
	 * accuracy radius covers the new point, so that sample is replaced rather than duplicated,
	 * then put the new sample first and save the whole list.
	 */
	public synchronized void addSample(Location loc, float maxSpeed) {
		TrackPoint sample = new TrackPoint(loc);
		sample.setSpeed(maxSpeed);
		if (samples == null) {
			samples = new Track();
		} else {
			int count = 0;
			int found = 0;
			float nearestDist = 10000000;
			TrackPoint current = sample;
			
			for(TrackPoint tp: samples) {
				float dist = tp.distanceTo(current);
				if (dist < tp.getAccuracy() && dist < nearestDist) {
					nearestDist = dist;
					found = count;
				}
				count++;
			}
			
			if (nearestDist < 10000000) {
				samples.remove(found);
			}
		} 
		samples.addFirst(sample);
		samples.saveAs(null, "altitude.bin", context);
	}

	protected AltitudeTracker(Context context) {
		super(context);
		this.context = context;
	}
}
