/*
 * Declares, as interface fields, the constants shared across the library: string keys whose text
 * mostly repeats the field's own name, small integer codes grouped in runs that mostly count up
 * from 0, default colors, temperatures and speeds, unit conversion factors, folder paths and
 * broadcast action strings. Nothing here has behavior, and codes from different groups reuse the
 * same numbers, so an int only has meaning next to the key or group it belongs to. Two colors come
 * from a method call, so this interface needs android.graphics.Color when it is first initialized.
 */
package com.valnozo.lib;

import android.graphics.Color;

/**
 * 
 * Interface for all Ulysse project constants
 */
public interface UlysseConstants {
	/**
	 * Interface fields are implicitly public, static and final, so this field and the others
	 * written without "public" are exactly as visible as the rest; dropping the modifier narrows
	 * nothing.
	 */
	static final String WORKING_PREF = "UlysseCompassPref";
	/**
	 * The value "FirstRun" differs from PREF_FIRST_RUN's "PREF_FIRST_RUN", so the two are distinct
	 * keys and a value stored under one is not found under the other.
	 */
	static final String FIRST_RUN = "FirstRun";
	public static final String DEF_PROFILE_NAME = "DEFAULT_PROFILE";

	/**
	 * Color.rgb packs full alpha with the three channels, giving 0xFF0098D6 here; being a method
	 * call it is not a compile-time constant, so readers fetch it at run time instead of inlining
	 * it.
	 */
	public static final int DEF_UI_COLOR = Color.rgb(0, 152, 214);
	public static final String PREF_UI_COLOR_HSV = "PREF_UI_COLOR_HSV";
	public static final String PREF_BASE_UI_COLOR = "PREF_BASE_UI_COLOR";
	public static final String PREF_DIGIT_COLOR_HSV = "PREF_DIGIT_COLOR_HSV";
	public static final String PREF_BASE_UI_COLOR_NIGHT = "PREF_BASE_UI_COLOR_NIGHT";

	/**
	 * Packs to 0xFFFF7A17: alpha 0xFF, then 255, 122 and 23 as 0xFF, 0x7A and 0x17.
	 */
	public static final int DEF_UI_SELECTED_COLOR = Color.rgb(255, 122, 23);

	/**
	 * Opaque white packs to 0xFFFFFFFF, which as a Java int is -1, so -1 cannot mark a missing
	 * color wherever this default may be stored.
	 */
	public static final int DEF_DIGIT_COLOR = Color.rgb(255, 255, 255);
	public static final String PREF_UI_DIGIT_COLOR = "PREF_UI_DIGIT_COLOR";
	public static final String PREF_UI_DIGIT_COLOR_NIGHT = "PREF_UI_DIGIT_COLOR_NIGHT";

	public static final String PREF_NIGHT_COLOR_DIM = "PREF_NIGHT_COLOR_DIM";

	public static final String PREF_FIRST_RUN = "PREF_FIRST_RUN";
	public static final String PREF_VERSION_CODE = "PREF_VERSION_CODE";

	public static final String EULA_OK = "EULA_OK";

	public static final String PREF_RECORD_TRACK = "PREF_RECORD_TRACK";
	public static final String PREF_SAVE_CSV_LOCALLY = "PREF_SAVE_CSV_LOCALLY";

	public static final String PREF_PROFILE_NUM = "PREF_PROFILE_NUM";
	public static final String PREF_PROFILE_NAME = "PREF_PROFILE_NAME";
	public static final String PREF_CURRENT_PROFILE_NAME = "PREF_CURRENT_PROFILE_NAME";

	public static final String PREF_START_POWER_ON = "PREF_START_POWER_ON";
	public static final String PREF_STOP_POWER_OFF = "PREF_STOP_POWER_OFF";

	public static final String PREF_FORCE_CARMODE_ON_DOCK = "PREF_FORCE_CARMODE_ON_DOCK";
	public static final String PREF_START_ON_DOCK = "PREF_START_ON_DOCK";
	public static final String PREF_HANDLE_CARDOCK = "PREF_HANDLE_CARDOCK";
	public static final String PREF_SHOW_SPEED_OVERLAY = "PREF_SHOW_SPEED_OVERLAY";
	public static final String PREF_SHOW_TOAST_SPEED = "PREF_SHOW_TOAST_SPEED";
	public static final String PREF_SHOW_STATUS_SPEED = "PREF_SHOW_STATUS_SPEED";
	public static final String PREF_SHOW_ADDRESS = "PREF_SHOW_ADDRESS";
	public static final String PREF_FULL_SCREEN = "PREF_FULL_SCREEN";
	public static final String PREF_FIX_ORIENTATION = "PREF_FIX_ORIENTATION";
	public static final String PREF_KEEP_LAST_ORIENTATION = "PREF_KEEP_LAST_ORIENTATION";
	public static final String PREF_LAST_ORIENTATION = "PREF_LAST_ORIENTATION";
	public static final String PREF_STARTUP_VIEW = "PREF_STARTUP_VIEW";
	public static final String PREF_BIG_ADDRESS = "PREF_BIG_ADDRESS";

