/*
 * Stores app preferences and trip odometers in one SQLite database reached through a single shared
 * helper. Values are split into one table per type (booleans, integers, longs, floats, strings,
 * string sets), plus profiles and odometers, and every value row carries the id of the profile it
 * belongs to. The save methods for single values and odometers insert a new row when the object's
 * id is 0 and write the generated id back into it; any other id replaces the row with that id. The
 * per-type get methods read all rows of one profile into a map keyed by name, and beginBatch and
 * commitBatch wrap several saves in one transaction on the writable database.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnozo.core.data.TripStatus;
import com.valnozo.core.events.LocationText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesDbHelper extends SQLiteOpenHelper {

    private static int schemaVersion = 1;
	/**
	 * Column names of the odometers table, in the same order as its CREATE TABLE statement: 27
	 * names, from id to profile.
	 */
	public static final String[] odometerColumns = new String[] {"id", "name", "type",
																	"finished", "reset", "reset_tm", "begin_tm", "end_tm", "total_tm", "moving_tm",
																	"begin_dist", "total_dist", "max_dist", "last_abs_dist", "total_elev", "max_alt", "min_alt",
																	"trackable", "max_speed", "max_speed_tm", "last_speed", "avrg_speed",
																	"start_loc", "end_loc", "start_addr", "end_addr", "profile"};
    /**
     * Created once by getInstance; the lock plus the second null check inside it stop two first
     * callers from each constructing a helper.
     */
    private static PreferencesDbHelper instance = null;
    private static final Object instanceLock = new Object();
    
    /**
     * Name of the database file handed to SQLiteOpenHelper; a different name would open a separate
     * file, which starts empty and goes through onCreate.
     */
    public static String getDbName(){
    	return "speedoPrefs";
    }
 
    // Returns the singleton instance of this database helper, creating it on first use
    public static PreferencesDbHelper getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check repeats it
        // because another thread may have created the helper while this one waited for the lock.
        if (instance == null) {
            synchronized (instanceLock) {
            	if (instance == null) {
                    // Construction opens no file; the database is opened, and created or upgraded,
                    // on the first getReadableDatabase or getWritableDatabase call.
                    instance = new PreferencesDbHelper(context);
            	}
            }
        }
        return instance;
    }
    
	// Creates a new database helper object.
    private PreferencesDbHelper(Context context) {
        // Version 4 is compared with the version stored in the file: a new file goes through
        // onCreate, and a file with a lower version goes through onUpgrade.
        super(context, getDbName(), null, 4);
    }
 
    /**
     * Runs when the database file does not exist yet, and again from resetTables after every table
     * is dropped. Each value table has the same shape (id, name, value, profile) and differs only
     * in the value column's type; profile holds the id of a profiles row, but no foreign key ties
     * them together.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables.
    	db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,created_at DATETIME, global BOOLEAN)");
    	
    	// SQLite has no separate boolean storage class; booleans put through ContentValues are
    	// stored as 1 or 0, which the getters read back with getInt.
    	db.execSQL("CREATE TABLE booleans (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value BOOLEAN,profile INTEGER)");
    	db.execSQL("CREATE TABLE integers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value INTEGER,profile INTEGER)");
    	// longs uses an INTEGER column like integers; SQLite stores INTEGER in up to 64 bits, so
    	// full long values fit.
    	db.execSQL("CREATE TABLE longs (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value INTEGER,profile INTEGER)");
    	db.execSQL("CREATE TABLE floats (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value REAL,profile INTEGER)");
    	db.execSQL("CREATE TABLE strings (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value TEXT,profile INTEGER)");
    	// string_set keeps one serialized string per set in its value column; the encoding is
    	// handled by DbStringSet, not here.
    	db.execSQL("CREATE TABLE string_set (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value TEXT,profile INTEGER)");
    	
    	// This column order matches odometerColumns and the copy of this statement in onUpgrade;
    	// all three must change together when a column is added.
    	db.execSQL("CREATE TABLE odometers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,type INTEGER,finished BOOLEAN,reset INTEGER,reset_tm INTEGER,begin_tm INTEGER,end_tm INTEGER,total_tm INTEGER,moving_tm INTEGER,begin_dist REAL,total_dist REAL,max_dist REAL,last_abs_dist REAL,total_elev REAL,max_alt REAL,min_alt REAL,trackable BOOLEAN,max_speed REAL,max_speed_tm INTEGER,last_speed REAL,avrg_speed REAL,start_loc TEXT,end_loc TEXT,start_addr TEXT,end_addr TEXT,profile INTEGER)");
    }
 
    /**
     * Migrates no data. It only makes sure that every table exists, creating any missing one with
     * the same definition as onCreate and logging a warning, and it leaves existing tables and
     * their rows untouched. Example: a file stored at version 3 and opened with version 4 calls
     * onUpgrade(db, 3, 4); 4 < 4 is false and 4 < 5 is true, so each missing table is created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This will be called whenever the version passed to the super
        // constructor, in this case 4, is higher than the stored one.
        if (newVersion > oldVersion) {
        	if (newVersion < 4)
        		db.execSQL("CREATE TABLE string_set (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value TEXT,profile INTEGER)");
        	if (newVersion < 5) {
        		// make sure tables exist
        		if (!tableExists("profiles", db)) {
        			Log.w("PreferencesDBHelper", "table <profiles> recreated!");
                	db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,created_at DATETIME, global BOOLEAN)");
        		}

        		if (!tableExists("booleans", db)) {
        			Log.w("PreferencesDBHelper", "table <booleans> recreated!");
                	db.execSQL("CREATE TABLE booleans (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value BOOLEAN,profile INTEGER)");
        		}
        		if (!tableExists("integers", db)) {
        			Log.w("PreferencesDBHelper", "table <integers> recreated!");
                	db.execSQL("CREATE TABLE integers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value INTEGER,profile INTEGER)");
        		}
        		if (!tableExists("longs", db)) {
        			Log.w("PreferencesDBHelper", "table <longs> recreated!");
                	db.execSQL("CREATE TABLE longs (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value INTEGER,profile INTEGER)");
        		}
        		if (!tableExists("floats", db)) {
        			Log.w("PreferencesDBHelper", "table <floats> recreated!");
                	db.execSQL("CREATE TABLE floats (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value REAL,profile INTEGER)");
        		}
        		if (!tableExists("strings", db)) {
        			Log.w("PreferencesDBHelper", "table <strings> recreated!");
                	db.execSQL("CREATE TABLE strings (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value TEXT,profile INTEGER)");
        		}
        		if (!tableExists("string_set", db)) {
        			Log.w("PreferencesDBHelper", "table <string_set> recreated!");
                	db.execSQL("CREATE TABLE string_set (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value TEXT,profile INTEGER)");
        		}
        		if (!tableExists("odometers", db)) {
        			Log.w("PreferencesDBHelper", "table <odometers> recreated!");
                	// Keep this definition identical to the one in onCreate, so that upgraded
                	// files and new files end up with the same columns.
                	db.execSQL("CREATE TABLE odometers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,type INTEGER,finished BOOLEAN,reset INTEGER,reset_tm INTEGER,begin_tm INTEGER,end_tm INTEGER,total_tm INTEGER,moving_tm INTEGER,begin_dist REAL,total_dist REAL,max_dist REAL,last_abs_dist REAL,total_elev REAL,max_alt REAL,min_alt REAL,trackable BOOLEAN,max_speed REAL,max_speed_tm INTEGER,last_speed REAL,avrg_speed REAL,start_loc TEXT,end_loc TEXT,start_addr TEXT,end_addr TEXT,profile INTEGER)");
        		}
        	}
        }
    }
    
    /**
     * Returns true when sqlite_master has any entry whose tbl_name equals tableName. DISTINCT
     * folds a table and its indexes into one row, but any count above zero is enough. With a null
     * db it first opens and closes the writable database, which runs onCreate or onUpgrade if the
     * file needs it, and then queries a readable handle.
     */
    public boolean tableExists(String tableName, SQLiteDatabase db) {
        if (db == null) {
        	getWritableDatabase().close();
       		db = getReadableDatabase();
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {tableName});
        // The cursor is closed on both the found and the not-found path before the method returns.
        if(cursor != null) {
            if(cursor.getCount() > 0) {
            	cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
    
    /**
     * Drops all eight tables, losing every profile, value and odometer, then rebuilds them empty
     * through onCreate on the same writable handle. IF EXISTS lets the drops succeed even when
     * some tables are already gone.
     */
    public void resetTables(){
    	SQLiteDatabase db = getWritableDatabase();
    	
    	db.execSQL("DROP TABLE IF EXISTS profiles");
    	db.execSQL("DROP TABLE IF EXISTS booleans");
    	db.execSQL("DROP TABLE IF EXISTS integers");
    	db.execSQL("DROP TABLE IF EXISTS longs");
    	db.execSQL("DROP TABLE IF EXISTS floats");
    	db.execSQL("DROP TABLE IF EXISTS strings");
    	db.execSQL("DROP TABLE IF EXISTS string_set");
    	db.execSQL("DROP TABLE IF EXISTS odometers");
    	
    	onCreate(db);
    }
	
	//------------------  Profiles ----------------------
	public long insertProfile(String name, String createDate, boolean temp, SQLiteDatabase db) {
		// Writes through the database passed in, so a caller can run it on a handle or inside a
		// transaction it already holds. The temp flag goes into the global column, and getProfiles
		// reads it back from there into the DbTimestamp constructor. Returns the new row id, or -1
		// when the insert fails, which is also logged.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("created_at", createDate);
		values.put("global", temp);
		
		long result = db.insert("profiles", null, values);
		
		if (result == -1)
			Log.e("PreferencesDBHelper", "error inserting profile <"+name+">");
		
		return result;
	}

	
    /**
     * Opens the writable database and forwards to insertProfile; returns the new id or -1.
     */
    public long addProfile(String name, String createDate, boolean temp) {
    	SQLiteDatabase walDb = getWritableDatabase();
    	return insertProfile(name, createDate, temp, walDb);
    }
    
    /**
     * Always stores the profile as a new row, even when it already has an id, because addProfile
     * puts no id column and SQLite assigns a fresh one. The returned id, or -1 on failure, is
     * written into the profile and decides the boolean result.
     */
    public boolean saveProfile(DbTimestamp profile){
    	long row = addProfile(profile.getName(), profile.getTimestamp(), profile.isTemporary());
		profile.setId(row);
		return (profile.getId() != -1);
    }
  	
    /**
     * Unlike saveProfile, this sends the profile's own id, so SQLite's REPLACE conflict handling
     * deletes any row with that id and inserts the new values in its place; if no such row exists,
     * it inserts one with that id. Returns the row id, or -1, which is logged.
     */
    public long replaceProfile(DbTimestamp profile) {
    	SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("id", profile.getId());
		values.put("name", profile.getName());
		values.put("created_at", profile.getTimestamp());
		values.put("global", profile.isTemporary());
		
		long result = db.replace("profiles", null, values);
		
		if (result == -1)
			Log.e("PreferencesDBHelper", "error inserting profile <"+profile.getName()+">");
   	
    	return result;
    }
	
	/**
	 * Removes the profile row and the rows of the six value tables that point to it, inside one
	 * transaction. Example: for a profile with id 3 it deletes from profiles where id = 3, and
	 * from booleans, integers, longs, floats, strings and string_set where profile = 3. The handle
	 * is closed at the end, so the next getWritableDatabase call opens it again.
	 */
	public void deleteProfile(DbTimestamp profile){
    	SQLiteDatabase walDb = getWritableDatabase();
    	walDb.beginTransaction();
    	String strId = String.valueOf(profile.getId());
		walDb.delete("profiles", "id = ?", new String[] {strId});
		walDb.delete("booleans", "profile = ?", new String[] {strId});
		walDb.delete("integers", "profile = ?", new String[] {strId});
		walDb.delete("longs", "profile = ?", new String[] {strId});
		walDb.delete("floats", "profile = ?", new String[] {strId});
		walDb.delete("strings", "profile = ?", new String[] {strId});
		walDb.delete("string_set", "profile = ?", new String[] {strId});
		// Marking the transaction successful before endTransaction is what commits the deletes;
		// ending without it would roll them back.
		walDb.setTransactionSuccessful();
    	walDb.endTransaction();
    	walDb.close();
	}
	
	//------------------  booleans ----------------------
	
    public long saveBoolean(DbBoolean cv) {
    	// An id of 0 marks an object that has never been saved. The id column is left out so that
    	// SQLite assigns one, and the new id is copied back into cv, so the next save replaces the
    	// row instead of inserting again. Example: a fresh DbBoolean with id 0 is inserted, insert
    	// returns 12 and cv's id becomes 12; saving it again sends id 12, and replace overwrites
    	// row 12. On failure it returns -1 and cv keeps its id.
    	long result;
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues values = new ContentValues();
		long id = cv.getId();
    	if (id != 0) {
    		values.put("id", cv.getId());
   		}
		values.put("name", cv.getName());
		// ContentValues stores the boolean as 1 or 0 in the BOOLEAN column.
		values.put("value", cv.getValue());
		values.put("profile", cv.getProfile());
		

    	if (id != 0)
    		// we have row to replace
    		result = db.replace("booleans", null, values);
    	else
    		// we add new row
    		result = db.insert("booleans", null, values);
    	
    	if (result == -1)
    		Log.e("PreferencesDBHelper", "error replacing <"+cv.getName()+">,  id:"+cv.getId()+",  value:"+cv.getValue());
    	else if (id == 0)
    		cv.setId(result);
    	   	
    	return result;
    }
    
    /**
     * Deletes by primary key only; AUTOINCREMENT ids start at 1, so a cv whose id is still 0
     * matches no row. The db parameter lets a caller delete through a handle it already holds.
     */
    public void deleteBooleanRow(DbBoolean cv, SQLiteDatabase db){
		db.delete("booleans", "id = ?", new String[] {String.valueOf(cv.getId())});
    }
    
    public void deleteBoolean(DbBoolean cv){
    	deleteBooleanRow(cv, this.getWritableDatabase());
    }

    //------------------  Floats ----------------------
    
    public long saveFloat(DbFloat cv) {
    	// Same id rule as saveBoolean, applied to floats: id 0 inserts and stores the generated id
    	// in cv, and any other id replaces that row. Returns the row id or -1.
    	long result;
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
		long id = cv.getId();
    	if (id != 0) {
    		values.put("id", cv.getId());
   		}
		values.put("name", cv.getName());
		values.put("value", cv.getValue());
		values.put("profile", cv.getProfile());
		
    	if (id != 0)
    			// we have row to replace
    		result = db.replace("floats", null, values);
    	else
    			// we add new row
    		result = db.insert("floats", null, values);
    	
    	if (result == -1)
    		Log.e("PreferencesDBHelper", "error replacing <"+cv.getName()+">,  id:"+cv.getId()+",  value:"+cv.getValue());
    	else if (id == 0)
    		cv.setId(result);
    	   	
    	return result;
    }
    
    public void deleteFloatRow(DbFloat cv, SQLiteDatabase db){
		db.delete("floats", "id = ?", new String[] {String.valueOf(cv.getId())});
    }
    
    public void deleteFloat(DbFloat cv){
    	deleteFloatRow(cv, this.getWritableDatabase());
    }

    //------------------  Integers ----------------------

    public long saveInteger(DbInteger cv) {
    	// Works like saveBoolean against the integers table. A replace with an id that no row has
    	// yet inserts a row with that id rather than failing.
    	long result;
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
		long id = cv.getId();
    	if (id != 0) {
    		values.put("id", cv.getId());
   		}
		values.put("name", cv.getName());
		values.put("value", cv.getValue());
		values.put("profile", cv.getProfile());
		
    	if (id != 0)
    			// we have row to replace
    		result = db.replace("integers", null, values);
    	else
    			// we add new row
    		result = db.insert("integers", null, values);
    	
    	if (result == -1)
    		Log.e("PreferencesDBHelper", "error replacing <"+cv.getName()+">,  id:"+cv.getId()+",  value:"+cv.getValue());
    	else if (id == 0)
    		cv.setId(result);
    	   	
    	return result;
    }
    
    public void deleteIntegerRow(DbInteger cv, SQLiteDatabase db){
		db.delete("integers", "id = ?", new String[] {String.valueOf(cv.getId())});
    }
    
    public void deleteInteger(DbInteger cv){
    	deleteIntegerRow(cv, this.getWritableDatabase());
    }

    //------------------  Longs ----------------------

    public long saveLong(DbLong cv) {
    	// Works like saveBoolean against the longs table. On failure it logs the name, id and
    	// value, and cv keeps its id.
    	long result;
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
		long id = cv.getId();
    	if (id != 0) {
    		values.put("id", cv.getId());
   		}
		values.put("name", cv.getName());
		values.put("value", cv.getValue());
		values.put("profile", cv.getProfile());
		
    	if (id != 0)
    			// we have row to replace
    		result = db.replace("longs", null, values);
    	else
    			// we add new row
    		result = db.insert("longs", null, values);
    	
    	if (result == -1)
    		Log.e("PreferencesDBHelper", "error replacing <"+cv.getName()+">,  id:"+cv.getId()+",  value:"+cv.getValue());
    	else if (id == 0)
    		cv.setId(result);
    	   	
    	return result;
    }
    
    public void deleteLongRow(DbLong cv, SQLiteDatabase db){
		db.delete("longs", "id = ?", new String[] {String.valueOf(cv.getId())});
    }
    
    public void deleteLong(DbLong cv){
    	deleteLongRow(cv, this.getWritableDatabase());
    }
    
    //------------------  Strings ----------------------

    public long saveString(DbString cv) {
    	// Works like saveBoolean against strings. A null value is stored as SQL NULL, and
    	// getStrings reads it back as null.
    	long result;
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
		long id = cv.getId();
    	if (id != 0) {
    		values.put("id", cv.getId());
   		}
		values.put("name", cv.getName());
		values.put("value", cv.getValue());
		values.put("profile", cv.getProfile());
		
    	if (id != 0)
    			// we have row to replace
    		result = db.replace("strings", null, values);
    	else
    			// we add new row
    		result = db.insert("strings", null, values);
    	
    	if (result == -1)
    		Log.e("PreferencesDBHelper", "error replacing <"+cv.getName()+">,  id:"+cv.getId()+",  value:"+cv.getValue());
    	else if (id == 0)
    		cv.setId(result);
    	   	
    	return result;
    }
    
    public void deleteStringRow(DbString cv, SQLiteDatabase db){
		db.delete("strings", "id = ?", new String[] {String.valueOf(cv.getId())});
    }
    
    public void deleteString(DbString cv){
    	deleteStringRow(cv, this.getWritableDatabase());
    }

    //------------------  StringSets ----------------------
    
    public long saveStringSet(DbStringSet cv) {
    	// Leaves serialization and the choice between insert and replace to DbStringSet.save,
    	// passing it the writable database, and returns its result unchanged.
    	SQLiteDatabase db = getWritableDatabase();
    	return DbStringSet.save(db, cv);
    }

    public void deleteStringSetRow(DbStringSet cv, SQLiteDatabase db){
		db.delete("string_set", "id = ?", new String[] {String.valueOf(cv.getId())});
    }
    
    public void deleteStringSet(DbStringSet cv){
    	deleteStringSetRow(cv, this.getWritableDatabase());
    }

	//------------------  Odometers ----------------------

    public long saveOdometer(DbMeter cv) {
    	// Column values come from cv.toContentValues(), so whether the id column is included is
    	// decided there. The id test here only picks replace or insert and, after an insert,
    	// stores the new id in cv. The log line prints the meter object where the other savers
    	// print a value.
    	long result;
    	SQLiteDatabase db = getWritableDatabase();
    	
    	ContentValues values = cv.toContentValues();

		long id = cv.getId();
    	
    	if (id != 0)
    			// we have row to replace
    		result = db.replace("odometers", null, values);
    	else
    			// we add new row
    		result = db.insert("odometers", null, values);
    	
    	if (result == -1)
    		Log.e("PreferencesDBHelper", "error replacing <"+cv.getName()+">,  id:"+cv.getId()+",  value:"+cv.getMeter());
    	else if (id == 0)
    		cv.setId(result);
    	   	
    	return result;
    }
    
//    	------------------------ getProfiles --------------------------
    
    public List<DbTimestamp> getProfiles(){
    	// Opens and closes the writable database first, which runs onCreate or onUpgrade if the
    	// file needs it, then reads every profile through a readable handle. If the query raises
    	// SQLiteException, the returned list holds whatever rows were added before it, possibly
    	// none.
    	List<DbTimestamp> row_list = new ArrayList<DbTimestamp>();

    	SQLiteDatabase writable = this.getWritableDatabase();
    	writable.close();
    	
    	final String selectQuery = "SELECT  * FROM profiles";
    	SQLiteDatabase readable = this.getReadableDatabase();
    	Cursor cursor = null;
    	try {
    		cursor = readable.rawQuery(selectQuery, null);
    	
    		// moveToFirst returns false on an empty table, so the column lookups and the loop are
    		// skipped and an empty list is returned.
    		if (cursor.moveToFirst()) {
	            // Column indexes are looked up once before the loop, since they are the same for
	            // every row.
	            int id_col = cursor.getColumnIndex("id");
	            int name_col = cursor.getColumnIndex("name");
	            int date_col = cursor.getColumnIndex("created_at");
	            int temp_col = cursor.getColumnIndex("global");
	            do {
	            	// Any non-zero value in global counts as true; the flag must be known before
	            	// the DbTimestamp is constructed.
	            	boolean temp = (0 != cursor.getInt(temp_col));
	            	
	            	DbTimestamp row = new DbTimestamp(temp);
	            	row.setId(cursor.getInt(id_col));
	            	row.setName(cursor.getString(name_col));
	            	row.setTimestamp(cursor.getString(date_col));
	            	
	                // Adding row to list
	                row_list.add(row);
	            } while (cursor.moveToNext());
	        }
    	} catch( SQLiteException e ){
    	}
 
        
        return row_list;
    }
    

    /**
     * Reads every boolean of one profile into a map from name to DbBoolean; a profile with no rows
     * yields an empty map. profileId is a long, so concatenating it puts a plain number into the
     * WHERE clause. Names are not unique in the table, so when two rows share a name, the row the
     * cursor returns later replaces the earlier one in the map.
     */
    public Map<String, Object> getBooleans(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM booleans WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            int id_col = cursor.getColumnIndex("id");
            int name_col = cursor.getColumnIndex("name");
            int value_col = cursor.getColumnIndex("value");
            do {
            	DbBoolean row = new DbBoolean();
            	row.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	row.setName(name);
            	// The stored 1 or 0 is read back as an int; any non-zero value becomes true.
            	row.setValue(0 != cursor.getInt(value_col));
            	row.setProfile(profileId);
            	
                // Adding row to map
                map.put(name, row);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }

    /**
     * Builds the same name-to-row map as getBooleans from the integers table, reading each value
     * with getInt.
     */
    public Map<String, Object> getIntegers(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM integers WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            int id_col = cursor.getColumnIndex("id");
            int name_col = cursor.getColumnIndex("name");
            int value_col = cursor.getColumnIndex("value");
            do {
            	DbInteger row = new DbInteger();
            	row.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	row.setName(name);
            	row.setValue(cursor.getInt(value_col));
            	row.setProfile(profileId);

                // Adding row to map
                map.put(name, row);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }

    /**
     * Like getIntegers, but reads the value with getLong, so the 64-bit values written by saveLong
     * come back whole.
     */
    public Map<String, Object> getLongs(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM longs WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            int id_col = cursor.getColumnIndex("id");
            int name_col = cursor.getColumnIndex("name");
            int value_col = cursor.getColumnIndex("value");
            do {
            	DbLong row = new DbLong();
            	row.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	row.setName(name);
            	row.setValue(cursor.getLong(value_col));
            	row.setProfile(profileId);

                // Adding row to map
                map.put(name, row);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }
    
    /**
     * For each odometer row of the profile, builds a TripStatus from its columns and wraps it in a
     * DbMeter keyed by name. The profile column itself is not read; each DbMeter gets the
     * profileId argument. A column added to the table also needs its own lookup and setter call
     * here.
     */
    public Map<String, Object> getOdometers(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM odometers WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
        	int id_col = cursor.getColumnIndex("id");
        	int name_col = cursor.getColumnIndex("name");
        	int type_col = cursor.getColumnIndex("type");
        	int finished_col = cursor.getColumnIndex("finished");
        	int reset_col = cursor.getColumnIndex("reset");
        	int reset_tm_col = cursor.getColumnIndex("reset_tm");
        	int begin_tm_col = cursor.getColumnIndex("begin_tm");
        	int end_tm_col = cursor.getColumnIndex("end_tm");
        	int total_tm_col = cursor.getColumnIndex("total_tm");
        	int moving_tm_col = cursor.getColumnIndex("moving_tm");
        	int begin_dist_col = cursor.getColumnIndex("begin_dist");
        	int total_dist_col = cursor.getColumnIndex("total_dist");
        	int max_dist_col = cursor.getColumnIndex("max_dist");
        	int last_abs_dist_col = cursor.getColumnIndex("last_abs_dist");
        	int total_elev_col = cursor.getColumnIndex("total_elev");
        	int max_alt_col = cursor.getColumnIndex("max_alt");
        	int min_alt_col = cursor.getColumnIndex("min_alt");
        	int trackable_col = cursor.getColumnIndex("trackable");
        	int max_speed_col = cursor.getColumnIndex("max_speed");
        	int max_speed_tm_col = cursor.getColumnIndex("max_speed_tm");
        	int last_speed_col = cursor.getColumnIndex("last_speed");
        	int avrg_speed_col = cursor.getColumnIndex("avrg_speed");
        	int start_loc_col = cursor.getColumnIndex("start_loc");
        	int end_loc_col = cursor.getColumnIndex("end_loc");
        	int start_addr_col = cursor.getColumnIndex("start_addr");
        	int end_addr_col = cursor.getColumnIndex("end_addr");
            do {
            	// DbMeter carries the row's id, name and profile, and the TripStatus built below
            	// carries the trip figures; setMeter joins them at the end of each pass.
            	DbMeter cv = new DbMeter();
            	TripStatus meter = new TripStatus();
            	cv.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	cv.setName(name);
            	cv.setProfile(profileId);
            	
            	meter.setName(cursor.getString(name_col));
            	meter.setLastTimestamp(cursor.getLong(type_col));
            	meter.setFinished(cursor.getInt(finished_col) != 0);
            	meter.setResetMode(cursor.getInt(reset_col));
            	meter.setResetTime(cursor.getLong(reset_tm_col));
            	meter.setBeginTime(cursor.getLong(begin_tm_col));
            	meter.setEndTime(cursor.getLong(end_tm_col));
            	meter.setTotalTime(cursor.getLong(total_tm_col));
            	meter.setMovingTime(cursor.getLong(moving_tm_col));
            	meter.setBeginDistance(cursor.getDouble(begin_dist_col));
            	meter.setTotalDistance(cursor.getDouble(total_dist_col));
            	meter.setMaxDistance(cursor.getDouble(max_dist_col));
            	meter.setLastAbsDistance(cursor.getDouble(last_abs_dist_col));
            	meter.setElevationGain(cursor.getDouble(total_elev_col));
            	meter.setLastElevation(cursor.getDouble(max_alt_col));
            	meter.setMaxElevation(cursor.getDouble(min_alt_col));
            	meter.setTrackable(cursor.getInt(trackable_col) != 0);
            	meter.setMaxSpeed(cursor.getDouble(max_speed_col));
            	meter.setMaxTime(cursor.getLong(max_speed_tm_col));
            	meter.setLastSpeed(cursor.getDouble(last_speed_col));
            	meter.setAverageSpeed(cursor.getDouble(avrg_speed_col));
            	// parse locations
            	meter.updateStartLocation(LocationText.parseLocation(cursor.getString(start_loc_col)));
            	meter.updateEndLocation(LocationText.parseLocation(cursor.getString(end_loc_col)));
            	// get addresses
            	meter.setStartAddress(cursor.getString(start_addr_col));
            	meter.setEndAddress(cursor.getString(end_addr_col));
            	
            	cv.setMeter(meter);
            	
                // Adding row to map
                map.put(name, cv);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }

    /**
     * Same map-building pattern over floats. getFloat narrows the stored REAL, which SQLite keeps
     * as an 8-byte double, to a Java float.
     */
    public Map<String, Object> getFloats(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM floats WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            int id_col = cursor.getColumnIndex("id");
            int name_col = cursor.getColumnIndex("name");
            int value_col = cursor.getColumnIndex("value");
            do {
            	DbFloat row = new DbFloat();
            	row.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	row.setName(name);
            	row.setValue(cursor.getFloat(value_col));
            	row.setProfile(profileId);

                // Adding row to map
                map.put(name, row);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }

    /**
     * Same pattern over strings. A NULL value comes back from getString as null and is stored as
     * null in the DbString.
     */
    public Map<String, Object> getStrings(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM strings WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            int id_col = cursor.getColumnIndex("id");
            int name_col = cursor.getColumnIndex("name");
            int value_col = cursor.getColumnIndex("value");
            do {
            	DbString row = new DbString();
            	row.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	row.setName(name);
            	row.setValue(cursor.getString(value_col));
            	row.setProfile(profileId);

                // Adding row to map
                map.put(name, row);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }

    /**
     * Hands the stored text to setSerialized without decoding it; any conversion back to a set is
     * up to DbStringSet.
     */
    public Map<String, Object> getStringSets(long profileId){
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	final String selectQuery = "SELECT  * FROM string_set WHERE profile = " + profileId;
    	SQLiteDatabase db = this.getReadableDatabase();
    	
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            int id_col = cursor.getColumnIndex("id");
            int name_col = cursor.getColumnIndex("name");
            int value_col = cursor.getColumnIndex("value");
            do {
            	DbStringSet row = new DbStringSet();
            	row.setId(cursor.getInt(id_col));
            	String name = cursor.getString(name_col);
            	row.setName(name);
            	row.setSerialized(cursor.getString(value_col));
            	row.setProfile(profileId);

                // Adding row to map
                map.put(name, row);
            } while (cursor.moveToNext());
        }
 
        return map;    	
    }

    //------------------  Batches ----------------------

    public void beginBatch(){
    	// Starts a transaction on the shared writable handle. Saves made afterwards on the same
    	// thread go through that handle and join the transaction until commitBatch, and every
    	// beginBatch needs a matching commitBatch, or the transaction stays open.
    	getWritableDatabase().beginTransaction();
    }

    /**
     * Marks the open transaction successful and ends it, which commits every write made since
     * beginBatch. Without a prior beginBatch there is no transaction, and setTransactionSuccessful
     * throws IllegalStateException.
     */
    public void commitBatch(){
    	SQLiteDatabase db = getWritableDatabase();
    	db.setTransactionSuccessful();
    	db.endTransaction();
    }
}
