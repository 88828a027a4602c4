package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.userprofile.attributes.BaseAttribute;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class AttributeStore extends SQLiteOpenHelper {

    private final MobilityService service;
    private String dropSql = decode(32, '\u0000', 11).intern();
    SharedPreferences prefs;
    boolean enabled = true;
    boolean upgraded = false;
	static int toggle = 1;
	
	private static char[] encodedChars = {};
	private static long decodeKey = -6450967577613666430L;
	
    public AttributeStore(final MobilityService service) {
        super(service, decode(11, '\u0000', 0).intern(), null, 4);
        this.service = service;
        prefs = this.service.getSharedPreferences(decode(18, '\u58d4', 43).intern(), Context.MODE_PRIVATE);
        enabled = prefs.getBoolean(decode(12, '\u7e29', 61).intern(), true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(decode(76, '\uab46', 73).intern());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        upgraded = true;
        db.execSQL(dropSql);
        onCreate(db);
    }

    @Override
    public final SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;

        try {
            db = super.getReadableDatabase();
        } catch (final SQLException e) {
            if (db != null) {
                db.close();
                db = null;
            }
            service.getDatabasePath(decode(11, '\u0000', 0).intern()).delete();
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(43, '\u0000', 149).intern(), e.getMessage());
        }

        return db;
    }


static String decode(int length, char key, int offset) {
		char[] chars = new char[length];
		int index = 0;
		while (true) {
			if (index >= length) {
				break;
			}
			chars[index] = ((char) ((encodedChars[(offset + index)] ^ (index * decodeKey)) ^ key));
			++index;

		}
		return new String(chars);
	}

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;

        try {
            db = super.getWritableDatabase();
        } catch (final SQLException e) {
            if (db != null) {
                db.close();
                db = null;
            }
            service.getDatabasePath(decode(11, '\u0000', 0).intern()).delete();
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(43, '\u0000', 149).intern(), e.getMessage());
        }

        return db;
    }

    final void remove(final String type) {
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            db.delete(decode(11, '\u0000', 192).intern(), decode(11, '\u0000', 203).intern(), new String[]{type});
        }
    }

    final void store(final String type, final BaseAttribute object) {
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            final ContentValues values = new ContentValues();
            values.put(decode(9, '\u0000', 214).intern(), type);
            values.put(decode(4, '\u0000', 223).intern(), serialize(object));
            db.insertWithOnConflict(decode(11, '\u0000', 192).intern(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public final ArrayList<Pair<String, BaseAttribute>> loadAll() {
        final String sql = decode(25, '\ub7d1', 227).intern();
        final ArrayList<Pair<String, BaseAttribute>> result = new ArrayList<Pair<String, BaseAttribute>>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        if (db == null) {
            return result;
        }

        try {
            c = db.rawQuery(sql, null);

            if (c == null) {
                return null;
            }

            while (c.moveToNext()) {
                final String type = c.getString(0);
                final BaseAttribute object = deserialize(type, c.getBlob(1));

                if (object == null) {
                    LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(12, '\u0000', 252).intern(), decode(35, '\u5e61', 264).intern(), (type != null) ? type : "");
                    return null;
                }

                result.add(Pair.create(type, object));
            }
        } catch (final SQLiteException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(12, '\u0000', 252).intern(), decode(38, '\u0000', 299).intern(), e);
        } finally {
            if (c != null) {
				if ((toggle + 121) % 2 != 0) {

				}
				c.close();
            }
        }

        return result;
    }

    private BaseAttribute deserialize(final String type, final byte[] data) {
        ObjectInput in = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            in = new ObjectInputStream(bis);
            Object object = in.readObject();
            if (object instanceof BaseAttribute) {
				if ((toggle + 31) % 2 != 0) {

				}
				return (BaseAttribute) object;
            } else {
				return null;
            }
        } catch (Exception e) {
            upgraded = true;
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decode(12, '\u0000', 252).intern(), decode(30, '\u7130', 337).intern()
                    , (type != null) ? type : ""
                    , Log.getStackTraceString(e));
        } finally {
            if (in != null) {
				
				if ((toggle + 115) % 2 != 0) {

				}
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
				}

            }
        }
        return null;
    }

    private static byte[] serialize(final BaseAttribute object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.reset();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(object);
            out.flush();
            return bos.toByteArray();
        } catch (IOException ex) {
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return null;
    }

    public final void setTimestamp(long ts) {
        prefs
                .edit()
                .putLong(decode(14, '\u0000', 367).intern(), ts)
                .commit();
    }

    public final void reset() {
        service.getSharedPreferences(decode(18, '\u58d4', 43).intern(), Context.MODE_PRIVATE).edit().clear().commit();
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            db.execSQL(dropSql);
            onCreate(db);
        }
    }

}