	public static final String PREF_FORCED_CARMODE = "PREF_FORCED_CARMODE";
	public static final String PREF_NIGHT_MODE = "PREF_NIGHT_MODE";
	public static final String PREF_AD_MODE = "PREF_AD_MODE";
	public static final String PREF_ADULT_ADS = "PREF_ADULT_ADS";
	public static final String PREF_DAY_MODE = "PREF_DAY_MODE";
	public static final String PREF_IS_HUD_MODE = "PREF_IS_HUD_MODE";
	public static final String PREF_MIN_HUD_MODE = "PREF_MIN_HUD_MODE";
	public static final String PREF_DASHBOARD_MODE = "PREF_DASHBOARD_MODE";
	public static final String PREF_HUD_SUBMODE = "PREF_HUD_SUBMODE";
	public static final String PREF_HUD_AVRSPEED_MODE = "PREF_HUD_AVRSPEED_MODE";

	public static final String PREF_HUD_COLOR_HSV = "PREF_HUD_COLOR_HSV";
	public static final String PREF_HUD_COLOR = "PREF_HUD_COLOR";
	public static final String PREF_HUD_ALPHA = "PREF_HUD_ALPHA";
	public static final String PREF_GRAYSCALE = "PREF_GRAYSCALE";
	public static final String PREF_HUD_NOMIRROR = "PREF_HUD_NOMIRROR";

	public static final String PREF_OVERLAY_MODE = "PREF_OVERLAY_MODE";
	public static final String PREF_SPEED_OVERLAY_MODE = "PREF_SPEED_OVERLAY_MODE";
	public static final String PREF_USE_METERS = "PREF_USE_METERS";
	public static final String PREF_SPEED_UNITS = "PREF_SPEED_UNITS";
	public static final String PREF_DISTANCE_UNITS = "PREF_DISTANCE_UNITS";
	public static final String PREF_HEADING_UNITS = "PREF_HEADING_UNITS";
	public static final String PREF_ELEVATION_UNITS = "PREF_ELEVATION_UNITS";
	public static final String PREF_COMPASS_BEAR2WP = "PREF_COMPASS_BEAR2WP";
	public static final String PREF_ALTIMETER_BASE = "PREF_ALTIMETER_BASE";
	public static final String PREF_HAPTIC_FEEDBACK = "PREF_HAPTIC_FEEDBACK";
	public static final String PREF_USE_SPEED_LIMITS = "PREF_USE_SPEED_LIMITS";
	public static final String PREF_24_CLOCK = "PREF_24_CLOCK";
	public static final String PREF_SLOW_SPEED = "PREF_SLOW_SPEED";
	public static final String PREF_MAX_SLOW_SPEED = "PREF_MAX_SLOW_SPEED";
	public static final String PREF_MOVE_DETECTION_SPEED = "PREF_MOVE_DETECTION_SPEED";
	public static final String PREF_WEEKBEGIN = "PREF_WEEKBEGIN";
	public static final String PREF_NONUNI_DIGITS = "PREF_NONUNI_DIGITS";
	public static final String PREF_SPEED_LIMITS = "PREF_SPEED_LIMITS";
	public static final String PREF_ALLOW_LIMITS_SOUND = "PREF_ALLOW_LIMITS_SOUND";
	/**
	 * Maximum speed is held under three separate keys, one per speed unit, so each can hold its
	 * own number.
	 */
	public static final String PREF_MAX_SPEED_KMH = "PREF_MAX_SPEED_KMH";
	public static final String PREF_MAX_SPEED_MPH = "PREF_MAX_SPEED_MPH";
	public static final String PREF_MAX_SPEED_KNOTS = "PREF_MAX_SPEED_KNOTS";
	public static final String PREF_KNOTS_DECIMAL = "PREF_KNOTS_DECIMAL";
	public static final String PREF_ALLOW_BACKGROUND = "PREF_ALLOW_BACKGROUND";
	public static final String PREF_UNDOCK_EXIT = "PREF_UNDOCK_EXIT";
	public static final String PREF_BACKGROUND_ALRAM = "PREF_BACKGROUND_ALRAM";
	public static final String PREF_HEAD_DEGREE = "PREF_HEAD_DEGREE";
	public static final String PREF_HEAD_THOUSANDS = "PREF_HEAD_THOUSANDS";
	public static final String PREF_HEAD_MILS = "PREF_HEAD_MILS";
	public static final String PREF_KEEP_MAX_SPEED = "PREF_KEEP_MAX_SPEED";
	public static final String PREF_SAVE_MAX_SPEED = "PREF_SAVE_MAX_SPEED";
	public static final String PREF_START_ACTIVITY = "PREF_START_ACTIVITY";
	public static final String PREF_LOCATION_FORMAT = "PREF_LOCATION_FORMAT";
	public static final String PREF_ADDRESS_VIEW_MODE = "PREF_ADDRESS_VIEW_MODE";
	public static final String PREF_GPS_VIEW_MODE = "PREF_GPS_VIEW_MODE";
	public static final String PREF_BT_ACTIVATE = "PREF_BT_ACTIVATE";
	public static final String PREF_BT_DEACTIVATE = "PREF_BT_DEACTIVATE";
	public static final String PREF_ANNONCE_SPEED_UNITS = "PREF_ANNONCE_SPEED_UNITS";
	
