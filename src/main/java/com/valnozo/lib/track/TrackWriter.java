package com.valnozo.lib.track;

import android.location.Location;

import com.valnozo.lib.Waypoint;

import java.io.OutputStream;

public interface TrackWriter {
	String getExtension();
	
	/**
	 * Name of the folder the exported files go to, under valnozo/tracks/.
	 */
	String getFolderName();
	
	/**
	 * Called before any write method; the writer keeps the output until close.
	 */
	void prepare(Track track, OutputStream output);
	void close();
	
	// file writing events
	void writeHeader();
	void writeFooter();
	
	// track and segments
	void writeBeginTrack(Location firstLocaton);
	void writeEndTrack(Location lastLocation);
	void writeOpenSegment();
	void writeCloseSegment();
	
	void writeBeginWaypoints();
	void writeEndWaypoints();
	void writeWaypoint(Waypoint wpt);
	
	void writeLocation(Location loc);
}
