/*
 * Holds one sample: coordinates, accuracy and elapsed time passed to the constructor, public
 * sensor readings and counters set afterwards, and an optional Location fix. toRecord joins all of
 * these into a single line of sixteen values. The separators between values come from unscramble,
 * which rebuilds each string from a static character table through a fixed series of steps. Any
 * checked encoding exception raised there is rethrown without being declared.
 */
package fenronor.mobility.internal;

import android.location.Location;

/**
 * A sample paired with the location it was taken at.
 */
public final class LocationRecord2 {
  /**
   * May be left null, in which case toRecord writes the values of a new, empty Location.
   */
  public Location location;

  private double latitude;

  private double longitude;

  private double accuracy;

  private long elapsedTime;

  /**
   * The system time at which this record was created.
   */
  long creationTime;

  /**
   * Instantiates a new location record.
   *
   * @param latitude the latitude
   * @param longitude the longitude
   * @param accuracy the accuracy
   * @param elapsedTime the elapsed time
   */
  public LocationRecord2(double latitude, double longitude, double accuracy, long elapsedTime) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.elapsedTime = elapsedTime;
    // Wall-clock time at construction, independent of the elapsedTime argument.
    this.creationTime = System.currentTimeMillis();
  }
  
  /**
   * Builds a single-line record of this sample and its location. Missing
   * altitude, speed and bearing are written as -9999.0, -1 and -1.
   */
  public final String toRecord() {
    StringBuilder b = new StringBuilder();
    if (location == null) {
      int t = tick + 91;
      tock = t % 128;
    }
    // Substituting a Location lets the appends below run the same way whether or not a fix was
    // attached.
    Location l = location == null ? new Location(unscramble("", new int[]{}).intern()) :location;
    // The order is: the constructor values, creationTime, sensorY, sensorX, sampleCount, then the
    // fix's latitude, longitude, accuracy, time, altitude, speed and bearing, and finally
    // stepCount.
    b.append(latitude)
    .append(unscramble(null, new int[]{}).intern())
    .append(longitude)
    .append(unscramble(null, new int[]{}).intern())
    .append(accuracy)
    .append(unscramble(null, new int[]{}).intern())
    .append(elapsedTime)
    .append(unscramble(null, new int[]{}).intern())
    .append(creationTime)
    .append(unscramble(null, new int[]{}).intern())
    .append(sensorY)
    .append(unscramble(null, new int[]{}).intern())
    .append(sensorX)
    .append(unscramble(null, new int[]{}).intern())
    .append(sampleCount)
    .append(unscramble(null, new int[]{}).intern())
    .append(l.getLatitude())
    .append(unscramble(null, new int[]{}).intern())
    .append(l.getLongitude())
    .append(unscramble(null, new int[]{}).intern())
    .append(l.getAccuracy())
    .append(unscramble(null, new int[]{}).intern())
    .append(l.getTime())
    .append(unscramble(null, new int[]{}).intern())
    .append(l.hasAltitude() ? l.getAltitude() : -9999.0)
    .append(unscramble(null, new int[]{}).intern())
    .append(speedOf(l))
    .append(unscramble(null, new int[]{}).intern())
    .append(l.hasBearing() ? l.getBearing() : -1F)
    .append(unscramble(null, new int[]{}).intern())
    .append(stepCount);
    return b.toString();
  }

  /**
   * Returns -1 when the fix carries no speed, matching the placeholders used for altitude and
   * bearing.
   */
  private static float speedOf(Location l) {
    if (l.hasSpeed()) {
      int t = tick + 113;
      tock = t % 128;
      return l.getSpeed();
    }
    return -1F;
  }

  /**
   * These public fields stay zero unless a caller assigns them before toRecord runs.
   */
  public float sensorY;
  public float sensorX;
  public long sampleCount;
  public long stepCount;
  
  /**
   * Source characters that unscramble copies slices from, selected by params[0] and params[1].
   */
  private static char[] scrambled = {};
  private static int tick = 0;
  private static int tock = 1;
  
  /**
   * Decodes an obfuscated string from the character table.
   */
  private static String unscramble(String key, int[] params) {
    // Steps, in order: copy the slice, optionally mix it with the key, rotate left by params[3],
    // reverse, then subtract params[2] from every character.
    try {
      byte[] keyBytes;
      if (key != null) {
        int t = tick + 47;
        tock = t % 128;
        keyBytes = key.getBytes("");
      } else {
        keyBytes = null;
      }
      int offset = params[0];
      int length = params[1];
      int shift = params[2];
      int rotation = params[3];
      int pos, previous;
      char[] chars =new char[length];
      System.arraycopy(scrambled,
        offset,
        chars,
        0,
        length);
      if (keyBytes != null) {
        int t = tick + 93;
        tock = t
            % 128;
        int parity = t
            % 2;
        if (parity == 0) {}
        char[] ciph = new char[length];
        pos = previous = 0;
        while (pos < length) {
          int u = tock + 73;
          tick = u % 128;
          int r = u % 2;
          if (r != 0) {}
          // Each output character is the source doubled, plus 1 when the key byte is 1, minus the
          // previous output character, so the characters must be produced in sequence.
          ciph[pos] = (char) ((keyBytes[pos] == 1 ? (chars[pos] << 1) + 1 : (chars[pos] << 1)) - previous);
          previous = ciph[pos++];
        }
        chars = ciph;
      }
      // With length 5 and rotation 2, abcde becomes cdeab: characters from index rotation onward
      // move to the front and the first rotation characters move to the end.
      if (rotation > 0) {
        char[] shiftedCiph = new char[length];
        System.arraycopy(chars,
          0,
          shiftedCiph,
          0,
          length);
        System.arraycopy(shiftedCiph,
          0,
          chars,
          length - rotation,
          rotation);
        System.arraycopy(shiftedCiph,
          rotation,
          chars,
          0,
          length - rotation);
      }
      char[] reversed = new char[length];
      pos = 0;
      // Example: cdeab reversed becomes baedc.
      while (pos < length) {
        reversed[pos] = chars[length - pos - 1];
        pos++;
      }
      if (shift > 0) {
        int index = 0;
        while (index < length) {
          int u = tock + 27;
          tick = u
              % 128;
          int parity = u
              % 2;
          if (parity != 0) {}
          reversed[index] -= params[2];
          index++;
        }
      }
      return new String(reversed);
    } catch (java.io.UnsupportedEncodingException e) {
      // Declaring the return type as RuntimeException lets callers write throw, which tells the
      // compiler that this path does not return.
      throw rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast to T lets a checked exception leave the method without a throws clause
    // that names it.
    throw (T) thrown;
  }
}
