package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.wifistationary.LocationsProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

public final class LocationDatabase extends SQLiteOpenHelper {

	private static char[] encodedChars = {};

	private static long decodeKey = 6377205045690125501L;

	public LocationDatabase(MobilityService context) {
		super(context, decode(19, '\u695c', 0).intern(), null, 1);
		this.service = context;
	}

	private final MobilityService service;

	public String dropTableSql = decode(40, '\0', 19).intern();

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(decode(157, '\0', 59).intern());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		db.execSQL(dropTableSql);
		onCreate(db);
	}

	@Override
	public final SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getReadableDatabase();
		} catch (SQLException exception) {
			if (null != db) {
				db.close();
			}
			service.getDatabasePath(decode(19, '\u695c', 0).intern()).delete();

			LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATIONS,
					decode(43, '\0', 216).intern(), exception.getMessage());
		}
		return db;
	}

	@Override
	public final SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} catch (SQLException exception) {
			if (null != db) {
				db.close();
			}
			service.getDatabasePath(decode(19, '\u695c', 0).intern()).delete();

			LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATIONS,
					decode(43, '\0', 216).intern(), exception.getMessage());
		}
		return db;
	}

	// Decodes a string of the given length from the character table at the given offset
	private static String decode(int length, char mask, int offset) {
		char[] decoded = new char[length];
		for (int i = 0; i < length; i++) {
			decoded[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
		}
		return new String(decoded);
	}

	public final void insertLocation(Location location, long recorded) {
		SQLiteDatabase db = getWritableDatabase();
		if (null != db) {

			ContentValues values = new ContentValues();
			values.put(decode(10, '\0', 259).intern(), recorded);
			values.put(decode(3, '\0', 269).intern(), location.getLatitude());
			values.put(decode(4, '\u19a7', 272).intern(), location.getLongitude());
			values.put(decode(3, '\0', 276).intern(), location.getAccuracy());
			values.put(decode(7, '\0', 279).intern(), location.getTime());
			values.put(decode(8, '\0', 286).intern(), location.getProvider());
			values.put(decode(5, '\u889b', 294).intern(), location.hasSpeed() ? location.getSpeed() : -1f);

			db.insertWithOnConflict(decode(19, '\0', 299).intern(), null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public final ArrayList loadLocations(LocationsProvider provider) {

		StringBuilder sql = new StringBuilder()
				.append(decode(14, '\uf41f', 381).intern())
				.append(decode(19, '\0', 299).intern())
				.append(decode(7, '\u0593', 395).intern());

		// every provider except LocationsProvider.SECONDARY is filtered by its name
		if (!provider.equals(LocationsProvider.SECONDARY)) {
			sql.append(decode(8, '\0', 286).intern())
					.append(decode(3, '\0', 402).intern())
					.append(decode(1, '\0', 405).intern())
					.append(provider.name())
					.append(decode(1, '\0', 405).intern())
					.append(decode(5, '\0', 406).intern());
		}

		sql.append(decode(3, '\0', 276).intern())
				.append(decode(4, '\u9093', 411).intern())
				.append(23);

		return queryLocations(sql.toString());
	}

	private ArrayList queryLocations(String sql) {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		if (null != db) {
			try {
				cursor = db.rawQuery(sql, null);
			} catch (SQLiteException exception) {
				LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATIONS,
						decode(10, '\0', 318).intern(),
						decode(20, '\0', 328).intern(),
						exception);
			}
		}
		ArrayList locations = new ArrayList<Location>();

		if (null != cursor) {
			while (cursor.moveToNext()) {
				Location location = new Location(cursor.getString(5));
				location.setLatitude(cursor.getDouble(1));
				location.setLongitude(cursor.getDouble(2));
				location.setAccuracy((float) cursor.getDouble(3));
				location.setTime(cursor.getLong(4));
				float speed = (float)cursor.getDouble(6);
				if(speed != -1f)
					location.setSpeed(speed);
				locations.add(location);
			}

			cursor.close();
		}
		return locations;
	}

}
