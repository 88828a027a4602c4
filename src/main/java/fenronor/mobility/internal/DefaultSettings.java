/*
 * Supplies a Source built with the fixed value 100 and a string produced by decryptKey, which is
 * interned before reaching the superclass constructor. decryptKey reads and advances the static
 * shift and guard counters on every call, so calls share that state.
 */
package fenronor.mobility.internal;

public final class DefaultSettings extends Source
{
   protected DefaultSettings()
   {
      super(100, decryptKey("","","").intern());
   }

   // XORs each character of s with a rolling key mixed from s1 and secret
   private static String decryptKey(String s1, String s, String secret)
   {
      int step = guard + 107;
      shift = step % 128;
      if (step % 2 != 0) {}
      char[] secc = secret.toCharArray();
      char[] twod = s.toCharArray();
      int spal = shift + 17;
      guard = spal % 128;
      char[] twod2 = spal % 2 == 0 ? s1.toCharArray() : s1.toCharArray();
      char[] clonedTwod  = twod2.clone();
      char[] clonedSecc = secc.clone();
      // The two in-place edits touch index 0 of s1's copy and index 2 of secret's copy, so s1
      // needs at least one character and secret at least three.
      clonedTwod[0] ^= 0x92BE;
      clonedSecc[2] += 18147;

      int len = twod.length;
      char[] output = new char[len];
      for (int i = 0; i < len; i++)
      {
         guard = (shift+19)%128;
         if ((guard % 2 == 0 ? 74 : 55) != 74) {}
         CharBlockMixer.mixBlock(clonedTwod, clonedSecc, i);
         // Each step reads slot (i + 3) % 4 of the block CharBlockMixer just mixed, so s1's copy
         // needs at least four elements; the XOR is computed as a long, and the char cast keeps
         // only its low 16 bits.
         output[i] = (char)(twod[i] ^ clonedTwod[(i + 3) % 4] ^ key);
      }
      return new String(output);
   }

   private static int shift = 0;

   private static int guard = 1;

   private static long key = -5817757890234837519L;
}
