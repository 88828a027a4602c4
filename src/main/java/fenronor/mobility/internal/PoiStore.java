/*
 * Keeps per-id POI state for a MobilityService: a private SharedPreferences file, an in-memory POI
 * list, a dirty flag and the last location. The preferences file is named from the id plus a
 * suffix from decodeName. decodeName walks the string's ISO-8859-1 bytes from last to first and
 * maps each byte through shiftTable, less shiftKey.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.api.poi.POI;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoiStore
{
   public PoiStore(MobilityService context, String id)
   {
      this.context = context;
      name = id;
      // The id comes first in the file name, so each id gets its own preferences file.
      prefs = this.context.getSharedPreferences(name+decodeName("").intern(), Context.MODE_PRIVATE);
      // Replaces the shared empty list from the field initializer with a mutable list.
      pois = new ArrayList<POI>();
   }

   // Reads the bytes in reverse and maps each through the shift table
   static String decodeName(String input)
   {
      try {
         // ISO-8859-1 maps each character to exactly one byte, and Java bytes are signed.
         byte[] inputBytes = input.getBytes("ISO-8859-1");
         char[] table = shiftTable;
         int shiftCount = shiftKey;
         // Adding 127 turns a signed byte into a table index; for example, byte 0 reads table[127]
         // and byte 127 reads table[254].
         int offset = 127;
         int len;
         String output;
         // With the static flags as initialised, this is the branch taken.
         if (sortEnabled) {
            len = inputBytes.length;
            char[] result = new char[len];
            for (int i = 0; i < len; i++) {
               // Output position 0 comes from the last input byte; subtracting 141 wraps around
               // through the char cast when the table value is smaller.
               result[i] = (char) (table[inputBytes[len - 1 - i] + offset] - shiftCount);
            }
            output = new String(result);
         } else if (!persistEnabled) {
            int[] codes = null;
            len = codes.length;
            char[] result = new char[len];
            for (int i = 0; i < len; i++) {
               result[i] = (char) (table[codes[len - 1 - i] - offset] - shiftCount);
            }
            output = new String(result);
         } else {
            char[] codes = null;
            len = codes.length;
            char[] result = new char[len];
            for (int i = 0; i < len; i++) {
               result[i] = (char) (table[codes[len - 1 - i] - offset] - shiftCount);
            }
            output = new String(result);
         }
         return output;
      }
      catch (UnsupportedEncodingException ex) { throw new RuntimeException(ex); }
   }

   transient Context context;

   final String name;

   SharedPreferences prefs;

   List<POI> pois = Collections.emptyList();

   transient boolean dirty = false;

   Location lastLocation = null;

   private static boolean sortEnabled      = true;

   private static boolean persistEnabled   = true;

   private static char[] shiftTable = {};

   private static int shiftKey = 141;
}
