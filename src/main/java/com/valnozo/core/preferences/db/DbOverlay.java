/*
 * Describes one on-screen overlay and the SQLite schema behind it: an overlays table whose rows
 * point through their app column at rows of an overlay_apps table. The static helpers give the
 * table count, names and CREATE statements by index 0 or 1, and the instance versions forward to
 * them for the DbGenericValue base. An instance carries vertical and horizontal positions and
 * sizes, an on flag, a parameter string and an alpha value. fill writes an instance into a row,
 * and getSelectOp builds the join that reads a profile's overlays back.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.graphics.Point;

/**
 * Overlay element stored in the "overlays" and "overlay_apps" tables
 *
 */
public class DbOverlay extends DbGenericValue {
	
	// Database table name
	private static final String TABLE_NAME = "strings";
	
	/**
	 * Column of overlay_apps, not of overlays; unlike the other column keys it is public.
	 */
	public static final String KEY_ALPHA = "alpha";
	
	/**
	 * Type codes double as indexes into the name array in getNameByType, so they must stay 0-based
	 * and consecutive.
	 */
	public static final int TYPE_SPEEDOMETER = 0;
	public static final int TYPE_COMPASS     = 1;
	public static final int TYPE_ALTIMETER   = 2;
	public static final int TYPE_TRIP        = 3;
	public static final int TYPE_PARK        = 4;
	
	/**
	 * These are not final, and getNameByType reads them at each call, so an overlay's name takes
	 * whatever value they hold when the overlay is built.
	 */
	public static String NAME_SPEEDOMETER = "Speedometer";
	public static String NAME_COMPASS     = "Compass";
	public static String NAME_ALTIMETER   = "Elevation"; 
	public static String NAME_TRIP        = "Trip";
	public static String NAME_PARK        = "Park";  

	private static final String[] type2name = {
		NAME_SPEEDOMETER,
		NAME_COMPASS,
		NAME_ALTIMETER,
		NAME_TRIP,
		NAME_PARK
	};
	
	/**
	 * Maps a type code to its name by position, e.g. TYPE_ALTIMETER (2) gives "Elevation"; a code
	 * below 0 or from 5 upward gives an empty string instead of throwing.
	 */
	public static String getNameByType(int type) {
		String[] names = { NAME_SPEEDOMETER, NAME_COMPASS, NAME_ALTIMETER, NAME_TRIP, NAME_PARK };
		return (type >= TYPE_SPEEDOMETER && type < names.length) ? names[type] : "";
	}

	///////////////////////////////////////
	private static final String TABLE_OVERLAYS = "overlays";
	private static final String TABLE_APPLICATIONS = "overlay_apps";
	
	public static final int TABLE_OVERLAYS_INDEX = 0;
	public static final int TABLE_APPLICATIONS_INDEX = 1;

	
	/**
	 * Matches the two table indexes, 0 and 1, accepted by the name and create-string lookups.
	 */
	public static int getTablesNumS() {
		return 2;
	}

	
	@Override
	public int getTablesNum() {
		return getTablesNumS();
	}
	


	// Table column names
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_TYPE = "type";
	private static final String KEY_APPLICATION_ID = "app";
	private static final String KEY_CX_V = "cx_v";
	private static final String KEY_CY_V = "cy_v";
	private static final String KEY_CX_H = "cx_h";
	private static final String KEY_CY_H = "cy_h";
	private static final String KEY_WIDTH_V = "width_v";
	private static final String KEY_HEIGHT_V = "height_v";
	private static final String KEY_WIDTH_H = "width_h";
	private static final String KEY_HEIGHT_H = "height_h";
	private static final String KEY_ON = "on";
	private static final String KEY_PARAM = "param";
	private static final String KEY_PROFILE = "profile";

	/**
	 * The UNIQUE NOT NULL name means inserting a second application with the same name fails the
	 * constraint.
	 */
	private static final String CREATE_APPLICATIONS_TABLE = "CREATE TABLE " + TABLE_APPLICATIONS + "(" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT UNIQUE NOT NULL,"
			+ KEY_ALPHA + " INTEGER," + KEY_PROFILE + " INTEGER)";