	/**
	 * These two codes share the values 0 and 1 with LAST_ACTIVITY_TOOLS and LAST_ACTIVITY_MAP;
	 * code comparing them across groups works only while both pairs keep the same numbers.
	 */
	static final int PREF_START_ACTIVITY_TOOLS = 0;
	static final int PREF_START_ACTIVITY_MAP = 1;

	public static final String PREF_CARMODE_BLUETOOTH = "PREF_CARMODE_BLUETOOTH";
	public static final String PREF_CARMODE_OFFHOOK = "PREF_CARMODE_OFFHOOK";
	public static final String PREF_CARMODE_SPEAKERPHONE = "PREF_CARMODE_SPEAKERPHONE";

	/**
	 * Numbered 0, 1, 2 in a row; being plain ints, nothing rejects a value outside that run, so
	 * code that switches on them needs its own default.
	 */
	static final int OFFHOOK_NONE = 0;
	static final int OFFHOOK_SPEAKERPHONE = 1;
	static final int OFFHOOK_BLUETOOTH = 2;

	public static final String PREF_LAST_ACTIVITY = "PREF_LAST_ACTIVITY";
	static final int LAST_ACTIVITY_TOOLS = 0;
	static final int LAST_ACTIVITY_MAP = 1;

	public static final String PREF_COORDINATES_FORMAT = "PREF_COORDINATES_FORMAT";
	public static final String PREF_ANTIBURN = "PREF_ANTIBURN";

	public static final String PREF_GPS_ACTIVE_MODE = "PREF_GPS_ACTIVE_MODE";
	static final int GPS_ACTIVE_ALWAYS = 0;
	static final int GPS_ACTIVE_ON_TOOL = 1;

	public static final String PREF_SPEEDOMETER_SUBVIEW = "PREF_SPEEDOMETER_SUBVIEW";
	public static final String PREF_STATBAR_COLOR = "PREF_STATBAR_COLOR";
	public static final String PREF_BATTERY_NORMAL_CLR = "PREF_BATTERY_NORMAL_CLR";
	public static final String PREF_BATTERY_WARNING_CLR = "PREF_BATTERY_WARNING_CLR";
	public static final String PREF_BATTERY_HOT_CLR = "PREF_BATTERY_HOT_CLR";
	public static final String PREF_SHOW_BATTERY = "PREF_SHOW_BATTERY";
	public static final String PREF_SHOW_BATT_TEMP = "PREF_SHOW_BATT_TEMP";
	public static final String PREF_TEMP_LOW = "PREF_TEMP_LOW";
	public static final String PREF_TEMP_NORMAL = "PREF_TEMP_NORMAL";
	public static final String PREF_TEMP_WARM = "PREF_TEMP_WARM";
	public static final String PREF_TEMP_HIGH = "PREF_TEMP_HIGH";
	public static final String PREF_TEMP_CELSIUS = "PREF_TEMP_CELSIUS";

	public static final String PREF_BATT_CLING_SOUND = "PREF_BATT_CLING_SOUND";

