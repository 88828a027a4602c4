package fenronor.mobility.internal;

/**
 * Processing stage which turns input data into a snapshot and exposes
 * its features.
 */
public abstract class FeatureStage {
  protected int lastIndex = -1;
  public abstract FeatureSnapshot process(double[] data);
  public abstract double[] getFeatures();
  public abstract void reset();
}
