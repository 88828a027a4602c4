package fenronor.mobility.internal;

import java.util.LinkedList;

/**
 * Encapsulates a collection of instantaneous motion data.
 */
final public class MotionWindow {
  /**
   * The x axis data.
   */
  public LinkedList<Float> xValues = new LinkedList<Float>();

  /**
   * The y axis data.
   */
  public LinkedList<Float> yValues = new LinkedList<Float>();

  /**
   * The z axis data.
   */
  public LinkedList<Float> zValues = new LinkedList<Float>();

  /**
   * The timestamps.
   */
  public LinkedList<Long> times = new LinkedList<Long>();

  /**
   * Returns the maximum of the positive spikes and negative spikes, comparing each
   * of the first 8 values with the value 8 positions later.
   */
  static int countSpikes(final LinkedList<Float> data) {
    int positiveSpikes = 0;
    int negativeSpikes = 0;

    for (int i = 0; i < 8; ++i) {
      final double newMagnitude = data.get(i).floatValue() - data.get(i + 8).floatValue();

      if (newMagnitude > 2) {
        ++positiveSpikes;
      } else if (newMagnitude < -2) {
        ++negativeSpikes;
      }
    }
    return positiveSpikes > negativeSpikes ? positiveSpikes : negativeSpikes;
  }
}
