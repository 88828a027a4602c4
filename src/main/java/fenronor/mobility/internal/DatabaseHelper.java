/*
 * Opens the service's SQLite database at schema version 6 through SQLiteOpenHelper, using a
 * database name produced by decode. A list of DataSource objects supplies the SQL. Each label runs
 * as a create statement in onCreate, and each entry runs as an upgrade statement in onUpgrade
 * before creation runs again. A downgrade deletes the database file and recreates it. The
 * overridden getters delete the file and return null when opening fails, so callers must check for
 * null.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class DatabaseHelper extends SQLiteOpenHelper {
   private MobilityService service;
   private ArrayList schemas = null;
   // Branch counters; they never change a result.
   private static int flowState = 0;
   private static int flowSeed = 1;
   private static int charShift = 193;

   public DatabaseHelper(MobilityService service, ArrayList schemas) {
      // The same decode arguments recompute this name for getDatabasePath in onDowngrade and both
      // getters, so those calls delete this exact file only while the arguments match.
      super(service, new String(decode(false, 297, 10, "", 16)).intern(), null, 6);
      this.service = service;
      this.schemas = schemas;
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      // With a null list no statement runs, so the database is created empty.
      if(null != this.schemas) {
         Iterator schemaIterator = this.schemas.iterator();

         while(schemaIterator.hasNext()) {
            DataSource schema = (DataSource)schemaIterator.next();
            db.execSQL(schema.getLabel());
         }

      }
   }

   @Override
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Iterator schemaIterator = this.schemas.iterator();

      while(true) {
         if(schemaIterator.hasNext()) {
            // Every entry of every DataSource executes in list order before onCreate runs, so the
            // label statements run only after all entries.
            Iterator statementIterator = ((DataSource)schemaIterator.next()).getEntries().iterator();

            while(statementIterator.hasNext()) {
               String statement = (String)statementIterator.next();
               int flow = flowSeed + 53;
               flowState = flow % 128;
               if(flow % 2 != 0) {
                  db.execSQL(statement);
                  continue;
               }

               db.execSQL(statement);
            }

            continue;
         }

         // An exception from any execSQL above leaves the method here, which skips the
         // notification, onCreate and the log call.
         MobilityService.onDatabaseUpgraded();
         this.onCreate(db);
         LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, new String(decode(true, 282, 16, "", 19)).intern());
         return;
      }
   }

   @Override
   public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      File toDelete = this.service.getDatabasePath(new String(decode(false, 297, 10, "", 16)).intern());
      // The result of delete is ignored, so onCreate runs whether or not the file was removed.
      toDelete.delete();
      this.onCreate(db);
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, new String(decode(true, 283, 21, "", 21)).intern());
   }

   @Override
   public final SQLiteDatabase getReadableDatabase() {
      SQLiteDatabase db = null;

      try {
         // On SQLException the file is deleted and the message logged, and this call returns null
         // instead of rethrowing.
         db = super.getReadableDatabase();
      } catch (SQLException exception) {
         if(null != db) {
            db.close();
         }

         this.service.getDatabasePath(new String(decode(false, 297, 10, "", 16)).intern()).delete();
         LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, new String(decode(false, 285, 28, "", 43)).intern(), exception.getMessage());
      }

      return db;
   }

   @Override
   public final SQLiteDatabase getWritableDatabase() {
      SQLiteDatabase db = null;

      try {
         db = super.getWritableDatabase();
      } catch (SQLException exception) {
         if(null != db) {
            db.close();
         }

         this.service.getDatabasePath(new String(decode(false, 297, 10, "", 16)).intern()).delete();
         LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, new String(decode(false, 285, 28, "", 43)).intern(), exception.getMessage());
      }

      return db;
   }

   // Decodes an embedded string: shifts each char, rotates the array and optionally reverses it.
   private static String decode(boolean shiftForward, int encryptionKey, int rotateAmount, String input, int length) {
      int flow = flowState + 93;
      flowSeed = flow % 128;
      char[] charArray = flow % 2 == 0?input.toCharArray():input.toCharArray();
      char[] encryptedArray = new char[length];

      for(int index = 0; index < length; index++) {
         flow = flowSeed + 103;
         flowState = flow % 128;
         // Each char changes by encryptionKey minus charShift, so a key of 297 adds 104; both
         // branches subtract the same charShift.
         encryptedArray[index] = (char)(charArray[index] + encryptionKey - (flow % 2 != 0?charShift:charShift));
      }

      // The two copies rotate left by rotateAmount: with length 5 and rotateAmount 2, [a,b,c,d,e]
      // becomes [c,d,e,a,b].
      if(rotateAmount > 0) {
         char[] original = new char[length];
         System.arraycopy(encryptedArray, 0, original, 0, length);
         System.arraycopy(original, 0, encryptedArray, length - rotateAmount, rotateAmount);
         System.arraycopy(original, rotateAmount, encryptedArray, 0, length - rotateAmount);
      }

      char[] result;
      // Reversal runs after the rotation, and both branches of the inner conditional read the same
      // mirrored index.
      if(shiftForward) {
         char[] reversedArray = new char[length];

         for(int temp = 0; temp < length; ++temp) {
            flow = flowState + 39;
            flowSeed = flow % 128;
            reversedArray[temp] = flow % 2 != 0?encryptedArray[length - temp - 1]:encryptedArray[length - temp - 1];
         }

         result = reversedArray;
      } else {
         result = encryptedArray;
      }

      return new String(result);
   }
}
