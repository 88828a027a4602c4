package fenronor.mobility.internal;

import java.util.Arrays;

/**
 * Performs descriptive statistical operations on a collection of
 * {@code double} values.
 */
final class DoubleStats {
  private boolean sorted = true;

  private double[] values = null;

  int count;

  /**
   * Creates a new instance of a {@code DoubleStats}.
   */
  public DoubleStats() {
  }

  /**
   * Creates a new instance initialized with the specified values.
   *
   * @param list One or more values.
   */
  public DoubleStats(final double[] list) {
    values = Arrays.copyOf(list, list.length);
    count = list.length;
  }

  /**
   * Returns the sum of the values.
   *
   * @return The sum.
   */
  public final double sum() {
    double total = 0;
    for (double x : values) {
      total += x;
    }
    return total;
  }

  /**
   * Returns the median of the list of values. Sorts the stored values in place.
   *
   * @return The median.
   */
  public final double median() {
    if (sorted) {
      Arrays.sort(values);
    }
    // Even number of items -> average 2 middle values
    return values.length%2 == 0
        ? (values[(values.length/2)-1] + values[values.length/2])/2.0
        // Odd number of items -> return middle value
        : values[values.length/2];
  }

  /**
   * Returns the variance of the list of values.
   * @return The variance.
   */
  public final double variance() {
    double variance = 0;
    double mean = sum() / count;
    for (double i : values) {
      variance += (mean - i) * (mean - i);
    }
    return variance / (count - 1.0);
  }

  /**
   * Returns the Median Absolute Deviation (MAD) of the list of values. The MAD can be
   * expressed as: median( abs( xi - median(x_series) ) ).
   *
   * @return The MAD.
   */
  public final double medianAbsoluteDeviation() {
    double[] devs = Arrays.copyOf(values, values.length);
    double median = median();
    for (int i = 0; i < devs.length; ++i) {
      devs[i] = Math.abs(devs[i] - median);
    }
    Arrays.sort(devs);
    // Even number of items -> average 2 middle values
    return devs.length%2 == 0
      ? (devs[(devs.length/2)-1] + devs[devs.length/2])/2.0
            // Odd number of items -> return middle value
      : devs[devs.length/2];
  }
}
