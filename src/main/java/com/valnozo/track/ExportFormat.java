package com.valnozo.track;

import android.location.Location;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Export sink fed the latest location through lifecycle calls. save writes a whole Track to a
 * stream.
 */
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

	/**
	 * File name extension without the dot, also the name of the export folder.
	 */
	public String getExtension();

	/**
	 * Starts writing the given track to the stream; the write calls follow in file order.
	 */
	public void begin(Track t, FileOutputStream ostream) throws IOException;
	public void writeHeader() throws IOException;
	public void writeMetadata() throws IOException;
	public void writeTrackStart() throws IOException;
	public void writeSegmentStart(String name) throws IOException;
	public void writePointsStart() throws IOException;
	public void writePoint(TrackPoint p) throws IOException;
	public void writePointsEnd() throws IOException;
	public void writeSegmentEnd(String name) throws IOException;
	public void writeTrackEnd() throws IOException;
	public void writeFooter() throws IOException;
}