	private static final String CREATE_OVERLAYS_TABLE = "CREATE TABLE " + TABLE_OVERLAYS + "(" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT,"
			+ KEY_TYPE + " INTEGER,"
			+ KEY_APPLICATION_ID + " INTEGER," 
			+ KEY_CX_V + " INTEGER,"
			+ KEY_CY_V + " INTEGER,"
			+ KEY_WIDTH_V + " INTEGER,"
			+ KEY_HEIGHT_V + " INTEGER,"
			+ KEY_CX_H + " INTEGER,"
			+ KEY_CY_H + " INTEGER,"
			+ KEY_WIDTH_H + " INTEGER,"
			+ KEY_HEIGHT_H + " INTEGER,"
			+ KEY_ON + " INTEGER,"
			+ KEY_PARAM + " TEXT,"
			+ KEY_PROFILE + " INTEGER, "
			+ " FOREIGN KEY( " + KEY_APPLICATION_ID + ") REFERENCES " + TABLE_APPLICATIONS + "(" + KEY_ID + ") )";

	/**
	 * Any index other than 0 or 1 gives an empty string, so a caller looping up to getTablesNum
	 * gets only the two real statements.
	 */
	public static String getTableCreateStringS(int tableIndex) {
		switch (tableIndex) {
		case TABLE_OVERLAYS_INDEX:
			return CREATE_OVERLAYS_TABLE;
			
		case TABLE_APPLICATIONS_INDEX:
			return CREATE_APPLICATIONS_TABLE;
			
		default:
			return "";
		}
	}
	
	@Override
	public String getTableCreateString(int tableIndex) {
		return getTableCreateStringS(tableIndex);
	}

	
	public static String getTableNameS(int tableIndex) {
		switch (tableIndex) {
		case TABLE_OVERLAYS_INDEX:
			return TABLE_OVERLAYS;
			
		case TABLE_APPLICATIONS_INDEX:
			return TABLE_APPLICATIONS;
			
		default:
			return "";
		}
	}

	@Override
	public String getTableName(int tableIndex) {
		return getTableNameS(tableIndex);
	}
	
	
	/**
	 * The tables are joined through the WHERE clause, so an overlay whose app id matches no
	 * application row is not returned. The string ends open at "profile = " for getSelectOp to
	 * append the number. Readers must take columns in this order: e.g. position 5 is the
	 * application's alpha, and profile itself is not selected.
	 */
	private static final String selectByProfile = "SELECT " 
		+ TABLE_OVERLAYS + "." + KEY_ID + ", "
		+ TABLE_OVERLAYS + "." + KEY_NAME + ", "
		+ TABLE_OVERLAYS + "." + KEY_TYPE + ", "
		+ TABLE_OVERLAYS + "." + KEY_APPLICATION_ID + ", "
		+ TABLE_APPLICATIONS + "." + KEY_ID + ", "
		+ TABLE_APPLICATIONS + "." + KEY_ALPHA + ", "
		+ TABLE_OVERLAYS + "." + KEY_CX_V + ", "
		+ TABLE_OVERLAYS + "." + KEY_CY_V + ", "
		+ TABLE_OVERLAYS + "." + KEY_CX_H + ", "
		+ TABLE_OVERLAYS + "." + KEY_CY_H + ", "
		+ TABLE_OVERLAYS + "." + KEY_WIDTH_V + ", "
		+ TABLE_OVERLAYS + "." + KEY_HEIGHT_V + ", "
		+ TABLE_OVERLAYS + "." + KEY_WIDTH_H + ", "
		+ TABLE_OVERLAYS + "." + KEY_HEIGHT_H + ", "
		+ TABLE_OVERLAYS + "." + KEY_ON + ", "
		+ TABLE_OVERLAYS + "." + KEY_PARAM
		+ " FROM " + TABLE_OVERLAYS + ", " + TABLE_APPLICATIONS
		+ " WHERE " + TABLE_OVERLAYS + "." + KEY_APPLICATION_ID + " = " + TABLE_APPLICATIONS + "." + KEY_ID
		+ " AND " + TABLE_OVERLAYS + ".profile = ";
	
	// Table data fields
	private String mAppName = "";
	/**
	 * -1 marks an overlay not yet tied to an overlay_apps row; fill writes it to the app column as
	 * it is.
	 */
	private long mAppId = -1;
	private int mType = TYPE_SPEEDOMETER;
	/**
	 * Each Point belongs to this object and the getters return it directly, so changes made
	 * through a getter's result reach fill.
	 */
	private Point mPtVertical = new Point();
	private Point mPtHorizontal = new Point();
	private Point mSizeVertical = new Point();
	private Point mSizeHorizontal = new Point();
	private String mParam = "";
	/**
	 * 255 is the default alpha; fill does not write it, since alpha is a column of overlay_apps.
	 */
	private int    mAlpha = 255;
	private boolean mOn = false;
	
	public DbOverlay() {
		super();
	}
	
