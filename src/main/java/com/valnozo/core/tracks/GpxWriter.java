package com.valnozo.core.tracks;

import android.content.Context;

import com.valnozo.core.trip.GpxFormat;

/**
 * GPX writer that can add each point's speed and accuracy.
 */
public class GpxWriter extends GpxTrackWriter {

	public GpxWriter(Context context, boolean addSpeed, boolean addAccuracy) {
		super(new GpxFormat(context, addSpeed, addAccuracy, false));
	}
}
