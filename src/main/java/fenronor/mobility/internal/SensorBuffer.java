package fenronor.mobility.internal;

import java.util.LinkedList;

/**
 * Collection of data specific to the three accelerometer axes and
 * the magnitude, and corresponding timestamps. Actual collection happens outside
 * of this data structure.
 */
final public class SensorBuffer {
  /**
   * Channel values along the x axis.
   */
  public LinkedList<Float> xValues;

  /**
   * Channel values along the y axis.
   */
  public LinkedList<Float> yValues;

  /**
   * Channel values along the z axis.
   */
  public LinkedList<Float> zValues;

  /**
   * Channel values of the vector magnitude.
   */
  public LinkedList<Float> magnitudes;

  /**
   * The timestamps for these data.
   */
  public LinkedList<Long> timestamps;

  /**
   * Creates a new instance of {@code SensorBuffer}.
   */
  public SensorBuffer() {
    xValues = new LinkedList<Float>();
    yValues = new LinkedList<Float>();
    zValues = new LinkedList<Float>();
    magnitudes = new LinkedList<Float>();
    timestamps = new LinkedList<Long>();
  }
}
