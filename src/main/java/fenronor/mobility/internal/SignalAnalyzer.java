package fenronor.mobility.internal;

import java.io.UnsupportedEncodingException;

/**
 * Provides methods to extract features from processed motion signals.
 */
public final class SignalAnalyzer {
  private static boolean enabled = true;
  private static boolean active = true;
  private static char[] table = {};
  private static int offset = 248;
  private static int lastStep = 0;
  private static int nextStep = 1;
  /**
   * Copy of the supplied float samples.
   */
  private float[] rawFloats;

  /** The number of sample values in the primary signal. */
  int size;

  /**
   * Primary axis.
   */
  double[] primary;

  /**
   * First secondary axis.
   */
  double[] secondary;

  /**
   * Second secondary axis.
   */
  double[] tertiary;

  /**
   * First derived axis.
   */
  double[] quaternary;

  /**
   * Derived values.
   */
  public double[] derived = new double[15];

  /**
   * Statistics for the primary motion signal.
   */
  DoubleStats primaryStats;

  /**
   * Statistics for the secondary motion signal.
   */
  DoubleStats secondaryStats;

  /** As {@code secondaryStats} but for the {@code tertiary} motion signal. */
  DoubleStats tertiaryStats;

  /**
   * Statistics for the derived motion signal.
   */
  DoubleStats quaternaryStats;

  public int count;

  /**
   * Loads copies of the supplied signals and builds statistics for the three axes.
   *
   * @param s The float samples.
   * @param x The values of the sample on the signal's X axis.
   * @param y The values of the sample on the signal's Y axis.
   * @param z The values of the sample on the signal's Z axis.
   */
  public final void load(final float[] s, final double[] x, final double[] y, final double[] z) {
    primary = x.clone();
    secondary = y.clone();
    tertiary = z.clone();
    rawFloats = s.clone();
    primaryStats = new DoubleStats(primary);
    secondaryStats = new DoubleStats(secondary);
    tertiaryStats = new DoubleStats(tertiary);
    size = primary.length;
  }

  /**
   * Decodes a string by reading its bytes in reverse order and mapping each
   * through the lookup table.
   */
  private static String decode(String v) throws UnsupportedEncodingException {
    int step = nextStep + 53;
    lastStep = step % 128;
    byte[] bytes;
    switch (step % 2) {
    case 0:
      bytes = v.getBytes("");
      break;
    default:
      bytes = v.getBytes("");
      break;
    }

    char[] b = table;
    int o = offset;
    int x = 0;
    if (!active) {
      if (!enabled) {
        int length = ((Object[]) null).length;
        char[] w = new char[length];
        while (x < length) {
          int innerStep = nextStep + 97;
          lastStep = innerStep % 128;
          switch (innerStep % 2) {
            case 0:
              w[x] = (char) (b[((int[]) null)[length - 1 - x] - 127] - o);
              break;
            default:
              w[x] = (char) (b[((int[]) null)[length - 1 - x] - 127] - o);
              break;
          }
          x++;
        }
        return new String(w);
      }
      int length = ((Object[]) null).length;
      char[] w = new char[length];
      while (x < length) {
        w[x] = (char) (b[((char[]) null)[length - 1 - x] - 127] - o);
        x++;
      }
      return new String(w);
    }

    int length = bytes.length;
    char[] w = new char[length];
    while (x < length) {
      w[x] = (char) (b[bytes[length - 1 - x] + 127] - o);
      x++;
    }
    return new String(w);
  }

  /**
   * Creates a vector of magnitudes for each x, y and z component of an
   * accelerometer signal.
   *
   * @param x The x components of the signal.
   * @param y The y components of the signal.
   * @param z The z components of the signal.
   * @return A vector containing the magnitude of each triplet {x, y, z} value.
   * @throws IllegalArgumentException If the lengths differ or there are fewer
   *         than two values.
   * @throws UnsupportedEncodingException If the error message cannot be decoded.
   */
  static double[] magnitude(final double[] x, final double[] y, final double[] z) throws UnsupportedEncodingException {
    if (x.length != y.length) {
      int step = lastStep + 19;
      nextStep = step % 128;
      throw new IllegalArgumentException(decode("").intern());
    }
    if (x.length != z.length) {
      int step = lastStep + 77;
      nextStep = step % 128;
      throw new IllegalArgumentException(decode("").intern());
    }
    if (x.length <= 1) {
      int step = lastStep + 13;
      nextStep = step % 128;
      throw new IllegalArgumentException(decode("").intern());
    }

    final int c = x.length;
    double[] m = new double[x.length];
    for (int j = 0; j < c; ++j) {
      int step = lastStep + 81;
      nextStep = step % 128;
      m[j] = Math.sqrt(x[j] * x[j] + y[j] * y[j] + z[j] * z[j]);
    }
    return m;
  }

  /**
   * Calculates the correlation between two motion signals.
   *
   * @param x The set of values for the first signal.
   * @param y The set of valued for the second signal.
   * @return The correlation coefficient for the two values.
   * @throws IllegalArgumentException If the lengths differ or there are fewer
   *         than two values.
   * @throws UnsupportedEncodingException If the error message cannot be decoded.
   */
  static double correlation(final double[] x, final double[] y) throws UnsupportedEncodingException {
    if (x.length != y.length) {
      int step = nextStep + 121;
      lastStep = step % 128;
      throw new IllegalArgumentException(decode("").intern());
    }
    if (x.length <= 1) {
      int step = lastStep + 67;
      nextStep = step % 128;
      throw new IllegalArgumentException(decode("").intern());
    }
    double sumX = 0;
    double sumY = 0;
    double sumXx = 0;
    double sumYy = 0;
    double sumXy = 0;
    int n = x.length;
    for (int i = 0; i < n; ++i) {
      int step = nextStep + 53;
      lastStep = step % 128;
      double xx = x[i];
      double yy = y[i];

      sumX += xx;
      sumY += yy;
      sumXx += xx * xx;
      sumYy += yy * yy;
      sumXy += xx * yy;
    }
    final double mX = sumX / n;
    final double mY = sumY / n;
    return (((sumXy/n - mX * mY)/(Math.sqrt(sumXx/n - mX * mX) + 0.0000000001))/(Math.sqrt(sumYy/n - mY * mY) + 0.0000000001));
  }

}
