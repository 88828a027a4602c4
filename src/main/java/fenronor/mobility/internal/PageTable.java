package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public final class PageTable extends DatabaseTable {

	private static char[] encodedChars = {};

	private static long xorKey = -847907233972950978L;

	public static int MAX_ROWS = 5000;

	private String createTableSql = decodeString(30, '\u8615', 0).intern();
	private String createIndexSql = decodeString(35, '\0', 30).intern();

	public PageTable(String name) {super(name);}

	@Override
	public final String getLabel() {return sql;}

	@Override
	public final ArrayList getEntries() {
		ArrayList entries = new ArrayList();
		entries.add(this.createTableSql);
		entries.add(this.createIndexSql);
		return entries;
	}

	@Override
	protected final String getCountQuery() {return decodeString(9, '\ud983', 65).intern();}

	@Override
	protected final String getSecondaryCountQuery() {return decodeString(14, '\ud8df', 74).intern();}

	public final boolean insertRecord(UserStateSnapshot pageRecord, DatabaseHelper dbHelper) {
		boolean res = false;

		long currentTime = System.currentTimeMillis();

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db == null)
			res = false;
		else {// have db -- okay to proceed

			if (MobilityService.getPageRotationTime() > 0
					&& currentTime - MobilityService.getPageRotationTime() >= 86400000L) {
				// rotation only once a day.
				rotateCachedRecords(db);
				res = true;
			}
			else if (MobilityService.getPageRotationTime() == 0) // first insert.
				MobilityService.setPageRotationTime(currentTime);

			ContentValues cv = new ContentValues();
			cv.put(decodeString(11, '\0', 88).intern(), pageRecord.timestamp);
			cv.put(decodeString(9, '\0', 99).intern(), pageRecord.toJson().toString());

			try {
				db.insert(decodeString(9, '\ud983', 65).intern(), null, cv);
				primaryCount++;
			} catch (SQLException e) {
				LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeString(47, '\0', 108).intern(), e.getMessage());
			}
		}

		return res;
	}

	private void rotateCachedRecords(SQLiteDatabase db) {
		MobilityService.setPageRotationTime(System.currentTimeMillis());

		// the current records become the secondary ones
		secondaryCount = primaryCount;
		primaryCount = 0;

		try {
			db.execSQL(decodeString(35, '\0', 30).intern());
			if (secondaryCount > 0)
				db.execSQL(decodeString(46, '\u9c72', 155).intern());
			executeSql(db);
		} catch (SQLException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeString(14, '\u6ae0', 201).intern(), decodeString(64, '\0', 215).intern());
		}

		LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeString(14, '\u6ae0', 201).intern());
	}

	public final ArrayList loadEntries(int numberOfEntriesToBeLoaded, DatabaseHelper dbHelper) {
		ArrayList entries = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if (db == null) return entries;

		if (secondaryCount <= 0) return entries;

		entries = queryStrings(db, numberOfEntriesToBeLoaded, decodeString(14, '\ud8df', 74).intern());

		return entries;
	}

	private ArrayList queryStrings(SQLiteDatabase db, int numberOfEntriesToBeLoaded, String tableName) {
		ArrayList entries = new ArrayList();

		String queryStr = decodeString(14, '\u1b8d', 279).intern() + tableName + decodeString(10, '\0', 293).intern()
				+ decodeString(11, '\0', 88).intern() + decodeString(12, '\u3648', 303).intern() + numberOfEntriesToBeLoaded;

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(queryStr, null);
		} catch (SQLiteException e) {
			if (tableName.indexOf(decodeString(4, '\ue760', 315).intern()) != -1) {
				primaryCount = 0;
			}
			else {
				secondaryCount = 0;
			}// end if-else

			return entries;
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					entries.add(cursor.getString(1));
				} while (cursor.moveToNext());
			}// end if
			cursor.close();
		}// end if

		return entries;
	}

	// XOR-decodes a slice of encodedChars
	private static String decodeString(int length, char xor, int offset) {
		char[] chars = new char[length];
		int i = 0;

		while (i < length) {
			chars[i] = (char)(encodedChars[i+offset] ^ i*xorKey ^ xor);
			i++;
		}

		return new String(chars);
	}
}
