package com.valnozo.core.trip;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.valnozo.core.R;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a track as GPX 1.1, one trkseg of trkpt with elevation and time. Speed, accuracy and
 * bearing, when asked for, go into each point's extensions.
 */
public class GpxFormat extends TextTrackFormat {

	private final Context context;
	private final boolean addSpeed;
	private final boolean addAccuracy;
	private final boolean addBearing;

	private Track track = null;
	private String name = "";

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	public GpxFormat(Context context, boolean addSpeed, boolean addAccuracy, boolean addBearing) {
		this.context = context;
		this.addSpeed = addSpeed;
		this.addAccuracy = addAccuracy;
		this.addBearing = addBearing;
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String getName() {
		return "GPX";
	}

	@Override
	public String getExtension() {
		return "gpx";
	}

	@Override
	public void begin(Track t, OutputStream ostream) {
		track = t;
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
		String creator = context != null ? context.getString(R.string.app_name) : getClass().getName();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<gpx version=\"1.1\" creator=\"" + escape(creator) + "\"");
		out.println("  xmlns=\"http://www.topografix.com/GPX/1/1\"");
		out.println("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		out.println("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
	}

	@Override
	public void writeMetadata() {
		out.println("<metadata>");
		out.println("  <name>" + escape(name) + "</name>");
		if (track != null && track.size() > 0)
			out.println("  <time>" + time(track.getFirstPoint()) + "</time>");
		out.println("</metadata>");
	}

	public void writeWaypoint(String wptName, Location loc) {
		writePointElement("wpt", loc, wptName);
	}

	@Override
	public void writeTrackStart() {
		out.println("<trk>");
		out.println("  <name>" + escape(name) + "</name>");
	}

	@Override
	public void writeSegmentStart(String segName) {
		out.println("  <trkseg>");
	}

	@Override
	public void writePointsStart() {
	}

	@Override
	public void writePoint(TrackPoint p) {
		writeLocation(p);
	}

	public void writeLocation(Location loc) {
		writePointElement("trkpt", loc, null);
	}

	@Override
	public void writePointsEnd() {
	}

	@Override
	public void writeSegmentEnd(String segName) {
		out.println("  </trkseg>");
	}

	@Override
	public void writeTrackEnd() {
		out.println("</trk>");
	}

	@Override
	public void writeFooter() {
		out.println("</gpx>");
		close();
	}

	private void writePointElement(String tag, Location loc, String ptName) {
		out.print(String.format(Locale.US, "<%s lat=\"%.7f\" lon=\"%.7f\">", tag, loc.getLatitude(), loc.getLongitude()));
		if (loc.hasAltitude())
			out.print(String.format(Locale.US, "<ele>%.1f</ele>", loc.getAltitude()));
		if (loc.getTime() > 0)
			out.print("<time>" + time(loc) + "</time>");
		if (ptName != null)
			out.print("<name>" + escape(ptName) + "</name>");
		if (addSpeed || addAccuracy || addBearing) {
			out.print("<extensions>");
			if (addSpeed)
				out.print(String.format(Locale.US, "<speed>%.2f</speed>", loc.getSpeed()));
			if (addAccuracy)
				out.print(String.format(Locale.US, "<accuracy>%.1f</accuracy>", loc.getAccuracy()));
			if (addBearing)
				out.print(String.format(Locale.US, "<course>%.1f</course>", loc.getBearing()));
			out.print("</extensions>");
		}
		out.println("</" + tag + ">");
	}

	private String time(Location loc) {
		return timeFormat.format(new Date(loc.getTime()));
	}

	static String escape(String s) {
		return TextUtils.htmlEncode(s);
	}
}
