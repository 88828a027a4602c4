package com.valnozo.core.tracks;

import android.location.Location;

import com.valnozo.lib.Waypoint;
import com.valnozo.lib.track.Track;

import java.io.OutputStream;

/**
 * Output format for a track; calls are expected to start with prepare and end with close.
 */
public interface TrackWriter {

	/**
	 * Binds the writer to the track and destination stream before any write call.
	 */
	void prepare(Track track, OutputStream ostream);

	/**
	 * File extension of the produced format, used when naming the output file.
	 */
	String getExtension();

	/**
	 * Serialize and writes the {@link Track} header to the {@link OutputStream}.
	 */
	void writeHeader();

	/**
	 * Serialize and writes {@link Waypoint} to the {@link OutputStream}.
	 */
	void writeWaypoint(Waypoint waypoint);

	/**
	 * Writes the terminating string for a Track.
	 */
	void writeFooter();

	/**
	 * Serializes one recorded position within the current segment.
	 */
	void writeLocation(Location location);

	/**
	 * Writes the begin of a track segment
	 */
	void writeOpenSegment();

	/**
	 * Writes the end of a track segment
	 */
	void writeCloseSegment();

	/**
	 * Writes the beginning of a track with a starting point
	 */
	void writeBeginTrack(Location firstPosition);

	/**
	 * Writes the end of a track with an ending point
	 */
	void writeEndTrack(Location lastPosition);

	/**
	 * Writes the beginning of a waypoint list
	 */
	void writeBeginWaypoints();

	/**
	 * Writes the end of a waypoint list
	 */
	void writeEndWaypoints();

	/**
	 * Closes the OutputStream.
	 */
	void close();
}
