/*
 * Keeps one row per location in a SQLite table, holding coordinates, an update time, a text value
 * and one integer count per bin, and reads those rows back as lists, single histograms or a
 * predicted point. Callers get the single shared instance through getInstance; it owns a
 * DatabaseHelper, which runs the schema statement the first time the file is opened and reruns it
 * from onUpgrade. addDestinationHistogram inserts a row, the two update methods rewrite parts of
 * the rows chosen by the passed lat and lon, and the readers map result columns by position. Every
 * table name, column name, SQL text and log string is rebuilt at call time by one of the two
 * decodeString methods from a byte table.
 */
package fenronor.pd.service.persistency;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.destination.DestinationHistogram;
import fenronor.pd.service.util.GeoCoder;
import fenronor.pd.service.util.Point;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DestinationPersistency {

	// Database Name and Version 
	private static final String DATABASE_NAME = "sample_dest_hist.db";

	private static final int DATABASE_VERSION = 1;

	// Logging constant
	private static final String LOG_TAG = "SampleDB";

	// Encoded strings used by decodeString
	private static final byte[] ENCODED_DATA = {81, 109, 33, 95, 1, -31, 76, 13, -80, 72, 11, 6, 7, 8, 68, 16, -7, -65, 47, 38, 2,
			-46, -11, 10, -4, 1, 20, -49, 13, -7, 41, 15, 0, 1, -42, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, 68, 6,
			3, 17, -53, -23, 24, 22, -52, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, -27, 37, -10, 2, 8, -3, 20, -8, 9, 2, 38,
			3, -65, 70, 12, 12, 1, 4, -12, 16, -79, 47, 24, 22, -55, -23, 21, 10, -4, 1, 20, -81, 47, 24, 22, -69, -9,
			47, 38, 2, -63, -9, 43, 73, 15, 0, 1, -74, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, -80, 47, 38, 2, -4,
			-42, -23, 38, 3, 17, -10, 17, 3, 48, -10, 9, 11, -5, -32, 1, 24, 22, 71, 0, 22, -12, -40, -23, 21, 10, -4,
			1, 20, -81, 47, 24, 22, -69, -9, 47, 38, 2, -75, 73, 15, 0, 1, -74, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2,
			8, -80, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, 16, -10, 9, 11, -5, -5, 8, 4, 17, 4, -18, 12, 4, 13, 4, -67,
			57, 1, 37, -10, 2, 8, -3, 20, -8, 9, 2, 21, 10, -4, 1, 20, -81, 13, -7, 73, 15, 0, 1, -74, 39, 36, 17, 4,
			-8, 8, -10, 22, -8, 9, 2, 8, 24, 21, 4, -29, 24, 7, -5, 1, -31, 76, 13, -80, 81, 4, 8, -81, 72, 11, 6, 7, 8,
			38, 2, 21, 10, -4, 1, 20, -81, 13, -7, 73, 15, 0, 1, -74, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, -80,
			58, 20, 0, 16, -10, -66, 47, 24, 22, -52};

	private static int DECODE_OFFSET = 106;

	/**
	 * Created lazily by getInstance and then kept for the life of the process, together with the
	 * Context captured on the first call.
	 */
	private static DestinationPersistency sharedInstance = null;

	// Context from which the DB is called
	private Context mContext;

	// Connection to the DB 
	private DatabaseHelper dbHelper;

	/**
	 * Constructor. It creates a new connection to the DB.
	 * @param context The context from which the DB is called
	 */
	private DestinationPersistency(Context context) {
		// Kept for the GeoCoder lookup in addDestinationHistogram; the database itself is reached
		// only through dbHelper.
		mContext = context;
		dbHelper = new DatabaseHelper(mContext);
	}

	/**
	 * Only the first call builds the object. Any later call returns that same instance and ignores
	 * its own context argument, so all callers share one helper and one connection.
	 */
	public static DestinationPersistency getInstance(Context context) {
		if(sharedInstance == null) {
			sharedInstance = new DestinationPersistency(context);
		}
		return sharedInstance;
	}
	
	/**
	 * This method adds a new destination histogram.
	 * @param lat The lat
	 * @param lon The lon
	 * @param histogram The destination histogram 
	 * @param lastUpdate The last update of the histogram
	 */
	public void addDestinationHistogram(double lat, double lon, int[] histogram, Timestamp lastUpdate) {
		// The first call to getWritableDatabase on a new file makes SQLiteOpenHelper run
		// DatabaseHelper.onCreate before the insert below can succeed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The place text is looked up before the insert. A null result is turned into an empty
		// string, so the place column always gets a string from this method.
		String placeName = GeoCoder.getPlaceNameFor(mContext, new Point(lat, lon));
		if(placeName == null) {
			placeName = "";
		}
		// Logging happens only when the DEBUG_LOGCAT_OUTPUT bit is set in
		// MobilityService.mDebugMode. Otherwise none of the decodeString calls for the log text
		// run.
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(ENCODED_DATA[26], ENCODED_DATA[36], 51),
					decodeString(ENCODED_DATA[15], ENCODED_DATA[2], ENCODED_DATA[148]) + lat
					+ decodeString(ENCODED_DATA[11], ENCODED_DATA[32], ENCODED_DATA[32] | 0x7a) + lon
					+ decodeString(ENCODED_DATA[11], ENCODED_DATA[32], ENCODED_DATA[32] | 0x8f) + lastUpdate.toString()
					+ decodeString(ENCODED_DATA[11], ENCODED_DATA[32], -ENCODED_DATA[34]) + placeName);
			Log.i(decodeString(ENCODED_DATA[26], ENCODED_DATA[36], 51), Arrays.toString(histogram));
		}
		// Keys are column names from decodeString. The timestamp is stored as its toString text,
		// which Timestamp.valueOf in the readers parses back.
		ContentValues values = new ContentValues();
		values.put(decodeString(ENCODED_DATA[20], ENCODED_DATA[108] + 1, 141), lat);
		values.put(decodeString(ENCODED_DATA[20], ENCODED_DATA[108] + 1, 266), lon);
		values.put(decodeString(ENCODED_DATA[12], ENCODED_DATA[108] + 1, 245), lastUpdate.toString());
	    values.put(decodeString(ENCODED_DATA[11], ENCODED_DATA[2], 128), placeName);
		// Writes one column per histogram entry, named by a decoded prefix plus the index: entry 7
		// goes to prefix + "7". The readers expect 168 bins, so a longer array names columns the
		// readers never read.
		for (int i = 0; i < histogram.length; i++) {
			String hist = decodeString(ENCODED_DATA[32], -ENCODED_DATA[152], -ENCODED_DATA[34]) + i;
			values.put(hist, histogram[i]);
		}
		
		// Inserting Row
		db.insert(decodeString(ENCODED_DATA[10], ENCODED_DATA[36], ENCODED_DATA[36] | 0x92), null, values);
	}
	
	/**
	 * This method updates an existing destination histogram.
	 * @param lat The lat
	 * @param lon The lon
	 * @param histogram The destination histogram 
	 * @param lastUpdate The last update of the histogram
	 */
	public void updateDestinationHistogram(double lat, double lon, int[] histogram, Timestamp lastUpdate) {
		// Unlike the insert, no GeoCoder lookup is made here, so the stored place text is left as
		// it was.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Only the timestamp and the bin columns are put, so the coordinates and the place text of
		// the matched row keep their values.
		ContentValues values = new ContentValues();
		values.put(decodeString(ENCODED_DATA[12], ENCODED_DATA[108] + 1, 245), lastUpdate.toString());
		// Uses the same column naming as addDestinationHistogram. A shorter array updates only the
		// leading bins and leaves the rest unchanged.
		for (int i = 0; i < histogram.length; i++) {
			String hist = decodeString(ENCODED_DATA[32], -ENCODED_DATA[152], -ENCODED_DATA[34]) + i;
			values.put(hist, histogram[i]);
		}
		// The where clause is decoded text with lat and lon appended in Double.toString form, so
		// the rows chosen depend on the exact coordinate values passed. If no row is chosen,
		// nothing is written and no new row is created.
		long res = db.update(decodeString(ENCODED_DATA[10], ENCODED_DATA[36], ENCODED_DATA[36] | 0x92), values,
		   		decodeString(ENCODED_DATA[49], ENCODED_DATA[108] + 1, ENCODED_DATA[139]) + lat
		   		+ decodeString(ENCODED_DATA[13], ENCODED_DATA[32], ENCODED_DATA[44]) + lon, null);
	}

	/**
	 * This method updates an existing destination histogram address.
	 * @param lat The lat
	 * @param lon The lon
	 * @param placeName The place
	 */
	public void updateDestinationHistogramAddress(double lat, double lon,
			String placeName) {
		// Used to fill in a place after the fact. The row is chosen with the same where clause as
		// updateDestinationHistogram.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Unlike addDestinationHistogram, a null placeName is put as it is rather than turned into
		// an empty string.
		values.put(decodeString(ENCODED_DATA[11], ENCODED_DATA[2], 128), placeName);
		long res = db.update(decodeString(ENCODED_DATA[10], ENCODED_DATA[36], ENCODED_DATA[36] | 0x92), values,
		   		decodeString(ENCODED_DATA[49], ENCODED_DATA[108] + 1, ENCODED_DATA[139]) + lat
		   		+ decodeString(ENCODED_DATA[13], ENCODED_DATA[32], ENCODED_DATA[44]) + lon, null);
	}
	
	/**
	 * This method returns the position with the highest count in the hour bin of the given timestamp
	 * @param time  the timestamp
	 */
	public Point getDestinationPredicted(Timestamp time) {
		// The -1 values are what the caller gets back when no row has a count above zero for the
		// computed bin.
		double lat = -1;
		double lon = -1; 
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		// getDay and getHours read the timestamp in the default time zone, with getDay giving 0
		// for Sunday through 6 for Saturday.
		int day = time.getDay();
		// For example, Monday 08:30 gives 8 + 1*24 + 1 = 33. Sunday 00:xx gives 1 and Saturday
		// 23:xx gives 168, so the value always lies in 1..168.
		int hour = time.getHours() + day * 24 +1;
		
		// The hour number is spliced between two decoded pieces. The loop below expects result
		// column 0 to be latitude, column 1 longitude and column 2 the count.
		String selectQuery = decodeString(ENCODED_DATA[37], ENCODED_DATA[37] | 0x22, 87) + 
				hour + decodeString(-ENCODED_DATA[208], ENCODED_DATA[32], ENCODED_DATA[32] | 0x68);
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Cursor to point at first row
	    cursor.moveToFirst();
	    
	    // Starting at 0 means only counts strictly greater than zero can win. Ties keep the
	    // earlier row: counts 0, 3, 3 select the second row.
	    int val = 0;
	    // On an empty result the loop body never runs, and the method returns the point (-1, -1).
	    while (!cursor.isAfterLast()) {	        	
	    	int tmp = cursor.getInt(2);	            
	        if (tmp > val) {
	        	val = tmp;
	        	lat = cursor.getDouble(0);
	        	lon = cursor.getDouble(1);
	        	
	        }
	        cursor.moveToNext();
	    }
	    
		// The cursor is closed only after the loop has copied the winning coordinates into locals.
		cursor.close();
		
		return new Point(lat, lon);
	}
	
	/**
	 * This method returns a list containing all the parking spots.
	 */
	public List<Point> getParkingSpots() {
		// Opens the database for reading, which also creates the file and its schema if they do
		// not yet exist.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		// The list is never null. It is empty when the query returns no rows.
		List<Point> spots = new ArrayList<Point>();
		
		// Decoded query text. Only its first two result columns are read, as latitude and
		// longitude.
		String selectQuery = decodeString(ENCODED_DATA[2], ENCODED_DATA[2] | 0x12, 149);
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Cursor to point at first row
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {	        	
	    	double lat = cursor.getDouble(0);
        	double lon = cursor.getDouble(1);
        	// A new Point is built for each row, in the order the cursor returns them.
        	spots.add(new Point(lat, lon));
        	cursor.moveToNext();
	    }
	    
		cursor.close();
		
		return spots;
	}
	
	/**
	 * This method gets the destination histogram stored for the given location.
	 * @return The first matching entry of the database, or null if there is none.
	 */
	public DestinationHistogram getDestinationHistogramFor(double mLat, double mLon) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The two coordinates are appended as Double.toString text between decoded pieces, as in
		// the update methods.
		String selectQuery = decodeString(ENCODED_DATA[36], 51, 268) + 
    			mLat + decodeString(ENCODED_DATA[13], ENCODED_DATA[32], ENCODED_DATA[44]) + mLon;
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Cursor to point at first row
	    cursor.moveToFirst();
	    
	    // Stays null when the query returns no row, which is the null return the javadoc
	    // describes.
	    DestinationHistogram dh= null;
	    
	    // Get the first element of the result
	    if (!cursor.isAfterLast()) {

	    	// Column layout read here: 0 latitude, 1 longitude, 2 timestamp text, 3 the string
	    	// key, and from 4 onward one column per bin.
	    	double lat = cursor.getDouble(0);
	        double lon = cursor.getDouble(1);
	        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form that Timestamp.toString
	        // writes in the add and update methods.
	        Timestamp lastUpdate = Timestamp.valueOf(cursor.getString(2));
	        String typeKey = cursor.getString(3);
	        // There are 168 bins, for 7 days of 24 hours each, read from columns 4 through 171.
	        int histogram[] = new int[168];
	        for(int i=0; i<168;i++) {
	        	histogram[i] = cursor.getInt(i+4);
	        }
	        dh = new DestinationHistogram(lat, lon, histogram, lastUpdate, typeKey);
	        // Only this first row is turned into a histogram. Any further matching rows are left
	        // unread.
	        cursor.moveToNext();
	    }
	    cursor.close();
	    return dh;
	}
	
	/**
	 * This method gets all the entries of the database. 
	 * @return The list containing the entries of the database. 
	 */
	public List<DestinationHistogram> getDestinationHistogramAll() {
		// Opens the database for reading and builds one DestinationHistogram per returned row.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		List<DestinationHistogram> destinations = new ArrayList<DestinationHistogram>();
		
		// The same decoded query as getDestinationHistogramWeekDays, so both methods see the same
		// rows and differ only in which bins they copy.
		String selectQuery = decodeString(ENCODED_DATA[53] + 1, 51, 220);
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Cursor to point at first row
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {	        	
	    	double lat = cursor.getDouble(0);
	        double lon = cursor.getDouble(1);
	        // Any row whose timestamp text does not parse makes Timestamp.valueOf throw an
	        // exception, and the list built so far is not returned.
	        Timestamp lastUpdate = Timestamp.valueOf(cursor.getString(2));
	        String typeKey = cursor.getString(3);
	        // Each row gets a fresh array, so the returned histograms share no storage with each
	        // other.
	        int histogram[] = new int[168];
	        for(int i=0; i<168;i++) {
	        	histogram[i] = cursor.getInt(i+4);
	        }
	        destinations.add(new DestinationHistogram(lat, lon, histogram, lastUpdate, typeKey));
	        cursor.moveToNext();
	    }
	    
		cursor.close();
		return destinations;
	}
	
	/**
	 * This method gets all the entries of the database, reading only the 120 histogram bins from Monday to Friday.
	 * @return The list containing the entries of the database. 
	 */
	public List<DestinationHistogram> getDestinationHistogramWeekDays() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		List<DestinationHistogram> destinations = new ArrayList<DestinationHistogram>();
		
		String selectQuery = decodeString(ENCODED_DATA[53] + 1, 51, 220);
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Cursor to point at first row
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {	        	
	    	double lat = cursor.getDouble(0);
	        double lon = cursor.getDouble(1);
	        Timestamp lastUpdate = Timestamp.valueOf(cursor.getString(2));
	        String typeKey = cursor.getString(3);
	        // Only bins 24 to 143 are read, which is Monday to Friday, as bin 0 is Sunday 00:00. The stored
	        // row is unchanged, and the histogram built here has 120 entries instead of 168.
	        int histogram[] = new int[120];
	        for(int i=0; i<120; i++) {
	        	// For example, i = 0 reads column 28, which is bin 24, and i = 119 reads column
	        	// 147, which is bin 143.
	        	histogram[i] = cursor.getInt(i+24+4);
	        }
	        destinations.add(new DestinationHistogram(lat, lon, histogram, lastUpdate, typeKey));
	        cursor.moveToNext();
	    }
	    
		cursor.close();
		return destinations;
	}

	
	/**
	 * Check if the DB is empty
	 */
	public boolean isEmpty() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The decoded query differs from the one in the list readers. Only its row count is used.
		String selectQuery = decodeString(ENCODED_DATA[53] + 1, 51, ENCODED_DATA[37]);
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		try{
			// Any returned row means the table is not empty. The finally block still closes the
			// cursor on this early return.
			if(cursor.getCount() > 0) {
				if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i(decodeString(ENCODED_DATA[44], ENCODED_DATA[139], 211), decodeString(ENCODED_DATA[31]-1, ENCODED_DATA[36],  ENCODED_DATA[36] | 0xd8));
				}
				// Returning false here comes after the log line, so the log shows only when the
				// debug bit is set.
				return false;
			} else {
				if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i(decodeString(ENCODED_DATA[44], ENCODED_DATA[139], 211), decodeString(ENCODED_DATA[23], ENCODED_DATA[36],  -ENCODED_DATA[4] ));
				} 
			}
		}
		catch (CursorIndexOutOfBoundsException e) {
			
		}
		finally {
			// The close runs on every path, including the return false inside the try.
			cursor.close();
		}
		// Reached when the count is zero, and also when a CursorIndexOutOfBoundsException is
		// caught.
		return true;
	}
	
	/**
	 * Rebuilds a string of n_chars + 1 characters as a running sum. The first byte is key + 32,
	 * and each later byte is the previous one plus ENCODED_DATA[pos] - 3, where pos starts at skip
	 * + 5. For example, with key 33 the first byte is 65, and a table byte of 5 then gives 65 + 5
	 * - 3 = 67. Callers often take the arguments themselves from ENCODED_DATA, so changing one
	 * table byte can change many strings.
	 */
	private static String decodeString(int n_chars, int key, int skip) {
		int pos = skip + 4;
		// With n_chars of 0 the result is one character that depends only on key.
		int length = n_chars + 1;
		int value = key + 32;
		byte[] data = ENCODED_DATA;
		byte[] arr = new byte[length];
		int idx;
		if (data == null) {
			value = pos + length - 3;
			idx = 0;
		} else {
			idx = 0;
		}
		while (true) {
			int next = idx + 1;
			// The cast keeps the low 8 bits, so a running value outside the byte range wraps
			// around.
			arr[idx] = (byte) value;
			if (next == length) {
				// The String(byte[], int) constructor with hibyte 0 maps each byte to a char in
				// 0..255 with no charset. intern() returns the pooled copy of that string.
				return new String(arr, 0).intern();
			}
			pos++;
			// A skip plus length that reaches past the end of ENCODED_DATA throws
			// ArrayIndexOutOfBoundsException.
			value = data[pos] + value - 3;
			idx = next;
		}
	}

	/**
	 * Inner class to support the operation on the Database 
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * constructor
		 * @param context the context from which it is called
		 */
        DatabaseHelper(Context context) {
            // Inside this class, decodeString resolves to the nested method that reads
            // ENCODED_SQL, not to the outer one. The version argument is the literal 1;
            // SQLiteOpenHelper calls onUpgrade when the stored version is lower than this.
            super(context, decodeString(2353, ENCODED_SQL[118], ENCODED_SQL[18]), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this once, when the file has no schema yet; onUpgrade calls
            // it too. The size argument is 36 | 0x8c1 = 36 | 2241 = 2277, so the statement is 2281
            // bytes long.
            db.execSQL(decodeString(-ENCODED_SQL[128], DECODE_KEY | 0x8c1, ENCODED_SQL[79] - 1));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// The log line carries the old and new version numbers between decoded pieces.
        	if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
        		Log.w(decodeString(ENCODED_SQL[79], ENCODED_SQL[43], DECODE_KEY - 4),
        				decodeString(ENCODED_SQL[18], -ENCODED_SQL[4], ENCODED_SQL[36]) + oldVersion +
        				decodeString(ENCODED_SQL[2], ENCODED_SQL[18], ENCODED_SQL[18] | 0x41)
        				+ newVersion + decodeString(2321, -ENCODED_SQL[116], -ENCODED_SQL[51]));
        	}
        	int dropKey = -ENCODED_SQL[116];
            // This decoded statement must run before onCreate, because onCreate then rebuilds the
            // schema in the state this statement leaves.
            db.execSQL(decodeString(2371, dropKey, dropKey));
            onCreate(db);
        }
        /**
         * This is not final and is read by onCreate and onUpgrade as a decode argument. Changing
         * it changes the text those calls rebuild.
         */
        private static int DECODE_KEY = 36;
     	
     	/**
     	 * Holds the difference bytes for the nested decodeString, and is also indexed directly to
     	 * supply that method's arguments. Editing one byte can therefore change both the text and
     	 * the bounds of several decoded strings.
     	 */
     	private static final byte[] ENCODED_SQL = {123, 82, 38, 91, -28, 8, -12, 16, -4, -6, -6, 6, 70, -69, 2, -20, 18, -2, 0,
                -19, 13, 68, -71, -13, 2, 1, 76, -87, 16, -14, -2, 9, -7, 0, 77, -46, 12, -7, -9, 7, 34, 1, -85, 4, 78,
                -16, 12, 3, -20, 14, 36, -53, 18, -2, -11, 6, 36, -37, -34, -15, -2, 10, -6, 12, -20, 10, -7, 0, -6, 82,
                -9, -37, -22, -20, 83, -51, 12, 3, -12, 31, -33, -36, 0, 77, -51, 12, 3, -12, 31, -33, -22, -19, -2, 31,
                -22, -5, 7, 68, -53, 14, -20, 3, 39, -22, -36, -1, -15, 12, -15, -1, 82, -53, 14, -20, 3, 39, -29, 23,
                15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, 17,
                -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 20, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 19, 19, -42,
                -6, -7, 14, -3, 1, -14, 37, -29, 18, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 17, 21, -42, -6, -7,
                14, -3, 1, -14, 37, 11, -41, 16, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 15, 23, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 14, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, 0, 15, -42, -6, -7, 14, -3,
                1, -14, 37, 11, -41, 22, -1, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -2, 17, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 22, -3, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -4, 19, -42, -6, -7,
                14, -3, 1, -14, 37, -29, 22, -5, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -6, 21, -42, -6, -7,
                14, -3, 1, -14, 37, 11, -41, 22, -7, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -8, 23, -42, -6,
                -7, 14, -3, 1, -14, 37, 11, -41, 22, -9, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 21, 1, 15, -42, -6,
                -7, 14, -3, 1, -14, 37, 11, -41, 21, 0, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -1, 17, -42,
                -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -2, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -3, 19,
                -42, -6, -7, 14, -3, 1, -14, 37, -29, 21, -4, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -5, 21,
                -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -6, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -7,
                23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 21, -8, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 20, 2,
                15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 20, 1, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 20,
                0, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 20, -1, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41,
                20, -2, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 20, -3, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41,
                20, -4, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 20, -5, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11,
                -41, 20, -6, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 20, -7, 24, -42, -6, -7, 14, -3, 1, -14, 37,
                -29, 19, 3, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 19, 2, 16, -42, -6, -7, 14, -3, 1, -14, 37,
                11, -41, 19, 1, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 19, 0, 18, -42, -6, -7, 14, -3, 1, -14,
                37, 11, -41, 19, -1, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 19, -2, 20, -42, -6, -7, 14, -3, 1, -14,
                37, 11, -41, 19, -3, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 19, -4, 22, -42, -6, -7, 14, -3, 1,
                -14, 37, 11, -41, 19, -5, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 19, -6, 24, -42, -6, -7, 14, -3,
                1, -14, 37, -29, 18, 4, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 18, 3, 16, -42, -6, -7, 14, -3, 1,
                -14, 37, 11, -41, 18, 2, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 18, 1, 18, -42, -6, -7, 14, -3,
                1, -14, 37, 11, -41, 18, 0, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 18, -1, 20, -42, -6, -7, 14, -3,
                1, -14, 37, 11, -41, 18, -2, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 18, -3, 22, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 18, -4, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 18, -5, 24, -42, -6, -7,
                14, -3, 1, -14, 37, -29, 17, 5, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 17, 4, 16, -42, -6, -7,
                14, -3, 1, -14, 37, 11, -41, 17, 3, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 17, 2, 18, -42, -6,
                -7, 14, -3, 1, -14, 37, 11, -41, 17, 1, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 17, 0, 20, -42, -6,
                -7, 14, -3, 1, -14, 37, 11, -41, 17, -1, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 17, -2, 22, -42,
                -6, -7, 14, -3, 1, -14, 37, 11, -41, 17, -3, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 17, -4, 24,
                -42, -6, -7, 14, -3, 1, -14, 37, -29, 16, 6, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16, 5, 16,
                -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16, 4, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16, 3,
                18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16, 2, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 16, 1,
                20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16, 0, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16,
                -1, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 16, -2, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41,
                16, -3, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 15, 7, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41,
                15, 6, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 15, 5, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11,
                -41, 15, 4, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 15, 3, 19, -42, -6, -7, 14, -3, 1, -14, 37,
                -29, 15, 2, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 15, 1, 21, -42, -6, -7, 14, -3, 1, -14, 37,
                11, -41, 15, 0, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 15, -1, 23, -42, -6, -7, 14, -3, 1, -14,
                37, 11, -41, 15, -2, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 14, 8, 15, -42, -6, -7, 14, -3, 1, -14,
                37, 11, -41, 14, 7, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 14, 6, 17, -42, -6, -7, 14, -3, 1,
                -14, 37, 11, -41, 14, 5, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 14, 4, 19, -42, -6, -7, 14, -3,
                1, -14, 37, -29, 14, 3, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 14, 2, 21, -42, -6, -7, 14, -3, 1,
                -14, 37, 11, -41, 14, 1, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 14, 0, 23, -42, -6, -7, 14, -3,
                1, -14, 37, 11, -41, 14, -1, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, 0, -1, 15, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 22, 0, -2, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, 0, -3, 17, -42,
                -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, 0, -4, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, 0, -5,
                19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, 0, -6, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22,
                0, -7, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, 0, -8, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11,
                -41, 22, 0, -9, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, 0, -10, 24, -42, -6, -7, 14, -3, 1,
                -14, 37, -29, 22, -1, 0, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -1, -1, 16, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 22, -1, -2, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -1, -3, 18, -42,
                -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -1, -4, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -1, -5,
                20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -1, -6, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41,
                22, -1, -7, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -1, -8, 23, -42, -6, -7, 14, -3, 1, -14,
                37, 11, -41, 22, -1, -9, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -2, 1, 15, -42, -6, -7, 14, -3,
                1, -14, 37, 11, -41, 22, -2, 0, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -2, -1, 17, -42, -6,
                -7, 14, -3, 1, -14, 37, 11, -41, 22, -2, -2, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -2, -3,
                19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -2, -4, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22,
                -2, -5, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -2, -6, 22, -42, -6, -7, 14, -3, 1, -14, 37,
                11, -41, 22, -2, -7, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -2, -8, 24, -42, -6, -7, 14, -3,
                1, -14, 37, -29, 22, -3, 2, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -3, 1, 16, -42, -6, -7,
                14, -3, 1, -14, 37, 11, -41, 22, -3, 0, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -3, -1, 18,
                -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -3, -2, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -3,
                -3, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -3, -4, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11,
                -41, 22, -3, -5, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -3, -6, 23, -42, -6, -7, 14, -3, 1,
                -14, 37, 11, -41, 22, -3, -7, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -4, 3, 15, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 22, -4, 2, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -4, 1, 17, -42,
                -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -4, 0, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -4,
                -1, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -4, -2, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41,
                22, -4, -3, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -4, -4, 22, -42, -6, -7, 14, -3, 1, -14,
                37, 11, -41, 22, -4, -5, 23, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -4, -6, 24, -42, -6, -7, 14,
                -3, 1, -14, 37, -29, 22, -5, 4, 15, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -5, 3, 16, -42, -6,
                -7, 14, -3, 1, -14, 37, 11, -41, 22, -5, 2, 17, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -5, 1, 18,
                -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -5, 0, 19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -5,
                -1, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -5, -2, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11,
                -41, 22, -5, -3, 22, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -5, -4, 23, -42, -6, -7, 14, -3, 1,
                -14, 37, 11, -41, 22, -5, -5, 24, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -6, 5, 15, -42, -6, -7, 14,
                -3, 1, -14, 37, 11, -41, 22, -6, 4, 16, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -6, 3, 17, -42,
                -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -6, 2, 18, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -6, 1,
                19, -42, -6, -7, 14, -3, 1, -14, 37, -29, 22, -6, 0, 20, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22,
                -6, -1, 21, -42, -6, -7, 14, -3, 1, -14, 37, 11, -41, 22, -6, -2, 22, -42, -6, -7, 14, -3, 1, -14, 40,
                -19, 11, -88, 14, -2, 5, -6, 71, -88, 13, -4, -1, 75, -69, -2, -15, -2, 1, 2, -11, 88, -66, -12, -1, 75,
                -80, 2, 7, 67, -69, 2, -20, 18, -14, 12, -7, -9, 7, 7, -6, -2, -15, -2, 20, -10, -2, -11, -2, 69, -55,
                1, -15, 2, -2, 47, -53, 18, -2, -11, 6, 36, -42, 2, 37, -38, -20, 14, -11, -2, 0, 50, -37, -34, -15, -2,
                10, -6, 12, -20, 10, -7, 0, -6};
		
		/**
		 * The first byte is 97 - key, and each later byte is the previous one minus
		 * ENCODED_SQL[pos] minus 1, with pos starting at skip + 4. The result has size + 4
		 * characters. For example, key 0 gives 97 as the first byte, and a table byte of -3 then
		 * gives 97 + 3 - 1 = 99.
		 */
		private static String decodeString(int skip, int size, int key) {
			int start = skip + 4;
			int value = 97 - key;
			byte[] data = ENCODED_SQL;
			int length = size + 4;
			byte[] arr = new byte[length];
			int last = length - 1;
			int idx;
			int pos;
			if (data == null) {
				idx = 0;
				pos = start;
				pos++;
				value = -last + start - 1;
			} else {
				idx = 0;
				pos = start;
			}
			while (true) {
				// As in the outer method, the cast keeps the low 8 bits, and the loop stops once
				// index last has been written.
				arr[idx] = (byte) value;
				if (idx == last) {
					// Built with the same hibyte-0 String constructor, so each byte becomes one
					// char in 0..255 before the string is interned.
					return new String(arr, 0).intern();
				}
				idx++;
				byte a = data[pos];
				pos++;
				// The sign of the step is the opposite of the outer method's, so the two byte
				// tables cannot be swapped between the two decoders.
				value = -a + value - 1;
			}
		}
    }
}
