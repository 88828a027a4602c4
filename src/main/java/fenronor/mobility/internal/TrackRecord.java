/*
 * Holds descriptive fields for a track entry plus a CellLocationInfo detail. toString renders the
 * fields with separators that decryptText produces by XORing each character with a position-scaled
 * key char and a fixed long key.
 */
package fenronor.mobility.internal;

import java.util.ArrayList;

public final class TrackRecord
{
   private static long key = -6126359256609577700L;

   public TrackRecord() { entries = new ArrayList<>(); }

   // The first character is the key; every following one is XORed with its position times the key
   private static String decryptText(String text)
   {
      char[] chars = text.toCharArray();
      char   key_char = chars[0];
      // One shorter than the input, because the first character is used as the key and not
      // emitted.
      char[] out = new char[chars.length-1];
      for (int i = 1; i < chars.length; i++)
      {
         // For example, the third character is XORed with 3 × key_char and with the long key; the
         // char cast keeps the low 16 bits.
         out[i-1] = (char)(chars[i] ^ (i * key_char) ^ key);
      }
      return new String(out);
   }
   public String     label;
   public String     name;
   public int        index;
   String            tag;
   public int        count;
   private ArrayList entries;
   public CellLocationInfo          detail;
   public String     address;
   public final CellLocationInfo getDetail()
   {
      return detail;
   }

   @Override
   public final String toString()
   {
      // Order is label, count, index, address, name, each after a decoded separator; a null field
      // appears as "null".
      return decryptText("").intern() + label +
              ""     + decryptText("").intern() +
              count + decryptText("").intern() +
              index + decryptText("").intern() +
              address + "" + decryptText("").intern() +
      name + "";
   }
}
