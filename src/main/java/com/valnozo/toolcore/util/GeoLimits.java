package com.valnozo.toolcore.util;

import com.valnozo.toolcore.utils.ConstGeo;

/**
 * Latitude and longitude limits in radians.
 */
public interface GeoLimits {
	static final double min_lat_r = ConstGeo.MIN_LAT;
	static final double max_lat_r = ConstGeo.MAX_LAT;
	static final double min_lon_r = ConstGeo.MIN_LON;
	static final double max_lon_r = ConstGeo.MAX_LON;
}
