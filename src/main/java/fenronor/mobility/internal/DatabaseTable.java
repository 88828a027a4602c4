/*
 * Base for tables that count their rows through a DatabaseHelper and a SQL statement given by the
 * subclass. countEntries gets a readable database and passes the subclass's strings to
 * DatabaseUtils.queryNumEntries, which reads them as table names. When the primary count throws
 * SQLiteException, it runs the stored statement instead and leaves primaryCount unchanged. A
 * failing secondary count falls back to zero.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public abstract class DatabaseTable implements TableSchema {
    private static long cipherKey = 750248258128815077L;
    /**
     * The statement that executeSql runs when the primary count fails; it is set once by the
     * subclass constructor.
     */
    protected final String sql;
    protected int primaryCount;
    protected int secondaryCount;

    public DatabaseTable(final String s) {
        this.sql = s;
    }

    @Override
    public final void countEntries(final DatabaseHelper mobilityDatabaseHelper) {
        SQLiteDatabase sqLiteDatabase = mobilityDatabaseHelper.getReadableDatabase();
        if (sqLiteDatabase == null) {
            // Tries getReadableDatabase a second time before logging and giving up, leaving both
            // counts at their previous values.
            if ((sqLiteDatabase = mobilityDatabaseHelper.getReadableDatabase()) == null) {
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decrypt("").intern());
                return;
            }
        }
        try {
            this.primaryCount = (int)DatabaseUtils.queryNumEntries(sqLiteDatabase, this.getCountQuery());
        }
        catch (SQLiteException ex3) {
            // primaryCount keeps its previous value here, which is 0 on the first call.
            this.executeSql(sqLiteDatabase);
        }
        try {
            this.secondaryCount = (int)DatabaseUtils.queryNumEntries(sqLiteDatabase, this.getSecondaryCountQuery());
        }
        catch (SQLiteException ex2) {
            this.secondaryCount = 0;
        }
    }

    /**
     * Execution errors are logged and not rethrown, so countEntries continues to the secondary
     * count.
     */
    protected final void executeSql(final SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(this.sql);
        }
        catch (SQLException ex) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decrypt("").intern());
        }
    }

    // Decodes an obfuscated string; the first four characters hold the key.
    private static String decrypt(final String s) {
        final char[] chars = s.toCharArray();
        final char[] decoded = CharCipher.unscramble(cipherKey, chars);
        // Each character after the first four is XORed with one of the four key characters chosen
        // by i % 4 and with its offset times cipherKey; the cast keeps the low 16 bits.
        for (int i = 4; i < decoded.length; i++) {
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * cipherKey);
        }
        // The four key characters are dropped from the result.
        return new String(decoded, 4, decoded.length - 4);
    }

    protected abstract String getCountQuery();

    protected abstract String getSecondaryCountQuery();
}
