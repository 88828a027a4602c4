package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Iterator;

public final class RecordTable extends DatabaseTable {
    /** The first entry returned by getEntries. */
    private String firstEntry = decode(35, '\ubace', 0).intern();

    /** The second entry returned by getEntries. */
    private String secondEntry = decode(40, '\ub6f0', 35).intern();

    public static int limit = 10000;

    /**
     * Instantiates a new record table.
     * 
     * @param sql
     *     the sql
     */
    public RecordTable(String sql) {
        super(sql);
    }

    /**
     * Gets the Label.
     * 
     * @return the stored value.
     */
    @Override
    public final String getLabel() {
        return sql;
    }

    /**
     * Gets the Entries.
     * 
     * @return the stored value.
     */
    @Override
    public final ArrayList getEntries() {
        ArrayList entries = new ArrayList();
        entries.add(firstEntry);
        entries.add(secondEntry);
        return entries;
    }

    /**
     * Insert records.
     * 
     * @param locations
     *     the locations
     * @param helper
     *     the helper
     * @return true if the daily maintenance ran
     */
    public final boolean insertRecords(ArrayList locations, DatabaseHelper helper) {
        long now = System.currentTimeMillis();
        SQLiteDatabase database = helper.getWritableDatabase();
        boolean upgraded;
        switch (database != null ? 5 : 31) {
            case 31: {
                int step = flowCounter + 31;
                flowState = step % 128;
                upgraded = false;
                break;
            }
            default: {
                insertion: {
                    switch (MobilityService.getLastMaintenanceTime() <= 0L ? 0 : 1) {
                        case 0:
                            break;
                        default: {
                            int step = flowState + 13;
                            flowCounter = step % 128;
                            // At most once a day: roll the counters over and run the maintenance statements.
                            switch ((now - MobilityService.getLastMaintenanceTime()) < 86400000L
                                    ? 1
                                    : 0) {
                                case 0: {
                                    MobilityService.setLastMaintenanceTime(System.currentTimeMillis());
                                    secondaryCount = primaryCount;
                                    primaryCount = 0;
                                    logged: {
                                        failed: {
                                            try {
                                                database.execSQL(decode(40, '\ub6f0', 35).intern());
                                                switch (secondaryCount <= 0 ? 18 : 1) {
                                                    case 1:
                                                        break;
                                                    default:
                                                        break logged;
                                                }
                                            } catch (SQLException e) {
                                                break failed;
                                            }
                                            int innerStep = flowCounter + 73;
                                            flowState = innerStep % 128;
                                            try {
                                                switch (innerStep % 2 == 0
                                                        ? 1
                                                        : 0) {
                                                    case 1:
                                                        database.execSQL(decode(56, '\0', 159).intern());
                                                        executeSql(database);
                                                        break;
                                                    default:
                                                        database.execSQL(decode(56, '\0', 159).intern());
                                                        executeSql(database);
                                                        break;
                                                }
                                                break logged;
                                            } catch (SQLException e) {
                                            }
                                        }
                                        LogManager.getInstance().log(ServiceLoggingSettings
                                                        .LogType.DATABASE,
                                                decode(18, '\0', 215).intern(),
                                                decode(38, '\0', 233).intern());
                                    }
                                    LogManager.getInstance().log(ServiceLoggingSettings
                                                    .LogType.DATABASE,
                                            decode(18, '\0', 215).intern());
                                    upgraded = true;
                                    break insertion;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                    switch (MobilityService.getLastMaintenanceTime() != 0L
                            ? 37
                            : 60) {
                        case 60:
                            MobilityService.setLastMaintenanceTime(now);
                            break;
                        case 37:
                            break;
                    }
                    upgraded = false;
                }

                // insertion
                Iterator itr = locations.iterator();
                while (itr.hasNext()) {
                    LocationReport loc = (LocationReport) itr.next();
                    ContentValues cv = new ContentValues();
                    long t = loc.timestampMs;
                    if (t != 0L) {
                        cv.put(decode(11, '\u3d77', 75).intern(),
                                t);
                        cv.put(decode(15, '\ubc7d', 86).intern(),
                                loc.toJson().toString());
                        try {
                            database.insert(decode(14, '\udf42', 101).intern(),
                                    null, cv);
                            primaryCount++;
                        } catch (SQLException e) {
                            LogManager.getInstance().log(ServiceLoggingSettings
                                            .LogType.DATABASE,
                                    decode(44, '\u3ea0', 115).intern(),
                                    e.getMessage());
                        }
                    }
                }
                return upgraded;
            }
        }

        return upgraded;
    }

    /** The cipher table. */
    private static char[] cipherTable = { };

    /**
     * Decode.
     */
    private static String decode (final int count, final char xor,
            final int seed) {
        char[] buf = new char[count];
        for (int i = 0; i < count; i++) {
            int step = flowCounter + 47;
            flowState = step % 128;
            switch (step % 2 != 0
                    ? 0
                    : 1) {
                case 1:
                    buf[i] = (char) (
                        cipherTable[seed + i] ^ i * cipherKey ^ xor);
                    break;
                default:
                    buf[i] = (char) (
                            cipherTable[seed + i] ^ i * cipherKey ^ xor);
            }
        }
        return new String(buf);
    }

    /** The cipher key. */
    private static long cipherKey = 2915004666912402421L;

    /** The flow counter. */
    private static int flowCounter = 1;

    /** The flow state. */
    private static int flowState = 0;


    /**
     * Fetch records.
     * 
     * @param limit
     *     the limit
     * @param database
     *     the database
     * @return the array list
     */
    public final ArrayList fetchRecords(int limit, SQLiteDatabase database) {
        ArrayList results;
        int toRead = limit - primaryCount;
        switch (toRead > 0
                ? 43
                : 26) {
            case 26:
                results = queryIds(database, limit,
                        decode(14, '\udf42', 101).intern());
                break;
            default:
                int step = flowState + 29;
                flowCounter = step % 128;
                results = queryIds(database, primaryCount,
                        decode(14, '\udf42', 101).intern());
                switch (secondaryCount > 0
                        ? 50
                        : 27) {
                    case 27:
                        return results;
                    default:
                        results.addAll(queryIds(database, toRead,
                                decode(19, '\0',
                                        271).intern()));
                        return results;
                }
        }
        return results;
    }

    /**
     * Query ids.
     * 
     * @param database
     *     the database
     * @param limit
     *     the limit
     * @param table
     *     the table
     * @return the array list
     */
    private ArrayList queryIds(SQLiteDatabase database, int limit, String table) {
        ArrayList results = new ArrayList();
        String sql = decode(14, '\u2e86', 290).intern() + table
                + decode(10, '\0', 304).intern()
        + decode(11, '\u3d77', 75).intern()
        + decode(12, '\u5898', 314).intern() + limit;
        Cursor cursor;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            switch (table.indexOf(decode(4, '\u49fb',
                    326).intern()) != -1
                            ? 58
                            : 84) {
                case 84:
                    secondaryCount = 0;
                    break;
                default:
                    primaryCount = 0;
                    break;
            }
            return results;
        }
        switch (cursor != null
                ? 95
                : 2) {
            case 2:
                int step = flowCounter + 73;
                flowState = step % 128;
                break;
            default:
                if (cursor.moveToFirst()) {
                    do {
                        results.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                break;
        }
        return results;
    }

    /**
     * Query records.
     * 
     * @param limit
     *     the limit
     * @param helper
     *     the helper
     * @return the array list
     */
    public final ArrayList queryRecords(int limit, DatabaseHelper helper) {
        ArrayList results;
        results = null;
        SQLiteDatabase database = helper.getReadableDatabase();
        switch (database != null
                ? 0
                : 1) {
            case 1:
                break;
            case 0:
            default:
                switch (secondaryCount > 0
                        ? 0
                        : 1) {
                    case 1:
                        break;
                    case 0:
                    default:
                        results = queryIds(database, limit,
                                decode(19, '\0', 271).intern());
                        break;
                }
                break;
        }
        return results;
    }

    /* (non-Javadoc)
     * @see fenronor.mobility.internal.DatabaseTable#getCountQuery()
     */
    @Override
    protected final String getCountQuery() {
        return decode(
                14, '\udf42', 101).intern();
    }

    /* (non-Javadoc)
     * @see fenronor.mobility.internal.DatabaseTable#getSecondaryCountQuery()
     */
    @Override
    protected final String getSecondaryCountQuery() {
        return decode(
                19, '\0', 271).intern();
    }

}
