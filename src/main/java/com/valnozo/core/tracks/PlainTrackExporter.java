package com.valnozo.core.tracks;

import android.app.Activity;

import com.valnozo.core.trip.GpxFormat;

/**
 * Exports tracks as plain GPX: position, elevation and time of each point.
 */
public class PlainTrackExporter extends GpxTrackWriter {

	public PlainTrackExporter(Activity activity) {
		super(new GpxFormat(activity, false, false, false));
	}
}
