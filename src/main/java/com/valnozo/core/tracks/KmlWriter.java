package com.valnozo.core.tracks;

import android.content.Context;

/**
 * KML writer used by ExportUtils.
 */
public class KmlWriter extends KmlTrackWriter {

	public KmlWriter(Context context) {
		super(context);
	}
}
