/*
 * Shared constants for a geo and compass library: integer codes for coordinate formats, heading
 * units and display styles, factors for converting angles, distances and speeds, and the string
 * keys under which settings and the last known position are stored. Any class that implements this
 * interface can use these names without qualifying them.
 */
package com.valnozo.lib.geo;

public interface UlysseConstants {
	/**
	 * Codes in each group are small ints starting at 0, and the same values repeat across groups
	 * (VIS_COORD_DMS, VIS_HEADING_DEGREE and VIS_STYLE_NORMAL are all 0), so a value on its own
	 * doesn't show which group it belongs to.
	 */
	public static final int VIS_COORD_DMS = 0;
	public static final int VIS_COORD_UTM = 1;
	public static final int VIS_COORD_MGRS = 2;
	public static final int VIS_COORD_SWISS = 3;
	public static final int VIS_COORD_OSGB = 4;

	public static final int VIS_HEADING_DEGREE = 0;
	public static final int VIS_HEADING_MILS = 1;
	public static final int VIS_HEADING_THOUSANDS = 2;

	public static final int VIS_STYLE_NORMAL = 0;
	public static final int VIS_STYLE_MIL = 1;
	public static final int VIS_STYLE_DROIDX = 2;
	public static final int VIS_STYLE_FROYO = 3;
	public static final int VIS_STYLE_RETRO = 4;
	public static final int VIS_STYLE_STEAM = 5;
	/**
	 * Lies below the valid style range of 0 to 5, so it can mark that no style is set.
	 */
	public static final int VIS_STYLE_UNDEFINED = -1;

	public static final int VIS_STYLE_NIGHT_ORANGE = 0;
	public static final int VIS_STYLE_NIGHT_GREEN = 1;

	/**
	 * These are 2π and π/2 written as double literals.
	 */
	public static final double TWOPI = 6.283185307179586;
	public static final double HALFPI = 1.5707963267948966;
	/**
	 * Multiplying degrees by these gives 360 × 16.6666667 ≈ 6000 thousandths and 360 × 17.7777778
	 * ≈ 6400 mils for a full turn.
	 */
	public static final double THOUSANDS_SCALE = 16.6666667;
	public static final double MILS_SCALE = 17.7777778;

	/**
	 * These factors match a distance in meters: 1000 m gives 1 km, about 0.54 nautical miles,
	 * 0.621 miles, 1093.6 yards or 3281 feet.
	 */
	public static final double KM_SCALE = 1.0/1000.0;
    public static final double NAUTICAL_MILE_SCALE = 0.00054;
    public static final double MILE_SCALE = 0.000621;
    public static final double YARD_SCALE = 1.0936;
    public static final double FEET_SCALE = 3.281;

    /**
     * These factors match a speed in meters per second: 10 m/s gives 36 km/h, about 19.44 knots or
     * 22.37 mph.
     */
    public static final double SPEED_KM_SCALE = 3600.0/1000.0;
    public static final double SPEED_KNOT_SCALE = 1.943844;
    public static final double SPEED_MILE_SCALE = 2.236936;

    /**
     * Evaluates to 86400.
     */
    public static final double SECS_PER_DAY = 24.0*3600.0;

    public static final String WORKING_PREF = "UlysseCompassPref";

	/**
	 * Each key string equals its constant's name, so changing a string stops earlier stored values
	 * from being found under the new key.
	 */
	public static final String PREF_USE_METERS = "PREF_USE_METERS";
	public static final String PREF_VERSION_CODE = "PREF_VERSION_CODE";
	public static final String PREF_COMPASS_BEAR2WP = "PREF_COMPASS_BEAR2WP";
	public static final String PREF_DAY_MODE = "PREF_DAY_MODE";

    public static final String PREF_VIS_STYLE = "PREF_VIS_STYLE";
    public static final String PREF_VIS_NIGHT_COLOR = "PREF_VIS_NIGHT_COLOR";
    public static final String PREF_VIS_ALT = "PREF_VIS_ALT";
    public static final String PREF_VIS_GROUP = "PREF_VIS_GROUP";
	public static final String PREF_HEADING_UNITS = "PREF_HEADING_UNITS";

	public static final int PREF_START_ACTIVITY_TOOLS = 0; // start tool activity
	public static final int PREF_START_ACTIVITY_MAP = 1;
	
	public static final String PREF_START_ACTIVITY = "PREF_START_ACTIVITY";
	
	/**
	 * Uses the same 0 and 1 values as the PREF_START_ACTIVITY codes.
	 */
	public static final int LAST_ACTIVITY_TOOLS = 0; 
	public static final int LAST_ACTIVITY_MAP = 1;
	
	public static final String PREF_LAST_ACTIVITY = "PREF_LAST_ACTIVITY";
	public static final String PREF_LAST_ODOMETER = "PREF_LAST_ODOMETER";

	public static final String PREF_LASTPOS_LAT = "PREF_LASTPOS_LAT";
	public static final String PREF_LASTPOS_LNG = "PREF_LASTPOS_LNG";
	public static final String PREF_LASTPOS_ACC = "PREF_LASTPOS_ACC";
	public static final String PREF_LASTPOS_SPEED = "PREF_LASTPOS_SPEED";
	public static final String PREF_LASTPOS_BEAR = "PREF_LASTPOS_BEAR";
	public static final String PREF_LASTPOS_TIME = "PREF_LASTPOS_TIME";
	
	public static final String PREF_GPS_UPDATE_DIST_ACT = "PREF_GPS_UPDATE_DIST_ACT";
	public static final String PREF_GPS_UPDATE_FREQ_ACT = "PREF_GPS_UPDATE_FREQ_ACT";
	
	// modes of GPS sensor 0 - always; 1 - only when the other sensors active;
	public static final int GPS_ACTIVE_ALWAYS = 0; 
	public static final int GPS_ACTIVE_ON_TOOL = 1;
	
	public static final String PREF_GPS_ACTIVE_MODE = "PREF_GPS_ACTIVE_MODE";
	public static final String PREF_GPS_VIEW_MODE = "PREF_GPS_VIEW_MODE";

	public static final String PREF_MAP_ZOOM = "PREF_MAP_ZOOM";
	
	public static final String PREF_MAP_ACTIVE_POINT = "PREF_MAP_ACTIVE_POINT";
	
	public static final float MOVE_DETECTION_ACCURACY = 45.0f; // 45 meters
	public static final float MOVE_DETECTION_SPEED = 2.8f;
	
	public static final String PREF_HEAD_DEGREE = "PREF_HEAD_DEGREE";
	public static final String PREF_HEAD_THOUSANDS = "PREF_HEAD_THOUSANDS";
	public static final String PREF_HEAD_MILS = "PREF_HEAD_MILS";

	public static final String COMPASS_BEARING = "CompassBearing";	
}
