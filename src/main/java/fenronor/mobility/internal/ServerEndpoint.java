package fenronor.mobility.internal;

public final class ServerEndpoint
{
   public ServerEndpoint(String primary, String secondary)
   {
      this.secondary = secondary;
      this.primary = primary;
   }
   final String secondary;
   final String primary;
   private final int timeoutMillis = 90000;

   // Decodes character pairs through a square lookup table of side invKey;
   // equal pairs and an odd trailing character are only shifted back by seed.
   static String decodeString(byte seed, int length, String raw) {
      char[] chars = raw.toCharArray();
      char[] output = new char[length];
      char[] table = table_holder;
      char   invKey = key_holder;

      int i = 0;

      if ((length % 2 == 0 ? 41 : 19) != 41)
      {
         length--;
         char src = chars[length];
         output[length] = (char)(src - seed);
      }

      if (length > 1)
         while (i < length)
         {
            if ((guard + 107) % 2 != 0) {}
            char c1 = chars[i];
            char c2 = chars[i + 1];

            if (c1 == c2) {
               if ((guard + 11) % 2 != 0) {}
               output[i]     = (char) (c1 - seed);
               output[i + 1] = (char) (c2 - seed);
            } else {
               int row1 = c1 / invKey;
               int col1 = c1 % invKey;
               int row2 = c2 / invKey;
               int col2 = c2 % invKey;

               if (col1 == col2) {

                  row1 = (row1 + invKey - 1) % invKey;
                  row2 = (row2 + invKey - 1) % invKey;

                  output[i]     = table[row1 * invKey + col1];
                  output[i + 1] = table[row2 * invKey + col2];
               } else if (row1 == row2) {
                  col1 = (col1 + invKey - 1) % invKey;
                  col2 = (col2 + invKey - 1) % invKey;
                  output[i    ] = table[row1 * invKey + col1];
                  output[i + 1] = table[row2 * invKey + col2];
               } else {
                  output[i]     = table[row1 * invKey + col2];
                  output[i + 1] = table[row2 * invKey + col1];
               }
            }
            i += 2;
         }
      return new String(output);
   }
   private static char[] table_holder = {};
   private static char key_holder = '\u0004';

   private static int guard = 1;
}