	public static final String PREF_DEVICE_ORIENTATION = "PREF_DEVICE_ORIENTATION";

	/**
	 * Unlike the keys around it, the text is "PREF_TIMED_VAL_0" rather than the field's name, so a
	 * lookup by the name's text would miss it.
	 */
	public static final String PREF_TIMED_VAL_SPEED_TOAST = "PREF_TIMED_VAL_0";

	public static final String PREF_SELECTED_TRIP_METER = "PREF_SELECTED_TRIP_METER";

	public static final String PREF_CURR_TRIP_METER_1 = "PREF_CURR_TRIP_METER_1";
	public static final String PREF_CURR_TRIP_METER_2 = "PREF_CURR_TRIP_METER_2";

	public static final String PREF_CURR_ODOMETER_1 = "PREF_CURR_ODOMETER_1";
	public static final String PREF_CURR_ODOMETER_2 = "PREF_CURR_ODOMETER_2";

	public static final String PREF_LAST_ODOMETER = "PREF_LAST_ODOMETER";

	public static final String PREF_ADD_HEADER_2CSV = "PREF_ADD_HEADER_2CSV";

	public static final String PREF_GPS_UPDATE_FREQ_ACT = "PREF_GPS_UPDATE_FREQ_ACT";
	public static final String PREF_GPS_UPDATE_DIST_ACT = "PREF_GPS_UPDATE_DIST_ACT";

	public static final String PREF_LASTPOS_LAT = "PREF_LASTPOS_LAT";
	public static final String PREF_LASTPOS_LNG = "PREF_LASTPOS_LNG";
	public static final String PREF_LASTPOS_SPEED = "PREF_LASTPOS_SPEED";
	public static final String PREF_LASTPOS_BEAR = "PREF_LASTPOS_BEAR";
	public static final String PREF_LASTPOS_ACC = "PREF_LASTPOS_ACC";
	public static final String PREF_LASTPOS_TIME = "PREF_LASTPOS_TIME";

	public static final String PREF_MAP_ACTIVE_POINT = "PREF_MAP_ACTIVE_POINT";
	public static final String PREF_MAP_ZOOM = "PREF_MAP_ZOOM";

	public static final String PREF_OVERLAYTOUCH_SPEEDOMETER = "PREF_OVERLAYTOUCH_SPEEDOMETER";
	public static final String PREF_OVERLAYTOUCH_COMPASS = "PREF_OVERLAYTOUCH_COMPASS";
	public static final String PREF_OVERLAYTOUCH_TRIP = "PREF_OVERLAYTOUCH_TRIP";
	public static final String PREF_OVERLAYTOUCH_ALTIMETER = "PREF_OVERLAYTOUCH_ALTIMETER";

	public static final String PREF_OVERLAYTOOL_COMPASS = "PREF_OVERLAYTOOL_COMPASS";
	public static final String PREF_OVERLAYTOOL_TRIP = "PREF_OVERLAYTOOL_TRIP";
	public static final String PREF_OVERLAYTOOL_ALTIMETER = "PREF_OVERLAYTOOL_ALTIMETER";

	public static final String PREF_OVERLAY_TESTED_APP = "PREF_OVERLAY_TESTED_APP";

	public static final String PREF_VIS_GROUP = "PREF_VIS_GROUP";
	public static final String PREF_VIS_NIGHT_COLOR = "PREF_VIS_NIGHT_COLOR";
	public static final String PREF_VIS_STYLE = "PREF_VIS_STYLE";
	public static final String PREF_VIS_ALT = "PREF_VIS_ALT";

	/**
	 * Coordinate formats run from 0 to 6 with no gaps; 0 here and VIS_SPEED_KM and VIS_DIST_KM
	 * below are all 0, so the same stored number reads differently in each group.
	 */
	static final int VIS_COORD_D = 0;
	static final int VIS_COORD_DM = 1;
	static final int VIS_COORD_DMS = 2;
	static final int VIS_COORD_MGRS = 3;
	static final int VIS_COORD_UTM = 4;
	static final int VIS_COORD_OSGB = 5;
	static final int VIS_COORD_SWISS = 6;

	static final int VIS_SPEED_KM = 0;
	static final int VIS_SPEED_MILES = 1;
	static final int VIS_SPEED_KNOTS = 2;

	static final int VIS_DIST_KM = 0;
	static final int VIS_DIST_MILES_FEETS = 1;
	static final int VIS_DIST_MILES_YARDS = 2;
	static final int VIS_DIST_NAVALMILES = 3;
	static final int DEF_MAX_SIZE = 1000;

