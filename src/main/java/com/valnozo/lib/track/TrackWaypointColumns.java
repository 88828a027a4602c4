package com.valnozo.lib.track;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns definition of TracksWaypoints Table
 */
public interface TrackWaypointColumns extends BaseColumns {

	/**
	 * ID of track record in tracks table 
	 */
	String TRACKID = "trackid";
	/**
	 * ID of waypoint record in waypoints table 
	 */
	String WAYPOINTID = "waypointid";
	
	// content provider elements
	Uri CONTENT_URI = Uri.parse("content://com.valnozo.speedometer/trackswaypoint");
	/**
	 * The MIME subtypes must stay in step with the path segment used in CONTENT_URI.
	 */
	String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valnozo.trackswaypoint";
	String CONTENT_ITEMTYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valnozo.trackswaypoint";
	
	String DEFAULT_SORT_ORDER = BaseColumns._ID;
}
