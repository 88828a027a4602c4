package com.valnozo.core.trip;

import android.location.Location;

import com.valnozo.track.ExportFormat;
import com.valnozo.track.Track;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * What the GPX and KML writers share: a whole track written in one pass, live logging of fixes
 * to the open stream, and the recorder's lifecycle calls, which need nothing here.
 */
public abstract class TextTrackFormat implements ExportFormat {

	protected PrintWriter out = null;

	public abstract void writeLocation(Location loc);

	@Override
	public void save(Track t, OutputStream ostream) {
		begin(t, ostream);
		writeHeader();
		writeMetadata();
		writeTrackStart();
		writeSegmentStart(null);
		writePointsStart();
		for (int i = 0, n = t.size(); i < n; i++)
			writePoint(t.getPoint(i));
		writePointsEnd();
		writeSegmentEnd(null);
		writeTrackEnd();
		writeFooter();
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	@Override
	public void flush(Location lastLoc) {
		if (out != null)
			out.flush();
	}

	@Override
	public void log(Location lastLoc) {
		if (out != null)
			writeLocation(lastLoc);
	}

	@Override
	public void update(Location lastLoc) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
