package com.valnozo.core.trip;

import android.content.Context;
import android.location.Location;

import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes a track as KML 2.2: one Placemark whose segments are LineStrings, waypoints as Points.
 */
public class KmlFormat extends TextTrackFormat {

	private final Context context;
	private String name = "";

	public KmlFormat(Context context) {
		this.context = context;
	}

	@Override
	public String getName() {
		return "KML";
	}

	@Override
	public String getExtension() {
		return "kml";
	}

	@Override
	public void begin(Track t, OutputStream ostream) {
		begin(t.getName(), ostream);
	}

	/**
	 * Starts output for a track known only by its name.
	 */
	public void begin(String name, OutputStream ostream) {
		this.name = name != null ? name : "";
		out = new PrintWriter(new OutputStreamWriter(ostream, StandardCharsets.UTF_8));
	}

	@Override
	public void writeHeader() {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
		out.println("<Document>");
		out.println("<name>" + GpxFormat.escape(name) + "</name>");
	}

	@Override
	public void writeMetadata() {
	}

	public void writeWaypoint(String wptName, Location loc) {
		out.println("<Placemark>");
		out.println("  <name>" + GpxFormat.escape(wptName) + "</name>");
		out.println("  <Point><coordinates>" + coordinates(loc) + "</coordinates></Point>");
		out.println("</Placemark>");
	}

	@Override
	public void writeTrackStart() {
		out.println("<Placemark>");
		out.println("  <name>" + GpxFormat.escape(name) + "</name>");
		out.println("  <MultiGeometry>");
	}

	@Override
	public void writeSegmentStart(String segName) {
		out.println("    <LineString>");
		out.println("      <tessellate>1</tessellate>");
		out.println("      <altitudeMode>clampToGround</altitudeMode>");
	}

	@Override
	public void writePointsStart() {
		out.println("      <coordinates>");
	}

	@Override
	public void writePoint(TrackPoint p) {
		writeLocation(p);
	}

	public void writeLocation(Location loc) {
		out.println("        " + coordinates(loc));
	}

	@Override
	public void writePointsEnd() {
		out.println("      </coordinates>");
	}

	@Override
	public void writeSegmentEnd(String segName) {
		out.println("    </LineString>");
	}

	@Override
	public void writeTrackEnd() {
		out.println("  </MultiGeometry>");
		out.println("</Placemark>");
	}

	@Override
	public void writeFooter() {
		out.println("</Document>");
		out.println("</kml>");
		close();
	}

	private static String coordinates(Location loc) {
		return String.format(Locale.US, "%.7f,%.7f,%.1f", loc.getLongitude(), loc.getLatitude(), loc.getAltitude());
	}
}
