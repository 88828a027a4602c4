package fenronor.mobility.internal;

/**
 * The base used to implement the transformation classes.
 */
public abstract class Transformer extends AbstractBase {
  /**
   * Sets a level value; does nothing unless overridden.
   *
   * @param standard The level value.
   */
  public void setLevel(final int standard) {
    // NOOP: intended to be overridden
  }

  /**
   * Value transformer operations.
   *
   * @param x The array to process.
   * @return The processed signal.
   */
  public abstract double[] transform(final double[] x);
}
