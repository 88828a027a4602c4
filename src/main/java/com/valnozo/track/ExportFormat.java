/*
 * Declares what an export writer provides: a name and file extension, lifecycle hooks, callbacks
 * that take the latest Location, a one-shot save of a whole Track to a stream, and a streaming
 * sequence of write calls that open and close nested track, segment and point blocks.
 */
package com.valnozo.track;

import android.location.Location;

import java.io.OutputStream;

public interface ExportFormat {
	public String getName();

	public void open();

	public void close();
	
	public void flush(Location lastLoc);
	public void pause();
	public void resume();
	public void reset();
	public void update(Location lastLoc);
	public void log(Location lastLoc); 
	public void start();
	public void stop();
	
	public void	save(Track t, OutputStream ostream);

	// streaming export, called by Track in this order
	public String getExtension();
	/**
	 * The later write calls take no stream or track, so an implementation must keep what begin
	 * receives for them to use.
	 */
	public void begin(Track t, OutputStream ostream);
	public void writeHeader();
	public void writeMetadata();
	public void writeTrackStart();
	public void writeSegmentStart(String name);
	public void writePointsStart();
	public void writePoint(TrackPoint p);
	public void writePointsEnd();
	public void writeSegmentEnd(String name);
	public void writeTrackEnd();
	public void writeFooter();
}
