/*
 * Stores visit data in an SQLite database opened through the nested DatabaseHelper. insertRecord
 * writes a joined entry list as one row and, when a Location is given, a second row linked by the
 * new row id. incrementCount keeps per-entry counters in 24 hour columns, using findId and
 * sumCounts to choose between inserting, updating or skipping. removeSingleEntries prunes entries
 * whose counts total one, and loadRecords, loadRecord, loadCounts and dump read everything back.
 * All SQL text, table, column and log strings come from decode at call time, and debug logging
 * runs only when MobilityService.logFlags has DEBUG_FLAG set.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class VisitStore {
	
	// encoded string table and key used by decode()
	private static char[] encodedChars = {};
	/**
	 * Multiplied by the character index in decode; the product is cut to its low 16 bits when the
	 * result is cast to char.
	 */
	private static long xorKey = 2271319642688444938L;
	
	private MobilityService service;
	private final int rowLimit = 50;
	
	/**
	 * Holds the single shared store that getInstance creates lazily.
	 */
	private static VisitStore instance = null;	
	public DatabaseHelper helper;
	
	private VisitStore (MobilityService s) {
		this.service = s;
		this.helper = new DatabaseHelper(service);
	}
	
	/**
	 * Only the first call builds the store, so the MobilityService passed on later calls is
	 * ignored; the null check is not synchronized.
	 */
	public static VisitStore getInstance(MobilityService s) {
		if (instance == null) {
			instance = new VisitStore(s);
		}
		return instance;
	}
	
	/**
	 * Rebuilds a string of the given length from encodedChars starting at offset, XOR-ing each
	 * char with index times xorKey and with mask. Callers intern the result, so repeated lookups
	 * share one String instance.
	 */
	public static String decode(int length, char mask, int offset) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (encodedChars[offset + i] ^ i * xorKey ^ mask);
		}
		return new String(chars);
	}
	
	/**
	 * SQLiteOpenHelper for the store's database; the schema it creates must match the columns that
	 * the outer methods read by position.
	 */
	public final static class DatabaseHelper extends SQLiteOpenHelper {

		// encoded string table and key used by this class's decode()
		private static char[] helperChars = {};
		private static long helperKey = 6022820802234641038L;

		DatabaseHelper(MobilityService s) {
			// Passes a decoded database name, the default cursor factory and schema version 2.
			// SQLiteOpenHelper then calls onCreate for a new file and onUpgrade when the stored
			// version is lower.
			super(s, decode(21, '\0', 0).intern(), null, 2);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			db.execSQL(decode(334, '\ubf94', 21).intern());
			db.execSQL(decode(75, '\uce42', 355).intern());
			db.execSQL(decode(115, '\0', 430).intern());
		}
		
		/**
		 * Same scheme as the outer decode but over helperChars and helperKey; inside this class it
		 * shadows the outer method, so every decode call here reads the helper's table.
		 */
		private static String decode(int length, char mask, int offset) {
			char[] chars = new char[length];
			for (int i = 0; i < length; i++) {
				chars[i] = (char) (helperChars[offset + i] ^ i * helperKey ^ mask);
			}
			return new String(chars);
		}
		
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
				Log.w(decode(8, '\0', 545).intern(), decode(32, '\0', 553).intern() + oldVersion + decode(4, '\u4c58', 585).intern() + newVersion + decode(33, '\ue419', 589).intern());
					}
			db.execSQL(decode(29, '\0', 622).intern());
			db.execSQL(decode(29, '\0', 651).intern());
			db.execSQL(decode(36, '\ubcc5', 680).intern());
			
			onCreate(db);
		}
	}
	
	/**
	 * Joins the rows with a one-char separator. For example, with separator S, [a, b] builds aSbS
	 * and then trims the last char to aSb; an empty list returns an empty string.
	 */
	private static String joinRows(ArrayList<String> rows)
	{
		String entries = "";
		if (rows.size() > 0)
		{
			for (int i=0; i < rows.size(); i++)
			{
				entries = entries + rows.get(i) + decode(1, '\0', 0).intern();
			}
			// Drops the trailing separator, which only works because the separator is exactly one
			// char long.
			entries = entries.substring(0, entries.length()-1);
		}
		
		return entries;
	}
	
	/**
	 * Inverse of joinRows. String.split treats the separator as a regex and drops trailing empty
	 * pieces, and an empty input yields a list holding one empty string.
	 */
	private static ArrayList<String> splitRows(String rows)
	{
		ArrayList<String> arr = new ArrayList<String>();
			
		String[] entries = rows.split(decode(1, '\0', 0).intern());
		for (int i=0; i < entries.length; i++)
		{
			arr.add(entries[i]);
		}
		
		return arr;
	}
	
	/**
	 * Inserts the joined entries as a new row and, if loc is not null, a linked row holding the
	 * new id, latitude, longitude and the constant 1.
	 */
	public final void insertRecord(ArrayList<String> entries, Location loc) {
		SQLiteDatabase db = helper.getWritableDatabase();

		String entries_string = joinRows(entries);

		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(12, '\0', 11).intern() + entries_string);
		}
		
		ContentValues values = new ContentValues();
    	values.put(decode(8, '\u3974', 23).intern(), entries_string); 	
    	
    	// SQLiteDatabase.insert returns -1 on failure; that value is still written as the link id
    	// below.
    	long newId = db.insert(decode(8, '\u468c', 31).intern(), null, values);
    	
    	if (loc != null) {
        	values = new ContentValues();
        	values.put(decode(2, '\uc414', 39).intern(), newId);
            values.put(decode(3, '\0', 41).intern(), loc.getLatitude());
            values.put(decode(3, '\0', 44).intern(), loc.getLongitude());
            values.put(decode(3, '\0', 47).intern(), 1);
            
            db.insert(decode(15, '\u4478', 50).intern(), null, values);
    	}

	}
	
	/**
	 * Overwrites the joined entry string of the row whose id matches.
	 */
	public final void updateRecord(int id, ArrayList<String> entries) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		String entries_string = joinRows(entries);
		
		ContentValues values = new ContentValues();
		values.put(decode(8, '\u3974', 23).intern(), entries_string);
		
		// The id is concatenated straight into the WHERE clause rather than bound as an argument.
		db.update(decode(8, '\u468c', 31).intern(), values, decode(3, '\0', 65).intern() + id, null);
	}

	/**
	 * Adds a count row for the entry with only the given hour's column set to 1; the column name
	 * is a decoded prefix followed by the hour number.
	 */
	private void insertEntry(String entry, int hour) {
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(11, '\ua245', 68).intern() + entry + decode(1, '\0', 0).intern() + hour);
		}
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(decode(7, '\0', 79).intern(), entry);
		values.put(decode(1, '\ub7c8', 86).intern() + hour, 1);
		
		db.insert(decode(8, '\u3974', 23).intern(), null, values);
	}
	
	/**
	 * Bumps the entry's counter for one hour: inserts a row when findId finds none, otherwise
	 * writes the found value plus one, unless sumCounts is 167 or more.
	 */
	public final void incrementCount(String entry, int hour) {
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(19, '\0', 87).intern() + entry + decode(1, '\0', 0).intern() + hour);
		}
		
		// find the entry's stored value for this hour; add a new entry if there is none
		int db_id = findId(entry, hour);
		// total over the entry: if high, ignore it, otherwise store the incremented value
		int count = sumCounts(entry);
		
		if (db_id == -1) {
			insertEntry(entry, hour);
		}
		else {
			// db_id holds the value findId read, so this turns it into the next value to store in
			// that hour's column.
			db_id++;
			// At or above this total the entry is left unchanged and nothing is written.
			if (count >= 167) 
			{
								return;
			} 
			else 
			{
				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(14, '\0', 131).intern() + entry + decode(1, '\0', 0).intern() + hour + decode(1, '\0', 0).intern() + db_id);
				}
				
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				
				values.put(decode(1, '\ub7c8', 86).intern() + hour, db_id);
				// Updates every row whose entry column equals the entry, bound as a parameter.
				db.update(decode(8, '\u3974', 23).intern(), values, decode(7, '\0', 79).intern() + " = ?", new String[] { entry });
			}
		}
	}
	
	/**
	 * For each entry in touched, sums the per-hour counts and, when the total is exactly 1,
	 * deletes its count rows and removes it from every stored record. For example, {entry: {3: 1,
	 * others 0}} is removed, but {3: 1, 7: 1} is kept.
	 */
	public final void removeSingleEntries(java.util.HashMap<String, java.util.HashMap<Integer, Integer>> touched)
	{
		for (String entry : touched.keySet())
		{
			int RECORD_COUNT = 0;
			for (int hour : touched.get(entry).keySet())
			{
				RECORD_COUNT += touched.get(entry).get(hour);
			}
			
			if (RECORD_COUNT == 1)
			{
				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(15, '\u55d5', 106).intern() + entry);
				}
				
			    SQLiteDatabase db = helper.getWritableDatabase();
				
				db.delete(decode(8, '\u3974', 23).intern(), decode(7, '\0', 79).intern() + " = ?", new String[] { entry });
				
				// Runs one loadRecords pass per removed entry, so cost grows with both the removed
				// entries and the stored records.
				removeFromRecords(entry);
			}
		}
	}
	
	/**
	 * Rewrites every record whose entry list contains the given entry, using the record's ttf as
	 * the row id.
	 */
	private void removeFromRecords(String entry)
	{
		List<LocationFix> records = loadRecords();
		for (int i=0; i<records.size(); i++)
		{
			ArrayList<String> entries = records.get(i).entries;
			
			if (entries.contains(entry))
			{
				// List.remove(Object) removes only the first occurrence, so duplicates of the
				// entry stay in the list.
				entries.remove(entry);
				updateRecord(records.get(i).ttf, entries);
			}
		}
	}

	/**
	 * Reads every record row, using column 0 as the id and column 1 as the joined entries, and
	 * calls fillRecord on each so its coordinates and accuracy are filled too.
	 */
	public final ArrayList<LocationFix> loadRecords() {
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(12, '\0', 145).intern());
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<LocationFix> result = new ArrayList<LocationFix>();

	    Cursor cursor = db.rawQuery(decode(34, '\udcd4', 157).intern(), null);
	    
	    if (cursor != null && ! cursor.isClosed()) {
	    	// On an empty result moveToFirst leaves the cursor after the last row, so the loop
	    	// body never runs.
	    	cursor.moveToFirst();
	    	
	    	while (!cursor.isAfterLast())
	    	{
	    		int id = cursor.getInt(0);
	    		String entries_string = cursor.getString(1);
	    		
				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(8, '\0', 191).intern() + id + decode(1, '\0', 0).intern() + entries_string);
				}
	    		ArrayList<String> a = splitRows(entries_string);
	    		
	    		LocationFix currentRecord = new LocationFix(id, a);
	    		// Issues a second query per record, so loading costs one query plus one per row.
	    		fillRecord(currentRecord);
	    		result.add(currentRecord);
	    		
	    		cursor.moveToNext();
	    	}
	    	
	    	cursor.close();
	    }
	    
	    return result;
	}
	
	/**
	 * Returns a LocationFix with the given id, null entries, and the coordinates and accuracy from
	 * the linked location row; if no row matches, those fields keep their defaults.
	 */
	public final LocationFix loadRecord(int id)
	{
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(10, '\u131f', 199).intern());
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();

	    LocationFix r = new LocationFix(id, null);
	    Cursor cursor = db.rawQuery(decode(51, '\0', 209).intern()+id, null);
	    
	    if (cursor != null) {
		    if (!cursor.isClosed()) {
		    	cursor.moveToFirst();
		    	
		    	// If several rows match, each overwrites the previous one, so the last row's
		    	// values win.
		    	while (!cursor.isAfterLast())
		    	{
		    		double lat = cursor.getDouble(0);
		    		double lon = cursor.getDouble(1);
		    		int acc = cursor.getInt(2);
		    		
		    		r.latitude = lat;
		    		r.longitude = lon;
		    		r.accuracy = acc;
		    		
		    		cursor.moveToNext();
		    	}
		    	
		    	cursor.close();
		    }
	    }
	    
	    return r;
	}
	
	/**
	 * Same query and last-row-wins filling as loadRecord, but it fills the given record in place,
	 * keyed by its ttf.
	 */
	private void fillRecord(LocationFix r)
	{
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) <= 0) {
		} else {
			Log.i(decode(10, '\u417c', 1).intern(), decode(22, '\0', 260).intern());
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();

	    Cursor cursor = db.rawQuery(decode(51, '\0', 209).intern()+r.ttf, null);
	    
	    if (cursor != null) {
		    if (!cursor.isClosed()) {
		    	cursor.moveToFirst();
		    	
		    	while (!cursor.isAfterLast())
		    	{
		    		double lat = cursor.getDouble(0);
		    		double lon = cursor.getDouble(1);
		    		int acc = cursor.getInt(2);
		    		
		    		r.latitude = lat;
		    		r.longitude = lon;
		    		r.accuracy = acc;

		    		cursor.moveToNext();
		    	}
		    	
		    	cursor.close();
		    }
	    }
	}
	
	/**
	 * Builds a map from column 0 of each count row to its 24 hour values read from columns 1 to
	 * 24, so the query must return at least 25 columns in that order.
	 */
	public final java.util.HashMap<String, java.util.HashMap<Integer, Integer>> loadCounts() {
		SQLiteDatabase db = helper.getReadableDatabase();
		java.util.HashMap<String, java.util.HashMap<Integer, Integer>> result = new java.util.HashMap<String, java.util.HashMap<Integer, Integer>>();
		
		Cursor cursor = db.rawQuery(decode(139, '\u3117', 282).intern(), null);
	    
		if (cursor != null) {
		    if (!cursor.isClosed()) {
		    	cursor.moveToFirst();
		    	
		    	while (!cursor.isAfterLast())
		    	{
		    		String place = cursor.getString(0);
		    		
		    		java.util.HashMap<Integer, Integer> counts = new java.util.HashMap<Integer, Integer>();
		    		for (int hour=0; hour < 24; hour++)
		    		{
		    			int count = cursor.getInt(hour+1);
		    			
		    			counts.put(hour, count);
		    		}
		    		result.put(place, counts);
		    		
		    		cursor.moveToNext();
		    	}
		    	
		    	cursor.close();
		    }
	    }
		
		return result;
	}
	
	/**
	 * Returns the column-0 value of the last row the hour-specific query returns for the entry, or
	 * -1 when no row matches or the query fails.
	 */
	private int findId(String entry, int hour)
	{
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(16, '\0', 421).intern() + entry + decode(1, '\0', 0).intern() + hour);
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		int ID = -1;
		
		// The hour is concatenated into the query text, while the entry is bound as the single
		// parameter.
		String query = decode(8, '\0', 437).intern() + hour + decode(30, '\0', 445).intern();
					
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(6, '\0', 475).intern() + query);
		}
		
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(query, new String[] { entry });
			cursor.moveToFirst();
		}
		catch (SQLiteException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(42, '\u8dbe', 481).intern(), e.getMessage());
			cursor = null;
		}
		
		if (cursor != null) {
			if (! cursor.isClosed()) {
				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(13, '\u91f5', 523).intern() + cursor.getCount());
				}
				
				if (cursor.getCount() > 0)
				{
				    while (!cursor.isAfterLast() )
				    {
				    	int id = cursor.getInt(0);
				    	
				    	ID = id;
				    	
				    	cursor.moveToNext();
				    }
				}
				
				cursor.close();
			
				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(7, '\0', 536).intern() + ID);
				}
			}
		}
	    
	    return ID;
	}
	
	/**
	 * Adds up column 0 over every row the fixed query returns for the entry, starting from -1. For
	 * example, one row with 5 yields 4, and no rows yields -1.
	 */
	private int sumCounts(String entry)
	{
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(21, '\u54cf', 543).intern() + entry);
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();
		int total = -1;
		String query = decode(145, '\0', 564).intern();
		
		if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
			Log.i(decode(10, '\u417c', 1).intern(), decode(6, '\0', 475).intern() + query);
		}
		
		Cursor cursor = db.rawQuery(query, new String[] { entry });
		
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.moveToFirst();

				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(13, '\u91f5', 523).intern() + cursor.getCount());
				}
				
				if (cursor.getCount() > 0)
				{
				    while (!cursor.isAfterLast() )
				    {
				    	int ID_SUM = cursor.getInt(0);
				    	
				    	total += ID_SUM;
				        
				        cursor.moveToNext();
				    }
				}
			
				cursor.close();
			
				if ((MobilityService.logFlags & MobilityService.DEBUG_FLAG) > 0) {
					Log.i(decode(10, '\u417c', 1).intern(), decode(7, '\0', 536).intern() + total);
				}
			}
		}
		
		return total;
	}
	
	/**
	 * Builds a text report with all records, each with its id, entries and coordinates, and then
	 * every count row broken out by hour.
	 */
	public final String dump()
	{
		StringBuffer buffer = new StringBuffer();
		List<LocationFix> records = loadRecords();
		java.util.HashMap<String, java.util.HashMap<Integer, Integer>> counts = loadCounts();
		
		buffer.append(decode(9, '\uc2b4', 709).intern());
		for (int i=0; i<records.size(); i++)
		{
			LocationFix r = records.get(i);
			List<String> entries = r.entries;
			
			buffer.append(decode(8, '\0', 718).intern() + r.ttf + decode(1, '\0', 726).intern());
			for (int j=0; j<entries.size(); j++)
			{
				buffer.append(entries.get(j) + decode(1, '\u627b', 727).intern());
			}
			buffer.append(decode(1, '\0', 726).intern());
			
			buffer.append(decode(9, 'H', 728).intern() + r.latitude + decode(1, '\0', 0).intern() + r.longitude);
			buffer.append(decode(1, '\0', 726).intern());
		}
		buffer.append(decode(14, '\u6605', 737).intern());
		
		// HashMap iteration order is unspecified, so places and hours may appear in any order.
		for (String place : counts.keySet())
		{
			buffer.append(decode(8, '\ua967', 751).intern() + place + decode(1, '\0', 726).intern());

			java.util.HashMap<Integer, Integer> placeCount = counts.get(place);
			for (int hour : placeCount.keySet())
			{
				buffer.append(decode(5, '\0', 759).intern() + hour + decode(7, '\0', 764).intern() + placeCount.get(hour) + decode(1, '\u627b', 727).intern());
			}
			buffer.append(decode(1, '\0', 726).intern());
		}
		
		return buffer.toString();
	}

}
