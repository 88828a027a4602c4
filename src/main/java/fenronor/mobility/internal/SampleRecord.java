package fenronor.mobility.internal;

import java.util.Arrays;

/**
 * Holds a copy of sample values along with the scale, shape and location
 * parameters associated with them.
 */
final class SampleRecord extends AbstractBase {
  double[] values;

  double scale;

  private double location;

  private double shape;

  private int initialized;

  int count;

  /**
   * Initializes an empty new instance.
   */
  public SampleRecord() {
    values = null;
  }

  /**
   * Initializes a new instance with the provided values and metadata.
   *
   * @param sample The sample values; copied.
   * @param scale The scale parameter.
   * @param shape The shape parameter.
   * @param location The location parameter.
   */
  public SampleRecord(final double[] sample, final double scale,
      final double shape, final double location) {
    count = sample.length;
    values = Arrays.copyOf(sample, sample.length);
    this.scale = scale;
    this.shape = shape;
    this.location = location;
    initialized = 1;
  }
}
