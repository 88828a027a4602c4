/*
 * Keeps a corrected altitude by matching each fix against saved altitude markers. setLocation adds
 * the current correction to the fix's altitude, then starts a background search for the closest
 * marker covering the fix; that search updates the correction used for later fixes.
 * addCorrectionPoint replaces any covering marker with the new one and saves the list to a file.
 * The marker list and the correction fields are shared with the search threads under mLock.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

public class AltimeterTool extends UlysseTool {
	
	private Context mContext = null;
	
	private TrackPoint currPoint = null;
	
	private final String mMarkersFilename = "altitude.bin";
	private Track altMarkers = null;
	
	private final Object mLock = new Object();
	/**
	 * Counts fixes so that a correction search can tell whether a newer fix has started since it
	 * began.
	 */
	private long mFixSeq = 0;
	
	private double currAltitude = 0.0, currCorrection = 0.0, radius = 10.0;
	
	private TrackPoint mCurrCorrectionPt = null;
	
	private boolean nightMode = false;
	
	public AltimeterTool(Context context) {
		super(context);
		
		mContext = context;
		altMarkers = new Track(null, mMarkersFilename, mContext, false);
	}

	@Override
	public View createView(Context context, int widthBig, int heightBig,
			int widthSmall, int heightSmall) {
		return null;
	}

	@Override
	public void destroyView() {

	}

	@Override
	public void attachView(View v) {

	}

	@Override
	public void detachView() {

	}

	@Override
	public boolean hasView() {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public void setHeading(float heading) {

	}

	@Override
	public void setDeviceOrientation(int orientation) {

	}

	@Override
	public void oneSecUpdate() {

	}

	@Override
	public void setCarMode(boolean set) {

	}

	@Override
	public void setLocation(Location loc) {
		currPoint = new TrackPoint(loc);
		// Uses the correction found for earlier fixes, since the search started next affects only
		// later calls. If that search finds a correction of 20, the next raw altitude of 101
		// becomes 121.
		currAltitude = currPoint.getAltitude() + currCorrection;
		findCorrection ();
		
	}

	@Override
	public void setPause(boolean value) {

	}
	
	private void findCorrection () {
		// A new thread is started for every fix. Only the thread of the latest fix may write the
		// fields, and when no marker covers the point the old correction stays.
		final TrackPoint fixPt = currPoint;
		final long seq;
		synchronized (mLock) {
			seq = ++mFixSeq;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				boolean bFound = false;
				
				TrackPoint tPt = fixPt;
				TrackPoint cPt = null;
				double correction = 0.0;
				
				synchronized (mLock) {
					if (altMarkers != null) {
						float distance;
						float minDist = 10000000;
					
						// A marker covers the point when the distance is below the marker's
						// accuracy, and the closest covering marker wins. The correction is the
						// marker's altitude minus the fix's, so 120 and 100 give 20.
						for (TrackPoint pt : altMarkers) {
							distance = pt.distanceTo(tPt);
							if (distance < pt.getAccuracy()) {
								if (distance < minDist) {
									// closest marker that covers the current point
									minDist = distance;
									correction = pt.getAltitude() - tPt.getAltitude();
									cPt = pt;
									bFound = true;
								}
							}
						}
					}
				
					if (bFound && seq == mFixSeq) {
						mCurrCorrectionPt = cPt;
						currCorrection = correction;
						tPt.setAltCorrection(currCorrection);
					}
				}
			}
		}).start();
	}
	
	public double getCorrection () {
		return currCorrection;
	}
	
	public double getAltitude () {
		return currAltitude;
	}
	
	public TrackPoint getCurrentCorrectionPoint () {
		return mCurrCorrectionPt;
	}
	
	public void addCorrectionPoint (Location loc, float newAltitude) {
			
		TrackPoint tp = new TrackPoint(loc);  
		tp.setAltCorrection(newAltitude);
		// check if there is already correction point at this location
		// it should be removed
		
		synchronized (mLock) {
			if (altMarkers != null) {
				boolean bFound = false;
				TrackPoint tPt = tp;
				float distance;
				float minDist = 10000000;
				int indx = 0;
				int indxFound = 0;
			
				// Uses the same covering rule as findCorrection and keeps the index of the closest
				// covering marker, so only that marker is removed.
				for (TrackPoint pt : altMarkers) {
					distance = pt.distanceTo(tPt);
					if (distance < pt.getAccuracy()) {
						if (distance < minDist) {
							// closest marker that covers the new point
							minDist = distance;
							bFound = true;
							indxFound = indx;
						}
					}
					indx++;
				}
			
				if (bFound)
					altMarkers.remove(indxFound);
			}
			else {
				altMarkers = new Track();
			}
		
			// The new marker goes to the front, and the whole list is written out while the lock
			// is still held.
			altMarkers.addFirst(tp);
			altMarkers.saveToFile(null, mMarkersFilename, mContext);
		}
	}

	/**
	 * Clears only the in-memory list; the file is rewritten on the next addCorrectionPoint.
	 */
	public void resetAllCorrections () {
		synchronized (mLock) {
			if (altMarkers != null)
				altMarkers.clear();
		}
	}
	
	@Override
	public void setNightMode(boolean arg0) {
		nightMode = arg0;
	}

	@Override
	public void onBeginProfileChange() {
		
	}

	@Override
	public void onProfileChanged() {
		
	}

	@Override
	public void setLocation(LocationEx loc) {
		
	}



}
