package com.valnozo.core.tracks;

import android.content.Context;
import android.location.Location;

import com.valnozo.core.trip.GpxFormat;
import com.valnozo.lib.Waypoint;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackWriter;

import java.io.OutputStream;

/**
 * GPX writer for the track library; the output is written by {@link GpxFormat}.
 */
public class GpxTrackWriter implements TrackWriter {

	protected final GpxFormat format;

	public GpxTrackWriter(Context context, boolean addSpeed, boolean addAccuracy, boolean addBearing) {
		this(new GpxFormat(context, addSpeed, addAccuracy, addBearing));
	}

	protected GpxTrackWriter(GpxFormat format) {
		this.format = format;
	}

	@Override
	public String getExtension() {
		return format.getExtension();
	}

	public String getFolderName() {
		return format.getExtension();
	}

	@Override
	public void prepare(Track track, OutputStream output) {
		format.begin(track.getName(), output);
	}

	@Override
	public void close() {
		format.close();
	}

	@Override
	public void writeHeader() {
		format.writeHeader();
		format.writeMetadata();
	}

	@Override
	public void writeFooter() {
		format.writeFooter();
	}

	@Override
	public void writeBeginTrack(Location firstLocaton) {
		format.writeTrackStart();
	}

	@Override
	public void writeEndTrack(Location lastLocation) {
		format.writeTrackEnd();
	}

	@Override
	public void writeOpenSegment() {
		format.writeSegmentStart(null);
	}

	@Override
	public void writeCloseSegment() {
		format.writeSegmentEnd(null);
	}

	@Override
	public void writeBeginWaypoints() {
	}

	@Override
	public void writeEndWaypoints() {
	}

	@Override
	public void writeWaypoint(Waypoint wpt) {
		format.writeWaypoint(wpt.getName(), wpt.getLocation());
	}

	@Override
	public void writeLocation(Location loc) {
		format.writeLocation(loc);
	}
}
