package com.valnozo.core.tracks;

import android.app.Activity;

import com.valnozo.core.trip.GpxFormat;

/**
 * Exports tracks as GPX with speed, accuracy and bearing for each point. The zip, single file
 * and rotate choices are taken but not applied.
 */
public class ConfigurableTrackExporter extends GpxTrackWriter {

	public ConfigurableTrackExporter(Activity activity, boolean zip, boolean singleFile, boolean rotate) {
		super(new GpxFormat(activity, true, true, true));
	}
}
