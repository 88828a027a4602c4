/*
 * Holds one classification result: a class index and two score arrays. Each serializer turns its
 * array into text by scaling every score by 100, truncating it to an int and appending a separator
 * from decodeString. The no-argument constructor marks an empty result with index -1 and null
 * arrays, for which both serializers return an empty string.
 */
package fenronor.mobility.internal;

import java.io.UnsupportedEncodingException;

public final class FeatureSnapshot {
   public int classIndex;
   public double[] primary;
   public double[] secondary;
   private static char[] encodedTable = {'\u0010', '\"'};
   private static int rotationState = 0;
   private static int rotationSeed = 1;

   /**
    * Keeps the caller's array references directly, so later changes the caller makes to those
    * arrays show up here.
    */
   public FeatureSnapshot(int classIndex, double[] primary, double[] secondary) {
      this.classIndex = classIndex;
      this.primary = primary;
      this.secondary = secondary;
   }

   public FeatureSnapshot() {
      this.classIndex = -1;
      this.primary = null;
      this.secondary = null;
   }

   public final String serializePrimary() throws UnsupportedEncodingException {
      if(this.primary == null) {
         return "";
      }

      String result = "";

      for(int i = 0; i < this.primary.length; ++i) {
         rotationState = (rotationSeed + 71) % 128;
         // The int cast truncates toward zero, so a score of 0.756 becomes 75 and -0.01 becomes 0.
         result = result + (int)(100.0 * this.primary[i]) + decodeString("", new int[0]).intern();
      }

      return result;
   }

   public final String serializeSecondary() throws UnsupportedEncodingException {
      if(this.secondary == null) {
         rotationState = (rotationSeed + 105) % 128;
         return "";
      }

      String result = "";

      for(int i = 0; i < this.secondary.length; ++i) {
         result = result + (int)(100.0 * this.secondary[i]) + decodeString("", new int[0]).intern();
      }

      return result;
   }

   // Decodes an encoded string constant from the character table.
   private static String decodeString(String source, int[] params) throws UnsupportedEncodingException {
      rotationSeed = (rotationState + 41) % 128;
      byte[] flags = source.getBytes("ISO-8859-1");
      int offset = params[0];
      int length = params[1];
      int shift = params[2];
      int rotation = params[3];
      char[] table = encodedTable;
      char[] chars = new char[length];

      // Copies length chars of the table starting at offset, so offset plus length must fit inside
      // encodedTable.
      System.arraycopy(table, offset, chars, 0, length);
      char[] encoded;
      if(flags != null) {
         encoded = new char[length];
         char prev = '\0';

         // Each char becomes twice the copied char, plus one where the matching source byte is 1,
         // minus the previous result char. This makes source need at least length bytes.
         for(int idx = 0; idx < length; ++idx) {
            if(flags[idx] == 1) {
               encoded[idx] = (char)((chars[idx] << 1) + 1 - prev);
            } else {
               encoded[idx] = (char)((chars[idx] << 1) - prev);
            }

            prev = encoded[idx];
         }
      } else {
         encoded = chars;
      }

      // Rotates left by rotation places: with length 4 and rotation 1, abcd becomes bcda.
      if(rotation > 0) {
         rotationState = (rotationSeed + 39) % 128;
         char[] temp = new char[length];

         System.arraycopy(encoded, 0, temp, 0, length);
         System.arraycopy(temp, 0, encoded, length - rotation, rotation);
         System.arraycopy(temp, rotation, encoded, 0, length - rotation);
      }

      char[] decoded = new char[length];

      // Reverses the order of the chars.
      for(int i = 0; i < length; ++i) {
         rotationState = (rotationSeed + 45) % 128;
         decoded[i] = encoded[length - i - 1];
      }

      if(shift > 0) {
         rotationSeed = (rotationState + 61) % 128;

         for(int j = 0; j < length; ++j) {
            decoded[j] -= shift;
         }
      }

      return new String(decoded);
   }
}
