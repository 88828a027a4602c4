/*
 * Holds the state of location processing: fix and staleness flags, bearing, speed, altitude,
 * accuracy, movement, signal level, timing marks and two moving-average buffers. The constructor
 * keeps the context and builds a GeocoderCache from it; every other field starts at its declared
 * value.
 */
package com.valnozo.core;

import android.content.Context;

import com.valnozo.util.GeocoderCache;
import com.valnozo.util.MovingAverage2;
import com.valnozo.toolcore.location.GeoLocation;

public class LocationProcessor {

	private static String logTag = "LocationProcessor";
	
	// the GeoLocation instance that indicates "no data source provided"
	static private GeoLocation noSource = new GeoLocation("none");
	/**
	 * Static, so all LocationProcessor instances share one accelBuffer, while each instance gets
	 * its own trackBuffer.
	 */
	static MovingAverage2 accelBuffer = new MovingAverage2(3);

	/**
	 * Static like noSource, so the active source is shared by every instance.
	 */
	private static GeoLocation activeSource = null;
	private boolean running = false;

	MovingAverage2 trackBuffer = new MovingAverage2(7);
	private GeocoderCache geocoderCache = null;
	public boolean hasFix = false;
	private boolean stale = false;
	private float bearing = 0.f;
	public float speed = 0.f;
	public float altitude = 0;
	private float accuracy = 0;
	public boolean moving = false;
	public float signalLevel = 0.f;
	public boolean enabled = true;
	long firstFixTime = 0;
	long lastUpdateTime = 0;
	long lastSampleTime = 0;
	float minInterval = 3000;
	private boolean paused = false;

	private Context context;
	private boolean useGps = true;
	private float threshold = 1.94f;

	public LocationProcessor(Context context) {
		this.context = context;
		geocoderCache = new GeocoderCache(this.context);
	}
}