	static final int VIS_HEADING_DEGREE = 0;
	static final int VIS_HEADING_MILS = 1;
	static final int VIS_HEADING_THOUSANDS = 2;

	static final int VIS_STYLE_NORMAL = 0;
	static final int VIS_STYLE_MIL = 1;
	static final int VIS_STYLE_DROIDX = 2;
	static final int VIS_STYLE_FROYO = 3;
	static final int VIS_STYLE_RETRO = 4;
	static final int VIS_STYLE_STEAM = 5;

	/**
	 * -1 lies outside the 0 to 5 run of the styles above, so it never equals any of them; a new
	 * style appended as 6 keeps that true.
	 */
	static final int VIS_STYLE_UNDEFINED = -1;

	static final float DEF_NIGHT_COLOR_DIM = 0.4f;
	static final float DEF_UI_COLOR_REDUCTION = 0.2f;
	static final float DEF_DIGIT_COLOR_REDUCTION = 0.2f;

	/**
	 * Orange is 0 and green is 1, the reverse of the order these two lines appear in.
	 */
	static final int VIS_STYLE_NIGHT_GREEN = 1;
	static final int VIS_STYLE_NIGHT_ORANGE = 0;

	public static final float DOT_VAL_SCALE = 0.85f;
	/**
	 * Times SPEED_KM_SCALE, 2.78 × 3.6 = 10.008, which is how this m/s value lines up with the 10
	 * km/h in its note.
	 */
	public static final float SLOW_SPEED_THRESHOLD = 2.78f; // threshold for slow speed mode in m/s (10km/h)
	public static final float SLOW_SPEED_THRESHOLD_KNOTS = 5.15f; // threshold for slow speed mode in knots
	public static final float SLOW_SPEED_THRESHOLD_MPH = 4.46f; // threshold for slow speed mode in mph
	/**
	 * Distance factors multiply a value in meters: 1000 m gives 3281 feet, 1 km (KM_SCALE), 0.621
	 * miles, 1093.6 yards and 0.54 nautical miles.
	 */
	public static final double FEET_SCALE = 3.281;
	public static final double KM_SCALE = 0.001;
	public static final double MILE_SCALE = 0.000621;
	public static final double YARD_SCALE = 1.0936;
	public static final double NAUTICAL_MILE_SCALE = 0.00054;
	/**
	 * These multiply degrees: 90 × 17.7777778 ≈ 1600 and 90 × 16.6666667 ≈ 1500, so a full 360
	 * maps to 6400 and 6000 respectively.
	 */
	public static final double MILS_SCALE = 17.7777778;
	public static final double THOUSANDS_SCALE = 16.6666667;
	/**
	 * Speed factors multiply meters per second: 10 m/s gives 36 km/h, about 22.37 mph with
	 * SPEED_MILE_SCALE and about 19.44 knots with SPEED_KNOT_SCALE.
	 */
	public static final double SPEED_KM_SCALE = 3.6; // 3600/1000
	public static final double SPEED_MILE_SCALE = 2.236936;
	public static final double SPEED_KNOT_SCALE = 1.943844;

	public static final String ACTION_SPEEDOMETER_EXIT = "com.valnozo.action.ACTION_SPEEDOMETER_EXIT";
	/**
	 * The value reads ACTION_POWER_DISCONNECTED, without the SPEEDOMETER of the field name, so
	 * matching must use this exact text, not the field's name.
	 */
	public static final String ACTION_SPEEDOMETER_POWER_DISCONNECTED = "com.valnozo.action.ACTION_POWER_DISCONNECTED";

	/**
	 * The four int defaults and their string twins below must hold the same numbers and keep
	 * ascending, 15 < 25 < 35 < 50; changing one without the other makes the two forms disagree.
	 */
	static final int DEF_TEMP_LOW = 15;
	static final int DEF_TEMP_NORMAL = 25;
	static final int DEF_TEMP_WARM = 35;
	static final int DEF_TEMP_HIGH = 50;

	public static final String DEF_TEMP_LOW_STRING = "15";
	public static final String DEF_TEMP_NORMAL_STRING = "25";
	public static final String DEF_TEMP_WARM_STRING = "35";
	public static final String DEF_TEMP_HIGH_STRING = "50";

