package com.valnozo.track;

import android.location.Location;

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
}