	/**
	 * The name argument becomes the application name; the overlay's own name comes from the type,
	 * so type 9, for example, leaves it empty.
	 */
	public DbOverlay(int id, int type, String name, long profile) {
		this.id = id;
		this.name = getNameByType(type);
		this.mType = type;
		this.mAppName = name;
		this.profile = profile;
	}
	
	public DbOverlay(int type, String name) {
		super();
		this.name = getNameByType(type);
		this.mType = type;
		this.mAppName = name;
	}

	public DbOverlay(int type, String name, long profile) {
		super();
		this.name = getNameByType(type);
		this.mType = type;
		this.mAppName = name;
		this.profile = profile;
	}

	public void setAppName(String name) {
		this.mAppName = name;
	}
	
	/**
	 * @return the appName
	 */
	public final String getAppName() {
		return mAppName;
	}
	
	public void setAppId(long appId) {
		this.mAppId = appId;
	}
	
	/**
	 * @return the application id
	 */
	public final long getAppId() {
		return mAppId;
	}
	
	public void setType(int type) {
		this.mType = type;
	}
	
	/**
	 * @return the type
	 */
	public final int getTipe() {
		return mType;
	}
	
	/**
	 * These setters change the position points in place, which fill stores in cx_v/cy_v and
	 * cx_h/cy_h.
	 */
	public void setXV(int x) {
		this.mPtVertical.x = x;
	}
	
	public void setYV(int y) {
		this.mPtVertical.y = y;
	}
	
	public void setXH(int x) {
		this.mPtHorizontal.x = x;
	}
	
	public void setYH(int y) {
		this.mPtHorizontal.y = y;
	}
	
	/**
	 * @return the pt
	 */
	public final Point getPtVertical() {
		return mPtVertical;
	}
	
	/**
	 * @return the pt
	 */
	public final Point getPtHorizontal() {
		return mPtHorizontal;
	}
	
	/**
	 * The Cx/Cy setters write the size points, which fill stores in width_v/height_v and
	 * width_h/height_h, not in the cx/cy columns.
	 */
	public void setCxV(int cx) {
		this.mSizeVertical.x = cx;
	}
	
	public void setCyV(int cy) {
		this.mSizeVertical.y = cy;
	}

	/**
	 * @param cx the CX to set
	 */
	public void setCxH(int cx) {
		this.mSizeHorizontal.x = cx;
	}
	
	public void setCyH(int cy) {
		this.mSizeHorizontal.y = cy;
	}
	
	/**
	 * @return the size
	 */
	public final Point getSizeVertical() {
		return mSizeVertical;
	}
	
	/**
	 * @return the size
	 */
	public final Point getSizeHorizontal() {
		return mSizeHorizontal;
	}
	
	
	public void setParam(String param) {
		this.mParam = param;
	}

	/**
	 * @param param the alpha to set
	 */
	public void setAlpha(int param) {
		this.mAlpha = param;
	}

	/**
	 * @param param non-zero to switch the overlay on
	 */
	public void setOn(int param) {
		// Any non-zero value turns the overlay on, e.g. 2 gives true; fill writes it back as 1 or
		// 0.
		this.mOn = (param == 0) ? false : true;
	}


	/**
	 * Puts the overlay fields into the given values
	 */
	public void fill(ContentValues values) {
		// Because id is not put, an insert gets an AUTOINCREMENT id from SQLite. Alpha and the
		// application name are not written either; they are columns of overlay_apps.
		values.put(KEY_NAME, name);
		values.put(KEY_TYPE, mType);
		values.put(KEY_APPLICATION_ID, mAppId);
		values.put(KEY_CX_V, mPtVertical.x);
		values.put(KEY_CY_V, mPtVertical.y);
		values.put(KEY_CX_H, mPtHorizontal.x);
		values.put(KEY_CY_H, mPtHorizontal.y);
		values.put(KEY_WIDTH_V, mSizeVertical.x);
		values.put(KEY_HEIGHT_V, mSizeVertical.y);
		values.put(KEY_WIDTH_H, mSizeHorizontal.x);
		values.put(KEY_HEIGHT_H, mSizeHorizontal.y);
		values.put(KEY_ON, mOn ? 1 : 0);
		values.put(KEY_PARAM, mParam);
		values.put(KEY_PROFILE, profile);
	}
	
	/**
	 * @return Query string to get the overlays of the given profile
	 */
	public static String getSelectOp(long profile) {
		// For example, profile 3 yields the join ending in "overlays.profile = 3". The number
		// comes from a long, so the appended text holds only digits and possibly a minus sign.
		return selectByProfile + Long.toString(profile);
	}

}