	/**
	 * The product is evaluated in int before widening to long: 86,400 × 1000 × 14 = 1,209,600,000
	 * fits under 2,147,483,647, but a count of 25 days or more would overflow the int range.
	 */
	public static final long OVERLAY_FREE_TIME = 86400 * 1000 * 14; // 14 days in mSecs

	// metric constants
	public static final double SECS_PER_DAY = 86400.00;
	/**
	 * A plain literal, 86400 × 1000, so unlike OVERLAY_FREE_TIME no int product is involved; it
	 * equals SECS_PER_DAY × 1000.
	 */
	public static final long MSECS_PER_DAY = 86400000;

	// altitude base
	static final int ALTBASE_WGS84 = 0;
	static final int ALTBASE_MSL = 1;

	public static final int ELEVATION_METERS = 0;
	public static final int ELEVATION_FEET = 1;

	public static final String COM_GOOGLE_MAPS = "com.google.android.apps.maps";

	/**
	 * The extension carries its leading dot, so it is appended straight to a base name: "trip" +
	 * ".utrack" gives "trip.utrack".
	 */
	public static final String TRACKFILE_EXT = ".utrack";
	/**
	 * Evaluated once when the interface initializes: about 6.2832 and 1.5708 radians.
	 */
	public static final double TWOPI = 2 * Math.PI;
	public static final double HALFPI = Math.PI / 2;

	public static final String COMPASS_BEARING = "CompassBearing";

	// Sd card files structure
	public static final String DEF_SD_FILES_ROOT = "valnozo";
	/**
	 * Resolves to "valnozo/tracks/". Each path keeps its trailing slash so a file name can be
	 * appended directly.
	 */
	public static final String DEF_SD_TRACK_FILE_LOCATION = DEF_SD_FILES_ROOT + "/tracks/";
	/**
	 * Resolves to "valnozo/meters/"; the tmp path below spells "/meters/" out again rather than
	 * building on this field, so renaming the folder here alone would separate the two.
	 */
	public static final String DEF_SD_METER_FILE_LOCATION = DEF_SD_FILES_ROOT + "/meters/";
	/**
	 * Resolves to "valnozo/meters/tmp/", a subfolder of the meters location.
	 */
	public static final String DEF_SD_METER_TMPFILE_LOCATION = DEF_SD_FILES_ROOT + "/meters/tmp/";

	public static final String DEF_LOCATION_PROVIDER = "ulysse";
	/**
	 * A bare folder name with no slash, the same segment that appears inside
	 * DEF_SD_TRACK_FILE_LOCATION.
	 */
	public static final String DEF_TRACK_FILES_DIR = "tracks";
	public static final float MOVE_DETECTION_ACCURACY = 45f;
	/**
	 * In km/h via SPEED_KM_SCALE: 0.28 × 3.6 ≈ 1.0, matching MAX_NO_MOVE_SPEED_KMH = 1, and
	 * MOVE_DETECTION_SPEED gives 1.4 × 3.6 = 5.04.
	 */
	public static final float MOVE_DETECTION_SPEED_MIN = 0.28f;
	public static final float MOVE_DETECTION_SPEED = 1.4f;
	public static final int MAX_NO_MOVE_DISTANCE = 5;
	public static final String EMPTY_LOCATION_PROVIDER = "none";
	public static final float MAX_MEASURED_SPEED = 515f;
	/**
	 * Same decimal as MOVE_DETECTION_SPEED_MIN but a double; 0.28f widened to double is about
	 * 0.2800000011920929, so comparing the two with == gives false.
	 */
	public static final double MAX_NO_MOVE_SPEED = 0.28;
	public static final int MAX_NO_MOVE_SPEED_KMH = 1;
	public static final String MUSIC_PACKAGE = "MUSIC_PACKAGE";

	// Broadcast ON/OFF message intents
	public static final String BROADCAST_POWER_ON = "com.valnozo.poweron#";
	/**
	 * Each of these six values ends in '#', so code that builds or compares them has to keep that
	 * character.
	 */
	public static final String BROADCAST_POWER_OFF = "com.valnozo.poweroff#";
	public static final String BROADCAST_DOCK_ON = "com.valnozo.dockon#";
	public static final String BROADCAST_CARDOCK_ON = "com.valnozo.cardockon#";
	public static final String BROADCAST_DOCK_ON_INCARMODE = "com.valnozo.dockon_car_mode#";
	public static final String BROADCAST_DOCK_OFF = "com.valnozo.dockoff#";

	public static final int COMMAND_RUN_TRIP_METERPRO = 100;

}
