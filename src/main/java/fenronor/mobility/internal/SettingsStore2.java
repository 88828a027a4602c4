/*
 * Keeps the service's persistent settings in one private SharedPreferences file, reached through a
 * lazily created singleton. Each setter writes with commit, which blocks until the value is
 * stored. Keys and one default come from the static decode method at run time. Home and work
 * locations are stored as serialized strings and cached in fields after the first read. Two string
 * sets use native string-set storage on API 11 and later, and a single joined string under other
 * keys on older versions, where parsed copies are cached per instance.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.api.common.Point;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SettingsStore2 {
   private static SettingsStore2 instance;
   private MobilityService service;
   private Point homeLocation;
   private Point workLocation;
   /**
    * Public, so other code can read or write the same file directly; such writes do not touch the
    * location or set caches.
    */
   public SharedPreferences preferences;
   /**
    * Each decode call reads length entries starting at keyOffset from this table.
    */
   private static char[] keyTable = {};
   private static long keyMultiplier = -4191119214606766361L;
   // Branch counters; they never change a result.
   private static int flowState = 0;
   private static int flowSeed = 1;
   /**
    * Holds the parsed legacy set so the stored string is split only on the first read below API
    * 11.
    */
   private HashSet cachedStoredSet;
   private HashSet cachedSecondStoredSet;

   public final void setFirstFlag(boolean flag) {
      // Each flag setter writes one boolean under its own decoded key; this class defines no
      // getter for these keys.
      this.preferences.edit().putBoolean(new String(decode(26, '\0', 14)).intern(), flag).commit();
   }

   public final void setSecondFlag(boolean flag) {
      this.preferences.edit().putBoolean(new String(decode(28, '\u974c', 40)).intern(), flag).commit();
   }

   public final void setThirdFlag(boolean flag) {
      this.preferences.edit().putBoolean(new String(decode(23, '\0', 68)).intern(), flag).commit();
   }

   public final void setFourthFlag(boolean flag) {
      this.preferences.edit().putBoolean(new String(decode(21, '\u5fdf', 91)).intern(), flag).commit();
   }

   public final void setFifthFlag(boolean flag) {
      this.preferences.edit().putBoolean(new String(decode(33, '\u2cb5', 126)).intern(), flag).commit();
   }

   public final String getStoredText() {
      // The default is decoded as well, so a missing key yields that text instead of null.
      String storedText = this.preferences.getString(new String(decode(17, '\0', 159)).intern(), new String(decode(20, '\u0c6a', 176)).intern());
      return storedText;
   }

   public final void setStoredText(String newTitle) {
      this.preferences.edit().putString(new String(decode(17, '\0', 159)).intern(), newTitle).commit();
   }

   public final void setStoredLong(long value) {
      this.preferences.edit().putLong(new String(decode(18, '\0', 196)).intern(), value).commit();
   }

   public final Point getHomeLocation() {
      // The point is loaded once per instance; Point(-1000, -1000) is returned and cached when
      // nothing is stored or when deserialize yields null.
      if(this.homeLocation == null) {
         int flow = flowSeed + 115;
         flowState = flow % 128;

         String serialized = this.preferences.getString(new String(decode(13, '\u1d3d', 214)).intern(), (String)null);
         if(serialized != null) {
            this.homeLocation = (Point)PlatformUtils.deserialize(serialized);
            if(this.homeLocation == null) {
               this.homeLocation = new Point(-1000.0D, -1000.0D);
            }
         } else {
            this.homeLocation = new Point(-1000.0D, -1000.0D);
         }
      }

      return this.homeLocation;
   }

   public final Point getWorkLocation() {
      // Loads the same way as getHomeLocation, under the key that setWorkLocation writes.
      if(this.workLocation == null) {
         int flow = flowSeed + 69;
         flowState = flow % 128;

         String serialized = this.preferences.getString(new String(decode(15, '\uf804', 227)).intern(), (String)null);
         if(serialized != null) {
            this.workLocation = (Point)PlatformUtils.deserialize(serialized);
            if(this.workLocation == null) {
               this.workLocation = new Point(-1000.0D, -1000.0D);
            }
         } else {
            this.workLocation = new Point(-1000.0D, -1000.0D);
         }
      }

      return this.workLocation;
   }

   public final void setHomeLocation(Point homeLocation) {
      // The cache is set before the commit, so getHomeLocation returns the new point for this
      // instance whatever the commit reports.
      this.homeLocation = homeLocation;
      this.preferences.edit().putString(new String(decode(13, '\u1d3d', 214)).intern(), PlatformUtils.serialize(homeLocation)).commit();
   }

   public final void setWorkLocation(Point workLocation) {
      this.workLocation = workLocation;
      this.preferences.edit().putString(new String(decode(15, '\uf804', 227)).intern(), PlatformUtils.serialize(workLocation)).commit();
   }

   public final Set<String> getStoredSet() {
      // On API 11 and later a missing key yields a new empty HashSet.
      if(Build.VERSION.SDK_INT >= 11) {
         return this.preferences.getStringSet(new String(decode(12, '\0', 242)).intern(), new HashSet());
      }

      return this.loadLegacySetA();
   }

   public final Set<String> getSecondStoredSet() {
      if(Build.VERSION.SDK_INT >= 11) {
         return this.preferences.getStringSet(new String(decode(14, '\0', 254)).intern(), new HashSet());
      }

      return this.loadLegacySetB();
   }

   public final void setStoredSet(HashSet newStoredSet) {
      if(Build.VERSION.SDK_INT < 11) {
         // Below API 11 the set is joined into one string under the key that loadLegacySetA reads,
         // which differs from the string-set key used on newer versions.
         this.saveSetAsString(new String(decode(16, '\u9796', 286)).intern(), newStoredSet);
      } else {
         this.preferences.edit().putStringSet(new String(decode(12, '\0', 242)).intern(), newStoredSet).commit();
      }
   }

   public final void setSecondStoredSet(HashSet newSecondStoredSet) {
      if(Build.VERSION.SDK_INT < 11) {
         this.saveSetAsString(new String(decode(18, '\0', 268)).intern(), newSecondStoredSet);
      } else {
         this.preferences.edit().putStringSet(new String(decode(14, '\0', 254)).intern(), newSecondStoredSet).commit();
      }
   }

   private HashSet loadLegacySetB() {
      if(this.cachedSecondStoredSet == null) {
         int flow = flowState + 47;
         flowSeed = flow % 128;
         this.cachedSecondStoredSet = this.parseSet(new String(decode(18, '\0', 268)).intern());
      }

      return this.cachedSecondStoredSet;
   }

   private HashSet loadLegacySetA() {
      if(this.cachedStoredSet == null) {
         int flow = flowState + 71;
         flowSeed = flow % 128;
         this.cachedStoredSet = this.parseSet(new String(decode(16, '\u9796', 286)).intern());
      }

      return this.cachedStoredSet;
   }

   private void saveSetAsString(String key, HashSet set) {
      if(null != set) {
         // The separator is a one-character decoded string, so an element containing it comes back
         // from parseSet as several elements.
         String joined = TextUtils.join(new String(decode(1, '\u1b0e', 302)).intern(), set);
         this.preferences.edit().putString(key, joined).commit();
      } else {
         int flow = flowState + 33;
         flowSeed = flow % 128;
         // Writing null removes the key in SharedPreferences, so parseSet then reads null and
         // returns an empty set.
         this.preferences.edit().putString(key, (String)null).commit();
      }
   }

   private HashSet parseSet(String key) {
      String stored = this.preferences.getString(key, (String)null);
      HashSet set;
      if(TextUtils.isEmpty(stored)) {
         set = new HashSet();
      } else {
         // split reads the separator as a regular expression; trailing empty parts are dropped,
         // and duplicate parts collapse in the HashSet.
         String[] parts = stored.split(new String(decode(1, '\u1b0e', 302)).intern());
         set = new HashSet(Arrays.asList(parts));
      }

      return set;
   }

   // Decodes an embedded string by XOR-ing the key table with a per-index value and the given char.
   public static String decode(int length, char xor, int keyOffset) {
      char[] result = new char[length];

      for(int index = 0; index < length; ++index) {
         int flow = flowSeed + 41;
         flowState = flow % 128;
         // The long product of keyMultiplier and index is cast to int, keeping its low 32 bits,
         // and the char cast keeps the low 16 bits. At index 0 the product is zero, so the first
         // char is the table entry XOR the given char, and a zero xor leaves the entry unchanged.
         result[index] = (char)(keyTable[keyOffset + index] ^ (int)(keyMultiplier * (long)index) ^ xor);
      }

      return new String(result);
   }

   public static synchronized SettingsStore2 getInstance(MobilityService service) {
      // Synchronized so only one instance is created; the service passed on later calls is
      // ignored, so the preferences always belong to the first caller's service.
      if (instance == null) {
         instance = new SettingsStore2(service);
      }
      return instance;
   }

   private SettingsStore2(MobilityService service) {
      this.service = service;
      // MODE_PRIVATE lets only this app read and write the preferences file.
      this.preferences = service.getSharedPreferences(new String(decode(14, '\0', 0)).intern(), Context.MODE_PRIVATE);
   }
}
